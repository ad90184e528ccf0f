/*
 * Plays a uniformly random legal move that does not fill one of the mover's own eyes, and returns
 * empty to pass when none remains.
 */
package es.prireren.go.common.ia;

import es.prireren.go.common.model.GameState;
import es.prireren.go.common.model.GoRules;
import es.prireren.go.common.model.Point;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;

public final class IAAleatoria implements JugadorIA {

    private final Random azar;

    public IAAleatoria() {
        this(new Random());
    }

    public IAAleatoria(Random azar) {
        this.azar = azar;
    }

    @Override
    public Optional<Point> decidir(GameState estado, long tiempoMs) {
        TableroRapido t = TableroRapido.desde(estado);
        int yo = t.getTurno();
        List<Integer> candidatas = new ArrayList<>();
        // Candidates are filtered on the fast board, and each random pick is then rechecked with
        // GoRules on the real state.
        for (int c = 0; c < t.getCasillas(); c++) {
            if (t.esLegal(c) && !t.esOjo(c, yo)) {
                candidatas.add(c);
            }
        }
        while (!candidatas.isEmpty()) {
            // Removing each pick means a rejected point is never drawn again, so the loop ends
            // after at most one pass through the list.
            int c = candidatas.remove(azar.nextInt(candidatas.size()));
            Point p = t.punto(c);
            if (GoRules.esLegal(estado, estado.getTurno(), p)) {
                return Optional.of(p);
            }
        }
        return Optional.empty();
    }

    @Override
    public String getNombre() {
        return "Aleatoria";
    }
}
