package es.prireren.go.server;

import java.util.List;
import java.util.Map;

/**
 * Quien quiere seguir en vivo lo que pasa en la sala.
 *
 * <p>{@link #salaCambiada} se llama cuando cambian los jugadores o las
 * partidas; {@link #registrar} recibe cada línea del registro.</p>
 */
public interface SalaListener {

    /**
     * Han cambiado los jugadores o las partidas de la sala.
     *
     * @param jugadores nombre → rol
     */
    void salaCambiada(Map<String, String> jugadores, List<ResumenPartida> partidas);

    /**
     * Se ha apuntado una línea en el registro.
     *
     * @param linea la línea apuntada
     */
    void registrar(String linea);

    /** ¿Quiere recibir también los tableros de las partidas? Por defecto, no. */
    default boolean conTableros() {
        // Sending the boards is heavier, so listeners get only the summary unless they ask for
        // more.
        return false;
    }
}
