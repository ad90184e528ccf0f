/*
 * Checks the handicap points Handicap.casillas gives on 19x19, 13x13 and 9x9. It also checks that
 * zero gives none and that 1, 10 and -2 are rejected. Finally, a GameState built with a handicap
 * has its black stones placed and white to move.
 */
package es.prireren.go.common.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

class HandicapTest {

    private static List<Point> puntos(int... xy) {
        Point[] p = new Point[xy.length / 2];
        for (int i = 0; i < p.length; i++) {
            p[i] = new Point(xy[2 * i], xy[2 * i + 1]);
        }
        return List.of(p);
    }

    @Test
    void esquinasLuegoLadosDeDosEnDosYTengenSiEsImpar() {
        // Opposite corners come first, then the other two. Five adds the centre (9,9). Six adds
        // the two side points (3,9) and (15,9) instead of the centre, and nine adds the remaining
        // sides plus the centre.
        assertEquals(puntos(15, 3, 3, 15), Handicap.casillas(19, 2));
        assertEquals(puntos(15, 3, 3, 15, 15, 15), Handicap.casillas(19, 3));
        assertEquals(puntos(15, 3, 3, 15, 15, 15, 3, 3, 9, 9), Handicap.casillas(19, 5));
        assertEquals(puntos(15, 3, 3, 15, 15, 15, 3, 3, 3, 9, 15, 9), Handicap.casillas(19, 6));
        assertEquals(puntos(15, 3, 3, 15, 15, 15, 3, 3, 3, 9, 15, 9, 9, 3, 9, 15, 9, 9),
            Handicap.casillas(19, 9));
    }

    @Test
    void tablerosDe9y13AcercanLasPiedrasAlBorde() {
        // The corners sit at 2 and 6 on 9x9, and at 3 and 9 on 13x13 with the centre at 6.
        assertEquals(puntos(6, 2, 2, 6, 6, 6, 2, 2), Handicap.casillas(9, 4));
        assertEquals(puntos(9, 3, 3, 9, 9, 9, 3, 3, 6, 6), Handicap.casillas(13, 5));
    }

    @Test
    void numeroDePiedrasNoValidoSeRechaza() {
        assertEquals(List.of(), Handicap.casillas(19, 0));
        for (int n : new int[] {1, 10, -2}) {
            assertThrows(IllegalArgumentException.class, () -> Handicap.casillas(19, n));
        }
    }

    @Test
    void partidaConHandicapPoneLasNegrasYEmpiezaBlanca() {
        GameState g = new GameState(9, 0.5, 2);
        assertEquals(Piedra.NEGRA, g.getTablero().get(6, 2));
        assertEquals(Piedra.NEGRA, g.getTablero().get(2, 6));
        assertEquals(Piedra.BLANCA, g.getTurno());
        assertEquals(ResultadoJugada.Tipo.NO_ES_TU_TURNO,
            GoRules.jugar(g, Piedra.NEGRA, new Point(4, 4)).getTipo());
    }
}
