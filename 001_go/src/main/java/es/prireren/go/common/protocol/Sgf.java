/*
 * Converts a finished game record (Repeticion) to SGF text and back. Writing emits one root node
 * with the game data and the handicap stones from Handicap.casillas, then one node per placed
 * stone or pass. Reading first flattens the main line of the SGF tree into property maps with the
 * nested Analizador parser. It then replays every B and W move on a fresh GameState through
 * GoRules, so that any illegal move rejects the file. The RE property is written from the winner
 * and motive and parsed back into winner, motive and score, with a resignation re-added as a final
 * move.
 */
package es.prireren.go.common.protocol;

import es.prireren.go.common.model.GameState;
import es.prireren.go.common.model.GoRules;
import es.prireren.go.common.model.Handicap;
import es.prireren.go.common.model.Movimiento;
import es.prireren.go.common.model.Piedra;
import es.prireren.go.common.model.Point;
import es.prireren.go.common.model.ResultadoJugada;
import es.prireren.go.common.model.Score;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Lectura y escritura de registros SGF (Smart Game Format). Permite guardar las
 * partidas y volver a verlas con todas las jugadas, y abrir tanto las generadas
 * por este programa como las de otros similares.
 *
 * Se interpretan las propiedades habituales del formato (GM, SZ, KM, HA, AB, PW,
 * PB, DT, RE, B, W) y se omiten el resto de propiedades y las variantes
 * secundarias. Solo se aceptan tableros de 9, 13 o 19.
 */
public final class Sgf {

    private Sgf() {
    }

    // Escritura

    public static String escribir(Repeticion r) {
        // Builds the whole record in one pass: a single root node, then one node per move, all
        // inside one parenthesised tree with no variations.
        StringBuilder sb = new StringBuilder();
        sb.append("(;GM[1]FF[4]CA[UTF-8]AP[Go en red:2.0]");
        sb.append("SZ[").append(r.getTamano()).append(']');
        sb.append("KM[").append(Protocol.formatearDecimal(r.getKomi())).append(']');
        sb.append("PB[").append(escapar(r.getNegras())).append(']');
        sb.append("PW[").append(escapar(r.getBlancas())).append(']');
        // Only the date part of the timestamp is kept, and leerFecha restores it as the start of
        // that day.
        sb.append("DT[").append(r.getFecha().toLocalDate()).append(']');
        sb.append("RE[").append(resultado(r)).append(']');
        if (r.getHandicap() > 0) {
            // AB lists the points Handicap.casillas gives for this size and count, which are the
            // same points leerHandicap requires when reading, so a saved handicap game reopens.
            sb.append("HA[").append(r.getHandicap()).append("]AB");
            for (Point p : Handicap.casillas(r.getTamano(), r.getHandicap())) {
                sb.append('[').append(casilla(p)).append(']');
            }
        }
        sb.append('\n');
        for (Movimiento m : r.getMovimientos()) {
            // los abandonos se indican en el resultado, no como jugada
            if (m.getTipo() == Movimiento.Tipo.ABANDONO) {
                continue;
            }
            // A pass has no square, so it is written as an empty value such as B[], which leer
            // reads back as a pass.
            sb.append(';').append(m.getColor() == Piedra.NEGRA ? 'B' : 'W').append('[');
            m.getCasilla().ifPresent(p -> sb.append(casilla(p)));
            sb.append(']');
        }
        sb.append(")\n");
        return sb.toString();
    }

    /**
     * Builds RE: 0 when there is no winner, an R, T or F suffix for resignation, time or
     * disconnection, and otherwise the absolute score difference, so scores of 45.5 and 40 give a
     * margin of 5.5. With no score, only B+ or W+ is written.
     */
    private static String resultado(Repeticion r) {
        if (r.getGanador() == Piedra.VACIA) {
            return "0";
        }
        String quien = (r.getGanador() == Piedra.NEGRA) ? "B+" : "W+";
        switch (r.getMotivo()) {
        case Protocol.MOTIVO_ABANDONO:
            return quien + "R";
        case Protocol.MOTIVO_TIEMPO:
            return quien + "T";
        case Protocol.MOTIVO_DESCONEXION:
            return quien + "F";
        default:
            return r.getPuntos()
                    .map(marcador -> quien + Protocol.formatearDecimal(
                            Math.abs(marcador.getNegras() - marcador.getBlancas())))
                    .orElse(quien);
        }
    }

