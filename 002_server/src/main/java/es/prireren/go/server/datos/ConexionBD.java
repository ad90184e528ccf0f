package es.prireren.go.server.datos;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * La conexión del SERVIDOR con su base de datos MySQL: los datos de acceso y un POOL de conexiones
 * (las reutiliza en vez de abrir una a cada rato).
 *
 * <p>Por defecto todo sale de {@value #FICHERO_CONFIGURACION} (en {@code src/main/resources}, lo
 * lee {@link #leerFichero()}). Para apuntar a otra BBDD, editar url/usuario/contraseña en ese
 * fichero o pasar otras propiedades al constructor.
 *
 * <p>Requiere el driver de MySQL ({@code mysql-connector-j}) y el pool
 * {@code com.zaxxer:HikariCP} en el classpath del servidor.
 */
public final class ConexionBD {

    /** El fichero de configuración de la BBDD (en {@code src/main/resources}). */
    public static final String FICHERO_CONFIGURACION = "/db.properties";

    /**
     * These are the property keys read by the constructor. url, usuario and contrasena are
     * mandatory, while the two pool keys are optional.
     */
    public static final String CLAVE_URL = "url";
    public static final String CLAVE_USUARIO = "usuario";
    public static final String CLAVE_CONTRASENA = "contrasena";
    public static final String CLAVE_POOL_MAXIMO = "pool.maximo";
    public static final String CLAVE_POOL_ESPERA_MS = "pool.espera_ms";

    /** Las conexiones del pool por defecto (si el fichero no dice otra cosa). */
    private static final int POOL_MAXIMO_POR_DEFECTO = 10;

    /** Lo que aguanta uno esperando conexión libre (solo si todas están en uso). */
    private static final int POOL_ESPERA_MS_POR_DEFECTO = 5_000;
    /** Tiempo mínimo permitido de espera por una conexión. */
    private static final int POOL_ESPERA_MS_MINIMA = 250;
    /** Conexiones que se mantienen vivas aunque no se usen. */
    private static final int POOL_LIBRES_MINIMAS = 2;
    /** Segundos con los que se da por bueno (o no) que MySQL está vivo. */
    private static final int SEGUNDOS_PRUEBA = 2;

    private final String url;
    private final String usuario;
    private final String contrasena;
    private final int poolMaximo;
    private final int poolEsperaMs;

    /**
     * Null until the first call to abrir(), and null again after cerrar(). It is guarded by this
     * object's monitor.
     */
    private HikariDataSource pool;
    /**
     * Once true, it stays true. getPool() refuses to recreate the pool after a close.
     */
    private boolean cerrada;

    /** Usa los datos del fichero de configuración ({@value #FICHERO_CONFIGURACION}). */
    public ConexionBD() {
        this(leerFichero());
    }

    /**
     * Usa los datos de {@code propiedades} en vez de {@value #FICHERO_CONFIGURACION}.
     *
     * @throws IllegalStateException si falta alguna clave, la url o el usuario están vacíos, o un
     *                               número del pool no es válido.
     */
    public ConexionBD(Properties propiedades) {
        // url and usuario are trimmed, but the password is kept exactly as written, so spaces in
        // it are significant.
        this.url = leerClave(propiedades, CLAVE_URL).trim();
        this.usuario = leerClave(propiedades, CLAVE_USUARIO).trim();
        this.contrasena = leerClave(propiedades, CLAVE_CONTRASENA);
        if (url.isEmpty() || usuario.isEmpty()) {
            throw new IllegalStateException("En " + FICHERO_CONFIGURACION
                    + " la url y el usuario no pueden estar vacíos.");
        }
        // The minimum of 1 stops a pool with zero connections. The wait time has its own floor of
        // 250 ms.
        this.poolMaximo = leerEntero(propiedades, CLAVE_POOL_MAXIMO, POOL_MAXIMO_POR_DEFECTO, 1);
        this.poolEsperaMs = leerEntero(propiedades, CLAVE_POOL_ESPERA_MS,
                POOL_ESPERA_MS_POR_DEFECTO, POOL_ESPERA_MS_MINIMA);
    }

    /**
     * Coge una conexión del pool. Hay que cerrarla al terminar: al cerrarla se devuelve al pool
     * para que la reutilice otra consulta, no se cierra de verdad.
     */
    public Connection abrir() throws SQLException {
        return getPool().getConnection();
    }

    /** El pool, creado la primera vez que se pide una conexión y reutilizado después. */
    private synchronized HikariDataSource getPool() throws SQLException {
        // Checked before the null test so that a closed instance cannot silently build a new pool.
        if (cerrada) {
            throw new SQLException("La conexión con la base de datos ya está cerrada.");
        }
        if (pool == null) {
            HikariConfig configuracion = new HikariConfig();
            configuracion.setPoolName("Pool MySQL");
            configuracion.setJdbcUrl(url);
            configuracion.setUsername(usuario);
            configuracion.setPassword(contrasena);
            configuracion.setMaximumPoolSize(poolMaximo);
            // Idle connections are capped by the maximum. For example, with pool.maximo=1 the idle
            // minimum becomes 1, not 2.
            configuracion.setMinimumIdle(Math.min(POOL_LIBRES_MINIMAS, poolMaximo));
            configuracion.setConnectionTimeout(poolEsperaMs);
            // -1: el pool se crea aunque MySQL aún no responda, y conecta en cuanto responda.
            configuracion.setInitializationFailTimeout(-1);
            this.pool = new HikariDataSource(configuracion);
        }
        return pool;
    }

    /**
     * Cierra el pool y sus conexiones; después ya no se pueden pedir más conexiones.
     *
     * Puede llamarse varias veces.
     */
    public synchronized void cerrar() {
        // The flag is set before closing so that a later getPool() fails instead of reopening. A
        // second call finds pool null and does nothing.
        cerrada = true;
        if (pool != null) {
            pool.close();
            pool = null;
        }
    }

    /**
     * Comprueba que se llega a la base abriendo una conexión suelta (sin el pool) y validándola
     * con un tiempo máximo de {@value #SEGUNDOS_PRUEBA} segundos.
     *
     * @return {@code true} si el MySQL responde dentro del tiempo, si no, {@code false}.
     */
    public boolean probar() {
        // Uses DriverManager directly, so it works before the pool exists and after it has been
        // closed. Each call opens and closes one separate connection.
        try (Connection conexion = DriverManager.getConnection(url, usuario, contrasena)) {
            return conexion.isValid(SEGUNDOS_PRUEBA);
        } catch (SQLException noLlegaAlMySQL) {
            // Any SQLException, including bad credentials, counts as "not reachable". The caller
            // keeps retrying until its deadline.
            return false;
        }
    }

    /** Las propiedades del fichero de configuración ({@value #FICHERO_CONFIGURACION}). */
    public static Properties propiedadesPorDefecto() {
        return leerFichero();
    }

    /** Lee las propiedades del fichero de configuración, en UTF-8. */
    private static Properties leerFichero() {
        // The path starts with "/", so it is looked up from the classpath root, not relative to
        // this class's package.
        try (InputStream entrada = ConexionBD.class.getResourceAsStream(FICHERO_CONFIGURACION)) {
            if (entrada == null) {
                throw new IllegalStateException("No se encuentra " + FICHERO_CONFIGURACION
                        + " (debe estar en 002_server/src/main/resources).");
            }
            // Properties are read as UTF-8 through a Reader, so non-ASCII values in the file load
            // correctly.
            try (Reader lector = new InputStreamReader(entrada, StandardCharsets.UTF_8)) {
                Properties propiedades = new Properties();
                propiedades.load(lector);
                return propiedades;
            }
        } catch (IOException e) {
            throw new IllegalStateException("No se puede leer " + FICHERO_CONFIGURACION + ".", e);
        }
    }

    private static String leerClave(Properties propiedades, String clave) {
        String valor = propiedades.getProperty(clave);
        if (valor == null) {
            throw new IllegalStateException("Falta la clave '" + clave + "' en " + FICHERO_CONFIGURACION + ".");
        }
        return valor;
    }

    /** Lee una clave numérica; si no está o está en blanco, vale el valor por defecto. */
    private static int leerEntero(Properties propiedades, String clave, int porDefecto, int minimo) {
        String valor = propiedades.getProperty(clave);
        // A missing or blank value falls back to the default. Any other non-integer, or a value
        // below the minimum, throws.
        if (valor == null || valor.isBlank()) {
            return porDefecto;
        }
        try {
            int numero = Integer.parseInt(valor.trim());
            if (numero < minimo) {
                throw new IllegalStateException("En " + FICHERO_CONFIGURACION + " la clave '" + clave
                        + "' no puede ser menor que " + minimo + ".");
            }
            return numero;
        } catch (NumberFormatException e) {
            throw new IllegalStateException("En " + FICHERO_CONFIGURACION + " la clave '" + clave
                    + "' debe ser un número entero.", e);
        }
    }

    /** Las cifras del pool, o {@code null} si todavía no se ha creado. */
    private synchronized HikariPoolMXBean getDatosPool() {
        // Returns null while the pool has not been created or after it has been closed. The
        // getters below then report 0.
        return pool == null ? null : pool.getHikariPoolMXBean();
    }

    public String getUrl() {
        return url;
    }

    public String getUsuario() {
        return usuario;
    }

    /** El número máximo de conexiones del pool. */
    public int getPoolMaximo() {
        return poolMaximo;
    }

    /** Las conexiones EN USO en este momento. */
    public int getConexionesEnUso() {
        HikariPoolMXBean datos = getDatosPool();
        return datos == null ? 0 : datos.getActiveConnections();
    }

    /** Las conexiones LIBRES esperando la siguiente consulta. */
    public int getConexionesLibres() {
        HikariPoolMXBean datos = getDatosPool();
        return datos == null ? 0 : datos.getIdleConnections();
    }

    /** Las peticiones esperando a que se libere una conexión (si pasa a menudo, el pool se quedó corto). */
    public int getHilosEsperando() {
        HikariPoolMXBean datos = getDatosPool();
        return datos == null ? 0 : datos.getThreadsAwaitingConnection();
    }
}
