package es.prireren.go.common.ia;

import es.prireren.go.common.model.GameState;
import es.prireren.go.common.model.Point;

import java.util.Optional;

/** Una IA de Go: cualquier cosa que, dado un estado, responda con una jugada (o pase). */
public interface JugadorIA {

	/**
	 * Decide una jugada dentro del tiempo indicado.
	 *
	 * @param estado estado actual de la partida.
	 * @param tiempoMaximoMs tiempo máximo para pensar, en milisegundos.
	 * @return {@code Optional.empty()} si la jugada es pasar, o el punto con la jugada elegida.
	 */
	Optional<Point> decidir(GameState estado, long tiempoMaximoMs);

	/** Nombre de la IA. */
	String getNombre();
}
