package es.prireren.go.common.ia;

import es.prireren.go.common.model.GameState;
import es.prireren.go.common.model.GoRules;
import es.prireren.go.common.model.Point;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * IA Experta: búsqueda en árbol guiada por la red neuronal con el criterio PUCT.
 *
 * Cada nodo guarda sus visitas y la suma de valores; la red da a cada hijo su
 * prior y a cada hoja un valor. Se baja por el hijo que maximiza
 * Q + C_PUCT * prior * sqrt(N(padre)) / (1 + N(hijo)).
 *
 * Varios hilos comparten el mismo árbol; una pérdida virtual en los nodos por los
 * que ya está bajando otro hilo hace que el resto prefiera otros caminos.
 *
 * Al terminar se elige el hijo más visitado de la raíz y, en caso de empate, el de
 * prior más alto. Si el rival acaba de pasar y el recuento ya da la victoria, se pasa.
 * Si el tablero no es del tamaño de la red, decide el respaldo.
 */
public final class IAPuct implements IAConVisitas {

	/** Fuerza de la exploración guiada por la política. */
	private static final double C_PUCT = 1.5;

	/** Los hijos sin visitar parten del valor del padre menos esta reducción. */
	private static final double REDUCCION_SIN_VISITAR = 0.2;

	/** Concentración del ruido de Dirichlet. */
	private static final double ALFA_DIRICHLET = 0.15;

	/** Cuánto manda el ruido en la raíz del árbol. */
	private static final double PESO_RUIDO = 0.25;

	/** El código de la jugada de pase. */
	private static final int PASE_CODIGO = -1;

	private final RedNeuronal red;
	private final int maximoVisitas;
	private final String nombre;
	private final int hilos;
	/** Si se inyecta ruido de Dirichlet en la raíz. */
	private final boolean conRuido;
	private final Random azar;
	/** La IA que decide cuando el tablero no es del tamaño de la red. */
	private final JugadorIA respaldo;

	private volatile int visitas;
	private volatile double probabilidad = 0.5;

	/**
	 * Las visitas de cada jugada candidata en la última decisión, indexadas
	 * como la salida de la red; el último índice es para el pase. Consúltala con {@link #getVisitasRaiz}.
	 */
	private volatile int[] visitasRaiz;

	public IAPuct(RedNeuronal red, int maximoVisitas, String nombre, int hilos, boolean conRuido,
			Random azar, JugadorIA respaldo) {
		if (hilos < 1)
			throw new IllegalArgumentException("Hace falta al menos un hilo.");
		this.red = red;
		this.maximoVisitas = maximoVisitas;
		this.nombre = nombre;
		this.hilos = hilos;
		this.conRuido = conRuido;
		this.azar = azar;
		this.respaldo = respaldo;
	}

	/**
	 * La IA Experta con la red de {@link RedNeuronal#incluida()} y los hilos por
	 * defecto de {@link IAMonteCarlo}.
	 */
	public static IAPuct experta() {
		return experta(IAMonteCarlo.HILOS_POR_DEFECTO);
	}

	/**
	 * Igual que {@link #experta()}, pero con los hilos que se pidan.
	 */
	public static IAPuct experta(int hilos) {
		return new IAPuct(RedNeuronal.incluida(), Integer.MAX_VALUE, "Experta", hilos, false, new Random(),
				// El respaldo juega con los patrones aprendidos.
				new IAMonteCarlo(new Random(), Integer.MAX_VALUE, "Experta", Patrones.aprendidos(), hilos, true));
	}

	/**
	 * La misma búsqueda con un hilo, un límite de visitas y ruido en la raíz,
	 * para generar partidas de entrenamiento.
	 */
	public static IAPuct paraEntrenar(RedNeuronal red, int visitas, Random azar) {
		return new IAPuct(red, visitas, "Entrenamiento", 1, true, azar,
				new IAMonteCarlo(azar, visitas, "Respaldo"));
	}

