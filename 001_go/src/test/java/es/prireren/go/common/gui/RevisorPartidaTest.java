package es.prireren.go.common.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.prireren.go.common.model.Movimiento;
import es.prireren.go.common.model.Piedra;
import es.prireren.go.common.model.Point;

import org.junit.jupiter.api.Test;

class RevisorPartidaTest {

    @Test
    void errorEsLaCaidaDelQueMueve() {
        // The two numbers are black's winning probability before and after the move.
        Movimiento negra = Movimiento.colocar(1, Piedra.NEGRA, new Point(2, 2), 0, 0);
        Movimiento blanca = Movimiento.colocar(2, Piedra.BLANCA, new Point(3, 3), 0, 0);
        // Black loses 30 points of probability: a mistake; white gains the same: none for black.
        assertTrue(RevisorPartida.esError(negra, 0.7, 0.4));
        assertFalse(RevisorPartida.esError(negra, 0.4, 0.7));
        // A fall of 10 points is not enough: the threshold lies above 0.1 and at most 0.3.
        assertFalse(RevisorPartida.esError(negra, 0.7, 0.6));
        // For white the fall is in its own share, so black's probability going up.
        assertTrue(RevisorPartida.esError(blanca, 0.3, 0.6));
        assertFalse(RevisorPartida.esError(blanca, 0.6, 0.3));
    }
}
