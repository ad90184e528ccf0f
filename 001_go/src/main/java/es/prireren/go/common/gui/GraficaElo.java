package es.prireren.go.common.gui;

import es.prireren.go.common.protocol.PartidaHistorial;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import javax.swing.JComponent;

/**
 * Evolución del Elo de un jugador, dibujada por código: una línea con el Elo tras cada
 * partida, de la más antigua a la más reciente, y sobre ella cada resultado como un punto
 * (verde si ganó, rojo si perdió). Un clic en un punto entrega el identificador de esa
 * partida. Las partidas sin Elo no salen.
 */
public final class GraficaElo extends JComponent {

    private static final Color LINEA = new Color(214, 160, 70);
    private static final int MARGEN = 10;
    private static final double RADIO = 4;

    /** Las partidas con Elo, de la más antigua a la más reciente. */
    private final List<PartidaHistorial> puntos = new ArrayList<>();
    /**
     * A no-op by default, so clicks before setAlElegir do nothing.
     */
    private IntConsumer alElegir = id -> {};

    /** @param partidas las partidas, de la más reciente a la más antigua, como las da el servidor */
    public GraficaElo(List<PartidaHistorial> partidas) {
        for (PartidaHistorial p : partidas) {
            if (p.getElo().isPresent()) {
                // Inserting at the front reverses the order: newest first [C, B, A] becomes [A, B,
                // C].
                puntos.add(0, p);
            }
        }
        setPreferredSize(new Dimension(400, 140));
        setMinimumSize(new Dimension(150, 80));

        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // The point nearest to the click along the time axis is the one chosen.
                int elegido = -1;
                double mejor = Double.MAX_VALUE;
                for (int i = 0; i < puntos.size(); i++) {
                    // Only the horizontal distance counts, so any click picks a game whenever
                    // there is one.
                    double distancia = Math.abs(x(i) - e.getX());
                    if (distancia < mejor) {
                        mejor = distancia;
                        elegido = i;
                    }
                }
                if (elegido >= 0) {
                    alElegir.accept(puntos.get(elegido).getId());
                }
            }
        });
    }

    /** Quién recibe el identificador de la partida pulsada. */
    public void setAlElegir(IntConsumer alElegir) {
        this.alElegir = alElegir;
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(Tema.CAMPO);
        g2.fillRect(0, 0, getWidth(), getHeight());
        g2.setFont(Tema.PEQUENA);
        g2.setColor(Tema.TEXTO_SUAVE);

        if (puntos.isEmpty()) {
            String texto = "Todavía no hay partidas con Elo.";
            FontMetrics fm = g2.getFontMetrics();
            g2.drawString(texto, (getWidth() - fm.stringWidth(texto)) / 2, getHeight() / 2);
            g2.dispose();
            return;
        }

        // The extremes of the range, labelled top and bottom in the left strip.
        g2.drawString(String.valueOf(maximo()), 6, 14);
        g2.drawString(String.valueOf(minimo()), 6, getHeight() - 6);

        Path2D.Double linea = new Path2D.Double();
        for (int i = 0; i < puntos.size(); i++) {
            if (i == 0) {
                linea.moveTo(x(i), y(i));
            } else {
                linea.lineTo(x(i), y(i));
            }
        }
        g2.setColor(LINEA);
        g2.setStroke(new BasicStroke(2f));
        g2.draw(linea);

        for (int i = 0; i < puntos.size(); i++) {
            // The switch covers every result, so each game gets a colour.
            g2.setColor(switch (puntos.get(i).getResultado()) {
                case GANADA -> Tema.OK;
                case PERDIDA -> Tema.ERROR;
                case EMPATADA -> Tema.TEXTO;
            });
            g2.fill(new Ellipse2D.Double(x(i) - RADIO, y(i) - RADIO, 2 * RADIO, 2 * RADIO));
        }
        g2.dispose();
    }

    private double x(int i) {
        // The labels take the left strip; a single game sits in the middle.
        double izquierda = MARGEN + 30;
        double ancho = getWidth() - izquierda - MARGEN;
        // E.g. width 400: izquierda 40, ancho 350; with three games x is 40, 215 and 390.
        return puntos.size() == 1 ? izquierda + ancho / 2 : izquierda + ancho * i / (puntos.size() - 1);
    }

    private double y(int i) {
        // With every rating equal, the range is widened so the line sits in the middle.
        int min = minimo();
        int max = maximo();
        // At least 1, so equal ratings cannot divide by zero.
        double rango = Math.max(1, max - min);
        double alto = getHeight() - 2.0 * MARGEN;
        int elo = puntos.get(i).getElo().getAsInt();
        // A higher Elo sits higher. E.g. range 1200–1300, height 140: alto 120, and 1250 lands at
        // 10 + 60 = 70.
        return max == min ? MARGEN + alto / 2 : MARGEN + alto * (max - elo) / rango;
    }

    private int minimo() {
        // orElse(0) only applies to an empty list, which paintComponent handles before asking.
        return puntos.stream().mapToInt(p -> p.getElo().getAsInt()).min().orElse(0);
    }

    private int maximo() {
        return puntos.stream().mapToInt(p -> p.getElo().getAsInt()).max().orElse(0);
    }
}
