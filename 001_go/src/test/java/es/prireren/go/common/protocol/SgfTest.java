/*
 * Tests SGF export and import of a Repeticion. It covers handicap stones, the result, player names
 * containing "]", passes and a resignation rebuilt as the last move. It also checks that only the
 * first variation is read, and that setup stones that aren't a real handicap, illegal or
 * out-of-turn moves, and files that aren't Go are rejected.
 */
package es.prireren.go.common.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.prireren.go.common.model.Movimiento;
import es.prireren.go.common.model.Piedra;
import es.prireren.go.common.model.Point;
import es.prireren.go.common.model.Score;

import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

class SgfTest {

    /**
     * Moves start with white, as after black's handicap stones. The black player's name holds "]",
     * which must be escaped inside an SGF value.
     */
    private static Repeticion repeticion(int handicap, Piedra ganador, String motivo, Score puntos) {
        List<Movimiento> movimientos = List.of(
            Movimiento.colocar(1, Piedra.BLANCA, new Point(4, 4), 0, 900),
            Movimiento.pase(2, Piedra.NEGRA, 100),
            Movimiento.colocar(3, Piedra.BLANCA, new Point(0, 8), 0, 50));
        return new Repeticion(7, LocalDateTime.of(2024, 5, 1, 18, 30), 9, 0.5, "ana]b", "luis",
            ganador, motivo, puntos, movimientos, handicap);
    }

    @Test
    void escritoYLeidoConservaHandicapJugadasYResultado() {
        String sgf = Sgf.escribir(repeticion(2, Piedra.BLANCA, "PUNTOS", new Score(40, 45.5)));
        // Two stones on 9x9 go on (6,2) and (2,6), SGF letters gc and cg. The result is the
        // margin, 45.5 minus 40 = 5.5.
        assertTrue(sgf.contains("HA[2]AB[gc][cg]"), sgf);
        assertTrue(sgf.contains("RE[W+5.5]"), sgf);
        Repeticion r = Sgf.leer(sgf);
        assertEquals(9, r.getTamano());
        assertEquals(2, r.getHandicap());
        assertEquals(0.5, r.getKomi());
        assertEquals("ana]b", r.getNegras());
        assertEquals("2024-05-01", r.getFecha().toLocalDate().toString());
        assertEquals(Piedra.BLANCA, r.getGanador());
        assertEquals("PUNTOS", r.getMotivo());
        // Only the margin survives the round trip, so white's score reads back as 5.5.
        assertEquals(5.5, r.getPuntos().orElseThrow().getBlancas());
        List<Movimiento> m = r.getMovimientos();
        assertEquals(3, m.size());
        assertEquals(Movimiento.Tipo.PASE, m.get(1).getTipo());
        assertEquals(Piedra.BLANCA, m.get(2).getColor());
        assertEquals(new Point(0, 8), m.get(2).getCasilla().orElseThrow());
    }

    @Test
    void abandonoVaEnElResultadoYSeReconstruyeComoUltimoMovimiento() {
        // B+R means black won by resignation. Reading adds a white ABANDONO after the three
        // recorded moves.
        String sgf = Sgf.escribir(repeticion(2, Piedra.NEGRA, "ABANDONO", null));
        assertTrue(sgf.contains("RE[B+R]"), sgf);
        Repeticion r = Sgf.leer(sgf);
        Movimiento ultimo = r.getMovimientos().get(3);
        assertEquals(Movimiento.Tipo.ABANDONO, ultimo.getTipo());
        assertEquals(Piedra.BLANCA, ultimo.getColor());
    }

    @Test
    void piedrasDeSalidaSoloSiSonUnHandicapReal() {
        assertEquals(2, Sgf.leer("(;SZ[9]HA[2]AB[cg][gc];W[ee])").getHandicap());
        // Three cases fail: AB stones off the handicap points with no HA, AB together with AW, and
        // a lone stone at ee.
        assertThrows(IllegalArgumentException.class, () -> Sgf.leer("(;SZ[9]AB[aa][bb])"));
        assertThrows(IllegalArgumentException.class, () -> Sgf.leer("(;SZ[9]AB[cg][gc]AW[ee])"));
        assertThrows(IllegalArgumentException.class, () -> Sgf.leer("(;SZ[9]AB[ee])"));
    }

    @Test
    void jugadaIlegalOPartidaAjenaSeRechazan() {
        // The rejected cases are a second stone on an occupied point, black moving twice, size 7,
        // GM[2], which isn't Go in SGF, and text with no game tree.
        assertThrows(IllegalArgumentException.class, () -> Sgf.leer("(;SZ[9];B[aa];W[aa])"));
        assertThrows(IllegalArgumentException.class, () -> Sgf.leer("(;SZ[9];B[aa];B[bb])"));
        assertThrows(IllegalArgumentException.class, () -> Sgf.leer("(;SZ[7])"));
        assertThrows(IllegalArgumentException.class, () -> Sgf.leer("(;GM[2]SZ[9])"));
        assertThrows(IllegalArgumentException.class, () -> Sgf.leer("sin partida"));
    }

    @Test
    void soloSeSigueLaPrimeraVarianteYTtEsPase() {
        // After B[ee] only the first branch is followed: tt is a pass and cc is (2,2). B+2.5 gives
        // black 2.5.
        Repeticion r = Sgf.leer("(;SZ[9]RE[B+2.5];B[ee](;W[tt];B[cc])(;W[dd]))");
        List<Movimiento> m = r.getMovimientos();
        assertEquals(3, m.size());
        assertEquals(Movimiento.Tipo.PASE, m.get(1).getTipo());
        assertEquals(new Point(2, 2), m.get(2).getCasilla().orElseThrow());
        assertEquals(2.5, r.getPuntos().orElseThrow().getNegras());
    }
}
