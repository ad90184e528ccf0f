package es.prireren.go.common.model;

import java.util.Set;

/**
 * Un grupo es un conjunto de piedras del MISMO color unidas por adyacencia ortogonal:
 * al capturarse, se retiran todas a la vez. Es una instantánea del tablero: no sigue
 * los cambios posteriores.
 */
public final class Group {

    private final Piedra color;
    private final Set<Point> piedras;
    private final Set<Point> libertades;

    public Group(Piedra color, Set<Point> piedras, Set<Point> libertades) {
        this.color = color;
        // Copying the sets makes the group independent of any later change to the board.
        this.piedras = Set.copyOf(piedras);
        this.libertades = Set.copyOf(libertades);
    }

    /** Un grupo sin libertades está capturado: se retira entero. */
    public boolean estaCapturado() {
        return libertades.isEmpty();
    }

    @Override
    public String toString() {
        return "Group[" + color + ", piedras=" + piedras + ", libertades=" + libertades + "]";
    }

    public Piedra getColor() {
        return color;
    }

    public Set<Point> getPiedras() {
        return piedras;
    }

    public Set<Point> getLibertades() {
        return libertades;
    }
}
