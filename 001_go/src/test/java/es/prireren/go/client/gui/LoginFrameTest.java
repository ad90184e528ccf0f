/*
 * Checks that LoginFrame shows the reason a server gives when it refuses the login and closes. The
 * test opens a local server socket, fills the login fields on the Swing thread and clicks
 * "Entrar". The test thread then accepts that connection, writes one ERROR line and closes it.
 * After a fixed pause it collects every label in the window and looks for the reason text.
 * recorrer walks the whole component tree to find the fields, buttons and labels.
 */
package es.prireren.go.client.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class LoginFrameTest {

    /** El servidor que rechaza la entrada explica por qué y cierra: se ve su motivo, no una caída. */
    @Test
    void seMuestraElMotivoDelServidorQueRechazaYCierra() throws Exception {
        // Port 0 asks the system for any free port, and getLocalPort below reads back the one it
        // chose.
        try (ServerSocket servidor = new ServerSocket(0)) {
            // A one-element array lets the lambda on the Swing thread hand the window it builds
            // back to the test thread.
            LoginFrame[] ventana = new LoginFrame[1];
            SwingUtilities.invokeAndWait(() -> {
                ventana[0] = new LoginFrame();
                List<JTextField> campos = new ArrayList<>();
                List<JButton> botones = new ArrayList<>();
                recorrer(ventana[0].getContentPane(), campos, botones, new ArrayList<>());
                // The fields are filled in the order recorrer meets them, so the first four must
                // be host, port, user and password in that order.
                String[] textos = {"localhost", String.valueOf(servidor.getLocalPort()), "ana", "clave"};
                for (int i = 0; i < textos.length; i++) {
                    campos.get(i).setText(textos[i]);
                }
                // orElseThrow fails the test if no button reads exactly "Entrar".
                botones.stream().filter(b -> b.getText().equals("Entrar")).findFirst().orElseThrow().doClick();
            });
            // accept blocks until the click makes the window connect, and closing the socket right
            // after the write ends the connection just behind the message.
            try (Socket s = servidor.accept()) {
                s.getOutputStream().write("ERROR|Este servidor solo admite conexiones cifradas\n"
                        .getBytes(StandardCharsets.UTF_8));
            }
            // A fixed wait, so the window has time to read the line and show it before the labels
            // are gathered.
            Thread.sleep(1500);
            List<JLabel> etiquetas = new ArrayList<>();
            SwingUtilities.invokeAndWait(() -> {
                recorrer(ventana[0].getContentPane(), new ArrayList<>(), new ArrayList<>(), etiquetas);
                ventana[0].dispose();
            });
            // String.valueOf turns a null label text into "null", so the match never throws.
            assertTrue(etiquetas.stream().anyMatch(l -> String.valueOf(l.getText()).contains("solo admite conexiones cifradas")));
        }
    }

    /**
     * Every Swing component is a Container, so the walk also descends into the fields, buttons and
     * labels it has just collected.
     */
    private static void recorrer(Container c, List<JTextField> campos, List<JButton> botones, List<JLabel> etiquetas) {
        for (Component hijo : c.getComponents()) {
            if (hijo instanceof JTextField t) {
                campos.add(t);
            } else if (hijo instanceof JButton b) {
                botones.add(b);
            } else if (hijo instanceof JLabel l) {
                etiquetas.add(l);
            }
            if (hijo instanceof Container hijos) {
                recorrer(hijos, campos, botones, etiquetas);
            }
        }
    }
}
