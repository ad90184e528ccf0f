package es.prireren.go.common.model;

import java.util.Random;

/**
 * Tabla de números aleatorios para el hash Zobrist: un número por <b>cada casilla con cada
 * color</b>. El hash de una posición se obtiene combinando los números de sus piedras.
 *
 * <p>La semilla es fija, de modo que la tabla es la misma en cada ejecución.</p>
 */
final class Zobrist {

    /** Tamaño máximo de tablero que cubre la tabla. */
    static final int MAX_TAMANO = 19;

    /** Hay dos colores, y {@link Piedra#VACIA VACIA} no es uno. */
    private static final int NUM_COLORES = 2;

    private static final long SEMILLA = 20_261_029L;

    /** Índice de cada color en la tercera dimensión de la tabla. */
    private static final int INDICE_NEGRA = 0;
    private static final int INDICE_BLANCA = 1;

    private static final long[][][] TABLA =
        new long[MAX_TAMANO][MAX_TAMANO][NUM_COLORES];

    static {
        // The fixed seed gives the same hashes across runs, so stored hashes stay comparable
        // between them.
        Random r = new Random(SEMILLA);
        for (int x = 0; x < MAX_TAMANO; x++) {
            for (int y = 0; y < MAX_TAMANO; y++) {
                for (int c = 0; c < NUM_COLORES; c++) {
                    TABLA[x][y][c] = r.nextLong();
                }
            }
        }
    }

    private Zobrist() {
    }

    /**
     * Número de una casilla con un color. Cualquier piedra que no sea negra usa el número de
     * blancas.
     */
    static long valor(int x, int y, Piedra piedra) {
        // The indices are not checked: a board larger than MAX_TAMANO goes outside the array.
        return TABLA[x][y][piedra == Piedra.NEGRA ? INDICE_NEGRA : INDICE_BLANCA];
    }
}
