package es.prireren.go.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.prireren.go.client.Conexion;
import es.prireren.go.client.gui.ClienteGo;
import es.prireren.go.client.gui.PantallaCliente;
import es.prireren.go.common.protocol.Mensaje;
import es.prireren.go.common.protocol.Protocol.Comando;

import es.prireren.go.server.datos.ConexionBD;
import es.prireren.go.server.datos.RepositorioMySQL;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * El servidor de las pruebas, montado como lo monta {@link ServidorSinVentana} sobre la base de
 * datos de {@code sql/juego_go.sql}, con un puerto libre y nombres de jugador que no se repiten.
 */
public final class ServidorDePrueba {

    /** La contraseña de los jugadores de las pruebas. */
    static final String CLAVE = "clave secreta";

    /**
     * Random names keep players from repeated runs on the same database apart.
     */
    private static final SecureRandom AZAR = new SecureRandom();

    private ServidorDePrueba() {
    }

    /**
     * Los pasos de ServidorSinVentana.ejecutar, sin bots y sin quedarse esperando.
     *
     * @param almacen  el almacén de claves del TLS, que se crea si hace falta
     * @param alCerrar recibe cómo pararlo, en el orden en que hay que hacerlo
     */
    public static GoServer arrancar(Path almacen, List<Runnable> alCerrar, int puerto, String... opciones)
            throws IOException {
        // Bots off and the chosen port come first; the caller's options go after.
        String[] args = Stream.concat(Stream.of("--sin-bots", "--puerto=" + puerto), Stream.of(opciones))
                .toArray(String[]::new);
        // The keystore's folder is the configuration folder; the environment only gives the
        // keystore path.
        ConfiguracionServidor config = ConfiguracionServidor.leer(args,
                Map.of("GO_TLS_ALMACEN", almacen.toString()), almacen.getParent());
        ConexionBD bd = new ConexionBD(config.getBaseDeDatos());
        // Closed last: detener is put in front of it below, so the server stops before its
        // database goes.
        alCerrar.add(bd::cerrar);
        // Fails at once with the URL if the database isn't up, instead of a later timeout.
        assertTrue(bd.probar(), "MariaDB/MySQL no responde en " + bd.getUrl() + " (sql/juego_go.sql)");
        GoServer nuevo = new GoServer(config.getPuerto(), new RepositorioMySQL(bd));
        // TLS must be ready before iniciar opens the port.
        CertificadoServidor.prepararTls(nuevo, config);
        nuevo.iniciar();
        alCerrar.add(0, nuevo::detener);
        return nuevo;
    }

    public static int puertoLibre() throws IOException {
        // Port 0 lets the system pick a free port, released as the socket closes.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public static String nombreNuevo() {
        // The mask keeps 48 bits, non-negative; in base 36 that is at most ten characters, so
        // names run up to eleven.
        return "t" + Long.toString(AZAR.nextLong() & 0xFFFF_FFFF_FFFFL, 36);
    }

    /** Un cliente con la pantalla más sencilla: apunta todo lo que le llega. */
    static final class Cliente implements PantallaCliente {

        /**
         * Filled by the connection's thread through recibir and drained by the test thread.
         */
        private final BlockingQueue<Mensaje> recibidos = new LinkedBlockingQueue<>();
        private final GoServer servidor;
        private final Conexion conexion;
        final String nombre;
        private final ClienteGo cliente;

        /** Como LoginFrame.conectado: el ClienteGo sobre la conexión abierta, y el LOGIN. */
        Cliente(GoServer servidor, Conexion conexion, String nombre, String contrasena) {
            this.servidor = servidor;
            this.conexion = conexion;
            this.nombre = nombre;
            // ClienteGo gets the host and port as well, so it can reconnect by itself after
            // cortar.
            this.cliente = new ClienteGo(conexion, nombre, contrasena, "localhost", servidor.getPuerto(), this);
            enviar(Comando.LOGIN, nombre, contrasena);
        }

        static Cliente entrar(GoServer servidor, String nombre, String contrasena) throws IOException {
            return new Cliente(servidor, Conexion.abrir("localhost", servidor.getPuerto()), nombre, contrasena);
        }

        static Cliente entrarBien(GoServer servidor, String nombre) throws Exception {
            Cliente c = entrar(servidor, nombre, CLAVE);
            assertEquals(Comando.LOGIN_OK, c.esperar(Comando.LOGIN_OK, Comando.LOGIN_ERROR).getComando());
            return c;
        }

        void enviar(Comando comando, String... campos) {
            cliente.enviar(new Mensaje(comando, campos));
        }

        /** El primer mensaje llegado con uno de esos comandos; los demás se saltan. */
        Mensaje esperar(Comando... comandos) throws InterruptedException {
            // Set.of rejects the same command given twice.
            Set<Comando> buscados = Set.of(comandos);
            while (true) {
                // Ten seconds without a message fails the test with who was waiting for what.
                Mensaje m = recibidos.poll(10, TimeUnit.SECONDS);
                assertNotNull(m, nombre + " no ha recibido " + buscados);
                if (buscados.contains(m.getComando())) {
                    return m;
                }
            }
        }

        /** Corta la primera conexión sin despedirse, como una caída de la red: el ClienteGo reconecta. */
        void cortar() {
            conexion.terminar();
        }

        /** Se despide y espera a que el servidor lo saque de la sala. */
        void salir() throws InterruptedException {
            cliente.cerrar();
            // Waits at most 100 × 50 ms = 5 s, then goes on even if the name is still listed.
            for (int i = 0; i < 100 && servidor.getSala().getNombresConectados().contains(nombre); i++) {
                Thread.sleep(50);
            }
        }

        @Override
        public void recibir(Mensaje mensaje) {
            recibidos.add(mensaje);
        }

        @Override
        public void conexionPerdida() {
        }
    }
}
