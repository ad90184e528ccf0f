package es.prireren.go.common.ia;

import es.prireren.go.common.model.GameState;
import es.prireren.go.common.model.GoRules;
import es.prireren.go.common.model.Point;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongFunction;

/**
 * Fabrica las partidas con las que se entrena la red.
 *
 * <h2>Qué se guarda en cada posición</h2>
 * <p>Los planos de entrada de {@link EntradaRed} empaquetados a un bit por valor, las
 * visitas de la búsqueda a cada acción (casillas más paso), quién ganó y el dueño final
 * de cada casilla, estos dos últimos desde el punto de vista del jugador con turno.</p>
 *
 * <p>Las primeras jugadas de cada partida se eligen al azar en proporción a las
 * visitas, para que las partidas no se repitan.</p>
 *
 * <p><b>Cada lote se guarda entero o no se guarda:</b> se escribe primero en un fichero
 * temporal y después se mueve a su nombre definitivo.</p>
 */
public final class GeneradorPartidas {

	/** Cabecera que identifica los ficheros de lotes. */
	public static final String MAGICO = "GODATOS1";

	/** El tamaño del tablero que se entrena. */
	private static final int TAMANO = 9;

	private static final double KOMI = 7.5;

	/** Cuántas de las primeras jugadas se eligen al azar. */
	private static final int JUGADAS_AL_AZAR = 12;

	/** Límite de tiempo tan alto que solo cuentan las simulaciones. */
	private static final long SIN_LIMITE_MS = 60 * 60 * 1000L;

	private final LongFunction<IAConVisitas> fabrica;
	private final int partidasPorLote;

	public GeneradorPartidas(final LongFunction<IAConVisitas> fabrica, final int partidasPorLote) {
		this.fabrica = fabrica;
		this.partidasPorLote = partidasPorLote;
	}

	/**
	 * <pre>
	 * GeneradorPartidas carpeta lotes [partidas-por-lote] [simulaciones] [hilos] [red]
	 * </pre>
	 *
	 * <p>
	 * Sin {@code red} juega {@link IAMonteCarlo} con los patrones aprendidos; con ella
	 * juega {@link IAPuct} con esa red.
	 * </p>
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println(
					"Uso: GeneradorPartidas carpeta lotes [partidas-por-lote] [simulaciones] [hilos] [red]");
			System.exit(2);
		}
		Path carpeta = Path.of(args[0]);
		int lotes = Integer.parseInt(args[1]);
		// Defaults are 20 games per batch, 2500 simulations, and one thread fewer than the
		// available cores, but never fewer than 1.
		int porLote = args.length > 2 ? Integer.parseInt(args[2]) : 20;
		int simulaciones = args.length > 3 ? Integer.parseInt(args[3]) : 2500;
		int hilos = args.length > 4 ? Integer.parseInt(args[4])
				: Math.max(1, Runtime.getRuntime().availableProcessors() - 1);

		LongFunction<IAConVisitas> fabrica;
		if (args.length > 5) {
			RedNeuronal red = RedNeuronal.leer(Path.of(args[5]));
			// Each batch builds its engine from its own batch number as the seed, so a batch can
			// be regenerated on its own.
			fabrica = semilla -> IAPuct.paraEntrenar(red, simulaciones, new Random(semilla));
		} else {
			fabrica = semilla -> new IAMonteCarlo(new Random(semilla), simulaciones, "Generador",
					Patrones.aprendidos());
		}
		new GeneradorPartidas(fabrica, porLote).generar(carpeta, lotes, hilos);
	}

	/**
	 * Genera los lotes que falten hasta tener {@code lotes}; los que ya existen en la
	 * carpeta no se vuelven a calcular.
	 *
	 * @return los lotes que ha escrito esta vez.
	 */
	public int generar(final Path carpeta, final int lotes, final int hilos)
			throws IOException, InterruptedException {
		Files.createDirectories(carpeta);
		List<Integer> pendientes = new ArrayList<>();
		for (int i = 1; i <= lotes; i++) {
			// A batch whose file already exists is skipped, so a stopped run can be resumed
			// without redoing finished work; leftover .tmp files do not count as existing.
			if (!Files.exists(fichero(carpeta, i))) {
				pendientes.add(i);
			}
		}
		System.out.printf("%d lotes de %d partidas; faltan %d%n", lotes, partidasPorLote,
				pendientes.size());
		final long inicio = System.nanoTime();
		final AtomicInteger hechos = new AtomicInteger();
		ExecutorService ejecutor = Executors.newFixedThreadPool(hilos);
		try {
			List<Future<?>> tareas = new ArrayList<>();
			for (int lote : pendientes) {
				tareas.add(ejecutor.submit(() -> {
					int posiciones = generarLote(carpeta, lote);
					int n = hechos.incrementAndGet();
					System.out.printf("Lote %d hecho (%d posiciones). %d de %d, %d s%n", lote,
							posiciones, n, pendientes.size(), (System.nanoTime() - inicio) / 1_000_000_000);
					return null;
				}));
			}
			for (Future<?> f : tareas) {
				/* Si falla un lote, se propaga el error. */
				f.get();
			}
		} catch (ExecutionException e) {
			// The first failed batch stops the wait for the rest; shutdownNow in finally then
			// interrupts the batches still running.
			throw new IOException("Ha fallado un lote", e.getCause());
		} finally {
			ejecutor.shutdownNow();
		}
		return pendientes.size();
	}

