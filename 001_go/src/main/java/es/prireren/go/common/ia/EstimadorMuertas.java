package es.prireren.go.common.ia;

import es.prireren.go.common.model.GameState;
import es.prireren.go.common.model.Point;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Estima qué piedras están muertas jugando simulaciones desde la posición y mirando
 * quién acaba siendo dueño de cada casilla.
 */
public final class EstimadorMuertas {

	/**
	 * Fracción de simulaciones en las que un grupo debe acabar en manos del rival para
	 * darlo por muerto.
	 */
	private static final double UMBRAL = 0.55;

	private EstimadorMuertas() {
	}

	/**
	 * Hace {@code simulaciones} simulaciones desde {@code estado}; en la mitad de ellas
	 * empieza el jugador que no tiene el turno.
	 *
	 * @return las casillas de los grupos que se dan por muertos.
	 */
	public static Set<Point> estimar(final GameState estado, final int simulaciones,
									 final Random azar) {
		TableroRapido inicio = TableroRapido.desde(estado);
		int casillas = inicio.getCasillas();
		/* Veces que cada piedra acabó en territorio del rival. */
		int[] delRival = new int[casillas];
		int[] dueno = new int[casillas];
		Simulador simulador = new Simulador(azar, casillas);
		for (int i = 0; i < simulaciones; i++) {
			TableroRapido t = inicio.copiar();
			// Odd-numbered simulations pass first, so both players start half of the runs and the
			// player to move gains no edge.
			if (i % 2 != 0) {
				t.pasar();
			}
			simulador.simular(t, null, dueno);
			for (int c = 0; c < casillas; c++) {
				int color = inicio.get(c);
				// Only points that held a stone at the start are counted; empty points are never
				// scored.
				if (color != TableroRapido.VACIA && dueno[c] == TableroRapido.opuesto(color)) {
					delRival[c]++;
				}
			}
		}
		Set<Point> muertas = new HashSet<>();
		boolean[] visto = new boolean[casillas];
		int[] cola = new int[casillas];
		for (int c = 0; c < casillas; c++) {
			if (inicio.get(c) == TableroRapido.VACIA || visto[c]) {
				continue;
			}
			/* Recorre el grupo de c; se decide por grupos enteros, no por piedras sueltas. */
			int color = inicio.get(c);
			int cabeza = 0;
			// The array works as a queue: entries 0 to cuantas-1 end up holding the whole group, so
			// cuantas is the group size when the loop ends.
			int cuantas = 0;
			cola[cuantas++] = c;
			visto[c] = true;
			long suma = 0;
			while (cabeza < cuantas) {
				int s = cola[cabeza++];
				suma += delRival[s];
				for (int v : inicio.getVecinos(s)) {
					if (inicio.get(v) == color && !visto[v]) {
						visto[v] = true;
						cola[cuantas++] = v;
					}
				}
			}
			// The total is compared with the threshold times the group size, so the group's
			// average share of lost runs decides. For example, a 4-stone group in 100 runs needs a
			// total of at least 220.
			if (suma >= UMBRAL * simulaciones * cuantas) {
				for (int k = 0; k < cuantas; k++) {
					muertas.add(inicio.punto(cola[k]));
				}
			}
		}
		return muertas;
	}

}
