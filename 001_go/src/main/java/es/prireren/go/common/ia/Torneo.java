package es.prireren.go.common.ia;

import es.prireren.go.common.model.GameState;
import es.prireren.go.common.model.GoRules;
import es.prireren.go.common.model.Piedra;
import es.prireren.go.common.model.Point;
import es.prireren.go.common.model.ScoreCalculator;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.LongFunction;

/**
 * Hace jugar entre sí a todos los participantes: cada pareja se enfrenta el mismo número de
 * partidas intercambiando los colores, y el resultado se convierte en una tabla de victorias de
 * la que sale un Elo relativo, con un intervalo de confianza que se obtiene remuestreando los
 * encuentros.
 *
 * <p>El resultado no se imprime solamente: también se escribe en un fichero en markdown.
 * Participantes: {@code facil}, {@code normal}, {@code dificil}, {@code experta}
 * o {@code red:fichero}.
 */
public final class Torneo {

    /**
     * These match the text written in the report header. Changing them makes the report wrong.
     */
    private static final int TAMANO = 9;
    private static final double KOMI = 7.5;

    /** Tope de jugadas de una partida; al alcanzarlo se hace el recuento tal como esté el tablero. */
    private static final int MAXIMO_JUGADAS = 243;

    /**
     * Higher simulation and iteration counts give steadier estimates but cost time, and the cost
     * is paid on every game or resample.
     */
    private static final int SIMULACIONES_MUERTAS = 1_000;
    private static final int REMUESTREOS = 1_000;
    private static final int ITERACIONES_AJUSTE = 2_000;

    private final List<String> nombres = new ArrayList<>();
    private final List<LongFunction<JugadorIA>> fabricas = new ArrayList<>();
    private int[][] victorias;
    private int[][] jugadas;

    public static void main(String[] args) throws Exception {
        if (args.length < 6) {
            System.err.println("Uso: Torneo partidas-por-pareja tiempo-ms hilos salida.md participante...");
            System.exit(2);
        }
        int partidas = Integer.parseInt(args[0]);
        long tiempo = Long.parseLong(args[1]);
        int hilos = Integer.parseInt(args[2]);
        Path salida = Path.of(args[3]);
        Torneo t = new Torneo();
        for (int i = 4; i < args.length; i++) {
            t.anadir(args[i]);
        }
        t.jugar(partidas, tiempo, hilos);
        String informe = t.informe(partidas, tiempo, new Random(2026));
        System.out.println(informe);
        Files.writeString(salida, informe, StandardCharsets.UTF_8);
    }

    /**
     * Añade un participante por su nombre. Con {@code red:} se usa la red leída del fichero que se indica.
     */
    public void anadir(String participante) {
        switch (participante) {
            case "facil" -> anadir("Fácil", s -> new IAHeuristica(new Random(s)));
            case "normal" -> anadir("Normal", s -> new IAMonteCarlo(new Random(s), Integer.MAX_VALUE,
                    "Normal", Patrones.uniformes(), 1, false));
            case "dificil" -> anadir("Difícil", s -> new IAMonteCarlo(new Random(s), Integer.MAX_VALUE,
                    "Difícil", Patrones.aprendidos(), 1, false));
            case "experta" -> anadir("Experta", s -> conRed(RedNeuronal.incluida(), "Experta", s));
            default -> {
                if (!participante.startsWith("red:")) {
                    throw new IllegalArgumentException("Participante desconocido: " + participante);
                }
                Path fichero = Path.of(participante.substring("red:".length()));
                RedNeuronal red;
                try {
                    // The network is read once when the participant is added. Every game after
                    // that shares the same instance.
                    red = RedNeuronal.leer(fichero);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                // The file name, without its directory, is the name that appears in the report.
                String nombre = String.valueOf(fichero.getFileName());
                anadir(nombre, s -> conRed(red, nombre, s));
            }
        }
    }

    /** Añade un participante; la fábrica recibe su semilla para que cada partida sea reproducible. */
    public void anadir(String nombre, LongFunction<JugadorIA> fabrica) {
        nombres.add(nombre);
        fabricas.add(fabrica);
    }

    /** Jugador PUCT guiado por la red dada. */
    private static JugadorIA conRed(RedNeuronal red, String nombre, long semilla) {
        return new IAPuct(red, Integer.MAX_VALUE, nombre, 1, false, new Random(semilla),
                new IAHeuristica());
    }

    /** Juega todos los enfrentamientos, {@code partidas} por pareja. {@code tiempoMs} limita cada jugada. */
    public void jugar(int partidas, long tiempoMs, int hilos) throws InterruptedException {
        // Recreated on every call, so the tables always describe only the latest tournament.
        int n = nombres.size();
        victorias = new int[n][n];
        jugadas = new int[n][n];

        // Each entry is {black, white, seed}. Within a pair, even-numbered games give black to the
        // lower index and odd ones to the higher, so an even count splits colours exactly. The
        // seed counts up across all pairs, which makes every game distinct and repeatable.
        List<int[]> encuentros = new ArrayList<>();
        int semilla = 0;
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                for (int k = 0; k < partidas; k++) {
                    encuentros.add(k % 2 == 0
                            ? new int[]{i, j, semilla++}
                            : new int[]{j, i, semilla++});
                }
            }
        }