    // Lectura

    public static Repeticion leer(String texto) {
        List<Map<String, List<String>>> nodos = nodosPrincipales(texto);
        if (nodos.isEmpty()) {
            throw new IllegalArgumentException("El fichero no contiene ninguna partida SGF.");
        }
        Map<String, List<String>> raiz = nodos.get(0);
        // A missing GM is accepted as Go, and only an explicit value other than 1 is rejected.
        if (raiz.containsKey("GM") && !raiz.get("GM").get(0).equals("1")) {
            throw new IllegalArgumentException("No es una partida de Go (GM no es 1).");
        }

        // SZ defaults to 19 when absent, and a non-numeric SZ throws through entero.
        int tamano = raiz.containsKey("SZ") ? entero(raiz.get("SZ").get(0), "SZ") : 19;
        if (tamano != 9 && tamano != 13
                && tamano != 19) {
            throw new IllegalArgumentException("Solo se pueden abrir tableros de 9, 13 o 19 (este es de "
                    + tamano + ").");
        }
        // Komi that cannot be parsed becomes 0 instead of failing, as decimal does.
        double komi = raiz.containsKey("KM") ? decimal(raiz.get("KM").get(0)) : 0;

        // las piedras de partida (AB/AW) solo se admiten si forman un hándicap
        int ventaja = leerHandicap(raiz, tamano);
        // The replay starts from the handicap position, so each move is checked against the same
        // board the game began with.
        GameState estado = new GameState(tamano, komi, ventaja);
        List<Movimiento> movimientos = new ArrayList<>();
        // Every main-line node is scanned, the root included; when one node holds both, B is
        // applied before W, and only the first value of each is used.
        for (Map<String, List<String>> nodo : nodos) {
            for (String clave : List.of("B", "W")) {
                if (!nodo.containsKey(clave)) {
                    continue;
                }
                Piedra color = clave.equals("B") ? Piedra.NEGRA : Piedra.BLANCA;
                String valor = nodo.get(clave).get(0);
                // Move numbers are 1-based and count passes, so the third B or W property found
                // becomes move 3.
                int numero = movimientos.size() + 1;
                // If two passes have moved the state into counting, reanudar returns it to play so
                // later moves in the file can still be applied.
                if (estado.getFase() == GameState.Fase.RECUENTO) {
                    GoRules.reanudar(estado); // seguir el SGF tras un acuerdo de paz
                }
                if (valor.isEmpty() || (valor.equals("tt") && tamano <= 19)) {
                    comprobar(GoRules.pasar(estado, color), numero);
                    movimientos.add(Movimiento.pase(numero, color, 0));
                } else {
                    Point p = punto(valor, tamano);
                    ResultadoJugada r = GoRules.jugar(estado, color, p);
                    comprobar(r, numero);
                    // The capture count comes from the replay, not from the file, and the last
                    // argument is 0 for every move read.
                    movimientos.add(Movimiento.colocar(numero, color, p, r.getCapturadas().size(), 0));
                }
            }
        }

        // RE is upper-cased, so b+r and B+R read alike; anything not starting with B+ or W+ leaves
        // no winner.
        String re = raiz.containsKey("RE") ? raiz.get("RE").get(0).trim().toUpperCase(Locale.ROOT) : "";
        Piedra ganador = re.startsWith("B+") ? Piedra.NEGRA : re.startsWith("W+") ? Piedra.BLANCA : Piedra.VACIA;
        String detalle = re.length() > 2 ? re.substring(2) : "";
        // The first character after B+ or W+ picks the motive, and any other text, a number or
        // nothing, counts as a points result.
        String motivo = switch (detalle.isEmpty() ? "" : detalle.substring(0, 1)) {
            case "R" -> Protocol.MOTIVO_ABANDONO;
            case "T" -> Protocol.MOTIVO_TIEMPO;
            case "F" -> Protocol.MOTIVO_DESCONEXION;
            default -> Protocol.MOTIVO_PUNTOS;
        };
        Score puntos = null;
        // A score is built only from digits and dots: B+3.5 gives Score(3.5, 0) and W+3.5 gives
        // Score(0, 3.5), keeping just the difference, which is what resultado writes back.
        if (motivo.equals(Protocol.MOTIVO_PUNTOS) && ganador != Piedra.VACIA && detalle.matches("[0-9.]+")) {
            double diferencia = Double.parseDouble(detalle);
            puntos = (ganador == Piedra.NEGRA) ? new Score(diferencia, 0) : new Score(0, diferencia);
        }
        // A resignation is stored as a final ABANDONO move by the loser, mirroring escribir, which
        // skips such moves and puts R in RE.
        if (motivo.equals(Protocol.MOTIVO_ABANDONO) && ganador != Piedra.VACIA) {
            movimientos.add(Movimiento.abandono(movimientos.size() + 1, ganador.opuesta(), 0));
        }

        return new Repeticion(0, leerFecha(raiz), tamano, komi,
                primero(raiz, "PB"), primero(raiz, "PW"), ganador, motivo, puntos, movimientos, ventaja);
    }

