package es.prireren.go.common.protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Un mensaje del protocolo ya partido: un comando y sus campos. Al construirlo
 * se comprueba que ningún campo vale null, ninguno trae un salto de línea y el
 * separador {@code |} solo aparece, si acaso, como parte del último campo (el
 * resto de un chat).
 *
 * <p>Los lectores lanzan {@link IllegalArgumentException} si el mensaje está
 * mal formado.
 */
public final class Mensaje {

    /**
     * Immutable after construction: campos is always an unmodifiable copy, so getters can hand out
     * values without defensive copies.
     */
    private final Protocol.Comando comando;
    private final List<String> campos;

    /**
     * Monta un mensaje a partir de sus campos.
     *
     * @param comando comando del protocolo
     * @param campos  campos tal cual; admite ninguno
     * @throws IllegalArgumentException si ya de entrada va mal armado
     */
    public Mensaje(Protocol.Comando comando, String... campos) {
        if (comando == null) {
            throw new IllegalArgumentException("El mensaje necesita un comando.");
        }
        // An empty varargs array is allowed and yields a message with only the command, e.g.
        // "PING".
        for (int i = 0; i < campos.length; i++) {
            String campo = campos[i];
            if (campo == null) {
                throw new IllegalArgumentException(
                        "El campo " + i + " de " + comando + " es null.");
            }
            if (campo.contains("\n") || campo.contains("\r")) {
                throw new IllegalArgumentException(
                        "El campo " + i + " de " + comando + " tiene un salto de línea.");
            }
            // Only the last field may carry '|', because getResto rejoins every field from a given
            // index onward, so a '|' anywhere earlier would shift the positions of later fields
            // after parsing.
            boolean esElUltimo = (i == campos.length - 1);
            if (!esElUltimo && campo.contains(Protocol.SEPARADOR)) {
                throw new IllegalArgumentException(
                        "El campo " + i + " de " + comando
                            + " contiene '|' y no es el último.");
            }
        }
        this.comando = comando;
        // List.copyOf detaches the stored list from the caller's array, so later changes to that
        // array are not seen here.
        this.campos = List.copyOf(Arrays.asList(campos));
    }

    /**
     * Used only by parsear and skips the checks: a parsed line can never hold a line break, and
     * any '|' in it has already been used as a split point.
     */
    private Mensaje(Protocol.Comando comando, List<String> campos) {
        this.comando = comando;
        this.campos = List.copyOf(campos);
    }

    /**
     * Lee una línea recibida de la red y la deja lista para leer los campos.
     *
     * @throws IllegalArgumentException si el comando de la cabeza no existe
     */
    public static Mensaje parsear(String linea) {
        // -1 para que los campos vacíos del final no se coman en silencio
        String[] partes = linea.split(Pattern.quote(Protocol.SEPARADOR), -1);
        Protocol.Comando comando;
        try {
            // valueOf is case-sensitive and rejects surrounding spaces, so "login" or " LOGIN"
            // counts as an unknown command. An empty line gives partes[0] == "" and fails here as
            // well.
            comando = Protocol.Comando.valueOf(partes[0]);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Comando desconocido: \"" + partes[0] + "\"");
        }
        // subList(1, length) is empty when the line holds just the command. The private
        // constructor copies it, so nothing stays tied to the split array.
        return new Mensaje(comando, Arrays.asList(partes).subList(1, partes.length));
    }

    /**
     * La línea tal y como viaja por la red.
     */
    public String toLinea() {
        List<String> partes = new ArrayList<>();
        partes.add(comando.name());
        partes.addAll(campos);
        // The inverse of parsear: splitting this output with limit -1 gives back the same fields,
        // including empty ones at the end, e.g. "LOGIN|ana|" gives [ana, ""].
        return String.join(Protocol.SEPARADOR, partes);
    }

    /**
     * La misma línea que viaja por la red.
     */
    @Override
    public String toString() {
        return toLinea();
    }

    private void comprobarIndice(int i) {
        // Indices are checked here so that callers get IllegalArgumentException, the exception
        // this class documents, in every case.
        if (i < 0 || i >= campos.size()) {
            throw new IllegalArgumentException("El mensaje " + comando
                    + " no tiene el campo " + i + " (tiene " + campos.size() + ").");
        }
    }

    /**
     * Comando del mensaje.
     */
    public Protocol.Comando getComando() {
        return comando;
    }

    /**
     * Número de campos que trae el mensaje.
     */
    public int getNumeroCampos() {
        return campos.size();
    }

    /**
     * Campo {@code i} tal cual, vacío incluido.
     *
     * @throws IllegalArgumentException si {@code i} cae fuera del mensaje
     */
    public String getCampo(int i) {
        comprobarIndice(i);
        return campos.get(i);
    }

    /**
     * Campo {@code i} pasado a entero.
     *
     * @throws IllegalArgumentException si el campo está vacío o no es un número
     */
    public int getEntero(int i) {
        // NumberFormatException is a subclass of IllegalArgumentException, so the documented
        // exception holds for both empty and non-numeric fields.
        return Integer.parseInt(getCampo(i));
    }

    /**
     * Campo {@code i} pasado a decimal.
     *
     * @throws IllegalArgumentException si el campo está vacío o no es un número
     */
    public double getDecimal(int i) {
        return Double.parseDouble(getCampo(i));
    }

    /**
     * Lo que queda del mensaje a partir de {@code i} vuelto a pegar con sus
     * {@code |} puestos: con el chat hace falta, porque su texto puede llevar
     * barras en medio.
     *
     * @throws IllegalArgumentException si {@code i} cae fuera del mensaje
     */
    public String getResto(int i) {
        comprobarIndice(i);
        // For "CHAT|ana|a|b", getResto(1) returns "ana|a|b". Text pushed to the end is rebuilt,
        // and the '|' characters it contained come back.
        return String.join(Protocol.SEPARADOR, campos.subList(i, campos.size()));
    }

    /**
     * Campo {@code i} leído como una lista de registros con la gramática común.
     *
     * @throws IllegalArgumentException en cualquier problema al descomponerla
     */
    public List<List<String>> getLista(int i) {
        return Protocol.separarLista(getCampo(i));
    }
}
