package es.prireren.go.common.gui;

import static es.prireren.go.common.gui.Ventanas.componente;
import static es.prireren.go.common.gui.Ventanas.enEdt;
import static es.prireren.go.common.gui.Ventanas.esperar;
import static es.prireren.go.common.gui.Ventanas.pulsar;
import static es.prireren.go.common.gui.Ventanas.ventana;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RepeticionDialogTest {

    @AfterEach
    void cerrar() throws Exception {
        Ventanas.cerrarTodas();
    }

    @Test
    void sgfAbiertoSeAnalizaYSiguienteErrorLlevaAlAbandono(@TempDir Path carpeta) throws Exception {
        // Deleted again in cerrar through cerrarTodas.
        Ventanas.preferenciasDePrueba("repeticion");
        // Four handicap stones on 9x9: black is far ahead, so its resignation is a grave mistake.
        Path sgf = Files.writeString(carpeta.resolve("partida.sgf"),
                "(;GM[1]SZ[9]KM[0.5]HA[4]AB[gc][cg][gg][cc]PB[Ana]PW[Luis]RE[W+R])");
        // abrirSgf shows a modal file chooser, so it is posted later and the chooser is found by
        // polling.
        SwingUtilities.invokeLater(() -> RepeticionDialog.abrirSgf(null));
        JFileChooser elegir = componente(ventana(JDialog.class, "Abrir una partida SGF"), JFileChooser.class, null);
        // The chooser is driven on the Swing thread; approveSelection closes it and hands the file
        // to abrirSgf.
        enEdt(() -> {
            elegir.setSelectedFile(sgf.toFile());
            elegir.approveSelection();
            return null;
        });
        RepeticionDialog repeticion = ventana(RepeticionDialog.class, "Repetición");
        JButton siguiente = componente(repeticion, JButton.class, "Siguiente error");
        // Before any analysis no mistake is known, so the button starts disabled.
        assertFalse(enEdt(siguiente::isEnabled));

        pulsar(repeticion, "Analizar con la IA");
        // Waits, up to 30 s, for a button whose text contains "Análisis terminado", which marks
        // the end of the analysis.
        componente(repeticion, JButton.class, "Análisis terminado");
        esperar(siguiente::isEnabled, "«Siguiente error» activo");
        pulsar(repeticion, "Siguiente error");
        // The resignation, rebuilt from RE as the only move; no other move, so the AI's noise
        // cannot put a mistake before it.
        esperar(() -> repeticion.getPosicion() == 1, "el salto al error");
        // Position 1 is the resignation, marked as a mistake on the graph.
        assertTrue(enEdt(() -> repeticion.getGrafica().esError(1)));
        assertEquals("Negras abandonan", enEdt(repeticion::getTextoMovimiento));
        // No mistake lies after the resignation, so the button goes off again.
        assertFalse(enEdt(siguiente::isEnabled));
    }
}
