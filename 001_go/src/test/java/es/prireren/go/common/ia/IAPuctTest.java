package es.prireren.go.common.ia;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.prireren.go.common.model.GameState;
import es.prireren.go.common.model.GoRules;
import es.prireren.go.common.model.Piedra;
import es.prireren.go.common.model.Point;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class IAPuctTest {

    @Test
    void expertaJuegaLegalEn9x9YEn13x13PorSuRespaldo() {
        IAPuct experta = IAPuct.experta(1);

        GameState nueve = new GameState(9, 7.5);
        GoRules.jugar(nueve, Piedra.NEGRA, new Point(4, 4));
        GoRules.jugar(nueve, Piedra.BLANCA, new Point(0, 0));
        Optional<Point> jugada = experta.decidir(nueve, 300);
        assertTrue(jugada.isPresent() && GoRules.esLegal(nueve, Piedra.NEGRA, jugada.get()), jugada.toString());
        // The network searched: its root visits are kept.
        assertNotNull(experta.getVisitasRaiz());

        GameState trece = new GameState(13, 7.5);
        // Black to move on an empty 13×13, so every legal point but none of the 9×9 stones.
        jugada = experta.decidir(trece, 300);
        assertTrue(jugada.isPresent() && GoRules.esLegal(trece, Piedra.NEGRA, jugada.get()), jugada.toString());
        // On 13×13 the fallback plays, so no root visits are kept.
        assertNull(experta.getVisitasRaiz());
    }
}
