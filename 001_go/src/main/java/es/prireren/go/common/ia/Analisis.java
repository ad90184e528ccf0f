package es.prireren.go.common.ia;

import es.prireren.go.common.model.GameState;
import es.prireren.go.common.model.Piedra;
import es.prireren.go.common.model.Point;

import java.util.Optional;
import java.util.Random;

/**
 * Resultado de analizar una posición con el motor: la probabilidad de victoria de las
 * negras, la mejor jugada y la propiedad estimada de cada casilla.
 */
public final class Analisis {

	private final double probabilidadNegras;
	private final Point mejor;
	private final double[][] propiedad;
	private final int simulaciones;
	private final int numeroJugada;

	public Analisis(final double probabilidadNegras, final Point mejor, final double[][] propiedad,
			final int simulaciones, final int numeroJugada) {
		this.probabilidadNegras = probabilidadNegras;
		this.mejor = mejor;
		// The map is copied row by row, so a caller changing its array afterwards does not change
		// this analysis.
		this.propiedad = copiar(propiedad);
		this.simulaciones = simulaciones;
		this.numeroJugada = numeroJugada;
	}

	/**
	 * Analiza {@code estado} durante {@code tiempoMs} milisegundos. Si la partida ya ha
	 * terminado, la probabilidad sale directamente del ganador y no hay mejor jugada.
	 */
	public static Analisis analizar(final GameState estado, final long tiempoMs) {
		int tamano = estado.getTablero().getTamano();
		if (estado.getFase() == GameState.Fase.TERMINADA) {
			double p = estado.getGanador() == Piedra.NEGRA ? 1.0
					: estado.getGanador() == Piedra.BLANCA ? 0.0 : 0.5;
			// A finished game has no search to run, so the map is all zeros, no move is suggested
			// and the simulation count is 0; a tie or missing winner gives 0.5.
			return new Analisis(p, null, new double[tamano][tamano], 0, estado.getNumeroJugada());
		}
		IAMonteCarlo ia = new IAMonteCarlo(new Random(), Integer.MAX_VALUE, "An\u00e1lisis",
				Patrones.aprendidos(), IAMonteCarlo.HILOS_POR_DEFECTO, true);
		Optional<Point> jugada = ia.decidir(estado, tiempoMs);
		/* La IA da la probabilidad del jugador con turno; se pasa a la de las negras. */
		double p = ia.getProbabilidad();
		double negras = estado.getTurno() == Piedra.NEGRA ? p : 1.0 - p;
		// When the engine returns no ownership map, an all-zero board of the same size is used
		// instead, so the stored map is never null.
		double[][] mapa = ia.getPropiedad() == null ? new double[tamano][tamano] : ia.getPropiedad();
		return new Analisis(negras, jugada.orElse(null), mapa, ia.getSimulaciones(),
				estado.getNumeroJugada());
	}

	/** Copia fila a fila, para que nadie de fuera pueda modificar el mapa guardado. */
	private static double[][] copiar(final double[][] m) {
		double[][] copia = new double[m.length][];
		for (int i = 0; i < m.length; i++) {
			copia[i] = m[i].clone();
		}
		return copia;
	}

	public double getProbabilidadNegras() {
		return probabilidadNegras;
	}

	public Optional<Point> getMejor() {
		return Optional.ofNullable(mejor);
	}

	public double[][] getPropiedad() {
		// A fresh copy is returned each time, so callers may modify the result freely.
		return copiar(propiedad);
	}

	public int getSimulaciones() {
		return simulaciones;
	}

	public int getNumeroJugada() {
		return numeroJugada;
	}

}
