package es.prireren.go.common.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import es.prireren.go.common.model.GameState;
import es.prireren.go.common.model.Point;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BoardPanelTest {

    @Test
    void nombreCasillaSaltaLaIYCuentaFilasDesdeAbajo() {
        assertEquals("A19", BoardPanel.nombreCasilla(new Point(0, 0), 19));
        assertEquals("J1", BoardPanel.nombreCasilla(new Point(8, 18), 19));
        assertEquals("T1", BoardPanel.nombreCasilla(new Point(18, 18), 19));
        // On 9×9, column 2 is C and row 6 is 9 − 6 = 3.
        assertEquals("C3", BoardPanel.nombreCasilla(new Point(2, 6), 9));
    }

    @Test
    void clicEntregaColumnaYFilaDesdeArriba() {
        BoardPanel tablero = new BoardPanel(new GameState(9, 7.5));
        // The geometry worked out below is for the board without coordinates.
        tablero.setCoordenadas(false);
        tablero.setSize(300, 300);
        List<Point> pulsadas = new ArrayList<>();
        tablero.setListener(pulsadas::add);

        // 300 px, 6 px gap, 0.6 steps of margin: step 31.3 px, first line at 24.8 px.
        pulsar(tablero, 88, 212);
        // A corner of the component lies outside the wood: nothing is handed.
        pulsar(tablero, 2, 2);
        // 88 px is (88 − 24.8) / 31.3 ≈ 2.0 and 212 px is ≈ 5.98, so column 2, row 6; only that
        // click reaches the list.
        assertEquals(List.of(new Point(2, 6)), pulsadas);
    }

    private static void pulsar(BoardPanel tablero, int x, int y) {
        // Dispatched straight to the component, so no visible window is needed.
        tablero.dispatchEvent(new MouseEvent(tablero, MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false,
                MouseEvent.BUTTON1));
    }
}
