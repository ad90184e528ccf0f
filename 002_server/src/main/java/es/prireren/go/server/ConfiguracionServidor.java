/*
 * Builds the server's startup options: `leer` starts from the database defaults, picks the
 * properties file (the default one in the given folder or the last `--config=` argument), then
 * applies that file, the environment and the arguments in that order, each layer overwriting the
 * previous one. Environment variables are translated into the same keys as the file, so both
 * layers pass through `aplicar` and share its validation. Bad values, unknown keys, unknown
 * arguments or an explicitly named file that is missing end in `IllegalArgumentException`. Once
 * built, the object is only read through getters, and the database properties are handed out as a
 * copy.
 */
package es.prireren.go.server;

import es.prireren.go.common.protocol.Protocol;
import es.prireren.go.server.datos.ConexionBD;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

/**
 * Opciones de arranque del servidor. Se leen por capas, de menor a mayor prioridad:
 * 1) valores por defecto; 2) {@code servidor.properties} (o el de --config=RUTA);
 * 3) variables de entorno GO_...; 4) argumentos de la línea de órdenes.
 */
public final class ConfiguracionServidor {

    /** Fichero leído por defecto si existe. */
    public static final String FICHERO = "servidor.properties";

    /**
     * Contraseña de MySQL de desarrollo, que es pública. Sirve para avisar en el arranque
     * si la base de datos no está en este equipo, no para prohibirla.
     */
    static final String CONTRASENA_DESARROLLO = "<contrasena-desarrollo>";

    /**
     * Defaults that stay in force when no file, variable or argument overwrites them.
     */
    private int puerto = Protocol.PUERTO_POR_DEFECTO;
    private int maximoConexiones = GoServer.MAXIMO_CONEXIONES;
    private boolean bots = true;
    private boolean ventana = true;
    private String carpetaLogs = RegistroServidor.CARPETA_POR_DEFECTO;
    private boolean ayuda;
    private boolean version;
    private GoServer.ModoTls modoTls = GoServer.ModoTls.NO;
    private String almacenTls = CertificadoServidor.ALMACEN_POR_DEFECTO;
    private String contrasenaTls = "<contrasena-tls>";
    /**
     * Database options stored under `ConexionBD`'s own keys; they start from
     * `ConexionBD.propiedadesPorDefecto()` and only the `db.*` options replace them.
     */
    private final Properties baseDeDatos;
    /**
     * Stays empty when no file was read.
     */
    private String origenFichero = "";

    private ConfiguracionServidor(Properties baseDeDatos) {
        this.baseDeDatos = baseDeDatos;
    }

    /** {@link #leer(String[], Map, Path)} con el entorno real y la carpeta de trabajo. */
    public static ConfiguracionServidor leer(String[] args) {
        return leer(args, System.getenv(), Path.of("."));
    }

    /** Capas: fichero < entorno < argumentos. El fichero debe existir solo si se pidió con --config. */
    static ConfiguracionServidor leer(String[] args, Map<String, String> entorno, Path carpeta) {
        ConfiguracionServidor configuracion = new ConfiguracionServidor(ConexionBD.propiedadesPorDefecto());
        Path fichero = carpeta.resolve(FICHERO);
        boolean indicado = false;
        // Every argument is scanned, so with several `--config=` the last one wins.
        for (String a : args) {
            if (a.startsWith("--config=")) {
                fichero = Path.of(a.substring("--config=".length()));
                indicado = true;
            }
        }
        // A missing default file is silently skipped, but a path given with `--config` must be a
        // regular file (a directory also counts as missing).
        if (Files.isRegularFile(fichero)) {
            configuracion.aplicar(leerFichero(fichero), "");
            configuracion.origenFichero = fichero.toString();
        } else if (indicado) {
            throw new IllegalArgumentException("No existe el fichero de configuración " + fichero);
        }
        // Order matters: the environment must come after the file and the arguments last, or a
        // lower layer would overwrite a higher one.
        configuracion.aplicarEntorno(entorno);
        configuracion.aplicarArgumentos(args);
        return configuracion;
    }

    private static Properties leerFichero(Path fichero) {
        try (Reader lector = Files.newBufferedReader(fichero, StandardCharsets.UTF_8)) {
            Properties p = new Properties();
            p.load(lector);
            return p;
        } catch (IOException e) {
            throw new IllegalArgumentException("No se puede leer " + fichero + ": " + e.getMessage());
        }
    }

