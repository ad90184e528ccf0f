package es.prireren.go.common.model;

/**
 * Una casilla del tablero: columna {@code x} y fila {@code y}, empezando en 0.
 *
 * <p>Es inmutable y se compara por valor, así que puede compartirse entre estados y usarse
 * como clave de conjuntos y mapas. No comprueba los límites: una casilla fuera del tablero
 * es un valor válido que el tablero rechaza.</p>
 */
public final class Point {

    private final int x;
    private final int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object o) {
        // The pattern match also rejects null.
        return o instanceof Point p && p.x == x && p.y == y;
    }

    @Override
    public int hashCode() {
        // Different points can share a hash, (0,31) and (1,0) both give 31; equals still tells
        // them apart.
        return 31 * x + y;
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + ")";
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
