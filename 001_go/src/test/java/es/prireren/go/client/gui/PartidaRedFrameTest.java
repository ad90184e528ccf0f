package es.prireren.go.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.prireren.go.client.Conexion;
import es.prireren.go.client.NivelIA;
import es.prireren.go.common.protocol.Mensaje;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class PartidaRedFrameTest {

    /**
     * The client reads this line as the game it is in; the frames built from it are the ones the
     * tests drive.
     */
    private static final String START = "START|1|9|7.5|bea|ana|BLANCA|0|0|0|0";

    /** Una conversación con un servidor falso: lo que hace el cliente y la línea con que contesta. */
    private interface Guion {
        void hacer(ClienteGo cliente, BufferedReader lector) throws Exception;
    }

    private static void conServidor(Guion guion) throws Exception {
        // Port 0 lets the system pick a free port, so runs never clash over a fixed one.
        try (ServerSocket servidor = new ServerSocket(0)) {
            ClienteGo cliente = new ClienteGo(Conexion.abrir("localhost", servidor.getLocalPort()),
                    "ana", "localhost", servidor.getLocalPort(), new PantallaCliente() {
                        public void recibir(Mensaje mensaje) { }
                        public void conexionPerdida() { }
                    });
            // Conexion.abrir has already connected; the pending connection waits in the backlog
            // until this accept.
            try (Socket s = servidor.accept()) {
                // Without a timeout, a client that never answers would hang readLine and the whole
                // test run.
                s.setSoTimeout(8000);
                BufferedReader lector = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                // The greeting is always the client's first line, so each script starts reading
                // from the line after it.
                assertEquals("HELLO|2", lector.readLine());
                guion.hacer(cliente, lector);
            } finally {
                cliente.cerrar();
                // Windows left open by one test would otherwise be found by the dialog searches of
                // the next.
                for (Window w : Window.getWindows()) {
                    SwingUtilities.invokeAndWait(w::dispose);
                }
            }
        }
    }

    /**
     * Al volver a una partida el servidor repite sus jugadas de golpe: la IA, que empezó a pensar
     * con la primera, tiene que volver a pensar con la última y jugar.
     */
    @Test
    void elModoAutomaticoJuegaTrasLasJugadasRepetidasAlVolver() throws Exception {
        conServidor((cliente, lector) -> {
            // All three moves arrive in one EDT task, before the AI can answer any of them, as on
            // a resumed game.
            SwingUtilities.invokeAndWait(() -> {
                PartidaRedFrame partida = new PartidaRedFrame(cliente, null, Mensaje.parsear(START), true, NivelIA.FACIL, 0);
                for (String jugada : new String[] {"MOVED|NEGRA|2|2", "MOVED|BLANCA|6|6", "MOVED|NEGRA|2|6"}) {
                    partida.recibir(Mensaje.parsear(jugada));
                }
            });
            // Blocks until the AI plays, up to the 8 s socket timeout.
            String respuesta = lector.readLine();
            assertTrue(respuesta.startsWith("MOVE|") || respuesta.equals("PASS"), respuesta);
        });
    }

    /** Un reto que llega con la ventana de una partida terminada aún abierta se pregunta y se contesta. */
    @Test
    void unRetoConLaPartidaTerminadaAbiertaSeContesta() throws Exception {
        conServidor((cliente, lector) -> {
            SwingUtilities.invokeAndWait(() -> {
                PartidaRedFrame partida = new PartidaRedFrame(cliente, new SalaFrame(cliente), Mensaje.parsear(START));
                partida.recibir(Mensaje.parsear("GAME_OVER|NEGRA|ABANDONO|0.0|0.0"));
                // The challenge opens a modal dialog; posting it later lets invokeAndWait return
                // so this thread can reach the dialog.
                SwingUtilities.invokeLater(() -> partida.recibir(Mensaje.parsear("CHALLENGE|eva|9|7.5|AZAR|0|0|0|0")));
            });
            // Ending the game makes the client ask for its stats before anything else.
            assertEquals("STATS", lector.readLine());
            // Polls for the dialog for up to 100 × 50 ms = 5 s.
            for (int i = 0; i < 100 && !rechazarDialogo(); i++) {
                Thread.sleep(50);
            }
            assertEquals("CHALLENGE_DECLINE|eva", lector.readLine());
        });
    }

    /** Cierra el diálogo que está a la vista, que así responde que no. */
    private static boolean rechazarDialogo() throws Exception {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog d && d.isShowing()) {
                SwingUtilities.invokeAndWait(d::dispose);
                return true;
            }
        }
        return false;
    }
}
