package es.prireren.go.common.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.util.Arrays;
import java.util.function.IntConsumer;

import javax.swing.JComponent;

/**
 * Gráfica de la repetición, dibujada por código: la probabilidad de victoria de las
 * negras en cada posición de la partida (de 0 a {@code total}), con los errores graves
 * como puntos rojos y una raya en la posición que se está viendo. Un clic salta a la
 * posición que queda debajo.
 */
public final class GraficaProbabilidad extends JComponent {

    private static final Color LINEA = new Color(214, 160, 70);
    private static final int MARGEN = 4;

    private final int total;
    /** Probabilidad de las negras por posición; NaN mientras no se ha analizado. */
    private final double[] probabilidades;
    private final boolean[] errores;
    /**
     * Starts at position 0 until setActual is called.
     */
    private int actual;
    /**
     * A no-op by default, so clicks before setAlElegir do nothing.
     */
    private IntConsumer alElegir = n -> {};

    /** Una gráfica vacía para las posiciones 0 a {@code total}. */
    public GraficaProbabilidad(int total) {
        this.total = total;
        // One slot per position, the start included: a game of total moves has total + 1
        // positions.
        this.probabilidades = new double[total + 1];
        this.errores = new boolean[total + 1];
        Arrays.fill(probabilidades, Double.NaN);
        setPreferredSize(new Dimension(200, 90));
        setMinimumSize(new Dimension(100, 60));
        setToolTipText("Probabilidad de victoria de las negras; los puntos rojos son errores graves");

        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                double ancho = getWidth() - 2.0 * MARGEN;
                // E.g. width 208 (ancho 200), total 50, click at x 104: 100 / 200 × 50 = 25.
                // Clicks in the margins are clamped to 0..total.
                int n = (int) Math.round((e.getX() - MARGEN) / ancho * GraficaProbabilidad.this.total);
                alElegir.accept(Math.max(0, Math.min(n, GraficaProbabilidad.this.total)));
            }
        });
    }

    /** Apunta el análisis de la posición {@code n}. */
    public void setDato(int n, double probNegras, boolean esError) {
        // n must lie in 0..total; a NaN value hides the position from the line again.
        probabilidades[n] = probNegras;
        errores[n] = esError;
        repaint();
    }

    /** Marca la posición que se está viendo. */
    public void setActual(int n) {
        this.actual = n;
        repaint();
    }

    /** Si la jugada que lleva a la posición {@code n} se marcó como error grave. */
    public boolean esError(int n) {
        return errores[n];
    }

    /** Quién recibe la posición pulsada. */
    public void setAlElegir(IntConsumer alElegir) {
        this.alElegir = alElegir;
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(Tema.CAMPO);
        g2.fillRect(0, 0, getWidth(), getHeight());

        double ancho = getWidth() - 2.0 * MARGEN;
        double alto = getHeight() - 2.0 * MARGEN;

        // Half-way line: above it black leads, below it white.
        g2.setColor(Tema.BORDE);
        g2.setStroke(new BasicStroke(1f));
        g2.draw(new Line2D.Double(MARGEN, MARGEN + alto / 2, MARGEN + ancho, MARGEN + alto / 2));

        // The marker for the viewed position is drawn before the curve, so the curve stays on top.
        g2.setColor(Tema.SELECCION);
        g2.setStroke(new BasicStroke(2f));
        g2.draw(new Line2D.Double(x(actual, ancho), MARGEN, x(actual, ancho), MARGEN + alto));

        // The line joins the analysed positions in order, jumping over any that are missing.
        Path2D.Double linea = new Path2D.Double();
        boolean primera = true;
        for (int n = 0; n <= total; n++) {
            if (Double.isNaN(probabilidades[n])) {
                continue;
            }
            if (primera) {
                linea.moveTo(x(n, ancho), y(n, alto));
                primera = false;
            } else {
                linea.lineTo(x(n, ancho), y(n, alto));
            }
        }
        g2.setColor(LINEA);
        g2.draw(linea);

        g2.setColor(Tema.ERROR);
        for (int n = 0; n <= total; n++) {
            if (errores[n]) {
                g2.fill(new Ellipse2D.Double(x(n, ancho) - 3.5, y(n, alto) - 3.5, 7, 7));
            }
        }

        g2.setColor(Tema.TEXTO_SUAVE);
        g2.setFont(Tema.PEQUENA);
        g2.drawString("Negras", 6, 14);
        g2.drawString("Blancas", 6, getHeight() - 6);
        g2.dispose();
    }

    private double x(int n, double ancho) {
        // A game with no moves has a single position, drawn at the left edge.
        return MARGEN + (total == 0 ? 0 : ancho * n / total);
    }

    private double y(int n, double alto) {
        // Probability 1 is at the top and 0 at the bottom. E.g. alto 82 and 0.25: 4 + 61.5 = 65.5.
        return MARGEN + alto * (1.0 - probabilidades[n]);
    }
}
