/*
 * Maps each move-check outcome to the Spanish sentence shown to the player.
 */
package es.prireren.go.client.gui;

import es.prireren.go.common.model.ResultadoJugada;

/**
 * Texto para el usuario de cada {@link ResultadoJugada.Tipo}.
 */
public final class Mensajes {

    private Mensajes() {}

    public static String motivo(ResultadoJugada.Tipo tipo) {
        // The switch expression has no default, so it compiles only while it covers every Tipo
        // constant; a new constant needs a text here.
        return switch (tipo) {
            case OK                 -> "Jugada correcta";
            case PARTIDA_NO_EN_JUEGO -> "La partida no está en juego";
            case NO_ES_TU_TURNO     -> "No es tu turno";
            case FUERA_DEL_TABLERO  -> "Esa posición está fuera del tablero";
            case CASILLA_OCUPADA    -> "Esa intersección ya está ocupada";
            case SUICIDIO           -> "Jugada prohibida: tu grupo se quedaría sin libertades (suicidio)";
            case KO                 -> "Jugada prohibida por ko: repetiría una posición anterior";
        };
    }
}
