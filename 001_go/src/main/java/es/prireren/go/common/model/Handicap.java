package es.prireren.go.common.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Reglas de colocación del hándicap: las piedras extra se ponen en casillas fijas.
 *
 * <p>Las cuatro primeras van en las esquinas. A partir de la quinta, se añaden lados de dos
 * en dos (6 y 8) y, si el número es impar, la última va al tengen (5, 7 y 9).</p>
 */
public final class Handicap {

    /** Mínimo de piedras de un hándicap real. */
    public static final int MINIMO = 2;

    public static final int MAXIMO = 9;

    private Handicap() {
        // Utilidad sin estado: no se instancia.
    }

    /**
     * Si se admite ese número de piedras. El cero significa sin hándicap; los demás van de 2 a 9.
     */
    public static boolean esValido(int piedras) {
        return piedras == 0 || (piedras >= MINIMO && piedras <= MAXIMO);
    }

    /**
     * Las casillas del hándicap para un tablero: esquinas, lados y tengen.
     *
     * @param tamano lado del tablero
     * @param piedras cuántas piedras se dan (0, o de 2 a 9)
     * @return las casillas; vacía si no hay hándicap
     * @throws IllegalArgumentException si el número de piedras no es válido
     */
    public static List<Point> casillas(int tamano, int piedras) {
        if (!esValido(piedras)) {
            throw new IllegalArgumentException(
                "El hándicap debe ser 0 o de 2 a 9 piedras.");
        }
        // Small boards put the stones on the second line from the edge, larger ones on the third.
        // On 19x19: cerca=3, lejos=15, medio=9.
        int cerca = tamano < 13 ? 2 : 3;
        int lejos = tamano - 1 - cerca;
        int medio = tamano / 2;
        // The order matters: with 2 or 3 stones only the first entries of this array are used.
        Point[] esquinas = {
            new Point(lejos, cerca), new Point(cerca, lejos),
            new Point(lejos, lejos), new Point(cerca, cerca)
        };
        Point[] lados = {
            new Point(cerca, medio), new Point(lejos, medio),
            new Point(medio, cerca), new Point(medio, lejos)
        };
        Point centro = new Point(medio, medio);

        List<Point> casillas = new ArrayList<>();
        for (int i = 0; i < Math.min(piedras, esquinas.length); i++) {
            casillas.add(esquinas[i]);
        }
        // Las piedras que pasan de cuatro van de dos en dos a los lados; si el total es
        // impar, la última va al tengen.
        int enLosLados = Math.max(0, piedras - esquinas.length) / 2 * 2;
        for (int i = 0; i < enLosLados; i++) {
            casillas.add(lados[i]);
        }
        // This requires more than four stones, so 3 stones leaves the centre empty even though 3
        // is odd.
        if (piedras > esquinas.length && piedras % 2 != 0) {
            casillas.add(centro);
        }
        return casillas;
    }
}
