package es.prireren.go.server.datos;

import es.prireren.go.common.model.Piedra;

/**
 * Las cuentas del Elo (la fuerza de cada jugador): ganar a uno más FUERTE da muchos puntos,
 * ganar a uno más FLOJO da pocos, y empatar acerca los dos Elos.
 */
public final class Elo {

    /** El factor K: cuánto puede mover UNA partida el Elo. */
    public static final int K = 32;

    /** Las puntuaciones de una partida: ganar (1), empatar (0,5) y perder (0). */
    public static final double VICTORIA = 1.0;

    public static final double EMPATE = 0.5;

    public static final double DERROTA = 0.0;

    private Elo() {
        // esto se usa así tal cual, sin instanciar.
    }

    /**
     * La puntuación esperada de un jugador frente a su rival según sus Elos.
     *
     * @param propio el Elo del jugador que se analiza.
     * @param rival  el Elo del rival.
     * @return la puntuación esperada, entre 0 y 1.
     */
    public static double esperado(int propio, int rival) {
        // For example, esperado(1200, 1600) = 1/(1+10^(400/400)) = 1/11 ≈ 0.091, and the weaker
        // player's value and the stronger one's always add up to 1.
        return 1.0 / (1.0 + Math.pow(10.0, (rival - propio) / 400.0));
    }

    /**
     * El nuevo Elo de un jugador tras una partida.
     *
     * @param propio     el Elo del jugador antes de la partida.
     * @param rival      el Elo del rival.
     * @param puntuacion la puntuación obtenida (1 si ganó, 0 si perdió, 0,5 si empató).
     * @return el nuevo Elo, redondeado.
     */
    public static int nuevo(int propio, int rival, double puntuacion) {
        // For example, if a 1200 player beats a 1600 player: 1200 + 32·(1 − 0.091) ≈ 1229.1, which
        // rounds to 1229. One game can move a rating by at most 32 points.
        return (int) Math.round(propio + K * (puntuacion - esperado(propio, rival)));
    }

    /**
     * Convierte el resultado de la partida, dicho en COLORES, en la puntuación de quien jugó con
     * un color concreto.
     *
     * @param ganador el color que ganó, o VACIA si hubo empate.
     * @param color   el color con el que jugó el jugador.
     * @return 1 si ganó, 0 si perdió, 0,5 si empató.
     */
    public static double puntuacion(Piedra ganador, Piedra color) {
        // VACIA is read as a draw regardless of which color is passed.
        if (ganador == Piedra.VACIA) {
            return EMPATE;
        }
        return ganador == color ? VICTORIA : DERROTA;
    }
}
