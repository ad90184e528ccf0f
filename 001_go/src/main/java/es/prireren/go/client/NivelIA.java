package es.prireren.go.client;

import es.prireren.go.common.ia.IAHeuristica;
import es.prireren.go.common.ia.IAMonteCarlo;
import es.prireren.go.common.ia.IAPuct;
import es.prireren.go.common.ia.JugadorIA;

/**
 * Niveles de la IA: cada uno crea su {@code JugadorIA} y fija el tiempo para pensar
 * cada jugada.
 */
public enum NivelIA {

    /** Heurística directa, sin buscar. */
    FACIL("Fácil", 0L),

    /** Monte Carlo. */
    NORMAL("Normal", 1000L),

    /** Monte Carlo en su versión difícil. */
    DIFICIL("Difícil", 3000L),

    /** PUCT. */
    EXPERTA("Experta", 3000L);

    /**
     * The name is what toString returns, so combos and lists show "Fácil" and not the constant.
     */
    private final String nombre;
    /**
     * FACIL gets 0 ms because its heuristic does no search; the rest pass this time to decidir.
     */
    private final long tiempoMs;

    NivelIA(String nombre, long tiempoMs) {
        this.nombre = nombre;
        this.tiempoMs = tiempoMs;
    }

    /**
     * Crea un {@code JugadorIA} nuevo para este nivel.
     */
    public JugadorIA crearIA() {
        // A new instance each call, so two players never share the state of one AI.
        return switch (this) {
            case FACIL -> new IAHeuristica();
            case NORMAL -> new IAMonteCarlo();
            case DIFICIL -> IAMonteCarlo.dificil();
            case EXPERTA -> IAPuct.experta();
        };
    }

    @Override
    public String toString() {
        return nombre;
    }

    /** El nombre para mostrarlo. */
    public String getNombre() {
        return nombre;
    }

    /**
     * Tiempo para pensar cada jugada.
     * @return el tiempo, en ms.
     */
    public long getTiempoMs() {
        return tiempoMs;
    }
}
