package es.prireren.go.common.model;

import java.util.List;

/**
 * Qué pasó al intentar una jugada: {@link Tipo#OK} con las piedras capturadas, o el motivo
 * del rechazo.
 *
 * <p>Una jugada ilegal es un resultado, <b>no</b> una excepción.</p>
 */
public final class ResultadoJugada {

    /** Por qué no se puede: uno por regla. */
    public enum Tipo {
        /** La jugada es válida. */
        OK,
        /** La partida no está en fase de juego. */
        PARTIDA_NO_EN_JUEGO,
        /** Toca mover al otro color. */
        NO_ES_TU_TURNO,
        /** La casilla queda fuera del tablero. */
        FUERA_DEL_TABLERO,
        /** Hay una piedra en la casilla. */
        CASILLA_OCUPADA,
        /** La piedra se queda sin libertades tras resolver las capturas. */
        SUICIDIO,
        /** La jugada repetiría una posición anterior. */
        KO
    }

    private final Tipo tipo;
    private final List<Point> capturadas;

    /**
     * The copy makes the capture list immutable for whoever receives it.
     */
    private ResultadoJugada(Tipo tipo, List<Point> capturadas) {
        this.tipo = tipo;
        this.capturadas = List.copyOf(capturadas);
    }

    /**
     * These factories are visible only within the package, so a result can only be built through
     * the rules.
     */
    static ResultadoJugada ok(List<Point> capturadas) {
        return new ResultadoJugada(Tipo.OK, capturadas);
    }

    static ResultadoJugada error(Tipo motivo) {
        return new ResultadoJugada(motivo, List.of());
    }

    public boolean esValida() {
        return tipo == Tipo.OK;
    }

    @Override
    public String toString() {
        return "ResultadoJugada[" + tipo + ", capturadas=" + capturadas + "]";
    }

    public Tipo getTipo() {
        return tipo;
    }

    /** Piedras capturadas (vacía si la jugada no es válida). */
    public List<Point> getCapturadas() {
        return capturadas;
    }
}
