package es.prireren.go.common.ia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Pesos de jugada según el patrón 3x3 alrededor de la casilla.
 *
 * <p>Cada una de las 8 casillas vecinas se codifica con dos bits (vacía, propia,
 * rival o fuera del tablero), con lo que cada patrón es un número de 16 bits.
 * Los patrones que solo se diferencian por una rotación o un espejo comparten
 * forma canónica y peso.</p>
 *
 * <p>{@link #uniformes()} da el mismo peso a todo.</p>
 */
public final class Patrones {

	/** El recurso con los patrones aprendidos. */
	public static final String RECURSO = "/ia/patrones.txt";

	/** Cuántos códigos hay: dos bits por cada una de las 8 casillas alrededor. */
	static final int CODIGOS = 1 << 16;

	/** Vistas ficticias, con la media global, que se suman a cada patrón para suavizar. */
	static final double VISTAS_PREVIAS = 10;

	/** Cada posición del código guarda una de estas marcas, no más. */
	static final int VACIA = 0, PROPIA = 1, RIVAL = 2, FUERA = 3;

	/** Los 8 vecinos de una casilla. */
	private static final int[] DX = {-1, 0, 1, -1, 1, -1, 0, 1};
	private static final int[] DY = {-1, -1, -1, 0, 0, 1, 1, 1};

	/** A qué forma canónica le corresponde cada código. */
	private static final int[] CANONICO = calcularCanonicos();

	/** El factor gamma de cada código. */
	private final float[] gamma;
	private final int patrones;
	private final boolean uniformes;

	private Patrones(float[] gamma, int patrones, boolean uniformes) {
		this.gamma = gamma;
		this.patrones = patrones;
		this.uniformes = uniformes;
	}

	/**
	 * Patrones sin aprender: {@code gamma} igual a 1 para todos.
	 */
	public static Patrones uniformes() {
		float[] gamma = new float[CODIGOS];
		Arrays.fill(gamma, 1f);
		return new Patrones(gamma, 0, true);
	}

	/**
	 * Los patrones del recurso {@link #RECURSO}, o los uniformes si no existe.
	 */
	public static Patrones aprendidos() {
		return Cargados.PATRONES;
	}

	/** Lee líneas "codigo vistos elegidos"; las vacías y las que empiezan por # se ignoran. */
	public static Patrones leer(Reader origen) throws IOException {
		int[] vistos = new int[CODIGOS];
		int[] elegidos = new int[CODIGOS];
		// The totals are long so that the sum over up to 65,536 int counts does not overflow.
		long totalVistos = 0, totalElegidos = 0;
		int patrones = 0;
		BufferedReader lector = new BufferedReader(origen);
		String linea;
		for (int numero = 1; (linea = lector.readLine()) != null; numero++) {
			linea = linea.strip();
			if (linea.isEmpty() || linea.startsWith("#"))
				continue;
			String[] partes = linea.split("\\s+");
			try {
				int codigo = Integer.parseInt(partes[0]);
				int visto = Integer.parseInt(partes[1]);
				int elegido = Integer.parseInt(partes[2]);
				// The file holds only canonical codes. Any other code is rejected, because its
				// counts would never be read.
				if (partes.length != 3 || codigo < 0 || codigo >= CODIGOS || CANONICO[codigo] != codigo
						|| visto < 0 || elegido < 0 || elegido > visto)
					throw new IllegalArgumentException("Línea " + numero + " no válida: " + linea);
				vistos[codigo] = visto;
				elegidos[codigo] = elegido;
				totalVistos += visto;
				totalElegidos += elegido;
				patrones++;
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
				throw new IllegalArgumentException("Línea " + numero + " no válida: " + linea, e);
			}
		}
		// Sin ninguna elección no hay nada que aprender: todos pesan igual.
		if (totalElegidos == 0)
			return uniformes();
		// Proporción de elección suavizada con VISTAS_PREVIAS vistas a la media, relativa a la media.
		double media = (double) totalElegidos / totalVistos;
		float[] gamma = new float[CODIGOS];
		for (int codigo = 0; codigo < CODIGOS; codigo++) {
			// All 8 symmetric codes read the counts of their canonical form, so they share the
			// same gamma.
			int canonico = CANONICO[codigo];
			// Each pattern is smoothed toward the global mean. For example, with a mean of 0.1, an
			// unseen pattern gives (0 + 1) / 10 = 0.1, so gamma is 1. A pattern seen 10 times and
			// chosen 5 times gives (5 + 1) / 20 = 0.3, so gamma is 3.
			double proporcion = (elegidos[canonico] + VISTAS_PREVIAS * media) / (vistos[canonico] + VISTAS_PREVIAS);
			gamma[codigo] = (float) (proporcion / media);
		}
		return new Patrones(gamma, patrones, false);
	}

	/**
	 * El código del 3x3 alrededor de la casilla, desde la vista de {@code quien} juega.
	 *
	 * @param t el tablero
	 * @param c la casilla, con x=c%tamaño e y=c/tamaño
	 * @param quien el color que juega
	 * @return entero de 16 bits, dos por cada vecina
	 */
	public static int codigo(TableroRapido t, int c, int quien) {
		int n = t.getTamano();
		int x = c % n, y = c / n, codigo = 0;
		for (int k = 0; k < 8; k++) {
			int vx = x + DX[k], vy = y + DY[k];
			int estado;
			// Neighbours outside the board are coded as FUERA, so edge and corner patterns differ
			// from patterns in the middle of the board.
			if (vx < 0 || vy < 0 || vx >= n || vy >= n)
				estado = FUERA;
			else {
				int color = t.get(vy * n + vx);
				estado = color == TableroRapido.VACIA ? VACIA : (color == quien ? PROPIA : RIVAL);
			}
			// Neighbour k occupies bits 2k and 2k+1 of the code.
			codigo |= estado << (2 * k);
		}
		return codigo;
	}

	/** El código canónico: el mínimo de las 8 rotaciones y espejos. */
	public static int canonico(int codigo) {
		return CANONICO[codigo];
	}

	/** El peso (gamma) de jugar la casilla {@code c} ahora mismo. */
	public double peso(TableroRapido t, int c, int quien) {
		return gamma[codigo(t, c, quien)];
	}

	/** El peso (gamma) de un código. */
	public double peso(int codigo) {
		return gamma[codigo];
	}

	/** Para cada código, el menor de los códigos de sus 8 simetrías. */
	private static int[] calcularCanonicos() {
		// Para cada una de las 8 simetrías, la posición a la que va la vecina k.
		int[][] destino = new int[8][8];
		for (int s = 0; s < 8; s++)
			for (int k = 0; k < 8; k++) {
				int x = DX[k], y = DY[k];
				// Symmetries 0 to 3 are the four rotations, and 4 to 7 are the same rotations
				// after a reflection.
				if (s >= 4) // las simetrías 4 a 7 reflejan primero en x
					x = -x;
				for (int giro = 0; giro < s % 4; giro++) { // giros de 90º
					int viejo = x;
					x = -y;
					y = viejo;
				}
				destino[s][k] = posicion(x, y);
			}
		int[] canonico = new int[CODIGOS];
		for (int codigo = 0; codigo < CODIGOS; codigo++) {
			// The starting value is the code itself, which is the identity symmetry, so the
			// canonical code is never larger than the original.
			int menor = codigo;
			for (int s = 1; s < 8; s++) {
				int transformado = 0;
				for (int k = 0; k < 8; k++) {
					int estado = (codigo >> (2 * k)) & 3;
					transformado |= estado << (2 * destino[s][k]);
				}
				menor = Math.min(menor, transformado);
			}
			canonico[codigo] = menor;
		}
		return canonico;
	}

	/** Índice (entre 0 y 7) de la casilla vecina en esa posición relativa. */
	private static int posicion(int x, int y) {
		for (int k = 0; k < 8; k++)
			if (DX[k] == x && DY[k] == y)
				return k;
		throw new IllegalStateException("No es una vecina: " + x + "," + y);
	}

	/** Cuántos patrones se leyeron del fichero. */
	public int getPatrones() {
		return patrones;
	}

	/** {@code true} si son los patrones uniformes (gamma=1 para todo). */
	public boolean isUniformes() {
		return uniformes;
	}

	/** Los patrones del recurso, cargados una sola vez, al primer uso. */
	private static final class Cargados {
		/**
		 * The holder class loads the resource only on the first call to aprendidos, and class
		 * initialisation makes this happen once even with several threads.
		 */
		private static final Patrones PATRONES = cargar();

		private static Patrones cargar() {
			try (InputStream entrada = Patrones.class.getResourceAsStream(RECURSO)) {
				// A missing resource gives uniform patterns, while a read error is thrown as
				// UncheckedIOException.
				if (entrada == null)
					return uniformes();
				return leer(new InputStreamReader(entrada, StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new UncheckedIOException("No se pudo leer " + RECURSO, e);
			}
		}
	}
}
