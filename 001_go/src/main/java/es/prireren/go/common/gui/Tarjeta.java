package es.prireren.go.common.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Un panel con aspecto de tarjeta: fondo propio, borde redondeado y margen
 * interior.
 *
 * <p>Coloca a sus hijos en columna mientras no se le ponga otra disposición. El
 * fondo y el borde se pintan, así que siguen ahí aunque se le cambie el borde
 * vacío del margen.</p>
 */
public final class Tarjeta extends JPanel {

    private static final Color FONDO = new Color(46, 50, 56);
    private static final int ARCO = 14;

    public Tarjeta() {
        // Children go in a column until someone sets another layout.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        // Not opaque: the corners outside the rounded edge show the window behind.
        setOpaque(false);
        // This empty border is only the padding; the visible edge is painted in paintComponent.
        setBorder(new EmptyBorder(12, 14, 12, 14));
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(FONDO);
        // Width and height minus one keep the 1-pixel stroke of the rounded edge inside the
        // component; the fill uses the same shape.
        g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, ARCO, ARCO);
        g2.setColor(Tema.BORDE);
        g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, ARCO, ARCO);
        g2.dispose();
        // Called after the card is drawn; as the panel is not opaque, it paints no background over
        // the card.
        super.paintComponent(g);
    }
}
