package es.prireren.go.common.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

/** Versión del programa, leída del recurso version.properties. */
public final class VersionPrograma {

    public static final String NOMBRE = "Go en red";

    public static final String DESCONOCIDA = "desarrollo";

    /** Derechos de autor del programa. */
    public static final String COPYRIGHT = "© 2026 Marta Ruiz Campos";

    private static final String FICHERO = "/es/prireren/go/version.properties";

    /**
     * Read once when the class loads; the resource is not read again while the program runs.
     */
    private static final String VERSION = leer();

    private VersionPrograma() {
    }

    /** Versión a mostrar, o {@code "desarrollo"} si no se conoce. */
    public static String get() {
        return VERSION;
    }

    /** Versión del programa, de Java y del sistema en una sola línea. */
    public static String descripcion() {
        return NOMBRE + ' ' + VERSION + " (Java " + System.getProperty("java.version") + ", "
                + System.getProperty("os.name") + ' '
                + System.getProperty("os.arch").toLowerCase(Locale.ROOT) + ')';
    }

    static String leer() {
        try (InputStream in = VersionPrograma.class.getResourceAsStream(FICHERO)) {
            // A missing resource, such as when running from unbuilt classes, gives "desarrollo"
            // instead of an error.
            if (in == null) {
                return DESCONOCIDA; // no hay recurso de versión
            }
            Properties p = new Properties();
            p.load(in);
            return limpiar(p.getProperty("version"));
        } catch (IOException e) {
            return DESCONOCIDA;
        }
    }

    // Un marcador ${...} sin sustituir en la construcción no debe mostrarse al
    // usuario.
    static String limpiar(String valor) {
        // A null, blank or unreplaced ${...} value all become "desarrollo", so get() never returns
        // an empty or raw template string.
        if (valor == null || valor.isBlank() || valor.contains("${")) {
            return DESCONOCIDA;
        }
        return valor.strip();
    }
}
