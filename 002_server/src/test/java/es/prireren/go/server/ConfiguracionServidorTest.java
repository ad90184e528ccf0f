/*
 * Checks how ConfiguracionServidor.leer merges a settings file in a folder, an environment map and
 * command-line arguments. Arguments win over the environment, and the environment wins over the
 * file. Unknown keys, options or values are rejected with IllegalArgumentException, and with no
 * file the defaults hold.
 */
package es.prireren.go.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfiguracionServidorTest {

    @TempDir
    Path carpeta;

    /**
     * Each call overwrites the settings file in the per-test temporary folder before reading it,
     * so a test may call this several times.
     */
    private ConfiguracionServidor leer(String fichero, Map<String, String> entorno, String... args)
            throws IOException {
        Files.writeString(carpeta.resolve(ConfiguracionServidor.FICHERO), fichero);
        return ConfiguracionServidor.leer(args, entorno, carpeta);
    }

    @Test
    void ficheroLoPisaElEntornoYATodosLosArgumentos() throws IOException {
        // For the port, the file gives 6000, the environment 7000 and the argument 8000, so 8000
        // is expected; the blank GO_DB_URL must leave the file's database URL in place.
        ConfiguracionServidor c = leer("puerto=6000\nlogs=f\nbots=false\ntls=si\ndb.url=jdbc:mysql://f/go\n",
            Map.of("GO_PUERTO", "7000", "GO_LOGS", "e", "GO_DB_URL", " ", "GO_TLS", "obligatorio"),
            "--puerto=8000", "--sin-ventana");
        assertEquals(8000, c.getPuerto());
        assertEquals("e", c.getCarpetaLogs());
        assertFalse(c.isBots());
        assertFalse(c.isVentana());
        assertEquals(GoServer.ModoTls.OBLIGATORIO, c.getModoTls());
        assertEquals("jdbc:mysql://f/go", c.getBaseDeDatos().getProperty("url"));
        assertTrue(c.getOrigenFichero().endsWith(ConfiguracionServidor.FICHERO));
        // A bare --tls over a file with tls=no is expected to give ADMITIDO.
        assertEquals(GoServer.ModoTls.ADMITIDO, leer("tls=no\n", Map.of(), "--tls").getModoTls());
    }

    @Test
    void claveOpcionOValorDesconocidoSeRechaza() throws IOException {
        assertThrows(IllegalArgumentException.class, () -> leer("puerta=6000\n", Map.of()));
        assertThrows(IllegalArgumentException.class, () -> leer("", Map.of(), "--puerta=6000"));
        // 70000 lies above the highest TCP port, 65535.
        assertThrows(IllegalArgumentException.class, () -> leer("", Map.of("GO_PUERTO", "70000")));
        assertThrows(IllegalArgumentException.class, () -> leer("tls=quiza\n", Map.of()));
        assertThrows(IllegalArgumentException.class, () -> leer("", Map.of(), "--config=" + carpeta.resolve("no")));
    }

    @Test
    void sinFicheroValenLosValoresPorDefecto() {
        // No file is written here, so the fresh folder has none and the reported source comes back
        // empty.
        ConfiguracionServidor c = ConfiguracionServidor.leer(new String[] {"--ayuda"}, Map.of(), carpeta);
        assertEquals(5000, c.getPuerto());
        assertTrue(c.isBots());
        assertTrue(c.isAyuda());
        assertEquals("", c.getOrigenFichero());
    }
}
