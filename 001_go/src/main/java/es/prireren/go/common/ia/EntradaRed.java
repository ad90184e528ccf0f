package es.prireren.go.common.ia;

import es.prireren.go.common.model.GameState;
import es.prireren.go.common.model.GoRules;
import es.prireren.go.common.model.Point;

import java.util.Arrays;

/**
 * Traducción de una posición a los planos de entrada de la red.
 *
 * <h2>Los {@value #PLANOS} planos</h2>
 * <ul>
 *   <li>0–1: piedras propias y rivales.</li>
 *   <li>2: casillas vacías ilegales.</li>
 *   <li>3–4: piedras de grupos en atari, propios y rivales.</li>
 *   <li>5–6: piedras de grupos con dos libertades, propios y rivales.</li>
 *   <li>7: última jugada.</li>
 *   <li>8: unos si juegan negras, ceros si juegan blancas.</li>
 *   <li>9: unos.</li>
 * </ul>
 *
 * <p>Se rellena un array ya reservado, para no crear uno nuevo en cada llamada.</p>
 */
public final class EntradaRed {

	public static final int PLANOS = 10;
	private static final int PROPIAS = 0;
	private static final int RIVALES = 1;
	private static final int ILEGALES = 2;
	private static final int ATARI_PROPIAS = 3;
	private static final int ATARI_RIVALES = 4;
	private static final int DOS_PROPIAS = 5;
	private static final int DOS_RIVALES = 6;
	private static final int ULTIMA = 7;
	private static final int JUEGAN_NEGRAS = 8;
	private static final int UNOS = 9;

	private EntradaRed() {
	}

	/**
	 * Escribe los planos de {@code t} en {@code destino}. {@code ultima} es la casilla de
	 * la última jugada, o un valor negativo si no la hay.
	 */
	public static void calcular(final TableroRapido t, final int ultima, final boolean[] legales,
			final float[] destino) {
		int n = t.getCasillas();
		// Only the first PLANOS * n entries are cleared, so destino may be longer than that; any
		// extra entries are left untouched.
		Arrays.fill(destino, 0, PLANOS * n, 0f);
		int yo = t.getTurno();
		/* Libertades (hasta 3) de cada piedra, calculadas una vez por grupo; 0 es sin calcular. */
		int[] libertades = new int[n];
		for (int c = 0; c < n; c++) {
			int color = t.get(c);
			if (color == TableroRapido.VACIA) {
				if (!legales[c]) {
					destino[ILEGALES * n + c] = 1f;
				}
			} else {
				boolean propia = color == yo;
				destino[(propia ? PROPIAS : RIVALES) * n + c] = 1f;
				if (libertades[c] == 0) {
					// The whole group is filled in on its first stone, so each group's liberties
					// are counted only once per call.
					apuntarGrupo(t, c, t.libertades(c, 3), libertades);
				}
				if (libertades[c] == 1) {
					destino[(propia ? ATARI_PROPIAS : ATARI_RIVALES) * n + c] = 1f;
				} else if (libertades[c] == 2) {
					destino[(propia ? DOS_PROPIAS : DOS_RIVALES) * n + c] = 1f;
				}
			}
		}
		// A negative ultima skips the last-move plane, which stays all zeros.
		if (ultima >= 0) {
			destino[ULTIMA * n + ultima] = 1f;
		}
		float negras = yo == TableroRapido.NEGRA ? 1f : 0f;
		for (int c = 0; c < n; c++) {
			destino[JUEGAN_NEGRAS * n + c] = negras;
			destino[UNOS * n + c] = 1f;
		}
	}

	/** Planos de {@code estado} en un array nuevo. */
	public static float[] desde(final GameState estado) {
		TableroRapido t = TableroRapido.desde(estado);
		float[] destino = new float[PLANOS * t.getCasillas()];
		calcular(t, ultimaDe(estado, t), legalesSegunReglas(estado, t), destino);
		return destino;
	}

	/** Casilla de la última jugada, o -1 si no la hay o si la última fue un paso. */
	static int ultimaDe(final GameState estado, final TableroRapido t) {
		Point p = estado.getUltimaJugada();
		// A pass already clears getUltimaJugada; the pass streak is checked as well, so there is
		// no last move to mark after one.
		if (p != null && estado.getPasesConsecutivos() <= 0) {
			return t.casilla(p.getX(), p.getY());
		}
		return -1;
	}

	static boolean[] legalesSegunReglas(final GameState estado, final TableroRapido t) {
		boolean[] legales = new boolean[t.getCasillas()];
		for (int c = 0; c < legales.length; c++) {
			// Occupied points are never legal here, so the ILEGALES plane only marks empty points
			// where the rules forbid playing.
			legales[c] = t.get(c) == TableroRapido.VACIA
					&& GoRules.esLegal(estado, estado.getTurno(), t.punto(c));
		}
		return legales;
	}

	/** Asigna {@code valor} a todas las piedras del grupo de {@code c}. */
	private static void apuntarGrupo(final TableroRapido t, final int c, final int valor,
			final int[] libertades) {
		int color = t.get(c);
		int[] pila = new int[t.getCasillas()];
		int arriba = 0;
		pila[arriba++] = c;
		libertades[c] = valor;
		while (arriba > 0) {
			arriba--;
			int s = pila[arriba];
			for (int v : t.getVecinos(s)) {
				// A point is pushed only while its entry is 0, so each stone is visited once and
				// the stack never holds more than getCasillas() entries.
				if (t.get(v) == color && libertades[v] == 0) {
					libertades[v] = valor;
					pila[arriba++] = v;
				}
			}
		}
	}

}