	@Override
	public Optional<Point> decidir(GameState estado, long tiempoMaximoMs) {
		// Every descent copies this board, so the caller's state is never modified by the search.
		TableroRapido inicio = TableroRapido.desde(estado);
		// La red solo sirve para su tamaño de tablero: en otro caso decide el respaldo.
		if (inicio.getTamano() != red.getTamano()) {
			visitasRaiz = null;
			return respaldo.decidir(estado, tiempoMaximoMs);
		}
		// The deadline is kept in nanoseconds; for example, 2000 ms becomes 2,000,000,000 ns added
		// to the current nanoTime.
		long limite = System.nanoTime() + tiempoMaximoMs * 1_000_000L;
		boolean[] legales = EntradaRed.legalesSegunReglas(estado, inicio);
		Nodo raiz = new Nodo(PASE_CODIGO, 0);
		// The network input has PLANOS values per cell, the same size as the buffer allocated in each
		// descent.
		float[] entrada = new float[EntradaRed.PLANOS * inicio.getCasillas()];
		EntradaRed.calcular(inicio, EntradaRed.ultimaDe(estado, inicio), legales, entrada);
		RedNeuronal.Evaluacion eval = red.evaluar(entrada);
		raiz.expandir(inicio, legales, eval.politica());
		// The root gets one visit from the network value, so the first descents already see
		// N(parent) > 0. The value is subtracted because each node stores its sum from the view of
		// the player who moved into it, not the player to move.
		raiz.sumar(eval.valor());
		// Noise replaces the root's child array, so it must run here, before the helper threads
		// start reading it.
		if (conRuido)
			raiz.anadirRuido(azar);

		AtomicBoolean parar = new AtomicBoolean();
		List<Thread> ayudantes = new ArrayList<>();
		for (int i = 1; i < hilos; i++) {
			Thread h = new Thread(() -> pensar(raiz, inicio, limite, parar), "IA Experta " + i);
			// Daemon threads do not keep the JVM alive if a helper is still running when the
			// program exits.
			h.setDaemon(true);
			h.start();
			ayudantes.add(h);
		}
		pensar(raiz, inicio, limite, parar);
		// The main thread stops when its own loop ends, and the flag makes the helpers finish
		// their current descent and stop too.
		parar.set(true);
		esperar(ayudantes);

		// The statistics are read only after esperar, once no helper is still changing the tree.
		visitas = raiz.getVisitas();
		visitasRaiz = contarVisitas(inicio, raiz);
		return elegirJugada(estado, inicio, raiz);
	}

	/** Repite bajadas hasta llegar al máximo de visitas, agotar el tiempo o recibir la orden de parar. */
	private void pensar(Nodo raiz, TableroRapido inicio, long limite, AtomicBoolean parar) {
		while (raiz.getVisitas() < maximoVisitas && System.nanoTime() < limite
				&& !parar.get() && !Thread.currentThread().isInterrupted())
			unaBajada(raiz, inicio);
	}

	/** Una bajada por el árbol: seleccion, expansion de la hoja y vuelta de los valores. */
	private void unaBajada(Nodo raiz, TableroRapido inicio) {
		TableroRapido t = inicio.copiar();
		List<Nodo> camino = new ArrayList<>();
		Nodo nodo = raiz;
		camino.add(nodo);
		nodo.entrar();
		int ultima = PASE_CODIGO;
		// Two consecutive passes end the game, so the descent does not go deeper than a finished
		// position.
		while (nodo.estaExpandido() && t.getPasesConsecutivos() < 2) {
			Nodo hijo = nodo.mejorHijo();
			if (hijo.jugada == PASE_CODIGO) {
				t.pasar();
				ultima = PASE_CODIGO;
			} else {
				t.jugar(hijo.jugada);
				ultima = hijo.jugada;
			}
			hijo.entrar();
			camino.add(hijo);
			nodo = hijo;
		}

		double valor;
		if (t.getPasesConsecutivos() >= 2) {
			// Partida terminada: el valor sale del recuento.
			double r = t.resultado();
			// The value is from the view of the side to move in t. If the count favours black
			// (r > 0) and black is to move, the value is 1, and a tie gives 0.
			valor = r == 0 ? 0 : ((r > 0) == (t.getTurno() == TableroRapido.NEGRA) ? 1 : -1);
		} else {
			boolean[] legales = new boolean[t.getCasillas()];
			for (int c = 0; c < legales.length; c++)
				legales[c] = t.esLegal(c);
			float[] entrada = new float[EntradaRed.PLANOS * t.getCasillas()];
			EntradaRed.calcular(t, ultima, legales, entrada);
			RedNeuronal.Evaluacion eval = red.evaluar(entrada);
			nodo.expandir(t, legales, eval.politica());
			valor = eval.valor();
		}

		// The sign flips before each node, so the leaf receives the value from the view of the
		// player who moved into it. For example, a network value of 0.4 is stored as -0.4 in the
		// leaf and +0.4 in its parent. salir also removes the virtual loss that entrar added.
		for (int i = camino.size() - 1; i >= 0; i--) {
			valor = -valor;
			camino.get(i).salir(valor);
		}
	}

