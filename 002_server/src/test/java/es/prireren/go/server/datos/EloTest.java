/*
 * Checks the Elo rating update against fixed results and the mapping from a winner's stone colour
 * to a player's score.
 */
package es.prireren.go.server.datos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import es.prireren.go.common.model.Piedra;

import org.junit.jupiter.api.Test;

class EloTest {

    @Test
    void ganarAlMasFuerteDaMasQueGanarAlMasFlojo() {
        // A 400-point upset moves both ratings by 29, the expected win gains only 3, and a draw
        // still lifts the weaker player by 13.
        assertEquals(1229, Elo.nuevo(1200, 1600, Elo.VICTORIA));
        assertEquals(1571, Elo.nuevo(1600, 1200, Elo.DERROTA));
        assertEquals(1603, Elo.nuevo(1600, 1200, Elo.VICTORIA));
        assertEquals(1213, Elo.nuevo(1200, 1600, Elo.EMPATE));
        assertEquals(1500, Elo.nuevo(1500, 1500, Elo.EMPATE));
        assertEquals(1.0, Elo.esperado(1200, 1600) + Elo.esperado(1600, 1200), 1e-9);
    }

    @Test
    void puntuacionSegunElColorDelGanador() {
        assertEquals(Elo.VICTORIA, Elo.puntuacion(Piedra.BLANCA, Piedra.BLANCA));
        assertEquals(Elo.DERROTA, Elo.puntuacion(Piedra.NEGRA, Piedra.BLANCA));
        // A VACIA winner, meaning no winner, scores as a draw.
        assertEquals(Elo.EMPATE, Elo.puntuacion(Piedra.VACIA, Piedra.NEGRA));
    }
}
