package es.prireren.go.common.ia;

import es.prireren.go.common.model.GameState;
import es.prireren.go.common.model.GoRules;
import es.prireren.go.common.model.Piedra;
import es.prireren.go.common.model.Point;
import es.prireren.go.common.model.ResultadoJugada;
import es.prireren.go.common.model.Score;
import es.prireren.go.common.model.ScoreCalculator;
import es.prireren.go.common.protocol.VersionPrograma;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

public final class Gtp {

    private static final String NOMBRE = "Go en red (UCLM)";
    private static final String VERSION = VersionPrograma.get();
    /**
     * Column letters skip I, and the index in this string is x, so a board of size n uses the
     * first n letters.
     */
    private static final String LETRAS = "ABCDEFGHJKLMNOPQRST";
    /**
     * Answered by known_command and list_commands, so it must stay in step with the cases in
     * ejecutar.
     */
    private static final List<String> ORDENES = List.of(
            "protocol_version", "name", "version", "known_command", "list_commands",
            "quit", "boardsize", "clear_board", "komi", "play", "genmove", "showboard",
            "final_score", "undo");
    /**
     * Simulation count passed to EstimadorMuertas.estimar when scoring.
     */
    private static final int SIMULACIONES_MUERTAS = 1000;

    private final JugadorIA ia;
    private final long tiempoMs;

    /**
     * tamano and komi survive resets, and nuevaPartida rebuilds estado from them.
     */
    private int tamano = 19;
    private double komi = 7.5;
    private GameState estado = new GameState(tamano, komi);
    /**
     * States captured before each accepted play or genmove, newest on top, popped by undo.
     */
    private final Deque<GameState> anteriores = new ArrayDeque<>();
    /**
     * Builds an IAMonteCarlo with learned patterns and the given thread count; the last flag is
     * true only when more than one thread is used.
     */
    public Gtp(long tiempoMs, int hilos) {
        this(tiempoMs, new IAMonteCarlo(new Random(), Integer.MAX_VALUE, NOMBRE,
                Patrones.aprendidos(), hilos, hilos > 1));
    }

    public Gtp(long tiempoMs, JugadorIA ia) {
        this.tiempoMs = tiempoMs;
        this.ia = ia;
    }

    public static void main(String[] args) throws IOException {
        // The first argument is seconds per move, defaulting to 3.0, and is converted to truncated
        // milliseconds, so 2.5 becomes 2500.
        double segundos = args.length > 0 ? Double.parseDouble(args[0]) : 3.0;
        int hilos = args.length > 1 ? Integer.parseInt(args[1]) : IAMonteCarlo.HILOS_POR_DEFECTO;
        PrintStream salida = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        long tiempo = (long) (segundos * 1000);
        // A third argument equal to "experta" selects IAPuct.experta instead of the default
        // player.
        Gtp gtp = args.length > 2 && args[2].equals("experta")
                ? new Gtp(tiempo, IAPuct.experta(hilos))
                : new Gtp(tiempo, hilos);
        gtp.atender(new InputStreamReader(System.in, StandardCharsets.UTF_8), salida);
    }

    public void atender(Reader entrada, PrintStream salida) throws IOException {
        BufferedReader lector = new BufferedReader(entrada);
        String linea;
        while ((linea = lector.readLine()) != null) {
            // Everything from '#' onward is a comment, and a line that is empty afterwards gets no
            // response.
            String limpia = linea.replaceAll("#.*", "").trim();
            if (limpia.isEmpty()) {
                continue;
            }
            String[] partes = limpia.split("\\s+");
            String id = "";
            int i = 0;
            // A leading all-digit token is the id echoed after '=' or '?', so "5 name" yields "=5
            // Go en red (UCLM)".
            if (partes[0].matches("\\d+")) {
                id = partes[0];
                i = 1;
            }
            // A line holding only an id is skipped without a response.
            if (i >= partes.length) {
                continue;
            }
            String orden = partes[i].toLowerCase(Locale.ROOT);
            String[] argumentos = Arrays.copyOfRange(partes, i + 1, partes.length);
            try {
                String cuerpo = ejecutar(orden, argumentos);
                // Each response ends with a blank line; an empty body still leaves the space after
                // the id, as in "= ".
                salida.print("=" + id + " " + cuerpo + "\n\n");
            } catch (IllegalArgumentException e) {
                salida.print("?" + id + " " + e.getMessage() + "\n\n");
            }
            salida.flush();
            // quit is acknowledged before returning, so the client sees the reply.
            if (orden.equals("quit")) {
                return;
            }
        }
    }

    /**
     * Returns the success body; a failure is signalled by throwing IllegalArgumentException
     * carrying the text to send after '?'.
     */
    String ejecutar(String orden, String[] argumentos) {
        return switch (orden) {
            case "protocol_version" -> "2";
            case "name" -> NOMBRE;
            case "version" -> VERSION;
            // Matches the argument case-sensitively against ORDENES, unlike the command itself,
            // which was lowercased.
            case "known_command" -> String.valueOf(argumentos.length > 0 && ORDENES.contains(argumentos[0]));
            case "list_commands" -> String.join("\n", ORDENES);
            case "quit" -> "";
            case "boardsize" -> {
                int n = entero(argumentos, 0);
                // Only 9, 13 and 19 are accepted, and a rejected size leaves the current game
                // untouched.
                if (n != 9 && n != 13 && n != 19) {
                    throw new IllegalArgumentException("unacceptable size");
                }
                tamano = n;
                nuevaPartida();
                yield "";
            }
            case "clear_board" -> {
                nuevaPartida();
                yield "";
            }
            case "komi" -> {
                // A new komi starts a new game, discarding the stones and the undo history; if
                // parsing fails, nothing changes.
                komi = decimal(argumentos, 0);
                nuevaPartida();
                yield "";
            }
            case "play" -> {
                // A missing vertex becomes the empty string, which aPunto rejects as an invalid
                // coordinate.
                jugar(color(argumentos, 0), argumentos.length > 1 ? argumentos[1] : "");
                yield "";
            }
            case "genmove" -> generar(color(argumentos, 0));
            case "undo" -> {
                // History only covers moves since the last reset, so undo right after clear_board
                // fails.
                if (anteriores.isEmpty()) {
                    throw new IllegalArgumentException("cannot undo");
                }
                estado = anteriores.pop();
                yield "";
            }
            // The leading newline puts the board on its own line after "= ".
            case "showboard" -> "\n" + estado.getTablero();
            case "final_score" -> puntuacion();
            default -> throw new IllegalArgumentException("unknown command");
        };
    }

