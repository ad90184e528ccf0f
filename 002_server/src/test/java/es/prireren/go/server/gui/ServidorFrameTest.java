package es.prireren.go.server.gui;

import static es.prireren.go.server.ServidorDePrueba.nombreNuevo;
import static es.prireren.go.server.ServidorDePrueba.puertoLibre;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.prireren.go.client.Conexion;
import es.prireren.go.client.ConexionListener;
import es.prireren.go.common.gui.Ventanas;
import es.prireren.go.common.protocol.Mensaje;
import es.prireren.go.common.protocol.Protocol.Comando;
import es.prireren.go.server.datos.ConexionBD;
import es.prireren.go.server.datos.RepositorioMySQL;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * La ventana del servidor como la abre su {@code main}, con un puerto libre y sin bots. «Detener»
 * termina el proceso con {@code System.exit}, así que la ventana va en una JVM aparte, que maneja
 * el {@link #main} de esta clase; los jugadores son clientes de verdad desde la prueba.
 */
class ServidorFrameTest {

    @TempDir
    Path carpeta;

    @Test
    void listaAlConectadoEliminaAUnJugadorYSeDetiene() throws Exception {
        int puerto = puertoLibre();
        String conectado = nombreNuevo();
        String eliminado = nombreNuevo();
        // Collects the child JVM's stdout and stderr; failure messages print it.
        Path salida = carpeta.resolve("salida.txt");
        // The working folder is the temporary one, so the log folder goes there.
        Process proceso = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ServidorFrameTest.class.getName(),
                conectado, eliminado, "--puerto=" + puerto, "--sin-bots")
                .directory(carpeta.toFile()).redirectErrorStream(true).redirectOutput(salida.toFile()).start();
        try {
            // This player logs in and leaves at once. It ends up registered but not connected, so
            // only the other player stays listed.
            Cliente.entrar(puerto, eliminado, proceso, salida).conexion.cerrar();
            Cliente sigue = Cliente.entrar(puerto, conectado, proceso, salida);

            // The child exits only through System.exit from «Detener», or with 1 from its catch.
            // Exit value 0 means every window step passed.
            assertTrue(proceso.waitFor(60, TimeUnit.SECONDS), "la ventana no se ha cerrado");
            assertEquals(0, proceso.exitValue(), Files.readString(salida));
            // Stopping the server disconnects the players.
            assertTrue(sigue.perdida.await(10, TimeUnit.SECONDS));
            // Once the child has exited, the deletion is checked straight in the database.
            ConexionBD bd = new ConexionBD();
            try {
                assertFalse(new RepositorioMySQL(bd).getNombres().contains(eliminado));
            } finally {
                bd.cerrar();
            }
        } finally {
            // Runs even after a failed assertion, so a hung window JVM never outlives the test.
            proceso.destroyForcibly();
        }
    }

    /**
     * Lo que hace el usuario en la ventana: ve a {@code args[0]} entre los conectados, elimina a
     * {@code args[1]} y detiene el servidor. Lo demás son las opciones del servidor.
     */
    public static void main(String[] args) {
        try {
            // The first two arguments are player names; the rest go to the server unchanged.
            ServidorFrame.main(Arrays.copyOfRange(args, 2, args.length));
            ServidorFrame ventana = Ventanas.ventana(ServidorFrame.class, null);
            JList<?> conectados = Ventanas.componente(ventana, JList.class, null);
            // Only the one who stays: the other has left the room.
            Ventanas.esperar(() -> conectados.getModel().getSize() == 1
                    && conectados.getModel().getElementAt(0).toString().startsWith(args[0] + "  · en sala"),
                    args[0] + " entre los conectados");

            JComboBox<?> registrados = Ventanas.componente(ventana, JComboBox.class, null);
            Ventanas.esperar(() -> indice(registrados, args[1]) >= 0, args[1] + " entre los registrados");
            // Swing components are changed only on the event thread.
            Ventanas.enEdt(() -> {
                registrados.setSelectedItem(args[1]);
                return null;
            });
            Ventanas.pulsar(ventana, "Eliminar jugador");
            // Deletion needs the confirmation dialog too.
            Ventanas.pulsar(Ventanas.ventana(JDialog.class, "Eliminar jugador"), "Eliminar");
            Ventanas.esperar(() -> indice(registrados, args[1]) < 0, args[1] + " fuera de los registrados");

            Ventanas.pulsar(ventana, "Detener servidor");
            Ventanas.pulsar(Ventanas.ventana(JDialog.class, "Detener servidor"), "Detener");
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    private static int indice(JComboBox<?> combo, String elemento) {
        for (int i = 0; i < combo.getItemCount(); i++) {
            if (combo.getItemAt(i).equals(elemento)) {
                return i;
            }
        }
        return -1;
    }

    /** Un jugador conectado por la {@link Conexion} del cliente. */
    private static final class Cliente implements ConexionListener {

        private final CountDownLatch dentro = new CountDownLatch(1);
        private final CountDownLatch perdida = new CountDownLatch(1);
        private Conexion conexion;

        /** Entra en cuanto el servidor del proceso escucha, y espera al LOGIN_OK. */
        static Cliente entrar(int puerto, String nombre, Process proceso, Path salida) throws Exception {
            Cliente c = new Cliente();
            // Retries every 200 ms, about 60 seconds at most. It gives up early if the child
            // process has died.
            for (int i = 0; c.conexion == null; i++) {
                try {
                    c.conexion = Conexion.abrir("localhost", puerto);
                } catch (IOException aunNo) {
                    if (i == 300 || !proceso.isAlive()) {
                        throw new AssertionError("el servidor no escucha:\n" + Files.readString(salida));
                    }
                    Thread.sleep(200);
                }
            }
            // The listener is attached before LOGIN is sent, so LOGIN_OK cannot arrive unheard.
            c.conexion.empezarALeer(c);
            c.conexion.enviar(new Mensaje(Comando.LOGIN, nombre, "clave secreta"));
            assertTrue(c.dentro.await(10, TimeUnit.SECONDS), nombre + " no ha entrado");
            return c;
        }

        @Override
        public void mensajeRecibido(Mensaje mensaje) {
            if (mensaje.getComando() == Comando.LOGIN_OK) {
                dentro.countDown();
            }
        }

        @Override
        public void conexionPerdida() {
            perdida.countDown();
        }
    }
}
