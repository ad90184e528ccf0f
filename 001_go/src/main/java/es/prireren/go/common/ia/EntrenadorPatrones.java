package es.prireren.go.common.ia;

import es.prireren.go.common.model.GameState;
import es.prireren.go.common.model.GoRules;
import es.prireren.go.common.model.Piedra;
import es.prireren.go.common.model.Point;
import es.prireren.go.common.model.ResultadoJugada;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Optional;
import java.util.Random;

/**
 * Herramienta que juega la IA contra sí misma para aprender patrones 3×3: para cada
 * patrón cuenta cuántas veces estaba en una jugada legal y cuántas veces fue el elegido.
 *
 * <p>Los patrones se guardan en su forma canónica, de modo que un patrón y sus giros y
 * reflejos comparten contador. El resultado se vuelca a un fichero de texto que carga
 * {@link Patrones}.</p>
 */
public final class EntrenadorPatrones {

	/** Partidas por defecto. */
	private static final int PARTIDAS = 150;

	/** Simulaciones por jugada por defecto. */
	private static final int SIMULACIONES = 2000;

	private static final String FICHERO = "001_go/src/main/resources/ia/patrones.txt";

	/** Tamaño del tablero de las partidas de entrenamiento. */
	private static final int TAMANO = 9;

	private static final double KOMI = 7.5;

	/** Límite de tiempo tan alto que solo cuentan las simulaciones. */
	private static final long SIN_LIMITE_MS = 3600000L;

	/** Contadores por código de patrón. */
	private final int[] vistos = new int[Patrones.CODIGOS];
	/**
	 * Both arrays have CODIGOS slots, one for each possible pattern code, and the same index is used
	 * in vistos and elegidos.
	 */
	private final int[] elegidos = new int[Patrones.CODIGOS];

	private final Random azar;
	private final int simulaciones;
	private int jugadas;

	public EntrenadorPatrones(final Random azar, final int simulaciones) {
		this.azar = azar;
		this.simulaciones = simulaciones;
	}

	/**
	 * Uso: {@code EntrenadorPatrones [partidas] [simulaciones] [fichero]}. Sin argumentos,
	 * los valores de la cabecera.
	 */
	public static void main(final String[] args) throws IOException {
		int partidas = args.length > 0 ? Integer.parseInt(args[0]) : PARTIDAS;
		int simulaciones = args.length > 1 ? Integer.parseInt(args[1]) : SIMULACIONES;
		Path fichero = Path.of(args.length > 2 ? args[2] : FICHERO);

		// A fixed seed makes two runs with the same arguments produce the same games and counts.
		final EntrenadorPatrones entrenador = new EntrenadorPatrones(new Random(2026L), simulaciones);
		final long inicio = System.currentTimeMillis();
		for (int i = 1; i <= partidas; i++) {
			entrenador.jugarPartida();
			System.out.printf("Partida %d de %d (%d jugadas en total, %d s)%n", i, partidas,
					entrenador.getJugadas(), (System.currentTimeMillis() - inicio) / 1000);
		}
		Path carpeta = fichero.toAbsolutePath().getParent();
		if (carpeta != null) {
			Files.createDirectories(carpeta);
		}
		try (Writer salida = Files.newBufferedWriter(fichero, StandardCharsets.UTF_8)) {
			entrenador.guardar(salida, partidas);
		}
		System.out.println("Guardados " + entrenador.contarPatrones() + " patrones en "
				+ fichero.toAbsolutePath());
	}

	/** Disputa una partida de principio a fin, anotando cada jugada. */
	public void jugarPartida() {
		GameState g = new GameState(TAMANO, KOMI);
		IAMonteCarlo ia = new IAMonteCarlo(azar, simulaciones, "Entrenamiento");
		// The game stops after three moves per point (243 on 9x9) or after two passes in a row,
		// whichever comes first.
		int maximo = TAMANO * TAMANO * 3;
		for (int i = 0; i < maximo && g.getPasesConsecutivos() < 2; i++) {
			Piedra turno = g.getTurno();
			Optional<Point> jugada = ia.decidir(g, SIN_LIMITE_MS);
			if (jugada.isEmpty()) {
				GoRules.pasar(g, turno);
			} else {
				// The snapshot is taken before GoRules.jugar, because the chosen pattern has to be
				// read from the board the move was picked on.
				TableroRapido t = TableroRapido.desde(g);
				apuntar(t, jugada.get());
				ResultadoJugada r = GoRules.jugar(g, turno, jugada.get());
				// A rejected move would stop the game state from advancing and would leave a count
				// for a move that never happened, so training stops at once.
				if (r.getTipo() != ResultadoJugada.Tipo.OK) {
					throw new IllegalStateException(
							"La IA ha propuesto una jugada ilegal: " + jugada.get());
				}
			}
		}
	}

	/**
	 * Anota la jugada elegida. {@code t} es el tablero antes de colocarla; cuenta como
	 * vistos los patrones de todas las jugadas legales que no rellenan un ojo propio.
	 */
	void apuntar(TableroRapido t, Point elegida) {
		int quien = t.getTurno();
		for (int c = 0; c < t.getCasillas(); c++) {
			// Eye-filling moves are left out of vistos, so the ratio elegidos/vistos is measured
			// only over moves actually worth considering.
			if (t.esLegal(c) && !t.esOjo(c, quien)) {
				vistos[Patrones.canonico(Patrones.codigo(t, c, quien))]++;
			}
		}
		int c = t.casilla(elegida.getX(), elegida.getY());
		// The chosen move always gets an elegidos count, even when it fills an eye and so added
		// nothing to vistos.
		elegidos[Patrones.canonico(Patrones.codigo(t, c, quien))]++;
		jugadas++;
	}

	/** Vuelca a {@code destino} una línea "codigo visto elegido" por cada patrón visto. */
	public void guardar(Writer destino, int partidas) {
		PrintWriter salida = new PrintWriter(destino);
		// Lines starting with # are header comments; each data line that follows is "codigo visto
		// elegido".
		salida.println("# Patrones 3x3 aprendidos por EntrenadorPatrones (" + LocalDate.now() + ")");
		salida.println("# " + partidas + " partidas de " + TAMANO + "x" + TAMANO
				+ " de IAMonteCarlo contra si misma, " + simulaciones + " simulaciones por jugada, "
				+ jugadas + " jugadas");
		salida.println("# codigo visto elegido");
		for (int codigo = 0; codigo < Patrones.CODIGOS; codigo++) {
			if (vistos[codigo] > 0) {
				salida.println(codigo + " " + vistos[codigo] + " " + elegidos[codigo]);
			}
		}
		salida.flush();
	}

	/** Número de patrones vistos al menos una vez. */
	public int contarPatrones() {
		int n = 0;
		for (int v : vistos) {
			if (v > 0) {
				n++;
			}
		}
		return n;
	}

	public int getJugadas() {
		return jugadas;
	}

}