    /**
     * Lee el hándicap del registro y comprueba que sean piedras de hándicap reales
     * en los puntos habituales, no una posición arbitraria. Devuelve el número de
     * piedras, o cero si la partida empieza sin ventaja.
     */
    private static int leerHandicap(Map<String, List<String>> raiz, int tamano) {
        List<String> ab = raiz.getOrDefault("AB", List.of());
        // The count returned is the number of AB values, not HA; HA only decides the outcome when
        // AB is empty.
        int ha = raiz.containsKey("HA") ? entero(raiz.get("HA").get(0), "HA") : 0;

        // sin piedras iniciales no hay hándicap
        if (ha == 0 && ab.isEmpty() || ha == 1 && ab.isEmpty()) {
            return 0;
        }
        // Any AW, or an AB count that Handicap.esValido rejects, means a set-up position rather
        // than a handicap.
        if (raiz.containsKey("AW") || !Handicap.esValido(ab.size())) {
            throw new IllegalArgumentException("La partida empieza con piedras colocadas que no son de hándicap.");
        }
        Set<Point> puestas = new HashSet<>();
        for (String c : ab) {
            puestas.add(punto(c, tamano));
        }
        // Both sides are compared as sets, so the order of the AB values in the file does not
        // matter.
        if (!puestas.equals(new HashSet<>(Handicap.casillas(tamano, ab.size())))) {
            throw new IllegalArgumentException("Las piedras de ventaja no están en los puntos de hándicap habituales.");
        }
        return ab.size();
    }

    private static void comprobar(ResultadoJugada r, int numero) {
        // Turns an illegal result into an error naming the 1-based move number and the result
        // type.
        if (!r.esValida()) {
            throw new IllegalArgumentException("El movimiento " + numero + " no es legal (" + r.getTipo() + ").");
        }
    }

    // Analizador de nodos y propiedades. Solo se recorre la rama principal del
    // árbol, es decir, la primera variante de cada nodo.

    static List<Map<String, List<String>>> nodosPrincipales(String texto) {
        List<Map<String, List<String>>> nodos = new ArrayList<>();
        // Text before the first '(' is ignored, and only that first tree is read; with no '(' the
        // list stays empty, which leer reports as no game.
        int inicio = texto.indexOf('(');
        if (inicio >= 0) {
            new Analizador(texto, inicio).arbol(nodos, true);
        }
        return nodos;
    }

    /**
     * Recursive-descent parser in which all methods share the cursor i, so each one resumes where
     * the previous one stopped.
     */
    private static final class Analizador {
        private final String texto;
        private int i;

        private Analizador(String texto, int inicio) {
            this.texto = texto;
            this.i = inicio;
        }

        /**
         * Reads a run of ';' nodes, then its child trees, adding nodes only while principal is
         * true; a missing ')' at the end of the text is tolerated.
         */
        private void arbol(List<Map<String, List<String>>> nodos, boolean principal) {
            i++; // (
            saltarEspacios();
            while (i < texto.length() && texto.charAt(i) == ';') {
                i++;
                Map<String, List<String>> nodo = propiedades();
                if (principal) {
                    nodos.add(nodo);
                }
                saltarEspacios();
            }
            boolean primera = true;
            while (i < texto.length() && texto.charAt(i) == '(') {
                // toda variante salvo la primera es accesoria
                arbol(nodos, principal && primera);
                primera = false;
                saltarEspacios();
            }
            if (i < texto.length() && texto.charAt(i) == ')') {
                i++;
            }
        }