    private void aplicar(Properties p, String prefijo) {
        for (String clave : p.stringPropertyNames()) {
            // Values are trimmed, except both passwords (`tls.contrasena`, `db.contrasena`), which
            // take the raw value so leading or trailing spaces in a password are kept.
            String valor = p.getProperty(clave).trim();
            switch (clave) {
                case "puerto" -> puerto = entero(clave, valor, 1, 65535);
                case "maximo.conexiones" -> maximoConexiones = entero(clave, valor, 1, 100_000);
                // `Boolean.parseBoolean` only accepts "true" in any case; any other text, such as
                // "si", turns the bots off rather than failing.
                case "bots" -> bots = Boolean.parseBoolean(valor);
                case "logs" -> carpetaLogs = valor;
                case "tls" -> modoTls = modoTls(clave, valor);
                case "tls.almacen" -> almacenTls = valor;
                case "tls.contrasena" -> contrasenaTls = p.getProperty(clave);
                case "db.url" -> baseDeDatos.setProperty(ConexionBD.CLAVE_URL, valor);
                case "db.usuario" -> baseDeDatos.setProperty(ConexionBD.CLAVE_USUARIO, valor);
                case "db.contrasena" -> baseDeDatos.setProperty(ConexionBD.CLAVE_CONTRASENA, p.getProperty(clave));
                case "db.pool.maximo" -> baseDeDatos.setProperty(ConexionBD.CLAVE_POOL_MAXIMO, valor);
                case "db.pool.espera_ms" -> baseDeDatos.setProperty(ConexionBD.CLAVE_POOL_ESPERA_MS, valor);
                // Only reachable from the file, because `aplicarEntorno` only ever sets known
                // keys.
                default -> throw new IllegalArgumentException(
                        prefijo + "Opción desconocida en " + FICHERO + ": " + clave);
            }
        }
    }

    private void aplicarEntorno(Map<String, String> entorno) {
        Properties p = new Properties();
        // Only these ten variables are read; the pool options (`db.pool.*`) can only come from the
        // file.
        copiar(entorno, "GO_PUERTO", p, "puerto");
        copiar(entorno, "GO_MAXIMO_CONEXIONES", p, "maximo.conexiones");
        copiar(entorno, "GO_BOTS", p, "bots");
        copiar(entorno, "GO_LOGS", p, "logs");
        copiar(entorno, "GO_TLS", p, "tls");
        copiar(entorno, "GO_TLS_ALMACEN", p, "tls.almacen");
        copiar(entorno, "GO_TLS_CONTRASENA", p, "tls.contrasena");
        copiar(entorno, "GO_DB_URL", p, "db.url");
        copiar(entorno, "GO_DB_USUARIO", p, "db.usuario");
        copiar(entorno, "GO_DB_CONTRASENA", p, "db.contrasena");
        aplicar(p, "");
    }

    private static void copiar(Map<String, String> entorno, String variable, Properties p, String clave) {
        String valor = entorno.get(variable);
        // Absent or blank variables are skipped, so an empty variable neither clears a file value
        // nor makes `entero` fail on "".
        if (valor != null && !valor.isBlank()) {
            p.setProperty(clave, valor);
        }
    }

    private void aplicarArgumentos(String[] args) {
        for (String a : args) {
            // These flags can only switch bots and the window off; no argument turns them back on.
            if (a.equals("--sin-ventana")) {
                ventana = false;
            } else if (a.equals("--sin-bots")) {
                bots = false;
            } else if (a.equals("--ayuda") || a.equals("-h") || a.equals("--help")) {
                ayuda = true;
            } else if (a.equals("--version") || a.equals("-v")) {
                version = true;
            } else if (a.equals("--tls")) {
                modoTls = GoServer.ModoTls.ADMITIDO;
            } else if (a.startsWith("--tls=")) {
                modoTls = modoTls("--tls", a.substring("--tls=".length()));
            } else if (a.startsWith("--puerto=")) {
                puerto = entero("--puerto", a.substring("--puerto=".length()), 1, 65535);
            } else if (a.matches("\\d+")) {
                puerto = entero("puerto", a, 1, 65535);
            } else if (a.startsWith("--config=")) {
                // ya aplicado al elegir el fichero
            } else {
                throw new IllegalArgumentException("Argumento desconocido: " + a + " (usa --ayuda)");
            }
        }
    }

    private static GoServer.ModoTls modoTls(String clave, String valor) {
        // `Locale.ROOT` keeps lowercasing independent of the machine's language, so "SÍ" or
        // "OBLIGATORIO" match in any locale.
        return switch (valor.trim().toLowerCase(Locale.ROOT)) {
            case "no", "false" -> GoServer.ModoTls.NO;
            case "si", "sí", "true", "admitido" -> GoServer.ModoTls.ADMITIDO;
            case "obligatorio" -> GoServer.ModoTls.OBLIGATORIO;
            default -> throw new IllegalArgumentException(
                    clave + " debe ser no, si u obligatorio: " + valor);
        };
    }

