package es.prireren.go.common.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;

/**
 * Quién va ganando: una barra negra a la izquierda y blanca a la derecha, partida según la
 * probabilidad de victoria de las negras que estima la IA. Sin análisis, la barra sale vacía.
 */
public final class BarraProbabilidad extends JComponent {

    private static final int ALTO = 24;

    /** Probabilidad de las negras, de 0 a 1; -1 mientras no hay análisis. */
    private double probabilidadNegras = -1;

    public BarraProbabilidad() {
        setPreferredSize(new Dimension(200, ALTO));
        setMinimumSize(new Dimension(60, ALTO));
    }

    /** La probabilidad de que ganen las negras, de 0 a 1; -1 deja la barra vacía. */
    public void setProbabilidadNegras(double probabilidad) {
        this.probabilidadNegras = probabilidad;
        repaint();
    }

    public double getProbabilidadNegras() {
        return probabilidadNegras;
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // One pixel less, so the border stroke drawn last stays inside the component.
        double ancho = getWidth() - 1.0;
        double alto = getHeight() - 1.0;
        RoundRectangle2D caja = new RoundRectangle2D.Double(0, 0, ancho, alto, 8, 8);
        g2.setFont(Tema.PEQUENA);
        FontMetrics fm = g2.getFontMetrics();
        // Baseline that centres the text vertically, e.g. height 24, ascent 12, descent 3: (24 +
        // 12 - 3) / 2 = 16.
        int base = (getHeight() + fm.getAscent() - fm.getDescent()) / 2;

        // Any negative value counts as having no analysis, not only -1.
        if (probabilidadNegras < 0) {
            g2.setColor(Tema.CAMPO);
            g2.fill(caja);
            g2.setColor(Tema.TEXTO_SUAVE);
            String texto = "Sin análisis";
            g2.drawString(texto, (getWidth() - fm.stringWidth(texto)) / 2, base);
        } else {
            // The white part fills the whole box, and the black part is painted over it.
            g2.setColor(new Color(236, 233, 226));
            g2.fill(caja);
            // The clip keeps the black rectangle inside the rounded corners.
            g2.setClip(caja);
            g2.setColor(new Color(20, 20, 22));
            // E.g. width 200 gives ancho 199; at 0.3 the black part ends at pixel 60.
            int corte = (int) Math.round(ancho * probabilidadNegras);
            g2.fillRect(0, 0, corte, getHeight());
            g2.setClip(null);

            // Each label takes the colour that contrasts with what lies under it.
            int negras = (int) Math.round(probabilidadNegras * 100);
            String izquierda = negras + " %";
            // White only when the black part reaches past the end of the left label.
            g2.setColor(corte > 6 + fm.stringWidth(izquierda) ? Color.WHITE : Color.BLACK);
            g2.drawString(izquierda, 6, base);
            String derecha = (100 - negras) + " %";
            int x = getWidth() - 6 - fm.stringWidth(derecha);
            // Black while the black part ends before the right label starts.
            g2.setColor(corte < x ? Color.BLACK : Color.WHITE);
            g2.drawString(derecha, x, base);
        }
        // The border goes on last, over both colours.
        g2.setColor(Tema.BORDE);
        g2.draw(caja);
        g2.dispose();
    }
}
