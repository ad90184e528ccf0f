/*
 * Exercises GoRules on a GameState. It covers placing a stone and passing the turn, rejection
 * codes that leave the state untouched, captures credited to the mover, suicide, ko and positional
 * superko, passes into counting and back, final scoring with dead stones, and resignation. The
 * partida helper replays a move list with whoever is to move and fails on the first invalid
 * result, while jugar names the colour so tests can try out-of-turn moves.
 */
package es.prireren.go.common.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class GoRulesTest {

    /** Juega en orden, con el color en turno, las casillas dadas como pares x,y; x negativo pasa. */
    private static GameState partida(int tamano, int... xy) {
        GameState g = new GameState(tamano, 0.5);
        for (int i = 0; i < xy.length; i += 2) {
            // A pass still takes a pair of ints, so callers write -1,0. Colours alternate from
            // black because each move uses getTurno.
            ResultadoJugada r = xy[i] < 0 ? GoRules.pasar(g, g.getTurno())
                : GoRules.jugar(g, g.getTurno(), new Point(xy[i], xy[i + 1]));
            assertTrue(r.esValida(), "jugada " + (i / 2 + 1) + ": " + r);
        }
        return g;
    }

    private static ResultadoJugada.Tipo jugar(GameState g, Piedra color, int x, int y) {
        return GoRules.jugar(g, color, new Point(x, y)).getTipo();
    }

    @Test
    void jugadaLegalColocaLaPiedraYPasaElTurno() {
        GameState g = partida(9, 2, 3);
        assertEquals(Piedra.NEGRA, g.getTablero().get(2, 3));
        assertEquals(Piedra.BLANCA, g.getTurno());
        assertEquals(new Point(2, 3), g.getUltimaJugada());
    }

    @Test
    void jugadaIlegalSeRechazaSinTocarElEstado() {
        GameState g = partida(9, 2, 3);
        // Hash, turn and move number are kept to prove that none of the four rejected moves
        // changed the state.
        long hash = g.getTablero().getHash();
        assertEquals(ResultadoJugada.Tipo.NO_ES_TU_TURNO, jugar(g, Piedra.NEGRA, 4, 4));
        // On a 9x9 board valid coordinates run from 0 to 8, so x=9 and y=-1 are both outside.
        assertEquals(ResultadoJugada.Tipo.FUERA_DEL_TABLERO, jugar(g, Piedra.BLANCA, 9, 0));
        assertEquals(ResultadoJugada.Tipo.FUERA_DEL_TABLERO, jugar(g, Piedra.BLANCA, 0, -1));
        assertEquals(ResultadoJugada.Tipo.CASILLA_OCUPADA, jugar(g, Piedra.BLANCA, 2, 3));
        assertEquals(hash, g.getTablero().getHash());
        assertEquals(Piedra.BLANCA, g.getTurno());
        assertEquals(1, g.getNumeroJugada());
    }

    @Test
    void capturaRetiraElGrupoYLaCuentaAQuienMueve() {
        // Black (0,1), white (0,0), black (1,1), white (1,0) leaves (2,0) as the white pair's last
        // liberty. The order of the captured points isn't asserted, hence the set comparison.
        GameState g = partida(9, 0, 1, 0, 0, 1, 1, 1, 0);
        ResultadoJugada r = GoRules.jugar(g, Piedra.NEGRA, new Point(2, 0));
        assertEquals(Set.of(new Point(0, 0), new Point(1, 0)), Set.copyOf(r.getCapturadas()));
        assertEquals(Piedra.VACIA, g.getTablero().get(0, 0));
        assertEquals(Piedra.VACIA, g.getTablero().get(1, 0));
        assertEquals(2, g.getCapturas(Piedra.NEGRA));
        assertEquals(0, g.getCapturas(Piedra.BLANCA));
    }

    @Test
    void suicidioSeRechaza() {
        // Black's (5,5) and (6,6) are far away, so black at (0,0) would sit between white (1,0)
        // and (0,1) with no liberty and no capture.
        GameState g = partida(9, 5, 5, 1, 0, 6, 6, 0, 1);
        assertEquals(ResultadoJugada.Tipo.SUICIDIO, jugar(g, Piedra.NEGRA, 0, 0));
        assertEquals(Piedra.VACIA, g.getTablero().get(0, 0));
    }

    @Test
    void koImpideRecapturarEnSeguidaPeroNoTrasOtraJugada() {
        // Blanca en (1,1) con una libertad; negra la captura en (2,1), que parece suicidio.
        GameState g = partida(9, 1, 0, 2, 0, 0, 1, 3, 1, 1, 2, 2, 2, 8, 8, 1, 1);
        ResultadoJugada r = GoRules.jugar(g, Piedra.NEGRA, new Point(2, 1));
        assertEquals(List.of(new Point(1, 1)), r.getCapturadas());
        // Retaking at once would restore the position before black's capture, and the rejection
        // leaves white to move. After an exchange elsewhere the same retake is legal.
        assertEquals(ResultadoJugada.Tipo.KO, jugar(g, Piedra.BLANCA, 1, 1));
        assertEquals(Piedra.BLANCA, g.getTurno());
        assertEquals(ResultadoJugada.Tipo.OK, jugar(g, Piedra.BLANCA, 8, 0));
        assertEquals(ResultadoJugada.Tipo.OK, jugar(g, Piedra.NEGRA, 7, 7));
        assertEquals(ResultadoJugada.Tipo.OK, jugar(g, Piedra.BLANCA, 1, 1));
    }

    @Test
    void superkoRechazaRepetirUnaPosicionAntigua() {
        // En 2x2 la captura de tres blancas volvería al tablero de la primera jugada.
        GameState g = partida(2, 0, 0, 0, 1, 1, 0, 1, 1, 0, 0, 1, 0);
        assertEquals(ResultadoJugada.Tipo.KO, jugar(g, Piedra.NEGRA, 0, 0));
    }

    @Test
    void dosPasesLlevanAlRecuentoQueSeReanudaOSeCierraConMuertas() {
        // The moves go black pass, white (4,4), black pass, so the passes aren't consecutive and
        // play goes on until white also passes.
        GameState g = partida(9, -1, 0, 4, 4, -1, 0);
        assertEquals(GameState.Fase.JUGANDO, g.getFase());
        GoRules.pasar(g, Piedra.BLANCA);
        assertEquals(GameState.Fase.RECUENTO, g.getFase());
        assertEquals(ResultadoJugada.Tipo.PARTIDA_NO_EN_JUEGO, jugar(g, Piedra.NEGRA, 0, 0));
        assertTrue(GoRules.reanudar(g).esValida());
        assertEquals(ResultadoJugada.Tipo.OK, jugar(g, Piedra.NEGRA, 0, 0));
        GoRules.pasar(g, Piedra.BLANCA);
        GoRules.pasar(g, Piedra.NEGRA);
        // Con la negra (0,0) muerta, blancas se quedan todo el tablero.
        Score s = GoRules.finalizarRecuento(g, Set.of(new Point(0, 0)));
        assertEquals(81.5, s.getBlancas());
        assertEquals(Piedra.BLANCA, g.getGanador());
        assertEquals(GameState.Fase.TERMINADA, g.getFase());
        assertEquals(Piedra.NEGRA, g.getTablero().get(0, 0));
        assertThrows(IllegalStateException.class, () -> GoRules.finalizarRecuento(g, Set.of()));
    }

    @Test
    void abandonarDaLaVictoriaAlRivalAunFueraDeTurno() {
        GameState g = partida(9, 4, 4);
        // VACIA is not a player, so it gets the out-of-turn code. Black may resign even on white's
        // turn.
        assertEquals(ResultadoJugada.Tipo.NO_ES_TU_TURNO, GoRules.abandonar(g, Piedra.VACIA).getTipo());
        assertTrue(GoRules.abandonar(g, Piedra.NEGRA).esValida());
        assertEquals(Piedra.BLANCA, g.getGanador());
        assertEquals(ResultadoJugada.Tipo.PARTIDA_NO_EN_JUEGO, GoRules.abandonar(g, Piedra.BLANCA).getTipo());
        assertEquals(ResultadoJugada.Tipo.PARTIDA_NO_EN_JUEGO, GoRules.pasar(g, Piedra.BLANCA).getTipo());
    }
}