    private static int entero(String clave, String valor, int minimo, int maximo) {
        try {
            // Trimmed again because argument values reach here untrimmed. A value outside the
            // range, e.g. puerto 70000 against [1, 65535], throws with the range in the message.
            int n = Integer.parseInt(valor.trim());
            if (n < minimo || n > maximo) {
                throw new IllegalArgumentException(clave + " debe estar entre " + minimo + " y " + maximo + ".");
            }
            return n;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(clave + " debe ser un número: " + valor);
        }
    }

    /** Texto de ayuda de la línea de órdenes. */
    public static String textoAyuda() {
        // Both `%s` are filled with the default file name.
        return """
            Servidor de Go en red

              java -jar go-servidor.jar [opciones]

              --puerto=N        puerto en el que escuchar (por defecto 5000)
              --sin-ventana     sin ventana: para un servidor o Docker (registro en consola y en logs/)
              --sin-bots        sin los bots residentes (IA·Fácil, IA·Normal, IA·Difícil e IA·Experta)
              --tls             admite también conexiones cifradas (TLS) por el mismo puerto
              --tls=obligatorio solo admite conexiones cifradas
              --config=RUTA     fichero de configuración (por defecto, %s si existe)
              --version         la versión del programa
              --ayuda           este texto

            En %s (o con variables de entorno GO_...):
              puerto, maximo.conexiones, bots, logs, tls (no / si / obligatorio),
              tls.almacen (por defecto go-servidor.p12, se crea si no existe), tls.contrasena,
              db.url, db.usuario, db.contrasena, db.pool.maximo, db.pool.espera_ms
            """.formatted(FICHERO, FICHERO);
    }

    public int getPuerto() {
        return puerto;
    }

    public int getMaximoConexiones() {
        return maximoConexiones;
    }

    public boolean isBots() {
        return bots;
    }

    public boolean isVentana() {
        return ventana;
    }

    public boolean isAyuda() {
        return ayuda;
    }

    public boolean isVersion() {
        return version;
    }

    public GoServer.ModoTls getModoTls() {
        return modoTls;
    }

    public String getAlmacenTls() {
        return almacenTls;
    }

    public String getContrasenaTls() {
        return contrasenaTls;
    }

    public String getCarpetaLogs() {
        return carpetaLogs;
    }

    /** Opciones de la base de datos. Copia para no compartir el original. */
    public Properties getBaseDeDatos() {
        // Callers get a fresh copy, so changing it does not alter the configuration.
        Properties copia = new Properties();
        copia.putAll(baseDeDatos);
        return copia;
    }

    /**
     * Un aviso si MySQL usa la contraseña de desarrollo y la base de datos no está
     * en este mismo equipo.
     */
    public Optional<String> avisoContrasenaDesarrollo() {
        String url = baseDeDatos.getProperty(ConexionBD.CLAVE_URL, "");
        String contrasena = baseDeDatos.getProperty(ConexionBD.CLAVE_CONTRASENA, "");
        // Warns only on an exact match with the development password and a host that
        // `esEsteEquipo` does not recognise as local.
        if (contrasena.equals(CONTRASENA_DESARROLLO) && !esEsteEquipo(url)) {
            return Optional.of("MySQL usa la contraseña de desarrollo, que es pública. Cámbiala "
                    + "(db.contrasena o GO_DB_CONTRASENA, y en MySQL) si la base de datos es accesible "
                    + "desde otros equipos.");
        }
        return Optional.empty();
    }

    /** Si la URL de MySQL apunta a este mismo equipo (localhost, 127.0.0.0/8 o ::1). */
    static boolean esEsteEquipo(String url) {
        String resto = url.replaceFirst("^jdbc:mysql://", "").toLowerCase(Locale.ROOT);
        // Bracketed IPv6 takes the text up to ']', e.g. "[::1]:3306" gives "::1"; without ']' the
        // index is -1, `max` turns it into 1 and the host is "", which is not local. Otherwise the
        // host ends at ':', '/', '?' or ',', e.g. "LocalHost:3306/go" gives "localhost".
        String equipo = resto.startsWith("[")
                ? resto.substring(1, Math.max(1, resto.indexOf(']')))
                : resto.split("[:/?,]", 2)[0];
        return equipo.equals("localhost") || equipo.startsWith("127.") || equipo.equals("::1");
    }

    /**
     * Path of the file actually applied, or empty if none was read.
     */
    public String getOrigenFichero() {
        return origenFichero;
    }
}
