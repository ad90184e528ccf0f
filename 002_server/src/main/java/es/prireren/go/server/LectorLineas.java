package es.prireren.go.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Lee el protocolo del cliente una línea cada vez, con una longitud máxima.
 *
 * <p>{@code readLine()} de {@link java.io.BufferedReader} no tiene límite: un
 * cliente que escribe sin poner nunca un salto de línea haría crecer la línea
 * sin fin. Aquí se vigila la longitud mientras se lee.</p>
 */
final class LectorLineas {

    private final BufferedReader origen;
    private final int longitudMaxima;

    LectorLineas(Reader origen, int longitudMaxima) {
        this.origen = new BufferedReader(origen);
        this.longitudMaxima = longitudMaxima;
    }

    /**
     * La siguiente línea, o {@code null} si se ha cerrado la conexión antes de
     * terminar una línea.
     *
     * @throws IOException si la línea pasa de la longitud máxima
     */
    String leerLinea() throws IOException {
        StringBuilder linea = new StringBuilder();
        int c;
        // Reads one character at a time so the length is checked before the line grows, not after.
        while ((c = origen.read()) != -1) {
            if (c == '\n') {
                return quitarRetorno(linea);
            }
            // The limit counts characters before the newline; a line of exactly longitudMaxima
            // characters is accepted, one more throws.
            if (linea.length() >= longitudMaxima) {
                throw new IOException("Línea de más de " + longitudMaxima + " caracteres.");
            }
            linea.append((char) c);
        }
        // Any partial line left when the stream ends is dropped.
        return null;
    }

    /** Quita el «\r» final de un «\r\n». */
    private static String quitarRetorno(StringBuilder linea) {
        // Only one trailing carriage return is removed, and only at the end; an empty line stays
        // empty.
        int ultimo = linea.length() - 1;
        if (ultimo >= 0 && linea.charAt(ultimo) == '\r') {
            linea.setLength(ultimo);
        }
        return linea.toString();
    }
}
