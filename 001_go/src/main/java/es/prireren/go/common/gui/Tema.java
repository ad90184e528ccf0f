package es.prireren.go.common.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.border.EmptyBorder;
import javax.swing.table.JTableHeader;

/**
 * El aspecto común de las ventanas del cliente y del servidor: colores, letras y
 * componentes ya preparados.
 *
 * <p>Ninguna ventana cambia el aspecto de Swing, así que cada componente recibe
 * aquí sus colores, su letra y su borde.</p>
 */
public final class Tema {

    /** Fondo de las ventanas. */
    public static final Color FONDO = new Color(38, 41, 46);
    /** Fondo de los campos, las listas, el chat y el registro. */
    public static final Color CAMPO = new Color(28, 30, 34);
    public static final Color TEXTO = new Color(230, 232, 235);
    public static final Color TEXTO_SUAVE = new Color(160, 166, 175);
    public static final Color BORDE = new Color(70, 75, 84);
    /** Lo elegido: filas de tablas y listas, y lo ya visto de una repetición. */
    public static final Color SELECCION = new Color(62, 100, 150);
    /** Verde: conectado, partida ganada. */
    public static final Color OK = new Color(110, 200, 110);
    /** Rojo: errores, partida perdida. */
    public static final Color ERROR = new Color(235, 100, 95);
    public static final Color BOTON = new Color(66, 72, 82);
    /** El botón de la acción principal. */
    public static final Color BOTON_VERDE = new Color(46, 125, 70);
    /** El botón de una acción que borra o termina algo. */
    public static final Color BOTON_ROJO = new Color(160, 55, 50);
    /** Un botón desactivado. */
    public static final Color BOTON_APAGADO = new Color(52, 55, 61);

    public static final Font NORMAL = new Font(Font.SANS_SERIF, Font.PLAIN, 13);
    public static final Font TITULO = new Font(Font.SANS_SERIF, Font.BOLD, 20);
    public static final Font PEQUENA = new Font(Font.SANS_SERIF, Font.PLAIN, 11);

    /** Color de un enlace. */
    private static final Color ENLACE = new Color(130, 175, 235);

    private Tema() {
    }

    /** Una etiqueta con el color del texto; {@code texto} puede ser HTML. */
    public static JLabel texto(String texto, Font letra) {
        JLabel l = new JLabel(texto);
        l.setFont(letra);
        l.setForeground(TEXTO);
        return l;
    }

    /**
     * El título de una sección, en mayúsculas y pequeño: quien lo cambia luego lo escribe ya en
     * mayúsculas, y los más largos («TURNO · LA IA ESTÁ PENSANDO…») caben en su columna.
     */
    public static JLabel encabezado(String texto) {
        // Bold and 12 points, one point smaller than NORMAL.
        JLabel l = texto(texto.toUpperCase(), NORMAL.deriveFont(Font.BOLD, 12f));
        l.setForeground(TEXTO_SUAVE);
        return l;
    }

