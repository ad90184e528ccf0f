package es.prireren.go.server;

import es.prireren.go.server.datos.ConexionBD;
import es.prireren.go.server.datos.RepositorioMySQL;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * La "consola" del servidor: conecta con MySQL, crea el servidor, anota el log y lo convierte en
 * un SERVICIO que para limpiamente con Ctrl+C, pero sin arrancar ninguna ventana.
 *
 * <p>Está pensado para correrlo SIN interfaz gráfica, sobre todo desde el contenedor Docker
 * ("headless").
 *
 * <p>Una vez arrancado, el hilo principal se limita a esperar a que salten el Ctrl+C o el SIGTERM
 * del contenedor.
 */
public final class ServidorSinVentana {

    private static final Logger LOG = LoggerFactory.getLogger(ServidorSinVentana.class);

    /** Lo que aguantamos esperando a que MySQL responda antes de rendirnos. */
    private static final long ESPERA_BBDD_MS = 60_000;

    /** Tiempo entre reintentos al comprobar que MySQL ya está listo. */
    private static final long PAUSA_ENTRE_INTENTOS_MS = 2_000;

    private ServidorSinVentana() {
    }

    /**
     * Monta el servidor con lo pedido en la {@code config} y se queda encima hasta que lo paren.
     *
     * @param config el puerto, los bots, el TLS y los datos de MySQL.
     * @return el código de salida: 0 si se paró como se debe, 1 si no se pudo arrancar
     *         (configuración de la base no válida, conexión con MySQL, TLS o puerto ocupado).
     */
    public static int ejecutar(ConfiguracionServidor config) {
        // Primero de todo, el registro: a partir de aquí, todo lo que pueda ir mal queda anotado.
        RegistroServidor.activarFichero(Path.of(config.getCarpetaLogs()));
        // An empty origin means no file was read, so nothing is logged about where the
        // configuration came from.
        if (!config.getOrigenFichero().isEmpty()) {
            LOG.info("Configuración leída de {}", config.getOrigenFichero());
        }
        // Un aviso por la consola si está usando la contraseña de desarrollo.
        config.avisoContrasenaDesarrollo().ifPresent(LOG::warn);

        ConexionBD bd;
        try {
            // The constructor throws IllegalStateException on missing keys, blank url or user, or
            // bad pool numbers. It is turned into exit code 1 rather than left to escape.
            bd = new ConexionBD(config.getBaseDeDatos());
        } catch (IllegalStateException e) {
            LOG.error("Configuración de la base de datos no válida: {}", e.getMessage());
            return 1;
        }
        // En Docker Compose el servidor suele arrancar mientras MySQL aún está cogiendo carrerilla.
        // Esperamos a que responda antes de rendirnos.
        if (!esperarBaseDeDatos(bd)) {
            LOG.error("No se puede conectar con MySQL en {}. ¿Está arrancado y creada la base de datos (sql/juego_go.sql)?",
                    bd.getUrl());
            return 1;
        }

        GoServer servidor = new GoServer(config.getPuerto(), new RepositorioMySQL(bd));
        servidor.setMaximoConexiones(config.getMaximoConexiones());
        // El TLS se prepara ANTES de iniciar el servidor.
        try {
            // If TLS setup fails, the pool is closed before returning so no MySQL connections are
            // left behind.
            CertificadoServidor.prepararTls(servidor, config);
        } catch (IOException e) {
            LOG.error("No se puede preparar el cifrado TLS: {}", e.getMessage());
            bd.cerrar();
            return 1;
        }
        // Sin ventana no hay nada que mostrar: el oyente de la sala no hace nada.
        servidor.getSala().setOyente(new SalaListener() {
            @Override
            public void salaCambiada(Map<String, String> conectados, List<ResumenPartida> partidas) {
            }

            @Override
            public void registrar(String texto) {
            }
        });
        try {
            // Opening the port is the last step that can fail. Everything set up before it is
            // released on the error path.
            servidor.iniciar();
        } catch (IOException e) {
            LOG.error("No se puede abrir el puerto {}: {}", config.getPuerto(), e.getMessage());
            bd.cerrar();
            return 1;
        }
        // Bots are only added once the server is listening.
        if (config.isBots()) {
            servidor.anadirBots();
        }

        // A count of 1 lets the shutdown hook release the main thread exactly once.
        CountDownLatch fin = new CountDownLatch(1);

        // La forma de parar es PULSAR Ctrl+C o parar el contenedor con `docker stop`, que manda
        // el SIGTERM. La JVM captura ambas señales y las transforma en la misma orden de parada.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LOG.info("Parando el servidor...");
            servidor.detener();
            bd.cerrar();
            RegistroServidor.desactivarFichero();
            fin.countDown(); // deja libre al hilo principal de abajo, que entonces termina
        }, "Cierre del servidor"));

        LOG.info("Servidor de Go escuchando en el puerto {} (datos en {}). Ctrl+C para pararlo.",
                servidor.getPuerto(), bd.getUrl());

        try {
            // The main thread blocks here until the hook counts down. An interrupt ends the wait
            // early and still reports exit code 0.
            fin.await();
        } catch (InterruptedException ignorada) {
            Thread.currentThread().interrupt();
        }
        return 0;
    }

    /**
     * Reintenta la conexión con MySQL un rato, por si todavía está cogiendo carrerilla, con una
     * pausa entre intento e intento.
     *
     * @return {@code true} si MySQL respondió antes de que se acabara el tiempo.
     */
    private static boolean esperarBaseDeDatos(ConexionBD bd) {
        // This is a wall-clock deadline of 60 s. With a 2 s pause plus up to the probe's own
        // timeout per attempt, that gives roughly 15–30 attempts.
        long limite = System.currentTimeMillis() + ESPERA_BBDD_MS;
        while (!bd.probar()) {
            // The deadline is only checked after a failed probe, so a slow final probe can run
            // slightly past the limit.
            if (System.currentTimeMillis() > limite) {
                return false;
            }
            LOG.info("MySQL ({}) aún no responde; se vuelve a intentar...", bd.getUrl());
            try {
                Thread.sleep(PAUSA_ENTRE_INTENTOS_MS);
            } catch (InterruptedException ignorada) {
                // The interrupt flag is restored so the caller still sees it, and the wait counts
                // as a failure.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }
}
