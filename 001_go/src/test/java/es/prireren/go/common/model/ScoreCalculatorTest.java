/*
 * Checks area scoring on a 5x5 board split by a black wall and a white wall. Each side scores its
 * stones plus empty areas touching only its colour, and white gets the komi. Dead stones count for
 * the rival, and an empty board stays neutral.
 */
package es.prireren.go.common.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ScoreCalculatorTest {

    /** 5x5 con un muro negro en x=1 y uno blanco en x=3: la columna x=2 toca a los dos. */
    private static Board muros() {
        Board b = new Board(5);
        for (int y = 0; y < 5; y++) {
            b.set(new Point(1, y), Piedra.NEGRA);
            b.set(new Point(3, y), Piedra.BLANCA);
        }
        return b;
    }

    @Test
    void areaSumaPiedrasYTerritorioYElKomiVaABlancas() {
        // Black has 5 stones and column 0 for 10. White has 5 stones, column 4 and 0.5 komi for
        // 10.5. Column 2 touches both walls and is nobody's.
        Score s = ScoreCalculator.calcular(muros(), Set.of(), 0.5);
        assertEquals(10, s.getNegras());
        assertEquals(10.5, s.getBlancas());
        assertEquals(Piedra.BLANCA, s.getGanador());
        Map<Point, Piedra> t = ScoreCalculator.territorio(muros(), Set.of());
        assertEquals(Piedra.NEGRA, t.get(new Point(0, 4)));
        assertEquals(Piedra.BLANCA, t.get(new Point(4, 0)));
        assertFalse(t.containsKey(new Point(2, 2)));
    }

    @Test
    void piedrasMuertasSeQuitanYSuZonaPasaAlRival() {
        Board b = muros();
        b.set(new Point(0, 2), Piedra.BLANCA);
        // Sin quitarla, la blanca deja neutral el territorio negro.
        assertEquals(5, ScoreCalculator.calcular(b, Set.of(), 0).getNegras());
        // With (0,2) dead, black gets column 0 back, giving 10 each with no komi, a tie. The
        // off-board point (7,-1) is ignored, and the board itself isn't changed.
        Score s = ScoreCalculator.calcular(b, Set.of(new Point(0, 2), new Point(7, -1)), 0);
        assertEquals(10, s.getNegras());
        assertEquals(10, s.getBlancas());
        assertEquals(Piedra.VACIA, s.getGanador());
        assertEquals(Piedra.BLANCA, b.get(0, 2));
    }

    @Test
    void tableroVacioEsNeutral() {
        Score s = ScoreCalculator.calcular(new Board(9), Set.of(), 6.5);
        assertEquals(0, s.getNegras());
        assertEquals(6.5, s.getBlancas());
    }
}
