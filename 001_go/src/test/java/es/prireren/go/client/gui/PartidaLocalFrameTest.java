/*
 * Drives PartidaLocalFrame end to end through the Ventanas helpers. One test starts at LoginFrame,
 * opens the AI dialog, chooses black and the easy level, plays a stone, asks for a hint, passes
 * into counting, sets which stones are dead and accepts. The other test opens the two-player
 * window, checks that a move onto an occupied point is refused, then passes twice and counts. Each
 * test gets its own test preferences first and closes every window afterwards. Every state read
 * and click goes through enEdt or pulsar.
 */
package es.prireren.go.client.gui;

import static es.prireren.go.common.gui.Ventanas.componente;
import static es.prireren.go.common.gui.Ventanas.enEdt;
import static es.prireren.go.common.gui.Ventanas.esperar;
import static es.prireren.go.common.gui.Ventanas.pulsar;
import static es.prireren.go.common.gui.Ventanas.ventana;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.prireren.go.client.NivelIA;
import es.prireren.go.common.gui.Ventanas;
import es.prireren.go.common.model.GameState;
import es.prireren.go.common.model.Piedra;
import es.prireren.go.common.model.Point;

import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PartidaLocalFrameTest {

    /**
     * The point black plays in both tests: column 2, row 2, counted from 0.
     */
    private static final Point NEGRA = new Point(2, 2);

    @BeforeEach
    void preferencias() {
        Ventanas.preferenciasDePrueba("partida-local");
    }

    @AfterEach
    void cerrar() throws Exception {
        Ventanas.cerrarTodas();
    }

    @Test
    void contraLaIADesdeLaEntradaResponderPistaYRecuentoConMuertas() throws Exception {
        SwingUtilities.invokeLater(() -> new LoginFrame().setVisible(true));
        pulsar(ventana(LoginFrame.class, null), "Jugar contra la IA");
        JDialog nivel = ventana(PartidaIADialog.class, "Jugar contra la IA");
        elegir(nivel, "Negras");
        elegir(nivel, NivelIA.FACIL);
        pulsar(nivel, "Empezar");
        PartidaLocalFrame partida = ventana(PartidaLocalFrame.class, "Go - contra la IA (Fácil)");
        GameState estado = enEdt(partida::getEstado);

        // The AI answers the human's move with a white stone.
        enEdt(() -> {
            partida.pulsar(NEGRA);
            return null;
        });
        // The AI moves on its own after the human's stone, so the test waits for the move count to
        // reach 2 and for the AI to stop thinking.
        esperar(() -> estado.getNumeroJugada() == 2 && !partida.isIAPensando(), "la jugada de la IA");
        // The AI's reply is not known beforehand, so its stone is found by scanning the board.
        Point blanca = enEdt(() -> buscarPiedra(estado, Piedra.BLANCA));
        assertEquals(Piedra.NEGRA, enEdt(estado::getTurno));

        // The hint names a point in the side panel.
        pulsar(partida, "Pista");
        String pista = enEdt(componente(partida, JLabel.class, "Pista: la IA jugar")::getText);
        assertTrue(pista.matches(".*en [A-HJ][1-9]\\..*"), pista);

        // The human passes, the AI (ahead on komi) passes too and proposes the dead stones.
        pulsar(partida, "Pasar");
        esperar(() -> estado.getFase() == GameState.Fase.RECUENTO && !partida.isIAPensando(),
                "la propuesta de muertas de la IA");
        // Whatever the AI proposed, the white stone ends dead and the black one alive.
        for (Map.Entry<Point, Boolean> marca : Map.of(blanca, true, NEGRA, false).entrySet()) {
            enEdt(() -> {
                if (partida.getMuertas().contains(marca.getKey()) != marca.getValue()) {
                    partida.pulsar(marca.getKey());
                }
                return null;
            });
        }
        pulsar(partida, "Aceptar recuento");
        JDialog fin = ventana(JDialog.class, "Fin de la partida");
        String texto = enEdt(componente(fin, JTextArea.class, null)::getText);
        // With the white stone dead, the whole board is black's.
        assertTrue(texto.startsWith("Ganan las negras"), texto);
        assertEquals(GameState.Fase.TERMINADA, enEdt(estado::getFase));
    }

    @Test
    void dosJugadoresAlternanYCuentanConMuertas() throws Exception {
        // main with no arguments opens the two-player local game.
        PartidaLocalFrame.main(new String[0]);
        PartidaLocalFrame partida = ventana(PartidaLocalFrame.class, "Go - partida local");
        GameState estado = enEdt(partida::getEstado);
        Point blanca = new Point(6, 6);
        enEdt(() -> {
            partida.pulsar(NEGRA);
            partida.pulsar(blanca);
            // An occupied point is refused and black is still to play.
            partida.pulsar(blanca);
            return null;
        });
        assertEquals(Piedra.BLANCA, enEdt(() -> estado.getTablero().get(blanca)));
        assertEquals(Piedra.NEGRA, enEdt(estado::getTurno));
        componente(partida, JLabel.class, "ocupada");

        pulsar(partida, "Pasar");
        pulsar(partida, "Pasar");
        // Two passes in a row move the game into counting.
        esperar(() -> estado.getFase() == GameState.Fase.RECUENTO, "el recuento");
        enEdt(() -> {
            // In counting a click marks the white stone dead, which leaves the board to black and
            // gives the result the assertion expects.
            partida.pulsar(blanca);
            return null;
        });
        pulsar(partida, "Aceptar recuento");
        JDialog fin = ventana(JDialog.class, "Fin de la partida");
        String texto = enEdt(componente(fin, JTextArea.class, null)::getText);
        assertTrue(texto.startsWith("Ganan las negras"), texto);
    }

    /** Elige la opción en el combo del diálogo que la tiene. */
    private static void elegir(JDialog dialogo, Object opcion) throws Exception {
        // The combo is found by the text of the option it must offer.
        JComboBox<?> combo = componente(dialogo, JComboBox.class, opcion.toString());
        enEdt(() -> {
            combo.setSelectedItem(opcion);
            return null;
        });
    }

    /**
     * One index runs over every cell, with x = i % tamano and y = i / tamano; on a 9×9 board, i =
     * 20 gives (2,2). The first stone of the colour in row order is returned, and if there is none
     * an AssertionError fails the test.
     */
    private static Point buscarPiedra(GameState estado, Piedra color) {
        int tamano = estado.getTablero().getTamano();
        for (int i = 0; i < tamano * tamano; i++) {
            if (estado.getTablero().get(i % tamano, i / tamano) == color) {
                return new Point(i % tamano, i / tamano);
            }
        }
        throw new AssertionError("no hay piedra " + color);
    }
}
