package es.prireren.go.common.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Mensajes modales con el aspecto del programa: un aviso con un solo botón y una
 * pregunta de sí o no.
 */
public final class Dialogo {

    /** Ancho del texto, en columnas: los textos largos saltan de línea. */
    private static final int COLUMNAS = 34;

    private Dialogo() {
    }

    /**
     * Muestra un aviso y espera a que se cierre.
     *
     * @param padre la ventana (o un componente de ella) sobre la que sale, o {@code null}
     * @param texto texto plano; los saltos de línea se respetan
     */
    public static void avisar(Component padre, String titulo, String texto) {
        mostrar(padre, titulo, texto, "Aceptar", null);
    }

    /**
     * Hace una pregunta y espera la respuesta.
     *
     * @return {@code true} solo si se pulsa el botón {@code si}; cerrar el diálogo es que no
     */
    public static boolean confirmar(Component padre, String titulo, String texto, String si, String no) {
        return mostrar(padre, titulo, texto, si, no);
    }

    private static boolean mostrar(Component padre, String titulo, String texto, String si, String no) {
        // With no window, the dialog has no owner and setLocationRelativeTo centres it on the
        // screen.
        Window ventana = ventana(padre);
        JDialog d = new JDialog(ventana, titulo, Dialog.ModalityType.APPLICATION_MODAL);
        IconoPrograma.ponerEn(d);
        // An array, so the button's lambda can set the answer that is returned afterwards.
        boolean[] respuesta = {false};

        JLabel cabecera = Tema.texto(titulo, Tema.TITULO.deriveFont(17f));
        cabecera.setIcon(new ImageIcon(IconoPrograma.imagen(32)));
        cabecera.setIconTextGap(12);

        JTextArea area = new JTextArea(texto);
        area.setFont(Tema.NORMAL);
        area.setForeground(Tema.TEXTO);
        area.setOpaque(false);
        area.setEditable(false);
        area.setFocusable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setColumns(COLUMNAS);
        // With a width set first, the preferred height counts the wrapped lines.
        area.setSize(area.getPreferredSize().width, Short.MAX_VALUE);

        // The yes button becomes the default, so Enter answers yes.
        JButton btnSi = Tema.boton(si, Tema.BOTON_VERDE);
        btnSi.addActionListener(e -> {
            respuesta[0] = true;
            d.dispose();
        });
        JPanel botones = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        botones.setOpaque(false);
        // Without a no button, the dialog is a plain notice with one button.
        if (no != null) {
            JButton btnNo = Tema.boton(no, Tema.BOTON);
            btnNo.addActionListener(e -> d.dispose());
            botones.add(btnNo);
        }
        // Added last, so the yes button sits on the right.
        botones.add(btnSi);

        JPanel raiz = new JPanel(new BorderLayout(0, 14));
        raiz.setBorder(new EmptyBorder(18, 20, 16, 20));
        raiz.add(cabecera, BorderLayout.NORTH);
        raiz.add(area, BorderLayout.CENTER);
        raiz.add(botones, BorderLayout.SOUTH);
        // Escape closes, which answers no.
        abrir(d, raiz, btnSi, ventana);
        // Stays false unless the yes button ran: Escape, the X and the no button only dispose.
        return respuesta[0];
    }

    /**
     * Pone {@code raiz} en el diálogo con el fondo y el marco del tema y lo abre sobre
     * {@code ventana}; al ser modal, vuelve cuando un botón, Escape o la X lo han cerrado.
     */
    static void abrir(JDialog d, JPanel raiz, JButton porDefecto, Window ventana) {
        raiz.setBackground(Tema.FONDO);
        // The theme's line goes outside and the caller's padding stays inside, so raiz must
        // already have its empty border.
        raiz.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Tema.BORDE), raiz.getBorder()));
        d.setContentPane(raiz);
        d.getRootPane().setDefaultButton(porDefecto);
        // Escape disposes the dialog just as the X does, wherever the focus is inside it.
        d.getRootPane().registerKeyboardAction(e -> d.dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        d.setResizable(false);
        // Packed before placing, so centring over the window uses the real size.
        d.pack();
        d.setLocationRelativeTo(ventana);
        // Being modal, this call blocks until the dialog is disposed.
        d.setVisible(true);
    }

    /** La ventana de {@code padre}: él mismo si es una ventana, o la que lo contiene. */
    static Window ventana(Component padre) {
        // A null or Window parent is used as it is; otherwise its enclosing window, maybe null.
        return padre == null || padre instanceof Window
                ? (Window) padre
                : SwingUtilities.getWindowAncestor(padre);
    }
}