	/**
	 * Espera a que acaben todos los ayudantes aunque llegue una interrupción;
	 * en ese caso se restaura el estado de interrupción al final.
	 */
	private static void esperar(List<Thread> ayudantes) {
		boolean interrumpido = false;
		for (Thread h : ayudantes)
			while (h.isAlive())
				try {
					h.join();
				} catch (InterruptedException e) {
					interrumpido = true;
				}
		if (interrumpido)
			Thread.currentThread().interrupt();
	}

	/** Visitas de cada hijo de la raíz, indexadas como la salida de la red; el último para el pase. */
	private static int[] contarVisitas(TableroRapido inicio, Nodo raiz) {
		// There is one slot per cell plus a final slot for the pass. Moves that are not children,
		// such as filling one's own eye, keep 0.
		int[] v = new int[inicio.getCasillas() + 1];
		for (Nodo h : raiz.getHijos())
			v[h.jugada == PASE_CODIGO ? inicio.getCasillas() : h.jugada] = h.getVisitas();
		return v;
	}

	/** Pasa si el rival acaba de pasar y el recuento ya da la victoria; si no, el hijo más visitado. */
	private Optional<Point> elegirJugada(GameState estado, TableroRapido inicio, Nodo raiz) {
		// This shortcut applies only when the opponent has just passed, because passing now ends
		// the game with the current count. The result is 1 for black when r > 0 and for white
		// when r < 0.
		if (estado.getPasesConsecutivos() == 1) {
			double r = inicio.resultado();
			boolean ganaPasando = (inicio.getTurno() == TableroRapido.NEGRA) ? r > 0 : r < 0;
			if (ganaPasando) {
				probabilidad = 1;
				return Optional.empty();
			}
		}
		Nodo mejor = null;
		for (Nodo h : raiz.getHijos())
			if (mejor == null || h.getVisitas() > mejor.getVisitas()
					|| (h.getVisitas() == mejor.getVisitas() && h.prior > mejor.prior))
				mejor = h;
		if (mejor == null || mejor.jugada == PASE_CODIGO) {
			// The value in [-1, 1] is mapped to a probability in [0, 1]; for example, a value of
			// 0.2 gives 0.6.
			probabilidad = mejor == null ? 0.5 : (mejor.getValor() + 1) / 2;
			return Optional.empty();
		}
		probabilidad = (mejor.getValor() + 1) / 2;
		Point p = inicio.punto(mejor.jugada);
		// The move is checked again with the full rules of GameState, and if it is illegal the
		// player passes instead.
		return GoRules.esLegal(estado, estado.getTurno(), p) ? Optional.of(p) : Optional.empty();
	}

	/**
	 * Un nodo del árbol.
	 */
	private static final class Nodo {
		private final int jugada;
		private final float prior;
		private volatile Nodo[] hijos;
		private int visitas;
		private double suma;
		/** Pérdida virtual: bajadas en curso que pasan por este nodo. */
		private int virtuales;

		private Nodo(int jugada, float prior) {
			this.jugada = jugada;
			this.prior = prior;
		}

		/** Abre el nodo: un hijo por cada jugada legal que no rellena un ojo propio, más el pase. */
		private void expandir(TableroRapido t, boolean[] legales, float[] logits) {
			// If the node already has children, expansion does nothing, so two threads reaching
			// the same leaf do not replace each other's children.
			if (hijos != null)
				return;
			int n = t.getCasillas();
			int quien = t.getTurno();
			int[] jugadas = new int[n + 1];
			int cuantas = 0;
			for (int c = 0; c < n; c++)
				if (legales[c] && !t.esOjo(c, quien))
					jugadas[cuantas++] = c;
			// Because the pass is always added, every expanded node has at least one child, and
			// mejorHijo can read h[0].
			jugadas[cuantas++] = PASE_CODIGO; // El pase siempre es candidato.
			// Softmax de los logits sobre las jugadas candidatas.
			double maximo = Double.NEGATIVE_INFINITY;
			for (int i = 0; i < cuantas; i++)
				maximo = Math.max(maximo, logits[indice(jugadas[i], n)]);
			double[] p = new double[cuantas];
			double total = 0;
			for (int i = 0; i < cuantas; i++) {
				p[i] = Math.exp(logits[indice(jugadas[i], n)] - maximo);
				total += p[i];
			}
			Nodo[] nuevos = new Nodo[cuantas];
			for (int i = 0; i < cuantas; i++)
				nuevos[i] = new Nodo(jugadas[i], (float) (p[i] / total));
			// Si otro hilo expandió el nodo a la vez, se quedan sus hijos.
			synchronized (this) {
				if (hijos == null)
					hijos = nuevos;
			}
		}

