package es.prireren.go.common.ia;

import es.prireren.go.common.model.GameState;
import es.prireren.go.common.model.GoRules;
import es.prireren.go.common.model.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Inteligencia artificial de la partida, por Monte Carlo (MCTS) con RAVE.
 *
 * <ul>
 *   <li><b>Valor previo.</b> Cada hijo nuevo arranca con un valor previo
 *       ({@link #valorPrevio}) que sale de una medida táctica de libertades y,
 *       si no decide, del peso de los patrones.</li>
 *   <li><b>RAVE (Rapid Action Value Estimation).</b> Los hijos de cada nodo del
 *       camino suman las victorias de su jugada cuando su color la jugó antes en
 *       la simulación. La mezcla con la media real es
 *       {@code β = √(K₀ / (3n + K₀))}.</li>
 *   <li><b>Árbol compartido entre hilos.</b> Opcionalmente todos los hilos
 *       trabajan sobre el mismo árbol; las estadísticas se leen y se escriben sin
 *       candado y la expansión se sincroniza con el propio nodo.</li>
 * </ul>
 */
public final class IAMonteCarlo implements IAConVisitas {
	private static final int PASE = -2;
	/** Constante de equivalencia de RAVE: cuanto mayor, más tarda RAVE en perder peso frente a la media real. */
	private static final double EQUIVALENCIA_RAVE = 600.0;
	/** Fuerza de la exploración UCT. */
	private static final double EXPLORACION = 0.25;
	/** Visitas RAVE ficticias con que arranca el valor previo de cada hijo. */
	private static final int PESO_PREVIO = 50;
	/** Solo se pasa si el pase iguala a la jugada buena salvo este margen. */
	private static final double MARGEN_PASAR = 0.03;
	/** Cada cuántas simulaciones se marcan las casillas poseídas. */
	private static final int CADA_CUANTAS_PROPIEDAD = 4;
	/** Hilos por defecto: uno menos que los procesadores, entre 1 y 8. */
	public static final int HILOS_POR_DEFECTO = Math.max(1, Math.min(8, Runtime.getRuntime().availableProcessors() - 1));

	private final Random azar;
	private final int maximoSimulaciones;
	private final String nombre;
	private final Patrones patrones;
	/** Cuántos hilos exploran el árbol a la vez. */
	private final int hilos;
	/** Si todos los hilos comparten un mismo árbol (y no cada uno el suyo). */
	private final boolean arbolCompartido;
	/** Número total de simulaciones hechas entre todos los hilos. */
	private volatile int simulaciones;
	private volatile double probabilidad = 0.5;
	/** Mapa de propiedad en [-1, 1]; la unión de todos los hilos. */
	private volatile double[][] propiedad;
	/** Visitas de cada jugada de la raíz, en orden de casillas; el pase, al final. */
	private volatile int[] visitasRaiz;

	public IAMonteCarlo() {
		this(new Random(), Integer.MAX_VALUE, "Normal", Patrones.uniformes(), HILOS_POR_DEFECTO, true);
	}

	public IAMonteCarlo(final Random azar, final int maximoSimulaciones, final String nombre) {
		this(azar, maximoSimulaciones, nombre, Patrones.uniformes());
	}

	public IAMonteCarlo(final Random azar, final int maximoSimulaciones, final String nombre, final Patrones patrones) {
		this(azar, maximoSimulaciones, nombre, patrones, 1);
	}

	/** Versión con varios hilos, cada uno con su árbol. */
	public IAMonteCarlo(final Random azar, final int maximoSimulaciones, final String nombre, final Patrones patrones, final int hilos) {
		this(azar, maximoSimulaciones, nombre, patrones, hilos, false);
	}

	/**
	 * Versión completa. Los hilos se reparten las {@code maximoSimulaciones}
	 * entre todos. El árbol compartido solo se usa con más de un hilo.
	 */
	public IAMonteCarlo(final Random azar, final int maximoSimulaciones, final String nombre,
			final Patrones patrones, final int hilos, final boolean arbolCompartido) {
		if (hilos < 1) {
			throw new IllegalArgumentException("Hace falta al menos un hilo.");
		}
		this.hilos = hilos;
		this.arbolCompartido = arbolCompartido && hilos > 1;
		this.azar = azar;
		this.maximoSimulaciones = maximoSimulaciones;
		this.nombre = nombre;
		this.patrones = patrones;
	}

	/**
	 * La versión difícil: {@link #HILOS_POR_DEFECTO} hilos sobre un solo árbol
	 * compartido y con los patrones aprendidos.
	 */
	public static IAMonteCarlo dificil() {
		return new IAMonteCarlo(new Random(), Integer.MAX_VALUE, "Difícil", Patrones.aprendidos(), HILOS_POR_DEFECTO, true);
	}

	@Override
	public Optional<Point> decidir(final GameState estado, final long tiempoMs) {
		final long limite = System.nanoTime() + tiempoMs * 1_000_000L;
		final TableroRapido inicio = TableroRapido.desde(estado);
		final AtomicBoolean parar = new AtomicBoolean();
		final Busqueda[] busquedas = new Busqueda[hilos];
		Nodo compartida = null;
		if (arbolCompartido) {
			// la raíz compartida se expande antes de arrancar los hilos
			compartida = new Nodo(PASE, inicio.getTurno());
			compartida.expandir(inicio, patrones);
		}
		for (int i = 0; i < hilos; i++) {
			// The limit is shared so thread totals add up to maximoSimulaciones exactly; for
			// example 10 over 3 threads gives 4, 3, 3. Integer.MAX_VALUE means unlimited for every
			// thread.
			final int maximo = maximoSimulaciones == Integer.MAX_VALUE ? Integer.MAX_VALUE
					: maximoSimulaciones / hilos + (i < maximoSimulaciones % hilos ? 1 : 0);
			// el primero usa el azar de la IA; los demás, semillas sacadas de él
			busquedas[i] = new Busqueda(inicio, i == 0 ? azar : new Random(azar.nextLong()), maximo, compartida);
		}
		final List<Thread> ayudantes = new ArrayList<>();
		for (int i = 1; i < hilos; i++) {
			final Busqueda b = busquedas[i];
			final Thread t = new Thread(() -> b.pensar(limite, parar), "IA Monte Carlo " + i);
			t.setDaemon(true);
			t.start();
			ayudantes.add(t);
		}
		busquedas[0].pensar(limite, parar);
		// Without a limit the first thread stops only on time or interruption, so the helpers stop
		// too; with a limit reached, the helpers finish their own share.
		if (!busquedas[0].haHechoSuParte()) {
			// si el primero no completó su parte, se detiene también a los demás
			parar.set(true);
		}
		// The helpers must finish before their counters and trees are read, because those fields
		// are not synchronized.
		esperar(ayudantes);
		int total = 0;
		for (final Busqueda b : busquedas) {
			total += b.simulaciones;
		}
		simulaciones = total;
		propiedad = juntarPropiedad(inicio, busquedas);
		// With separate trees the root children are summed move by move, so visits across threads
		// decide the choice.
		final Nodo raiz = arbolCompartido ? compartida : juntarRaices(inicio, busquedas);
		visitasRaiz = contarVisitas(inicio, raiz);
		return elegirJugada(estado, inicio, raiz);
	}

	/**
	 * Espera a que terminen los ayudantes; si llega una interrupción, sigue
	 * esperando y la restaura al final.
	 */
	private static void esperar(final List<Thread> ayudantes) {
		boolean interrumpido = false;
		for (final Thread t : ayudantes) {
			// Joining is retried until the thread really ends, and the interrupt is restored
			// afterwards so the caller still sees it.
			while (t.isAlive()) {
				try {
					t.join();
				} catch (final InterruptedException e) {
					interrumpido = true;
				}
			}
		}
		if (interrumpido) {
			Thread.currentThread().interrupt();
		}
	}

	/** Suma, jugada a jugada, los hijos de las raíces de todos los hilos en una raíz nueva. */
	private static Nodo juntarRaices(final TableroRapido inicio, final Busqueda[] busquedas) {
		if (busquedas.length == 1) {
			return busquedas[0].raiz;
		}
		final Nodo junta = new Nodo(PASE, inicio.getTurno());
		junta.hijos = new ArrayList<>();
		final Map<Integer, Nodo> porJugada = new HashMap<>();
		for (final Busqueda b : busquedas) {
			junta.visitas += b.raiz.visitas;
			for (final Nodo h : b.raiz.getHijos()) {
				// One summed node per move; the first thread to bring a move sets its turn, which
				// is the same in every tree because all roots share the starting position.
				final Nodo suma = porJugada.computeIfAbsent(h.jugada, j -> {
					final Nodo nuevo = new Nodo(j, h.turno);
					junta.hijos.add(nuevo);
					return nuevo;
				});
				suma.visitas += h.visitas;
				suma.victorias += h.victorias;
			}
		}
		return junta;
	}

	/** Cuántas visitas recibió cada primera jugada, por casillas (el pase, al final). */
	private static int[] contarVisitas(final TableroRapido inicio, final Nodo raiz) {
		final int[] visitas = new int[inicio.getCasillas() + 1];
		for (final Nodo h : raiz.getHijos()) {
			// A negative visit count is clamped to 0, so the returned counts are never negative.
			visitas[h.getJugada() == PASE ? inicio.getCasillas() : h.getJugada()] += Math.max(0, h.getVisitas());
		}
		return visitas;
	}

	/** Funde la propiedad de todos los hilos en un mapa de [-1, 1]. */
	private static double[][] juntarPropiedad(final TableroRapido inicio, final Busqueda[] busquedas) {
		final int casillas = inicio.getCasillas();
		// The board is assumed square: 81 points give side 9.
		final int tamano = (int) Math.round(Math.sqrt(casillas));
		final double[][] mapa = new double[tamano][tamano];
		long muestras = 0;
		final long[] saldo = new long[casillas];
		for (final Busqueda b : busquedas) {
			muestras += b.muestrasPropiedad;
			for (int c = 0; c < casillas; c++) {
				saldo[c] += b.saldoPropiedad[c];
			}
		}
		// With no samples the map stays all zeros, meaning no one owns anything.
		if (muestras == 0) {
			return mapa;
		}
		for (int c = 0; c < casillas; c++) {
			final Point p = inicio.punto(c);
			mapa[p.getX()][p.getY()] = (double) saldo[c] / muestras;
		}
		return mapa;
	}

	private static void aplicar(final TableroRapido t, final int jugada) {
		if (jugada == PASE) {
			t.pasar();
		} else {
			t.jugar(jugada);
		}
	}

	/**
	 * Lleva el resultado por el camino desde la hoja hasta la raíz. Antes de
	 * cada nodo se anota en {@code primero} el color que jugó primero cada
	 * casilla a partir de esa profundidad, para el premio RAVE.
	 */
	private static void retropropagar(final List<Nodo> camino, final Simulador.Registro registro,
			final int[] primero, final int ganador, final boolean contarVisita) {
		Arrays.fill(primero, 0);
		int k = registro.getTamano() - 1;
		// Walks the path from the leaf up; at depth d the record from index d onward is folded
		// into primero first, so each node sees only moves played at or below its own depth, and a
		// later write overwrites an earlier one so the earliest move on a point wins.
		for (int d = camino.size() - 1; d >= 0; d--) {
			for (; k >= d; k--) {
				final int c = registro.getCasilla(k);
				// Negative entries (passes) have no point and are left out of the RAVE map.
				if (c >= 0) {
					primero[c] = registro.getColor(k);
				}
			}
			// en el árbol compartido las visitas ya se contaron al entrar
			final Nodo nodo = camino.get(d);
			nodo.sumar(ganador, contarVisita);
			nodo.sumarRave(primero, ganador);
		}
	}

	private Optional<Point> elegirJugada(final GameState estado, final TableroRapido inicio, final Nodo raiz) {
		final List<Nodo> hijos = new ArrayList<>(raiz.getHijos());
		// Candidates are tried in order of visits, not value; the most visited legal move wins.
		hijos.sort(Comparator.comparingInt(Nodo::getVisitas).reversed());
		Nodo pase = null;
		for (final Nodo h : hijos) {
			if (h.getJugada() == PASE) {
				pase = h;
			}
		}
		final boolean rivalHaPasado = estado.getPasesConsecutivos() == 1;

		// si el rival ha pasado y pasar no pierde, se pasa
		if (pase != null && rivalHaPasado && pase.getVisitas() > 0 && pase.getValor() >= 0.5) {
			probabilidad = pase.getValor();
			return Optional.empty();
		}

		final boolean decidida = estaDecidida(inicio);
		for (final Nodo mejor : hijos) {
			if (mejor.getJugada() == PASE) {
				// solo se pasa con el tablero decidido o si el rival ha pasado
				if (!decidida && !rivalHaPasado) {
					continue;
				}
				probabilidad = mejor.getValor();
				return Optional.empty();
			}
			// con el tablero decidido, se pasa si pasar vale casi lo mismo
			final boolean paseCasiIgual = decidida && pase != null && pase.getVisitas() > 0
					&& pase.getValor() >= mejor.getValor() - MARGEN_PASAR;
			// si el rival ha pasado y la mejor jugada está perdida, se pasa
			final boolean sinRemedio = rivalHaPasado && mejor.getValor() < 0.05;
			if (paseCasiIgual || sinRemedio) {
				probabilidad = pase != null ? pase.getValor() : mejor.getValor();
				return Optional.empty();
			}
			final Point p = inicio.punto(mejor.getJugada());
			// The fast board may accept moves the full rules reject, so each choice is checked
			// against GoRules.
			if (GoRules.esLegal(estado, estado.getTurno(), p)) {
				probabilidad = mejor.getValor();
				return Optional.of(p);
			}
			// si no es legal, se prueba la siguiente
		}
		// If no candidate is legal, the engine passes.
		return Optional.empty();
	}

	/** Si todas las casillas tienen ya dueño. */
	private static boolean estaDecidida(final TableroRapido t) {
		final int[] dueno = new int[t.getCasillas()];
		t.propietarios(dueno);
		for (int c = 0; c < dueno.length; c++) {
			if (dueno[c] == TableroRapido.VACIA) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String getNombre() {
		return nombre;
	}

	public int getSimulaciones() {
		return simulaciones;
	}

	public double[][] getPropiedad() {
		return propiedad;
	}

	@Override
	public int[] getVisitasRaiz() {
		final int[] v = visitasRaiz;
		return v == null ? null : v.clone();
	}

	public int getHilos() {
		return hilos;
	}

	/** Valor medio de la jugada elegida, visto desde su color. */
	public double getProbabilidad() {
		return probabilidad;
	}

	private final class Busqueda {
		private final TableroRapido inicio;
		private final Nodo raiz;
		private final boolean compartido;
		private final Simulador simulador;
		private final Simulador.Registro registro;
		/** Color que jugó primero cada casilla en la simulación en curso. */
		private final int[] primero;
		private final List<Nodo> camino = new ArrayList<>();
		private final int maximo;
		private final int[] dueno;
		private final long[] saldoPropiedad;
		private long muestrasPropiedad;
		private int simulaciones;

		private Busqueda(final TableroRapido inicio, final Random azar, final int maximo, final Nodo compartida) {
			this.inicio = inicio;
			this.maximo = maximo;
			this.compartido = compartida != null;
			if (compartida != null) {
				raiz = compartida;
			} else {
				raiz = new Nodo(PASE, inicio.getTurno());
				raiz.expandir(inicio, patrones);
			}
			simulador = new Simulador(azar, inicio.getCasillas());
			// The record holds tree moves plus playout moves, sized by the board with extra room
			// for captures and passes.
			registro = new Simulador.Registro(inicio.getCasillas() * 3 + 400);
			primero = new int[inicio.getCasillas()];
			dueno = new int[inicio.getCasillas()];
			saldoPropiedad = new long[inicio.getCasillas()];
		}

		/** Si ya cumplió todas las simulaciones que le tocaban, aunque le quede reloj. */
		private boolean haHechoSuParte() {
			return simulaciones >= maximo;
		}

		private void pensar(final long limite, final AtomicBoolean parar) {
			while (simulaciones < maximo && System.nanoTime() < limite && !parar.get() && !Thread.currentThread().isInterrupted()) {
				unaSimulacion();
				simulaciones++;
			}
		}

		private void unaSimulacion() {
			final TableroRapido t = inicio.copiar();
			registro.vaciar();
			camino.clear();

			// selección: bajar por el árbol mientras haya hijos, registrando cada jugada para RAVE
			entrar(raiz);
			Nodo nodo = raiz;
			boolean terminada = false;
			while (nodo.tieneHijos() && !terminada) {
				final Nodo hijo = nodo.mejorHijoUCT();
				aplicar(t, hijo.getJugada());
				registro.anadir(hijo.getJugada(), nodo.getTurno());
				entrar(hijo);
				nodo = hijo;
				terminada = t.getPasesConsecutivos() >= 2;
			}

			// la propiedad se apunta una de cada CADA_CUANTAS_PROPIEDAD simulaciones
			final boolean apuntarDueno = simulaciones % CADA_CUANTAS_PROPIEDAD == 0;
			final int ganador;
			if (terminada) {
				ganador = Simulador.ganador(t);
				if (apuntarDueno) {
					t.propietarios(dueno);
				}
			} else {
				// expansión: en un nodo ya visitado se crean los hijos y se baja a uno
				if (nodo.getVisitas() > (compartido ? 1 : 0) && expandir(nodo, t)) {
					final Nodo hijo = nodo.mejorHijoUCT();
					aplicar(t, hijo.getJugada());
					registro.anadir(hijo.getJugada(), nodo.getTurno());
					entrar(hijo);
				}
				// simulación hasta el final de la partida
				ganador = simulador.simular(t, registro, apuntarDueno ? dueno : null);
			}

			if (apuntarDueno) {
				muestrasPropiedad++;
				for (int c = 0; c < dueno.length; c++) {
					// Black adds and white subtracts, so the merged map gives +1 where black
					// always owns and −1 where white does.
					if (dueno[c] == TableroRapido.NEGRA) {
						saldoPropiedad[c]++;
					} else if (dueno[c] == TableroRapido.BLANCA) {
						saldoPropiedad[c]--;
					}
				}
			}
			// Separate trees count visits here instead, because entrar did not.
			retropropagar(camino, registro, primero, ganador, !compartido);
		}

		/** Añade el nodo al camino; en el árbol compartido cuenta ya su visita (en los árboles aparte lo hace {@code sumar}). */
		private void entrar(final Nodo nodo) {
			camino.add(nodo);
			if (compartido) {
				// Counting the visit on the way in acts as a virtual loss: other threads see the
				// visit before its win is added and tend toward other branches.
				nodo.visitas++;
			}
		}

		/**
		 * Crea los hijos del nodo. En el árbol compartido se sincroniza sobre el
		 * propio nodo y solo lo expande el primer hilo que llegue.
		 */
		private boolean expandir(final Nodo nodo, final TableroRapido t) {
			if (!compartido) {
				return nodo.expandir(t, patrones);
			}
			// Only the first thread to lock the node expands it; the volatile hijos makes the
			// finished list visible to other threads.
			synchronized (nodo) {
				if (nodo.hijos == null) {
					nodo.expandir(t, patrones);
				}
			}
			return nodo.tieneHijos();
		}
	}

	/**
	 * Nodo del árbol: la jugada que lleva a él y el color al que le toca jugar.
	 */
	private static final class Nodo {
		private final int jugada;
		private final int turno;
		/** Null mientras el nodo no se haya expandido. */
		private volatile List<Nodo> hijos;
		private int visitas;
		private double victorias;
		private int visitasRave;
		private double victoriasRave;

		private Nodo(final int jugada, final int turno) {
			this.jugada = jugada;
			this.turno = turno;
		}

		private boolean expandir(final TableroRapido t, final Patrones patrones) {
			final List<Nodo> hijos = new ArrayList<>();
			final int siguiente = TableroRapido.opuesto(turno);
			for (int c = 0; c < t.getCasillas(); c++) {
				// Own eyes are skipped so playouts do not fill them; the pass is always added
				// after this loop, so an expanded node always has at least one child.
				if (t.esLegal(c) && !t.esOjo(c, turno)) {
					final Nodo hijo = new Nodo(c, siguiente);
					// la intuición previa, atenuada a PESO_PREVIO simulaciones ficticias
					final double previo = valorPrevio(t, c, turno, patrones);
					// The prior counts as PESO_PREVIO fake RAVE samples; with a prior of 0.9 the
					// child starts at 45 of 50 wins and drifts as real RAVE samples build up.
					hijo.visitasRave = PESO_PREVIO;
					hijo.victoriasRave = PESO_PREVIO * previo;
					hijos.add(hijo);
				}
			}
			hijos.add(new Nodo(PASE, siguiente));
			this.hijos = hijos;
			return true;
		}

		/** Valor previo (0..1, desde el que juega) de una jugada, por libertades y patrones. */
		private static double valorPrevio(final TableroRapido t, final int c, final int quien, final Patrones patrones) {
			final int rival = TableroRapido.opuesto(quien);
			int vacias = 0;
			boolean captura = false;
			boolean salva = false;
			boolean seUneAUnGrupoConLibertades = false;
			for (final int v : t.getVecinos(c)) {
				final int color = t.get(v);
				if (color == TableroRapido.VACIA) {
					vacias++;
				} else if (color == rival && t.libertades(v, 2) == 1) {
					captura = true;
				} else if (color == quien) {
					final int libertades = t.libertades(v, 3);
					if (libertades == 1) {
						salva = true;
					} else if (libertades >= 3) {
						seUneAUnGrupoConLibertades = true;
					}
				}
			}
			if (captura) {
				return 0.9;
			}
			if (salva && (vacias >= 2 || seUneAUnGrupoConLibertades)) {
				return 0.9;
			}
			// A point with at most one empty neighbour that joins no group with three or more
			// liberties is close to self-atari.
			if (vacias <= 1 && !seUneAUnGrupoConLibertades) {
				return 0.1; // casi sin libertades propias
			}
			final double peso = patrones.peso(t, c, quien);
			// Maps a pattern weight in (0, ∞) onto (0.2, 0.8): weight 1 gives 0.5 and weight 3
			// gives 0.5 + 0.3·2/4 = 0.65, so tactical values of 0.9 and 0.1 always beat it.
			return 0.5 + 0.3 * (peso - 1.0) / (peso + 1.0);
		}

		private Nodo mejorHijoUCT() {
			Nodo mejor = null;
			double mejorValor = Double.NEGATIVE_INFINITY;
			// Adding one keeps the logarithm defined when the parent has no visits yet; an
			// unvisited child still gets the largest exploration bonus, √(log(n+1)/1).
			final double logPadre = Math.log(visitas + 1);
			for (final Nodo h : hijos) {
				// A child with no real visits counts as an even 0.5 so that its prior and the
				// exploration term decide.
				final double real = h.visitas > 0 ? h.victorias / h.visitas : 0.5;
				final double rave = h.visitasRave > 0 ? h.victoriasRave / h.visitasRave : 0.5;
				// The pass gets beta 0, so it is judged on its real mean alone; for other moves,
				// at 0 visits beta is 1 (pure RAVE) and at 200 visits it is √(600/1200) ≈ 0.71.
				final double beta = h.jugada == PASE ? 0.0
						: Math.sqrt(EQUIVALENCIA_RAVE / (3.0 * h.visitas + EQUIVALENCIA_RAVE));
				final double valor = (1.0 - beta) * real + beta * rave
						+ EXPLORACION * Math.sqrt(logPadre / (h.visitas + 1));
				if (valor > mejorValor) {
					mejorValor = valor;
					mejor = h;
				}
			}
			return mejor;
		}

		/** Acumula el premio de la simulación: victorias desde el color que jugó este nodo. */
		private void sumar(final int ganador, final boolean contarVisita) {
			if (contarVisita) {
				visitas++;
			}
			final int quienJugo = TableroRapido.opuesto(turno);
			if (ganador == quienJugo) {
				victorias += 1.0;
			} else if (ganador == TableroRapido.VACIA) {
				victorias += 0.5;
			}
		}

		/** Premio RAVE: los hijos cuyo color jugó primero esa casilla en la simulación. */
		private void sumarRave(final int[] primero, final int ganador) {
			// A node that has not been expanded has no children to credit.
			if (hijos == null) {
				return;
			}
			for (final Nodo h : hijos) {
				// RAVE credits a child only when the colour to move here was the first to play
				// that point; passes never get RAVE credit because their jugada is negative.
				if (h.jugada >= 0 && primero[h.jugada] == turno) {
					h.visitasRave++;
					if (ganador == turno) {
						h.victoriasRave += 1.0;
					} else if (ganador == TableroRapido.VACIA) {
						h.victoriasRave += 0.5;
					}
				}
			}
		}

		private int getJugada() {
			return jugada;
		}

		private int getTurno() {
			return turno;
		}

		private int getVisitas() {
			return visitas;
		}

		/**
		 * An unvisited node counts as 0, so an unexplored pass never looks winning.
		 */
		private double getValor() {
			return visitas == 0 ? 0.0 : victorias / visitas;
		}

		private boolean tieneHijos() {
			return hijos != null && !hijos.isEmpty();
		}

		private List<Nodo> getHijos() {
			return hijos;
		}
	}
}