        private Map<String, List<String>> propiedades() {
            Map<String, List<String>> nodo = new LinkedHashMap<>();
            while (true) {
                saltarEspacios();
                int inicio = i;
                while (i < texto.length() && Character.isLetter(texto.charAt(i))) {
                    i++;
                }
                // A position that does not start with a letter ends the node, leaving i on the
                // next ';', '(' or ')'.
                if (inicio == i) {
                    return nodo;
                }
                // Lowercase letters are dropped, so a long-form identifier such as AddBlack maps
                // to the key AB.
                String clave = texto.substring(inicio, i).replaceAll("[a-z]", "");
                saltarEspacios();
                while (i < texto.length() && texto.charAt(i) == '[') {
                    // Several bracketed values after one identifier, as in AB[aa][bb], go into the
                    // same list, and repeating the identifier later in the node appends to it as
                    // well.
                    nodo.computeIfAbsent(clave, k -> new ArrayList<>()).add(valor());
                    saltarEspacios();
                }
            }
        }

        private String valor() {
            i++; // [
            StringBuilder sb = new StringBuilder();
            while (i < texto.length() && texto.charAt(i) != ']') {
                // A backslash makes the next character literal, so a backslash before ] keeps the
                // bracket inside the value; escapar produces exactly this form.
                if (texto.charAt(i) == '\\' && i + 1 < texto.length()) {
                    i++; // el caracter literal que sigue a la barra invertida
                }
                sb.append(texto.charAt(i));
                i++;
            }
            // An unterminated value runs to the end of the text, and this step then only leaves i
            // past the length, which every loop check tolerates.
            i++; // ]
            return sb.toString();
        }

        private void saltarEspacios() {
            while (i < texto.length() && Character.isWhitespace(texto.charAt(i))) {
                i++;
            }
        }
    }

    // Casillas

    private static Point punto(String c, int tamano) {
        if (c.length() != 2) {
            throw new IllegalArgumentException("Casilla SGF no válida: [" + c + "]");
        }
        // Letters count from a, so ab gives x=0 and y=1; on a 9x9 board only a to i pass the range
        // check.
        int x = c.charAt(0) - 'a';
        int y = c.charAt(1) - 'a';
        if (x < 0 || y < 0 || x >= tamano || y >= tamano) {
            throw new IllegalArgumentException("Casilla fuera del tablero: [" + c + "]");
        }
        return new Point(x, y);
    }

    private static String casilla(Point p) {
        // Inverse of punto: x=2 and y=0 give ca.
        return "" + (char) ('a' + p.getX()) + (char) ('a' + p.getY());
    }

    private static String escapar(String texto) {
        // The backslash is doubled first; otherwise the backslashes added before ] would be
        // doubled as well.
        return texto.replace("\\", "\\\\").replace("]", "\\]");
    }

    private static String primero(Map<String, List<String>> nodo, String clave) {
        // A missing property gives an empty string, and each |, semicolon, comma, CR or LF becomes
        // a space, so "Ana, 3d" becomes "Ana  3d".
        String valor = nodo.containsKey(clave) ? nodo.get(clave).get(0).trim() : "";
        // el separador del protocolo no debe llegar a los registros
        return valor.replaceAll("[|;,\\r\\n]", " ");
    }

    private static LocalDateTime leerFecha(Map<String, List<String>> raiz) {
        if (raiz.containsKey("DT")) {
            String dt = raiz.get("DT").get(0);
            try {
                // Only the first ten characters are parsed as an ISO year-month-day date, so any
                // text after them is ignored; a shorter or malformed value falls back to midnight
                // today.
                return LocalDate.parse(dt.substring(0, Math.min(10, dt.length()))).atStartOfDay();
            } catch (DateTimeParseException ignorada) {
                // se usa la fecha actual
            }
        }
        return LocalDate.now().atStartOfDay();
    }

    private static int entero(String valor, String clave) {
        try {
            // Spaces are trimmed, and a non-number becomes an IllegalArgumentException naming the
            // property, like leer's other errors.
            return Integer.parseInt(valor.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(clave + " no es un número: " + valor);
        }
    }

    private static double decimal(String valor) {
        try {
            // A comma decimal separator is accepted, so 6,5 reads as 6.5, and any other bad input
            // yields 0.
            return Double.parseDouble(valor.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
