package es.prireren.go.common.gui;

import es.prireren.go.common.model.Piedra;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * Una piedra negra o blanca como icono, dibujada igual que las del icono del
 * programa.
 */
public final class IconoPiedra implements Icon {

    private final boolean negra;
    /**
     * The stone is drawn at tamano / 1.1, so a 22-pixel icon holds a 20-pixel stone.
     */
    private final int tamano;

    /** Una piedra de {@code color} (negra o blanca) en un cuadrado de {@code tamano} píxeles. */
    public IconoPiedra(Piedra color, int tamano) {
        // Any colour but NEGRA, VACIA included, draws a white stone.
        this.negra = color == Piedra.NEGRA;
        this.tamano = tamano;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // A copy of the graphics, so the rendering hints set here never leak into the caller's
        // graphics; it is disposed once the stone is drawn.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        // The shadow sticks out 8% of the diameter down and to the right, so the stone is drawn
        // smaller than the square to keep the shadow inside it.
        IconoPrograma.piedra(g2, x, y, tamano / 1.1, negra);
        g2.dispose();
    }

    @Override
    public int getIconWidth() {
        return tamano;
    }

    @Override
    public int getIconHeight() {
        return tamano;
    }
}