        ExecutorService ejecutor = Executors.newFixedThreadPool(hilos);
        try {
            List<Future<Piedra>> resultados = new ArrayList<>();
            for (int[] e : encuentros) {
                // Black gets the seed itself and white the seed plus 1_000_000, so the two sides
                // never share a random stream. The task also uses the seed to build the Random
                // that estimates dead stones.
                resultados.add(ejecutor.submit(() -> partida(fabricas.get(e[0]).apply(e[2]),
                        fabricas.get(e[1]).apply(e[2] + 1_000_000L), tiempoMs, new Random(e[2]))));
            }
            // Results are collected in submission order, not finishing order, so the progress
            // lines and the tables come out the same whatever the thread count.
            for (int k = 0; k < encuentros.size(); k++) {
                int[] e = encuentros.get(k);
                Piedra ganador = resultados.get(k).get();
                // The winner is a colour and e[0] always plays black, which turns the colour back
                // into a participant index.
                int gana = ganador == Piedra.NEGRA ? e[0] : e[1];
                int pierde = ganador == Piedra.NEGRA ? e[1] : e[0];
                victorias[gana][pierde]++;
                jugadas[gana][pierde]++;
                jugadas[pierde][gana]++;
                System.out.printf("%d/%d: %s (negras) contra %s → gana %s%n",
                        k + 1, encuentros.size(), nombres.get(e[0]), nombres.get(e[1]), nombres.get(gana));
            }
        } catch (ExecutionException e) {
            // One failed game aborts the whole tournament. The finally block then interrupts every
            // game still running.
            throw new IllegalStateException("Ha fallado una partida", e.getCause());
        } finally {
            ejecutor.shutdownNow();
        }
    }

    /**
     * Una partida de principio a fin.
     *
     * <p>Aplica las jugadas con {@link GoRules#jugar} y {@link GoRules#pasar}; las muertas se
     * estiman una sola vez, al final.
     *
     * @return el ganador (el komi partido impide el empate)
     */
    static Piedra partida(JugadorIA negras, JugadorIA blancas, long tiempoMs, Random azar) {
        GameState g = new GameState(TAMANO, KOMI);
        // The loop stops on two consecutive passes or on the move cap. Either way the board is
        // scored as it stands.
        for (int i = 0; i < MAXIMO_JUGADAS && g.getPasesConsecutivos() < 2; i++) {
            Piedra turno = g.getTurno();
            Optional<Point> j = (turno == Piedra.NEGRA ? negras : blancas).decidir(g, tiempoMs);
            // An empty or illegal choice counts as a pass, so a player that fails can neither
            // stall the game nor break the rules.
            if (j.isPresent() && GoRules.esLegal(g, turno, j.get())) {
                GoRules.jugar(g, turno, j.get());
            } else {
                GoRules.pasar(g, turno);
            }
        }
        Set<Point> muertas = EstimadorMuertas.estimar(g, SIMULACIONES_MUERTAS, azar);
        // With a komi of 7.5 and whole-point area scores, the difference is never zero, so there
        // is always a winner.
        return ScoreCalculator.calcular(g.getTablero(), muertas, KOMI).getGanador();
    }

    /**
     * Calcula un Elo relativo a partir de la tabla de encuentros.
     *
     * <p>Es el algoritmo MM de Bradley-Terry: la fuerza de cada uno sale de repetir
     * {@code nuevo = victorias / encuentros ponderados por sus fuerzas actuales}; el resultado
     * se vuelve logaritmo para leerlo como Elo, con el primero fijado en 0.
     *
     * @param ganadas {@code ganadas[i][j]} = victorias de {@code i} contra {@code j}
     * @param encuentros {@code encuentros[i][j]} = partidas entre {@code i} y {@code j}
     * @return el Elo de cada participante
     */
    static double[] ajustarElo(double[][] ganadas, double[][] encuentros) {
        int n = ganadas.length;
        double[] fuerza = new double[n];
        Arrays.fill(fuerza, 1.0);
        // Strengths are updated in place in Gauss-Seidel style, so later players in the same sweep
        // already see the new values. The count is fixed with no convergence test.
        for (int it = 0; it < ITERACIONES_AJUSTE; it++) {
            for (int i = 0; i < n; i++) {
                double w = 0;
                double d = 0;
                for (int j = 0; j < n; j++) {
                    if (j == i) {
                        continue;
                    }
                    w += ganadas[i][j];
                    d += encuentros[i][j] / (fuerza[i] + fuerza[j]);
                }
                // A player who has met nobody (d is 0) keeps the strength they had, which avoids
                // dividing by zero.
                fuerza[i] = d > 0 ? w / d : fuerza[i];
            }
            // Dividing by the first strength pins it to 1, so its Elo is always 0 and the rest are
            // measured from it. If the first strength were ever 0, every value would become NaN.
            double base = fuerza[0];
            for (int i = 0; i < n; i++) {
                fuerza[i] /= base;
            }
        }
        double[] elo = new double[n];
        for (int i = 0; i < n; i++) {
            // The 400 log10 scale means a strength ratio of 10 equals 400 Elo. For example,
            // strengths 1 and 10 give 0 and 400.
            elo[i] = 400.0 * Math.log10(fuerza[i]);
        }
        return elo;
    }

    /**
     * Les regala a todas las parejas un empate (medio para cada uno). El algoritmo no sabe qué hacer
     * con una IA que gana todas; con el regalo el Elo sale alto pero finito.
     */
    private static double[][][] conRegalo(int[][] victorias, int[][] jugadas) {
        int n = victorias.length;
        double[][] g = new double[n][n];
        double[][] t = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                if (i != j) {
                    // Adding half a win to each side of every pair, including pairs that never
                    // played, keeps every strength positive and finite. Without it, an unbeaten
                    // player's strength would grow without bound.
                    g[i][j] = victorias[i][j] + 0.5;
                    t[i][j] = jugadas[i][j] + 1;
                }
            }
        }
        return new double[][][]{g, t};
    }

    /** El Elo al que lleva la tabla ya jugada, con el empate de regalo. */
    public double[] elo() {
        double[][][] r = conRegalo(victorias, jugadas);
        return ajustarElo(r[0], r[1]);
    }

    /**
     * El intervalo de confianza al 95 %, obtenido como sigue: se vuelven a ganar los
     * encuentros al azar según sus victorias, se calcula el Elo y se repite eso un millar
     * de veces; el intervalo va del 2,5 % al 97,5 %.
     *
     * @return para cada participante, {@code [inferior, superior]}
     */
    double[][] intervalos(Random azar) {
        int n = nombres.size();
        // Rows are participants and columns are resamples. Each row is sorted separately later on.
        double[][] muestras = new double[n][REMUESTREOS];
        for (int m = 0; m < REMUESTREOS; m++) {
            int[][] v = new int[n][n];
            for (int i = 0; i < n; i++) {
                for (int j = i + 1; j < n; j++) {
                    int partidas = jugadas[i][j];
                    // Each game in the pair is redrawn with the lower index's observed win rate.
                    // An unplayed pair uses 0.5, although its zero game count means nothing is
                    // drawn for it.
                    double p = partidas == 0 ? 0.5 : victorias[i][j] / (double) partidas;
                    for (int k = 0; k < partidas; k++) {
                        if (azar.nextDouble() < p) {
                            v[i][j]++;
                        } else {
                            v[j][i]++;
                        }
                    }
                }
            }
            // The game counts are the real ones. Resampling only moves wins within each pair, so
            // the gift still applies in every resample.
            double[][][] r = conRegalo(v, jugadas);
            double[] e = ajustarElo(r[0], r[1]);
            for (int i = 0; i < n; i++) {
                muestras[i][m] = e[i];
            }
        }
        double[][] intervalo = new double[n][2];
        for (int i = 0; i < n; i++) {
            Arrays.sort(muestras[i]);
            // With 1000 resamples the bounds are the sorted positions 25 and 974, that is the 2.5
            // % and 97.5 % points.
            intervalo[i][0] = muestras[i][REMUESTREOS * 25 / 1000];
            intervalo[i][1] = muestras[i][REMUESTREOS - 1 - REMUESTREOS * 25 / 1000];
        }
        return intervalo;
    }

    /**
     * Monta el informe en markdown.
     */
    public String informe(int partidas, long tiempoMs, Random azar) {
        int n = nombres.size();
        // Both estimates come from the same tables filled by jugar, which must have run before
        // this. The random generator only affects the intervals.
        double[] elo = elo();
        double[][] intervalo = intervalos(azar);

        StringBuilder sb = new StringBuilder();
        sb.append("# Torneo entre niveles de la IA (").append(LocalDate.now()).append(")\n\n");
        sb.append(String.format(Locale.ROOT,
                "9x9, komi 7.5, %d partidas por pareja (mitad con cada color), %d ms por jugada, un hilo por IA. Recuento por área con las muertas de EstimadorMuertas.%n%n",
                partidas, tiempoMs));

        sb.append("| Participante | Elo | Intervalo 95 % | Victorias |\n|---|---:|---:|---:|\n");
        Integer[] orden = new Integer[n];
        for (int i = 0; i < n; i++) {
            orden[i] = i;
        }
        // The table is sorted by Elo in descending order. Indices are kept rather than names so
        // every row can still look up its counts.
        Arrays.sort(orden, (p, q) -> Double.compare(elo[q], elo[p]));
        for (int i : orden) {
            int ganadas = 0;
            int total = 0;
            for (int j = 0; j < n; j++) {
                ganadas += victorias[i][j];
                total += jugadas[i][j];
            }
            sb.append(String.format(Locale.ROOT, "| %s | %.0f | %.0f a %.0f | %d de %d |%n",
                    nombres.get(i), elo[i], intervalo[i][0], intervalo[i][1], ganadas, total));
        }

        sb.append("\nVictorias de la fila contra la columna:\n\n|  |");
        for (String nombre : nombres) {
            sb.append(' ').append(nombre).append(" |");
        }
        sb.append("\n|---|").append("---:|".repeat(n)).append('\n');
        for (int i = 0; i < n; i++) {
            sb.append("| ").append(nombres.get(i)).append(" |");
            for (int j = 0; j < n; j++) {
                // Each cell shows row wins over games between that pair. The diagonal is a dash
                // because nobody plays themselves.
                sb.append(i == j ? " — |" : " " + victorias[i][j] + "/" + jugadas[i][j] + " |");
            }
            sb.append('\n');
        }
        sb.append("\nEl Elo es relativo (el primer participante vale 0) y cada pareja suma ")
                .append("un empate de regalo para que nadie tenga un Elo infinito.\n");
        return sb.toString();
    }
}
