package es.prireren.go.common.model;

import java.util.Optional;

/**
 * Un movimiento grabado de una partida: quién lo hizo, de qué tipo fue, la casilla, las
 * capturas y cuánto tardó.
 */
public final class Movimiento {

    /** Tipos de movimiento que se graban. */
    public enum Tipo {
        /** Una piedra sobre el tablero. */
        JUGADA,
        /** El turno se pasa sin mover nada. */
        PASE,
        /** Alguien da la partida por perdida. */
        ABANDONO
    }

    private final int numero;
    private final Piedra color;
    private final Tipo tipo;
    // Null para pase y abandono.
    private final Point casilla;
    private final int capturas;
    private final long tiempoMs;

    /**
     * Any type may be built with a null casilla except through colocar, which requires one.
     */
    private Movimiento(int numero, Piedra color, Tipo tipo, Point casilla, int capturas, long tiempoMs) {
        if (numero < 1) {
            throw new IllegalArgumentException("El número de movimiento empieza en 1.");
        }
        // This also rejects null and VACIA.
        if (color != Piedra.NEGRA && color != Piedra.BLANCA) {
            throw new IllegalArgumentException("El color debe ser NEGRA o BLANCA.");
        }
        if (capturas < 0 || tiempoMs < 0) {
            throw new IllegalArgumentException("Las capturas y el tiempo no pueden ser negativos.");
        }
        this.numero = numero;
        this.color = color;
        this.tipo = tipo;
        this.casilla = casilla;
        this.capturas = capturas;
        this.tiempoMs = tiempoMs;
    }

    public static Movimiento colocar(int numero, Piedra color, Point casilla, int capturas, long tiempoMs) {
        if (casilla == null) {
            throw new IllegalArgumentException("Una jugada necesita una casilla.");
        }
        return new Movimiento(numero, color, Tipo.JUGADA, casilla, capturas, tiempoMs);
    }

    public static Movimiento pase(int numero, Piedra color, long tiempoMs) {
        // A pass and a resignation always record zero captures and no square.
        return new Movimiento(numero, color, Tipo.PASE, null, 0, tiempoMs);
    }

    public static Movimiento abandono(int numero, Piedra color, long tiempoMs) {
        return new Movimiento(numero, color, Tipo.ABANDONO, null, 0, tiempoMs);
    }

    @Override
    public String toString() {
        // Sin casilla en pases y abandonos.
        String donde = casilla == null ? "" : " " + casilla;
        // Example: "12. NEGRA JUGADA (3,4) (1 capt., 850 ms)".
        return numero + ". " + color + " " + tipo + donde
            + " (" + capturas + " capt., " + tiempoMs + " ms)";
    }

    public int getNumero() {
        return numero;
    }

    public Piedra getColor() {
        return color;
    }

    public Tipo getTipo() {
        return tipo;
    }

    /** La casilla de la jugada; vacía en un pase o un abandono. */
    public Optional<Point> getCasilla() {
        return Optional.ofNullable(casilla);
    }

    public int getCapturas() {
        return capturas;
    }

    public long getTiempoMs() {
        return tiempoMs;
    }
}
