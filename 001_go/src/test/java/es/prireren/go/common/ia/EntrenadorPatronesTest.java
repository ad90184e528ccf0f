package es.prireren.go.common.ia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EntrenadorPatronesTest {

    @Test
    void escribeUnFicheroQuePatronesLee(@TempDir Path carpeta) throws Exception {
        // The ia folder does not exist in the new temporary folder, so the trainer must create it.
        Path fichero = carpeta.resolve("ia/patrones.txt");
        EntrenadorPatrones.main(new String[] {"1", "500", fichero.toString()});

        try (Reader lector = Files.newBufferedReader(fichero, StandardCharsets.UTF_8)) {
            Patrones leidos = Patrones.leer(lector);
            // Trained patterns must differ from the uniform ones.
            assertFalse(leidos.isUniformes());
            assertTrue(leidos.getPatrones() > 0);
        }
    }
}
