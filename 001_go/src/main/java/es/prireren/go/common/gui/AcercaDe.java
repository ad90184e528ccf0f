package es.prireren.go.common.gui;

import es.prireren.go.common.protocol.VersionPrograma;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/** El diálogo «Acerca de»: el programa, su versión y sus derechos de autor. */
public final class AcercaDe {

    /**
     * The fixed-width div makes the HTML label wrap the description at about 250 pixels, so it
     * does not stretch the dialog into one long line.
     */
    private static final String DESCRIPCION = "<html><div style='width:250px'>Go para jugar en red, contra"
            + " la IA o entre dos en el mismo ordenador.</div></html>";

    private AcercaDe() {
    }

    /** Muestra el diálogo y espera a que se cierre; {@code padre} puede ser {@code null}. */
    public static void mostrar(Component padre) {
        Window ventana = Dialogo.ventana(padre);
        // Application-modal, so mostrar only returns once Cerrar, Escape or the window's X has
        // disposed the dialog.
        JDialog d = new JDialog(ventana, "Acerca de " + VersionPrograma.NOMBRE,
                Dialog.ModalityType.APPLICATION_MODAL);
        IconoPrograma.ponerEn(d);

        JLabel icono = new JLabel(new ImageIcon(IconoPrograma.imagen(64)));
        icono.setVerticalAlignment(JLabel.TOP);

        JLabel version = Tema.texto("Versión " + VersionPrograma.get(), Tema.NORMAL);
        version.setForeground(Tema.TEXTO_SUAVE);
        JLabel copyright = Tema.texto(VersionPrograma.COPYRIGHT, Tema.PEQUENA);
        copyright.setForeground(Tema.TEXTO_SUAVE);
        copyright.setBorder(new EmptyBorder(12, 0, 0, 0));

        JPanel textos = new JPanel();
        textos.setLayout(new BoxLayout(textos, BoxLayout.Y_AXIS));
        textos.setOpaque(false);
        textos.add(Tema.texto(VersionPrograma.NOMBRE, Tema.TITULO.deriveFont(22f)));
        textos.add(version);
        // A blank small label leaves one line of space between the version and the description.
        textos.add(Tema.texto(" ", Tema.PEQUENA));
        textos.add(Tema.texto(DESCRIPCION, Tema.NORMAL));
        textos.add(copyright);

        JButton btnCerrar = Tema.boton("Cerrar", Tema.BOTON);
        btnCerrar.addActionListener(e -> d.dispose());
        JPanel botones = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        botones.setOpaque(false);
        botones.add(btnCerrar);

        JPanel raiz = new JPanel(new BorderLayout(18, 16));
        raiz.setBorder(new EmptyBorder(20, 20, 16, 20));
        raiz.add(icono, BorderLayout.WEST);
        raiz.add(textos, BorderLayout.CENTER);
        raiz.add(botones, BorderLayout.SOUTH);
        // btnCerrar becomes the default button, so Enter also closes the dialog.
        Dialogo.abrir(d, raiz, btnCerrar, ventana);
    }
}
