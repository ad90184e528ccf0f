package es.prireren.go.common.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * El icono de la aplicación: un tablero de madera con una piedra negra y otra
 * blanca.
 *
 * <p>Se <strong>dibuja</strong> en el momento: no hay imágenes que cargar, y las
 * ventanas reciben una imagen por cada resolución para que el sistema elija la
 * que más se acerca. La cuadrícula solo se dibuja cuando el icono mide lo
 * bastante como para verla.</p>
 */
public final class IconoPrograma {

  /**
   * Los tamaños que se entregan a las ventanas, de pequeño a grande.
   *
   * <p>Se da más de uno porque el sistema elige el más cercano.</p>
   */
  static final int[] TAMANOS_VENTANA = {16, 20, 24, 32, 40, 48, 64, 128, 256};

  /** Madera del tablero: clara arriba, más oscura abajo. */
  private static final Color MADERA_CLARA = new Color(236, 198, 128);
  private static final Color MADERA_OSCURA = new Color(190, 138, 70);
  /** Las líneas de la cuadrícula. */
  private static final Color LINEA = new Color(70, 45, 20);
  /** El filo del tablero, oscuro: lo separa del fondo. */
  private static final Color BORDE = new Color(120, 80, 38);

  private IconoPrograma() {
    // sin estado
  }

  /** El icono dibujado a {@code tamano} píxeles, transparente alrededor del tablero. */
  public static BufferedImage imagen(int tamano) {
    // Below 8 px the margins and the stones would come out smaller than a pixel.
    if (tamano < 8) {
      throw new IllegalArgumentException("El icono tiene que medir al menos 8 píxeles: " + tamano);
    }
    // ARGB keeps the corners outside the rounded board transparent.
    BufferedImage img = new BufferedImage(tamano, tamano, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    try {
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
      g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      dibujar(g, tamano);
    } finally {
      // The Graphics is always released, even if drawing fails.
      g.dispose();
    }
    return img;
  }

  /**
   * Todas las resoluciones de {@link #TAMANOS_VENTANA}, en una lista nueva en
   * cada llamada.
   */
  public static List<Image> imagenes() {
    // The images are built anew on each call, so the caller may keep or change the list.
    List<Image> lista = new ArrayList<>();
    for (int t : TAMANOS_VENTANA) {
      lista.add(imagen(t));
    }
    return lista;
  }

  /** Entrega el icono a una ventana (o diálogo): {@code setIconImages}, con todas las resoluciones. */
  public static void ponerEn(Window ventana) {
    ventana.setIconImages(imagenes());
  }

  private static void dibujar(Graphics2D g, int t) {
    // Example for 64 px: margin 2.56, side 58.88, arc 14.08.
    double margen = t * 0.04;
    double lado = t - 2.0 * margen;
    double radio = t * 0.22;

    RoundRectangle2D tablero = new RoundRectangle2D.Double(margen, margen, lado, lado, radio, radio);
    g.setPaint(new GradientPaint(0, (float) margen, MADERA_CLARA,
        0, (float) (margen + lado), MADERA_OSCURA));
    g.fill(tablero);

    // La cuadrícula solo a partir de 24 píxeles.
    if (t >= 24) {
      // The clip keeps the grid lines inside the rounded corners; it is cleared afterwards so the
      // border and stones can be drawn across the edge.
      g.setClip(tablero);
      g.setColor(LINEA);
      // Line width grows with the icon but never drops below 1 px; at 128 px it is 2.
      g.setStroke(new BasicStroke((float) Math.max(1.0, t / 64.0)));
      // Cuatro líneas horizontales y cuatro verticales.
      for (int i = 0; i < 4; i++) {
        // The lines sit at 20%, 40%, 60% and 80% of the side, which leaves equal gaps to the
        // edges.
        double p = margen + lado * (0.20 + 0.20 * i);
        g.draw(new Line2D.Double(margen, p, margen + lado, p));
        g.draw(new Line2D.Double(p, margen, p, margen + lado));
      }
      g.setClip(null);
    }

    // El filo del tablero.
    g.setColor(BORDE);
    g.setStroke(new BasicStroke((float) Math.max(1.0, t / 48.0)));
    g.draw(tablero);

    // Dos piedras que se solapan: la negra arriba a la izquierda, por encima, y la
    // blanca abajo a la derecha.
    double d = lado * 0.46;
    // The white stone is drawn first, so the black one, drawn after, covers the overlap.
    piedra(g, margen + lado * 0.60 - d / 2, margen + lado * 0.60 - d / 2, d, false);
    piedra(g, margen + lado * 0.40 - d / 2, margen + lado * 0.40 - d / 2, d, true);
  }

  /**
   * Una piedra: sombra y el volumen, un gradiente radial que desplaza el brillo
   * hacia arriba a la izquierda.
   */
  static void piedra(Graphics2D g, double x, double y, double d, boolean negra) {
    g.setColor(new Color(0, 0, 0, 70));
    // The shadow is a translucent copy of the stone, shifted down and to the right.
    g.fill(new Ellipse2D.Double(x + d * 0.05, y + d * 0.08, d, d));

    // Tres tonos, del brillo al borde.
    Color[] colores = negra
        ? new Color[] {new Color(100, 100, 104), new Color(30, 30, 32), new Color(8, 8, 9)} // #646468 → #1e1e20 → #080809
        : new Color[] {Color.WHITE, new Color(236, 233, 226), new Color(185, 180, 170)};     // #FFFFFF → #ece9e2 → #b9b4aa
    // The gradient centre is at (0.35, 0.30) of the stone with radius 0.85·d, which puts the
    // highlight near the top left.
    g.setPaint(new RadialGradientPaint(
        (float) (x + d * 0.35), (float) (y + d * 0.30), (float) (d * 0.85),
        new float[] {0f, 0.55f, 1f}, colores));
    g.fill(new Ellipse2D.Double(x, y, d, d));

  }
}
