package es.prireren.go.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.prireren.go.client.Conexion;
import es.prireren.go.client.NivelIA;
import es.prireren.go.common.protocol.Mensaje;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class PartidaRedFrameTest {

    /**
     * Al volver a una partida el servidor repite sus jugadas de golpe: la IA, que empezó a pensar
     * con la primera, tiene que volver a pensar con la última y jugar.
     */
    @Test
    void elModoAutomaticoJuegaTrasLasJugadasRepetidasAlVolver() throws Exception {
        try (ServerSocket servidor = new ServerSocket(0)) {
            ClienteGo cliente = new ClienteGo(Conexion.abrir("localhost", servidor.getLocalPort()),
                    "ana", "localhost", servidor.getLocalPort(), new PantallaCliente() {
                        public void recibir(Mensaje mensaje) { }
                        public void conexionPerdida() { }
                    });
            try (Socket s = servidor.accept()) {
                s.setSoTimeout(8000);
                BufferedReader lector = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                assertEquals("HELLO|2", lector.readLine());
                PartidaRedFrame[] ventana = new PartidaRedFrame[1];
                SwingUtilities.invokeAndWait(() -> {
                    ventana[0] = new PartidaRedFrame(cliente, null,
                            Mensaje.parsear("START|1|9|7.5|bea|ana|BLANCA|0|0|0|0"), true, NivelIA.FACIL, 0);
                    for (String jugada : new String[] {"MOVED|NEGRA|2|2", "MOVED|BLANCA|6|6", "MOVED|NEGRA|2|6"}) {
                        ventana[0].recibir(Mensaje.parsear(jugada));
                    }
                });
                String respuesta = lector.readLine();
                assertTrue(respuesta.startsWith("MOVE|") || respuesta.equals("PASS"), respuesta);
                SwingUtilities.invokeAndWait(ventana[0]::dispose);
            } finally {
                cliente.cerrar();
            }
        }
    }
}
