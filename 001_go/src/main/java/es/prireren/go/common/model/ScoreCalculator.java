package es.prireren.go.common.model;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Recuento por área. Los puntos de cada jugador son las piedras que tiene más las casillas
 * vacías que rodea solo él; las regiones que tocan a los dos colores son neutrales y no
 * cuentan. El komi se suma a blancas.
 *
 * <p><b>Piedras muertas:</b> se quitan de una copia del tablero antes de contar, de modo que
 * el tablero original no se modifica.</p>
 */
public final class ScoreCalculator {

    private ScoreCalculator() {
        // Utilidad sin estado: no se instancia.
    }

    /**
     * Cuenta los puntos tras quitar las piedras muertas acordadas.
     *
     * @param original el tablero, intacto al salir
     * @param muertas las piedras que se han acordado como muertas; las casillas fuera del
     *     tablero se ignoran
     * @param komi los puntos que se suman a blancas
     * @return la puntuación
     */
    public static Score calcular(Board original, Set<Point> muertas, double komi) {
        Board b = quitarMuertas(original, muertas);

        int negras = 0;
        int blancas = 0;
        int n = b.getTamano();
        for (int x = 0; x < n; x++) {
            for (int y = 0; y < n; y++) {
                if (b.get(x, y) == Piedra.NEGRA) {
                    negras++;
                } else if (b.get(x, y) == Piedra.BLANCA) {
                    blancas++;
                }
            }
        }

        // This map has only single-owner regions, so the else branch is only reached for BLANCA.
        for (Piedra dueno : territorioDe(b).values()) {
            if (dueno == Piedra.NEGRA) {
                negras++;
            } else {
                blancas++;
            }
        }

        // The komi is added at the end, so it affects the winner but not the territory.
        return new Score(negras, blancas + komi);
    }

    /**
     * El dueño de cada casilla vacía tras quitar las piedras muertas. Las casillas neutrales
     * no aparecen en el mapa.
     */
    public static Map<Point, Piedra> territorio(Board original, Set<Point> muertas) {
        return territorioDe(quitarMuertas(original, muertas));
    }

    private static Board quitarMuertas(Board original, Set<Point> muertas) {
        Board b = original.copia();
        for (Point p : muertas) {
            // The point is checked first because some dead stones may fall outside the board.
            if (b.dentro(p)) { // las casillas fuera del tablero se ignoran
                b.set(p, Piedra.VACIA);
            }
        }
        return b;
    }

    /**
     * A quién pertenece cada casilla vacía. Se recorre cada región de casillas vacías
     * conectadas y se anotan los colores de las piedras que la bordean: si solo la bordea un
     * color, la región es suya; si la bordean los dos, o ninguno, es neutral y no aparece en
     * el mapa.
     */
    private static Map<Point, Piedra> territorioDe(Board b) {
        Map<Point, Piedra> resultado = new HashMap<>();

        int n = b.getTamano();
        boolean[][] visitado = new boolean[n][n];
        for (int x = 0; x < n; x++) {
            for (int y = 0; y < n; y++) {
                if (b.get(x, y) != Piedra.VACIA || visitado[x][y]) {
                    continue;
                }
                Set<Piedra> bordes = EnumSet.noneOf(Piedra.class);
                Set<Point> region = new HashSet<>();
                Deque<Point> pendientes = new ArrayDeque<>();
                pendientes.add(new Point(x, y));
                visitado[x][y] = true;
                while (!pendientes.isEmpty()) {
                    Point actual = pendientes.poll();
                    region.add(actual);
                    for (Point v : b.vecinos(actual)) {
                        Piedra cv = b.get(v);
                        if (cv == Piedra.VACIA) {
                            if (!visitado[v.getX()][v.getY()]) {
                                visitado[v.getX()][v.getY()] = true;
                                pendientes.add(v);
                            }
                        } else {
                            bordes.add(cv);
                        }
                    }
                }
                // A board with no stones is one region bordered by no colour, so it is neutral and
                // scores nothing.
                if (bordes.size() == 1) {
                    Piedra dueno = bordes.iterator().next();
                    for (Point p : region) {
                        resultado.put(p, dueno);
                    }
                }
            }
        }
        // Returns an immutable copy; callers cannot change it.
        return Map.copyOf(resultado);
    }
}