    private void nuevaPartida() {
        estado = new GameState(tamano, komi);
        anteriores.clear();
    }

    private void jugar(Piedra color, String vertice) {
        // Any rejection restores this copy, which also discards a pass that ponerTurno may already
        // have inserted.
        GameState antes = estado.copiar();
        ponerTurno(color);
        if (vertice.equalsIgnoreCase("pass")) {
            GoRules.pasar(estado, color);
        } else {
            Point punto;
            try {
                punto = aPunto(vertice);
            } catch (IllegalArgumentException e) {
                estado = antes;
                throw e;
            }
            ResultadoJugada r = GoRules.jugar(estado, color, punto);
            if (!r.esValida()) {
                estado = antes;
                throw new IllegalArgumentException("illegal move");
            }
        }
        // Pushed only on success, so one undo reverses the move together with any inserted pass.
        anteriores.push(antes);
    }

    private String generar(Piedra color) {
        GameState antes = estado.copiar();
        ponerTurno(color);
        // The player sees the state after ponerTurno, so it always moves as the requested color.
        Optional<Point> jugada = ia.decidir(estado, tiempoMs);
        anteriores.push(antes);
        // An empty decision is answered and recorded as a pass by that color.
        if (jugada.isEmpty()) {
            GoRules.pasar(estado, color);
            return "pass";
        }
        GoRules.jugar(estado, color, jugada.get());
        return aVertice(jugada.get());
    }

    /** Deja el turno en el color pedido, insertando un pase del otro si hace falta. */
    private void ponerTurno(Piedra color) {
        // A non-playing phase is resumed first so that passes and moves apply.
        if (estado.getFase() != GameState.Fase.JUGANDO) {
            GoRules.reanudar(estado);
        }
        // If the other color is to move, it passes for that color; that pass can leave JUGANDO,
        // hence the second check.
        if (estado.getTurno() != color) {
            GoRules.pasar(estado, estado.getTurno());
            if (estado.getFase() != GameState.Fase.JUGANDO) {
                GoRules.reanudar(estado);
            }
        }
    }

    private String puntuacion() {
        // Dead-stone estimation runs on a copy so the live game stays untouched.
        GameState copia = estado.copiar();
        Set<Point> muertas = EstimadorMuertas.estimar(copia, SIMULACIONES_MUERTAS, new Random());
        Score s = ScoreCalculator.calcular(copia.getTablero(), muertas, copia.getKomi());
        // A positive difference means black leads: black 50 against white 43.5 gives "B+6.5", and
        // an exact tie gives "0".
        double diferencia = s.getNegras() - s.getBlancas();
        if (diferencia == 0) {
            return "0";
        }
        return (diferencia > 0 ? "B+" : "W+") + String.format(Locale.ROOT, "%.1f", Math.abs(diferencia));
    }


    /**
     * Upper-cases the vertex, takes the first character as the column and the rest as the row from
     * the bottom, so on 19x19 "D4" becomes x 3, y 15.
     */
    Point aPunto(String vertice) {
        String v = vertice.toUpperCase(Locale.ROOT);
        // An empty vertex gives x -1, and substring(1) then throws, which is reported as an
        // invalid coordinate.
        int x = v.isEmpty() ? -1 : LETRAS.indexOf(v.charAt(0));
        int fila;
        try {
            fila = Integer.parseInt(v.substring(1));
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("invalid coordinate");
        }
        // Rejects letters past the board size, such as T on 9x9, and rows 0 or above the size.
        if (x < 0 || x >= tamano || fila < 1 || fila > tamano) {
            throw new IllegalArgumentException("invalid coordinate");
        }
        return new Point(x, tamano - fila);
    }

    /**
     * Inverse of aPunto: on 19x19, x 3 and y 15 become "D4".
     */
    String aVertice(Point p) {
        return String.valueOf(LETRAS.charAt(p.getX())) + (tamano - p.getY());
    }

    /**
     * Accepts b, black, w and white in any case.
     */
    private static Piedra color(String[] argumentos, int indice) {
        if (argumentos.length <= indice) {
            throw new IllegalArgumentException("missing color");
        }
        return switch (argumentos[indice].toLowerCase(Locale.ROOT)) {
            case "b", "black" -> Piedra.NEGRA;
            case "w", "white" -> Piedra.BLANCA;
            default -> throw new IllegalArgumentException("invalid color");
        };
    }

    /**
     * A missing argument and a non-numeric one both become "syntax error".
     */
    private static int entero(String[] argumentos, int indice) {
        try {
            return Integer.parseInt(argumentos[indice]);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("syntax error");
        }
    }

    private static double decimal(String[] argumentos, int indice) {
        try {
            return Double.parseDouble(argumentos[indice]);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("syntax error");
        }
    }

    /**
     * Returns the live state itself, not a copy.
     */
    GameState getEstado() {
        return estado;
    }
}
