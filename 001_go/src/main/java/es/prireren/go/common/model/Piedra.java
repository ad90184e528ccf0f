package es.prireren.go.common.model;

/**
 * Estado de una intersección del tablero: vacía u ocupada por una piedra del color de un
 * jugador.
 */
public enum Piedra {
    VACIA,
    NEGRA,
    BLANCA;

    /** Color contrario: negras contra blancas. Vacía no tiene rival. */
    public Piedra opuesta() {
        return switch (this) {
            case NEGRA -> BLANCA;
            case BLANCA -> NEGRA;
            // VACIA maps to itself, so callers must handle that case, as abandonar does.
            case VACIA -> VACIA;
        };
    }
}
