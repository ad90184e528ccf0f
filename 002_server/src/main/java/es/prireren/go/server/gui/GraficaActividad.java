package es.prireren.go.server.gui;

import es.prireren.go.common.gui.Tema;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.JComponent;

/**
 * Gráfica en vivo de la actividad del servidor, dibujada por código: una
 * línea con los jugadores conectados y otra con las partidas activas. Se
 * alimenta desde {@link #anadir} y conserva las últimas {@code MUESTRAS}
 * muestras, alineadas por el borde derecho.
 */
final class GraficaActividad extends JComponent {

    /** Muestras conservadas. */
    static final int MUESTRAS = 120;

    private static final Color CONECTADOS = new Color(214, 160, 70);
    private static final Color PARTIDAS = new Color(120, 190, 100);
    private static final int MARGEN = 4;

    private final Deque<int[]> muestras = new ArrayDeque<>();

    GraficaActividad() {
        setPreferredSize(new Dimension(200, 70));
        setMinimumSize(new Dimension(100, 50));
        setToolTipText("Última hora: conectados (dorado) y partidas (verde)");
    }

    /** Registra una muestra; el escalado vertical se autoajusta al máximo. */
    void anadir(int conectados, int partidas) {
        muestras.addLast(new int[]{conectados, partidas});
        // Drops the oldest samples so no more than MUESTRAS are kept.
        while (muestras.size() > MUESTRAS) {
            muestras.removeFirst();
        }
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Drawing on a copy keeps the hints, stroke and font from leaking into the caller's
        // Graphics. The copy is released at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(Tema.CAMPO);
        g2.fillRect(0, 0, getWidth(), getHeight());

        // Starting at 1 keeps the divisions below from dividing by zero when every sample is 0. In
        // that case the label shows 1.
        int maximo = 1;
        for (int[] m : muestras) {
            maximo = Math.max(maximo, Math.max(m[0], m[1]));
        }
        dibujarLinea(g2, 0, maximo, CONECTADOS);
        dibujarLinea(g2, 1, maximo, PARTIDAS);

        g2.setColor(Tema.TEXTO_SUAVE);
        g2.setFont(Tema.PEQUENA);
        g2.drawString(String.valueOf(maximo), 6, 14);
        g2.dispose();
    }

    /** Dibuja una serie (índice 0 = conectados, 1 = partidas). */
    private void dibujarLinea(Graphics2D g2, int cual, int maximo, Color color) {
        // With no samples, only the background and the label are painted. A single sample gives
        // only a moveTo, so no line is visible.
        if (muestras.isEmpty()) {
            return;
        }
        double ancho = getWidth() - 2.0 * MARGEN;
        double alto = getHeight() - 2.0 * MARGEN;
        Path2D.Double linea = new Path2D.Double();
        // Start index so the newest sample always lands on the right edge (i = MUESTRAS - 1). With
        // 30 samples, the first is drawn at slot 90 and the left part stays empty.
        int i = MUESTRAS - muestras.size();   // alinea la muestra por el borde derecho
        boolean primera = true;
        for (int[] m : muestras) {
            // Dividing by MUESTRAS - 1.0 in double spreads the slots from edge to edge without
            // integer truncation.
            double x = MARGEN + ancho * i / (MUESTRAS - 1.0);
            // The Y axis is inverted. A value equal to maximo touches the top margin, and 0
            // touches the bottom one.
            double y = MARGEN + alto * (1.0 - (double) m[cual] / maximo);
            if (primera) {
                linea.moveTo(x, y);
                primera = false;
            } else {
                linea.lineTo(x, y);
            }
            i++;
        }
        g2.setColor(color);
        g2.setStroke(new BasicStroke(2.0f));
        g2.draw(linea);
    }

    /** Número de muestras registradas. */
    int getNumeroMuestras() {
        return muestras.size();
    }
}