		private static int indice(int jugada, int casillas) {
			return jugada == PASE_CODIGO ? casillas : jugada;
		}

		/** Mezcla ruido de Dirichlet en los priors de los hijos. */
		private void anadirRuido(Random azar) {
			Nodo[] h = hijos;
			double[] ruido = new double[h.length];
			double total = 0;
			for (int i = 0; i < h.length; i++) {
				ruido[i] = gamma(ALFA_DIRICHLET, azar);
				total += ruido[i];
			}
			Nodo[] nuevos = new Nodo[h.length];
			for (int i = 0; i < h.length; i++) {
				double mezcla = (1 - PESO_RUIDO) * h[i].prior
						+ PESO_RUIDO * (total > 0 ? ruido[i] / total : 0);
				nuevos[i] = new Nodo(h[i].jugada, (float) mezcla);
			}
			hijos = nuevos;
		}

		/** Muestreo gamma(alfa,1) (Marsaglia-Tsang), de donde sale el de Dirichlet. */
		private static double gamma(double alfa, Random azar) {
			// Since ALFA_DIRICHLET is 0.15, this branch is always the one used.
			if (alfa < 1) // para alfa menor que 1 se muestrea alfa+1 y se corrige
				return gamma(alfa + 1, azar) * Math.pow(azar.nextDouble(), 1 / alfa);
			double d = alfa - 1.0 / 3, c = 1 / Math.sqrt(9 * d);
			while (true) {
				double x = azar.nextGaussian(), v = 1 + c * x;
				if (v > 0) {
					v = v * v * v;
					double u = azar.nextDouble();
					if (Math.log(u) < 0.5 * x * x + d - d * v + d * Math.log(v))
						return d * v;
				}
			}
		}

		/** El criterio PUCT, contando la pérdida virtual de las bajadas en curso. */
		private Nodo mejorHijo() {
			Nodo[] h = hijos;
			double padreQ;
			int padreN;
			synchronized (this) {
				padreN = visitas + virtuales;
				// The parent's sum is from the opponent's view, so it is negated to estimate the
				// value of an unvisited child.
				padreQ = visitas > 0 ? -suma / visitas : 0;
			}
			// A node with no visits yet still gives a non-zero exploration term, because sqrt(1) =
			// 1.
			double raiz = Math.sqrt(Math.max(1, padreN));
			Nodo mejor = h[0];
			double mejorValor = Double.NEGATIVE_INFINITY;
			for (Nodo hijo : h) {
				double q;
				int n;
				synchronized (hijo) {
					n = hijo.visitas + hijo.virtuales;
					// Each virtual loss counts as a visit with value -1. This lowers Q for
					// children that another thread is already exploring.
					q = n > 0 ? (hijo.suma - hijo.virtuales) / n : padreQ - REDUCCION_SIN_VISITAR;
				}
				// For example, with prior 0.2, N(parent) = 16 and n = 3, the exploration term is
				// 1.5 · 0.2 · 4 / 4 = 0.3.
				double valor = q + C_PUCT * hijo.prior * raiz / (1 + n);
				if (valor > mejorValor) {
					mejorValor = valor;
					mejor = hijo;
				}
			}
			return mejor;
		}

		private synchronized void entrar() {
			virtuales++;
		}

		private synchronized void salir(double valor) {
			virtuales--;
			visitas++;
			suma += valor;
		}

		private synchronized void sumar(double valorParaElQueJuega) {
			visitas++;
			suma -= valorParaElQueJuega;
		}

		private boolean estaExpandido() {
			return hijos != null;
		}

		private Nodo[] getHijos() {
			return hijos == null ? new Nodo[0] : hijos;
		}

		private synchronized int getVisitas() {
			return visitas;
		}

		private synchronized double getValor() {
			return visitas == 0 ? 0 : suma / visitas;
		}
	}

	@Override
	public String getNombre() {
		return nombre;
	}

	/** Las visitas de cada jugada candidata en la última decisión. */
	@Override
	public int[] getVisitasRaiz() {
		int[] v = visitasRaiz;
		// A copy is returned so callers cannot change the last decision's counts.
		return v == null ? null : v.clone();
	}

	/** Visitas de la raíz en la última decisión. */
	public int getVisitas() {
		return visitas;
	}

	/** Estimación de la probabilidad de ganar tras la última decisión. */
	public double getProbabilidad() {
		return probabilidad;
	}
}
