package es.prireren.go.common.ia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GeneradorPartidasTest {

    @Test
    void escribeUnLoteDelTamanoDeSuFormato(@TempDir Path carpeta) throws Exception {
        GeneradorPartidas.main(new String[] {carpeta.toString(), "1", "1", "100", "1"});

        Path lote = carpeta.resolve("lote-00001.bin");
        byte[] datos = Files.readAllBytes(lote);
        try (DataInputStream in = new DataInputStream(Files.newInputStream(lote))) {
            // The header is 8 bytes of magic and two ints, 16 bytes, hence the length − 16 below.
            assertEquals(GeneradorPartidas.MAGICO, new String(in.readNBytes(8), "US-ASCII"));
            assertEquals(EntradaRed.PLANOS, in.readInt());
            assertEquals(9, in.readInt());
        }
        // Each position: the planes at one bit per value, a short per action, the winner and the
        // 81 owners, one byte each.
        int posicion = (EntradaRed.PLANOS * 81 + 7) / 8 + 82 * 2 + 1 + 81;
        // 82 shorts, one more than the 81 points; the planes are rounded up to whole bytes.
        int cuerpo = datos.length - 16;
        // The body must hold at least one position and only whole positions.
        assertTrue(cuerpo > 0 && cuerpo % posicion == 0, "bytes: " + datos.length);
    }
}