	/**
	 * Juega {@code partidasPorLote} partidas y las escribe en su fichero. Primero en
	 * memoria y al final de una sola vez.
	 *
	 * @return las posiciones del lote.
	 */
	int generarLote(final Path carpeta, final int lote) throws IOException {
		IAConVisitas ia = fabrica.apply(lote);
		// A negated seed keeps the opening-move randomness separate from the engine's own random
		// source, which is seeded with the positive batch number.
		Random azar = new Random(-lote);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int posiciones = 0;
		try (DataOutputStream salida = new DataOutputStream(bytes)) {
			escribirCabecera(salida);
			for (int i = 0; i < partidasPorLote; i++) {
				posiciones += jugarPartida(ia, azar, salida);
			}
		}
		Path destino = fichero(carpeta, lote);
		// The temporary file sits next to the final one, so the move stays on the same file system
		// and can be atomic.
		Path temporal = destino.resolveSibling(destino.getFileName() + ".tmp");
		try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(temporal))) {
			bytes.writeTo(out);
		}
		/* Movimiento atómico: el fichero definitivo solo aparece completo. */
		Files.move(temporal, destino, StandardCopyOption.REPLACE_EXISTING,
				StandardCopyOption.ATOMIC_MOVE);
		return posiciones;
	}

	static void escribirCabecera(final DataOutputStream salida) throws IOException {
		salida.write(MAGICO.getBytes(StandardCharsets.US_ASCII));
		salida.writeInt(EntradaRed.PLANOS);
		salida.writeInt(TAMANO);
	}

	/** @return las posiciones guardadas en la {@code salida}. */
	int jugarPartida(final IAConVisitas ia, final Random azar, final DataOutputStream salida)
			throws IOException {
		GameState g = new GameState(TAMANO, KOMI);
		int n = TAMANO * TAMANO;

		List<float[]> entradas = new ArrayList<>();
		List<int[]> visitas = new ArrayList<>();
		List<Integer> turnos = new ArrayList<>();

		// Same game limit as in training: three moves per point, or two passes in a row.
		for (int jugada = 0; jugada < n * 3 && g.getPasesConsecutivos() < 2; jugada++) {
			// The input planes are captured before the move is made, so each record stores the
			// position the visits were gathered on.
			float[] entrada = EntradaRed.desde(g);
			Optional<Point> decidida = ia.decidir(g, SIN_LIMITE_MS);
			int[] v = ia.getVisitasRaiz();
			if (decidida.isEmpty()) {
				/* Si la IA pasa, todas las visitas van al paso. */
				v = new int[n + 1];
				v[n] = 1;
			}
			// In the first JUGADAS_AL_AZAR moves a visit-weighted random move replaces the
			// engine's choice; an illegal or missing draw falls back to the engine's move. The
			// stored visits are still the engine's.
			Optional<Point> elegida = jugada < JUGADAS_AL_AZAR && decidida.isPresent()
					? Optional.of(alAzar(g, v, azar).orElse(decidida.get()))
					: decidida;

			entradas.add(entrada);
			visitas.add(v);
			turnos.add(TableroRapido.codigo(g.getTurno()));

			if (elegida.isEmpty()) {
				GoRules.pasar(g, g.getTurno());
			} else {
				GoRules.jugar(g, g.getTurno(), elegida.get());
			}
		}

		/* Ganador según el recuento del tablero final: 1 negras, 2 blancas, 0 empate. */
		TableroRapido fin = TableroRapido.desde(g);
		int ganador = Simulador.ganador(fin);

		int[] dueno = new int[n];
		// Every position in the game is labelled with the final board's owners, recoded for each
		// position from the side to move.
		fin.propietarios(dueno);

		for (int i = 0; i < entradas.size(); i++) {
			escribirPosicion(salida, entradas.get(i), visitas.get(i), turnos.get(i), ganador, dueno);
		}
		return entradas.size();
	}

	/**
	 * Tira una casilla con probabilidad proporcional a las visitas. Vacío si no hay
	 * visitas o si la casilla tirada no es legal.
	 */
	private static Optional<Point> alAzar(final GameState g, final int[] visitas,
			final Random azar) {
		TableroRapido t = TableroRapido.desde(g);
		long total = 0;
		// The last slot is the pass, and it is left out, so a draw can only land on a board point.
		for (int c = 0; c < visitas.length - 1; c++) {
			total += visitas[c];
		}
		if (total == 0) {
			return Optional.empty();
		}
		// The draw falls in [0, total). For example, with visits {3,0,5} on points and total 8, a
		// draw of 4 subtracts 3 and then 0, and lands on point 2.
		long tirada = (long) (azar.nextDouble() * total);
		for (int c = 0; c < visitas.length - 1; c++) {
			tirada -= visitas[c];
			if (tirada < 0) {
				Point p = t.punto(c);
				return GoRules.esLegal(g, g.getTurno(), p) ? Optional.of(p) : Optional.empty();
			}
		}
		return Optional.empty();
	}

	static void escribirPosicion(final DataOutputStream salida, final float[] entrada,
			final int[] visitas, final int turno, final int ganador, final int[] dueno)
			throws IOException {
		/* La entrada solo tiene ceros y unos: se guarda a un bit por valor. */
		int bits = 0;
		int cuenta = 0;
		for (float valor : entrada) {
			// Bits are packed most-significant first. For example, with 10*81 = 810 values this
			// gives 101 full bytes and 2 leftover bits.
			bits = (bits << 1) | (valor > 0.5f ? 1 : 0);
			if (++cuenta == 8) {
				salida.writeByte(bits);
				bits = 0;
				cuenta = 0;
			}
		}
		if (cuenta > 0) {
			/* El último byte incompleto se rellena con ceros por la derecha. */
			salida.writeByte(bits << (8 - cuenta));
		}
		for (int v : visitas) {
			// Each visit count is written as 16 unsigned bits, so counts above 65535 are capped
			// there.
			salida.writeShort(Math.min(v, 65535));
		}
		/* Desde el punto de vista del que juega. */
		salida.writeByte(ganador == TableroRapido.VACIA ? 0 : ganador == turno ? 1 : -1);
		for (int d : dueno) {
			salida.writeByte(d == TableroRapido.VACIA ? 0 : d == turno ? 1 : -1);
		}
	}

	static Path fichero(final Path carpeta, final int lote) {
		// Batch numbers are padded to five digits, so file names sort in batch order up to 99999.
		return carpeta.resolve(String.format("lote-%05d.bin", lote));
	}

}