    /**
     * Un botón redondeado del color dado.
     *
     * <p>Se pinta con su {@code getBackground()}: quien lo usa le cambia el fondo para
     * mostrarlo activo o apagado.</p>
     */
    public static JButton boton(String texto, Color color) {
        JButton b = new JButton(texto) {
            @Override
            protected void paintComponent(Graphics g) {
                // A copy, so the antialiasing stays out of the text that super.paintComponent
                // draws.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                Color fondo = getBackground();
                // Pressed looks darker and hover lighter, only while the button works.
                if (isEnabled() && getModel().isPressed()) {
                    // Shades come from the current background, so a colour set later by the caller
                    // still darkens when pressed and lightens on hover.
                    fondo = fondo.darker();
                } else if (isEnabled() && getModel().isRollover()) {
                    fondo = fondo.brighter();
                }
                g2.setColor(fondo);
                // Fills the whole button with no stroke; the empty border below only sets the
                // padding around the text.
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 10, 10);
                g2.dispose();
                // The text and the icon are drawn by the button itself, over the fill.
                super.paintComponent(g);
            }
        };
        b.setBackground(color);
        b.setForeground(TEXTO);
        b.setFont(NORMAL.deriveFont(Font.BOLD));
        // Without the content area and opacity the look and feel paints no rectangle of its own,
        // so the rounded fill is the only background and the corners stay see-through.
        b.setContentAreaFilled(false);
        b.setOpaque(false);
        b.setFocusPainted(false);
        b.setBorder(new EmptyBorder(7, 14, 7, 14));
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return b;
    }

    /** Un botón que parece un enlace: solo el texto, del color de los enlaces. */
    public static JButton enlace(String texto) {
        JButton b = new JButton(texto);
        b.setFont(PEQUENA.deriveFont(12f));
        b.setForeground(ENLACE);
        b.setContentAreaFilled(false);
        // No border, content area or opacity: only the text shows, like a link.
        b.setBorderPainted(false);
        b.setFocusPainted(false);
        b.setOpaque(false);
        b.setBorder(new EmptyBorder(2, 2, 2, 2));
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return b;
    }

    /** Prepara un campo de texto y devuelve el mismo campo. */
    public static <T extends JTextField> T campo(T campo) {
        campo.setFont(NORMAL);
        campo.setBackground(CAMPO);
        campo.setForeground(TEXTO);
        campo.setCaretColor(TEXTO);
        campo.setSelectionColor(SELECCION);
        campo.setSelectedTextColor(TEXTO);
        // A line in the border colour outside, then 5 by 7 pixels of padding inside.
        campo.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BORDE), new EmptyBorder(5, 7, 5, 7)));
        return campo;
    }

    /** Prepara una lista desplegable y devuelve la misma. */
    public static <E> JComboBox<E> combo(JComboBox<E> combo) {
        // The basic look, with a dark arrow and a dark list: the default one keeps its own light
        // arrow and paints the chosen item light blue while the combo has the focus.
        combo.setUI(new BasicComboBoxUI() {
            @Override
            protected JButton createArrowButton() {
                // Arrow pointing down on the button colour, with the border and text colours for
                // its shading.
                return new BasicArrowButton(BasicArrowButton.SOUTH, BOTON, BORDE, TEXTO, BOTON);
            }

            @Override
            public void installUI(JComponent c) {
                // listBox exists only after super.installUI(), so its colours must be set
                // afterwards.
                super.installUI(c);
                listBox.setSelectionBackground(SELECCION);
                listBox.setSelectionForeground(TEXTO);
            }
        });
        combo.setBorder(BorderFactory.createLineBorder(BORDE));
        combo.setFont(NORMAL);
        combo.setBackground(CAMPO);
        combo.setForeground(TEXTO);
        return combo;
    }

    /** Prepara una casilla de verificación y devuelve la misma. */
    public static JCheckBox casilla(JCheckBox casilla) {
        casilla.setFont(NORMAL);
        casilla.setForeground(TEXTO);
        // Not opaque, so the box shows the panel behind it.
        casilla.setOpaque(false);
        casilla.setFocusPainted(false);
        return casilla;
    }

    /** Un panel con barras de desplazamiento alrededor de {@code contenido}. */
    public static JScrollPane desplazamiento(Component contenido) {
        JScrollPane s = new JScrollPane(contenido);
        s.setBorder(BorderFactory.createLineBorder(BORDE));
        // The viewport gets the field colour too, so the space below short content matches it.
        s.getViewport().setBackground(CAMPO);
        s.setBackground(CAMPO);
        return s;
    }

    /**
     * Prepara una tabla y la devuelve dentro de su panel de desplazamiento, que es lo
     * que se añade a la ventana.
     */
    public static JComponent tabla(JTable tabla) {
        tabla.setFont(NORMAL);
        tabla.setBackground(CAMPO);
        tabla.setForeground(TEXTO);
        tabla.setGridColor(BORDE);
        // The selection stays dark, so the green and red texts of a cell still read on it.
        tabla.setSelectionBackground(SELECCION);
        tabla.setSelectionForeground(TEXTO);
        tabla.setRowHeight(26);
        // The table fills the viewport, so the empty space under the last row shows the table
        // background.
        tabla.setFillsViewportHeight(true);
        JTableHeader cabecera = tabla.getTableHeader();
        cabecera.setFont(NORMAL.deriveFont(Font.BOLD));
        cabecera.setBackground(BOTON);
        cabecera.setForeground(TEXTO);
        // The scroll pane is what goes into the window; a JTable shows its header only inside one.
        return desplazamiento(tabla);
    }

    /** Prepara una lista y la devuelve dentro de su panel de desplazamiento. */
    public static JComponent lista(JList<?> lista) {
        lista.setFont(NORMAL);
        lista.setBackground(CAMPO);
        lista.setForeground(TEXTO);
        lista.setSelectionBackground(SELECCION);
        lista.setSelectionForeground(TEXTO);
        return desplazamiento(lista);
    }
}
