package es.prireren.go.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import es.prireren.go.server.datos.ConexionBD;
import es.prireren.go.server.datos.RepositorioMySQL;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * El servidor de las pruebas, montado como lo monta {@link ServidorSinVentana} sobre la base de
 * datos de {@code sql/juego_go.sql}, con un puerto libre y nombres de jugador que no se repiten.
 */
public final class ServidorDePrueba {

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
        String[] args = Stream.concat(Stream.of("--sin-bots", "--puerto=" + puerto), Stream.of(opciones))
                .toArray(String[]::new);
        ConfiguracionServidor config = ConfiguracionServidor.leer(args,
                Map.of("GO_TLS_ALMACEN", almacen.toString()), almacen.getParent());
        ConexionBD bd = new ConexionBD(config.getBaseDeDatos());
        alCerrar.add(bd::cerrar);
        assertTrue(bd.probar(), "MariaDB/MySQL no responde en " + bd.getUrl() + " (sql/juego_go.sql)");
        GoServer nuevo = new GoServer(config.getPuerto(), new RepositorioMySQL(bd));
        CertificadoServidor.prepararTls(nuevo, config);
        nuevo.iniciar();
        alCerrar.add(0, nuevo::detener);
        return nuevo;
    }

    public static int puertoLibre() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public static String nombreNuevo() {
        return "t" + Long.toString(AZAR.nextLong() & 0xFFFF_FFFF_FFFFL, 36);
    }
}
