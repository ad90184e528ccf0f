package es.prireren.go.common.gui;

import es.prireren.go.common.model.Board;
import es.prireren.go.common.model.GameState;
import es.prireren.go.common.model.Handicap;
import es.prireren.go.common.model.Piedra;
import es.prireren.go.common.model.Point;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * El tablero dibujado: la madera, la cuadrícula, las piedras y lo que se pinta encima
 * (última jugada, piedra fantasma, recuento, territorio estimado y pista de la IA).
 *
 * <p>Todo se escala con el tamaño del componente, de modo que sirve igual para la
 * miniatura de 190 píxeles del servidor que para la ventana de juego. Un clic entrega
 * al {@linkplain #setListener oyente} la casilla pulsada, con {@code x} la columna e
 * {@code y} la fila desde arriba, como las indexa {@link Board}.</p>
 */
public final class BoardPanel extends JComponent {

    /** Letras de las columnas: sin la I, como en GTP. */
    private static final String LETRAS = "ABCDEFGHJKLMNOPQRST";

    private static final Color MADERA_CLARA = new Color(232, 192, 122);
    private static final Color MADERA_OSCURA = new Color(204, 156, 86);
    private static final Color LINEA = new Color(70, 45, 20);
    private static final Color PISTA = new Color(40, 200, 80);

    /** Hueco entre el borde del componente y la madera, en píxeles. */
    private static final int HUECO = 6;

    private GameState estado;
    private Consumer<Point> listener;
    /**
     * Starts from the saved preference; setCoordenadas changes it afterwards.
     */
    private boolean coordenadas = Preferencias.get().isCoordenadas();
    private Piedra colorFantasma = Piedra.VACIA;
    /** Casilla bajo el ratón, o null. */
    private Point raton;
    /**
     * Empty immutable collections by default, so painting never has to check for null.
     */
    private Set<Point> muertas = Set.of();
    private Map<Point, Piedra> territorio = Map.of();
    /**
     * Indexed [x][y] like the board; null when nothing is shown.
     */
    private double[][] propiedad;
    private Point pista;

    public BoardPanel(GameState estado) {
        this.estado = estado;
        setPreferredSize(new Dimension(700, 700));
        setMinimumSize(new Dimension(120, 120));

        MouseAdapter oyenteRaton = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                Point p = casillaEn(e.getX(), e.getY());
                // Only the left button counts, and only inside the board; casillaEn gives null
                // elsewhere.
                if (listener != null && p != null && SwingUtilities.isLeftMouseButton(e)) {
                    listener.accept(p);
                }
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                moverRaton(casillaEn(e.getX(), e.getY()));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                moverRaton(null);
            }
        };
        addMouseListener(oyenteRaton);
        addMouseMotionListener(oyenteRaton);
    }

    /**
     * El nombre de una casilla como lo escribe GTP: letra de columna sin la I y fila contada
     * desde abajo. En 19×19, {@code (0, 0)} es "A19" y {@code (18, 18)} es "T1".
     */
    public static String nombreCasilla(Point p, int tamano) {
        // LETRAS has 19 letters, so x must be at most 18. E.g. size 19, (3, 15) is "D4".
        return String.valueOf(LETRAS.charAt(p.getX())) + (tamano - p.getY());
    }

    // ------------------------------------------------------------ propiedades.

    public void setEstado(GameState estado) {
        this.estado = estado;
        repaint();
    }

    public GameState getEstado() {
        return estado;
    }

    /** Quién recibe las casillas pulsadas; sin oyente, los clics no hacen nada. */
    public void setListener(Consumer<Point> listener) {
        this.listener = listener;
    }

    public void setCoordenadas(boolean coordenadas) {
        this.coordenadas = coordenadas;
        repaint();
    }

    /** Color de la piedra translúcida que sigue al ratón; {@code VACIA} para ninguna. */
    public void setColorFantasma(Piedra color) {
        this.colorFantasma = color;
        repaint();
    }

    /**
     * Las marcas del recuento: las piedras muertas y el dueño de cada casilla que cuenta como
     * territorio (las neutrales no vienen en el mapa).
     */
    public void setRecuento(Set<Point> muertas, Map<Point, Piedra> territorio) {
        this.muertas = Set.copyOf(muertas);
        this.territorio = Map.copyOf(territorio);
        repaint();
    }

    public void quitarRecuento() {
        muertas = Set.of();
        territorio = Map.of();
        repaint();
    }

    /**
     * La propiedad estimada por la IA, {@code [x][y]} de -1 (blancas) a +1 (negras);
     * null la quita.
     */
    public void setPropiedad(double[][] propiedad) {
        this.propiedad = propiedad;
        repaint();
    }

    /** La jugada que sugiere la IA, como un anillo; null la quita. */
    public void setPista(Point pista) {
        this.pista = pista;
        repaint();
    }

    // -------------------------------------------------------------- geometría.

    private int tamano() {
        return estado.getTablero().getTamano();
    }

    /** Distancia entre dos líneas, en píxeles. */
    private double paso() {
        // The margin around the outer lines, in steps: room for half a stone, plus the labels.
        double margen = coordenadas ? 1.25 : 0.6;
        double lado = Math.min(getWidth(), getHeight()) - 2.0 * HUECO;
        // E.g. 700 × 700 with labels on 19×19: (700 - 12) / (18 + 2.5) ≈ 33.6. The floor of 1
        // keeps the step positive on a tiny component.
        return Math.max(1.0, lado / (tamano() - 1 + 2 * margen));
    }

    /** Coordenada en píxeles de la primera línea, en horizontal o en vertical. */
    private double origen(double largo, double paso) {
        // Centres the grid: with 700 pixels and a step of 33.6, the first line is at (700 - 604.8)
        // / 2 ≈ 47.6.
        return (largo - paso * (tamano() - 1)) / 2.0;
    }

    /** La casilla más cercana al píxel, o null si cae fuera del tablero. */
    private Point casillaEn(int px, int py) {
        double paso = paso();
        // Rounding picks the nearest line, so a click within half a step of a point selects it.
        int x = (int) Math.round((px - origen(getWidth(), paso)) / paso);
        int y = (int) Math.round((py - origen(getHeight(), paso)) / paso);
        return x >= 0 && y >= 0 && x < tamano() && y < tamano() ? new Point(x, y) : null;
    }

    private void moverRaton(Point p) {
        // Repaints only when the point under the mouse changes; null to null is no change.
        if (p == null ? raton != null : !p.equals(raton)) {
            raton = p;
            repaint();
        }
    }

    // ----------------------------------------------------------------- dibujo.

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g2.setColor(Tema.FONDO);
        g2.fillRect(0, 0, getWidth(), getHeight());

        int n = tamano();
        double paso = paso();
        double x0 = origen(getWidth(), paso);
        double y0 = origen(getHeight(), paso);
        double largo = paso * (n - 1);
        // The wood margin in pixels: whatever is left of the square once the lines are laid out.
        double margen = (Math.min(getWidth(), getHeight()) - 2.0 * HUECO - largo) / 2;

        // La madera.
        RoundRectangle2D madera = new RoundRectangle2D.Double(x0 - margen, y0 - margen,
                largo + 2 * margen, largo + 2 * margen, paso * 0.4, paso * 0.4);
        g2.setPaint(new GradientPaint(0, (float) (y0 - margen), MADERA_CLARA,
                0, (float) (y0 + largo + margen), MADERA_OSCURA));
        g2.fill(madera);

        // La cuadrícula y los puntos de estrella.
        g2.setColor(LINEA);
        // The lines thicken with the board, but never drop below one pixel.
        g2.setStroke(new BasicStroke((float) Math.max(1.0, paso / 30)));
        for (int i = 0; i < n; i++) {
            g2.draw(new Line2D.Double(x0 + i * paso, y0, x0 + i * paso, y0 + largo));
            g2.draw(new Line2D.Double(x0, y0 + i * paso, x0 + largo, y0 + i * paso));
        }
        if (n >= 9) {
            double r = Math.max(1.5, paso * 0.11);
            // Star points are taken from Handicap.casillas: 9 of them from 19×19 up, 5 on smaller
            // boards.
            for (Point p : Handicap.casillas(n, n >= 19 ? 9 : 5)) {
                g2.fill(new Ellipse2D.Double(x0 + p.getX() * paso - r, y0 + p.getY() * paso - r,
                        2 * r, 2 * r));
            }
        }
        if (coordenadas) {
            dibujarCoordenadas(g2, x0, y0, paso);
        }

        Board b = estado.getTablero();
        // Stones go first, then ownership and territory, so the marks sit on top of the stones.
        for (int x = 0; x < n; x++) {
            for (int y = 0; y < n; y++) {
                double cx = x0 + x * paso;
                double cy = y0 + y * paso;
                Piedra piedra = b.get(x, y);
                Point p = new Point(x, y);
                if (piedra != Piedra.VACIA) {
                    // Dead stones are drawn faded, so the territory mark on them reads clearly.
                    piedra(g2, cx, cy, paso, piedra, muertas.contains(p) ? 0.45f : 1f);
                }
                if (propiedad != null) {
                    // The ownership array must cover at least n × n points.
                    dibujarPropiedad(g2, cx, cy, paso, piedra, propiedad[x][y]);
                }
                Piedra dueno = territorio.get(p);
                if (dueno != null) {
                    marca(g2, cx, cy, paso * 0.34, dueno, 1f);
                }
            }
        }

        Point ultima = estado.getUltimaJugada();
        // The ring is only drawn while a stone is still on that point, in the colour that
        // contrasts with it.
        if (ultima != null && b.get(ultima) != Piedra.VACIA) {
            g2.setColor(b.get(ultima) == Piedra.NEGRA ? Color.WHITE : Color.BLACK);
            g2.setStroke(new BasicStroke((float) Math.max(1.0, paso * 0.07)));
            double r = paso * 0.2;
            g2.draw(new Ellipse2D.Double(x0 + ultima.getX() * paso - r,
                    y0 + ultima.getY() * paso - r, 2 * r, 2 * r));
        }

        if (pista != null) {
            g2.setColor(PISTA);
            g2.setStroke(new BasicStroke((float) Math.max(2.0, paso * 0.1)));
            double r = paso * 0.42;
            g2.draw(new Ellipse2D.Double(x0 + pista.getX() * paso - r,
                    y0 + pista.getY() * paso - r, 2 * r, 2 * r));
        }

        // The ghost stone only shows over an empty point.
        if (colorFantasma != Piedra.VACIA && raton != null && b.get(raton) == Piedra.VACIA) {
            piedra(g2, x0 + raton.getX() * paso, y0 + raton.getY() * paso, paso, colorFantasma, 0.5f);
        }
        g2.dispose();
    }

    /** Letras arriba y abajo, números a izquierda y derecha (la fila 1 abajo). */
    private void dibujarCoordenadas(Graphics2D g2, double x0, double y0, double paso) {
        int n = tamano();
        g2.setFont(Tema.PEQUENA.deriveFont(Font.BOLD, (float) Math.max(8.0, paso * 0.36)));
        FontMetrics fm = g2.getFontMetrics();
        // Distance from the first line to the labels beyond the last line, 0.8 of a step past the
        // edge.
        double lejos = paso * (n - 1) + paso * 0.8;
        for (int i = 0; i < n; i++) {
            String letra = String.valueOf(LETRAS.charAt(i));
            // Rows are numbered from the bottom, so row 0 is labelled n.
            String numero = String.valueOf(n - i);
            double cx = x0 + i * paso;
            double cy = y0 + i * paso;
            // Half the ascent minus the descent puts the middle of the text on the line.
            float base = (float) (fm.getAscent() - fm.getDescent()) / 2;
            texto(g2, letra, cx - fm.stringWidth(letra) / 2.0, y0 - paso * 0.8 + base);
            texto(g2, letra, cx - fm.stringWidth(letra) / 2.0, y0 + lejos + base);
            texto(g2, numero, x0 - paso * 0.8 - fm.stringWidth(numero) / 2.0, cy + base);
            texto(g2, numero, x0 + lejos - fm.stringWidth(numero) / 2.0, cy + base);
        }
    }

    private static void texto(Graphics2D g2, String s, double x, double y) {
        g2.drawString(s, (float) x, (float) y);
    }

    /** La propiedad de una casilla: un cuadrado del color del dueño, más opaco cuanto más seguro. */
    private static void dibujarPropiedad(Graphics2D g2, double cx, double cy, double paso,
            Piedra piedra, double valor) {
        // A value of exactly zero counts as white here, but the 0.1 threshold below drops it.
        Piedra dueno = valor > 0 ? Piedra.NEGRA : Piedra.BLANCA;
        // Only empty points and stones that seem to belong to the other side get a mark.
        if (Math.abs(valor) < 0.1 || piedra == dueno) {
            return;
        }
        // Opacity follows the certainty, capped at 0.75: a value of 0.6 gives 0.45.
        marca(g2, cx, cy, paso * 0.5, dueno, (float) Math.min(1.0, Math.abs(valor)) * 0.75f);
    }

    /** Un cuadrado centrado del color de {@code dueno}. */
    private static void marca(Graphics2D g2, double cx, double cy, double lado, Piedra dueno,
            float opacidad) {
        // The earlier composite is restored afterwards, so later drawing is not faded.
        Composite antes = g2.getComposite();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacidad));
        Rectangle2D cuadro = new Rectangle2D.Double(cx - lado / 2, cy - lado / 2, lado, lado);
        g2.setColor(dueno == Piedra.NEGRA ? Color.BLACK : Color.WHITE);
        g2.fill(cuadro);
        g2.setColor(dueno == Piedra.NEGRA ? Color.WHITE : Color.BLACK);
        g2.setStroke(new BasicStroke(1f));
        g2.draw(cuadro);
        g2.setComposite(antes);
    }

    /** Una piedra con volumen: brillo arriba a la izquierda y un filo fino en las blancas. */
    private static void piedra(Graphics2D g2, double cx, double cy, double paso, Piedra color,
            float opacidad) {
        // A radius of 0.47 of a step leaves a small gap between neighbouring stones.
        double r = paso * 0.47;
        Composite antes = g2.getComposite();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacidad));
        Color[] tonos = color == Piedra.NEGRA
                ? new Color[] {new Color(100, 100, 104), new Color(30, 30, 32), new Color(8, 8, 9)}
                : new Color[] {Color.WHITE, new Color(236, 233, 226), new Color(185, 180, 170)};
        // The centre of the gradient is shifted up and left for the highlight, and its 1.7 r
        // radius spans the whole stone.
        g2.setPaint(new RadialGradientPaint((float) (cx - r * 0.3), (float) (cy - r * 0.4),
                (float) (r * 1.7), new float[] {0f, 0.55f, 1f}, tonos));
        Ellipse2D circulo = new Ellipse2D.Double(cx - r, cy - r, 2 * r, 2 * r);
        g2.fill(circulo);
        if (color == Piedra.BLANCA) {
            g2.setColor(new Color(120, 115, 105));
            g2.setStroke(new BasicStroke((float) Math.max(0.6, paso / 40)));
            g2.draw(circulo);
        }
        g2.setComposite(antes);
    }
}
