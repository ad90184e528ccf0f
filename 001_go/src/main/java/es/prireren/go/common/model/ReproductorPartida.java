package es.prireren.go.common.model;

import java.util.List;

/**
 * Reconstruye cualquier momento de una partida a partir de sus movimientos.
 *
 * <p>Cada posición se obtiene repitiendo los movimientos desde el inicio con {@link GoRules},
 * las mismas reglas que en la partida en vivo. Si la partida estaba en recuento y llega un
 * movimiento que no es un abandono, primero se reanuda.</p>
 */
public final class ReproductorPartida {

    private final int tamano;
    private final double komi;
    private final int handicap;
    private final List<Movimiento> movimientos;

    public ReproductorPartida(int tamano, double komi, List<Movimiento> movimientos) {
        this(tamano, komi, 0, movimientos);
    }

    public ReproductorPartida(int tamano, double komi, int handicap, List<Movimiento> movimientos) {
        this.tamano = tamano;
        this.komi = komi;
        this.handicap = handicap;
        // The list is copied so the moves being replayed cannot change after they have been
        // validated.
        this.movimientos = List.copyOf(movimientos);
        // Valida la partida entera al construir: un movimiento que no se pueda aplicar lanza aquí.
        estadoEn(this.movimientos.size());
    }

    /**
     * Cómo estaba la partida después de los primeros {@code n} movimientos. El cero es el inicio;
     * el total, el final.
     *
     * @throws IllegalArgumentException si {@code n} cae fuera de rango, o si un movimiento no puede
     *     aplicarse
     */
    public GameState estadoEn(int n) {
        if (n < 0 || n > movimientos.size()) {
            throw new IllegalArgumentException("Movimiento fuera de rango: " + n);
        }
        // Each call replays from the start, so the cost grows with n.
        GameState estado = new GameState(tamano, komi, handicap);
        for (int i = 0; i < n; i++) {
            aplicar(estado, movimientos.get(i));
        }
        return estado;
    }

    private static void aplicar(GameState estado, Movimiento m) {
        // Un abandono vale también en recuento; cualquier otro movimiento reanuda antes la partida.
        if (m.getTipo() != Movimiento.Tipo.ABANDONO && estado.getFase() == GameState.Fase.RECUENTO) {
            GoRules.reanudar(estado);
        }
        ResultadoJugada r = switch (m.getTipo()) {
            // orElseThrow cannot fail for a JUGADA, since colocar requires a square.
            case JUGADA -> GoRules.jugar(estado, m.getColor(), m.getCasilla().orElseThrow());
            case PASE -> GoRules.pasar(estado, m.getColor());
            case ABANDONO -> GoRules.abandonar(estado, m.getColor());
        };
        if (r.getTipo() != ResultadoJugada.Tipo.OK) {
            throw new IllegalArgumentException("El movimiento " + m + " no se puede aplicar: " + r.getTipo());
        }
    }

    public int getTotal() {
        return movimientos.size();
    }

    /** El movimiento {@code n}, el que se hizo entre el estado {@code n-1} y el {@code n}. */
    public Movimiento getMovimiento(int n) {
        // n starts at 1; getMovimiento(0) throws.
        return movimientos.get(n - 1);
    }

    public int getTamano() {
        return tamano;
    }
}
