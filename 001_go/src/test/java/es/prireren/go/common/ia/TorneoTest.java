/*
 * Runs the tournament entry point with string arguments and a report path in a temporary folder,
 * then reads the report back as UTF-8 and checks three things: its heading, a row for each level,
 * and win counts in those rows that add up to the games played.
 */
package es.prireren.go.common.ia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TorneoTest {

    @Test
    void escribeElInformeEntreDosNiveles(@TempDir Path carpeta) throws Exception {
        Path salida = carpeta.resolve("torneo.md");
        Torneo.main(new String[] {"2", "20", "2", salida.toString(), "facil", "normal"});

        String informe = Files.readString(salida, StandardCharsets.UTF_8);
        assertTrue(informe.startsWith("# Torneo entre niveles de la IA"), informe);
        assertTrue(informe.contains("| Fácil |") && informe.contains("| Normal |"), informe);
        // Two games per pair: the wins in both rows add up to 2.
        int ganadas = 0;
        // Only result rows end in " de 2 |". For "| Fácil | 1 de 2 |" the split drops the trailing
        // empty cell, so the last cell trims to "1 de 2" and its first word, 1, is the win count.
        for (String linea : informe.lines().filter(l -> l.endsWith(" de 2 |")).toList()) {
            String[] celdas = linea.split("\\|");
            ganadas += Integer.parseInt(celdas[celdas.length - 1].trim().split(" ")[0]);
        }
        assertEquals(2, ganadas, informe);
    }
}
