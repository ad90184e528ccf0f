package es.prireren.go.server;

import es.prireren.go.common.ia.EstimadorMuertas;
import es.prireren.go.common.ia.IAHeuristica;
import es.prireren.go.common.ia.IAMonteCarlo;
import es.prireren.go.common.ia.IAPuct;
import es.prireren.go.common.ia.JugadorIA;
import es.prireren.go.common.ia.Patrones;
import es.prireren.go.common.model.GameState;
import es.prireren.go.common.model.GoRules;
import es.prireren.go.common.model.Piedra;
import es.prireren.go.common.model.Point;
import es.prireren.go.common.protocol.Mensaje;
import es.prireren.go.common.protocol.Protocol;
import es.prireren.go.common.protocol.Protocol.Comando;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Un bot que vive dentro del servidor y acepta <b>todos</b> los retos.
 *
 * <h2>Cómo entra</h2>
 *
 * El bot no se conecta por la red: se sienta en la {@link Sala} como un
 * participante más. Lo primero que hace al entrar es pedir
 * {@code STATS}, que es la forma de conocer su Elo.
 *
 * <h2>Un bot, varios niveles</h2>
 *
 * <pre>
 *   FÁCIL     →  IA Heurística, sin tiempo de pensamiento.
 *   NORMAL    →  MCTS con rollout uniforme, 1 s/jugada.
 *   DIFÍCIL   →  MCTS con rollout guiado por patrones, 3 s/jugada.
 *   EXPERTA   →  PUCT, 3 s/jugada.
 * </pre>
 *
 * Si la partida lleva reloj, el tiempo de pensamiento se ajusta también a
 * lo que le queda en él.
 *
 * <h2>Un único hilo para todo</h2>
 *
 * La sala llama a {@code enviar} desde el hilo que ha recibido el mensaje.
 * Si el bot pensara en ese momento, bloquearía ese hilo. Por eso el bot
 * solo deja el mensaje en su buzón, y lo atiende y piensa en su propio
 * hilo. Juega sobre su propia copia del estado de la partida, no sobre la
 * del servidor.
 */
public final class BotResidente implements Participante
{
    private static final Logger LOG = LoggerFactory.getLogger(BotResidente.class);

    /** Contraseña con la que el bot se sienta en la sala. */
    static final String SECRETO = "bot-residente-go";

    /** Limita cuántos bots piensan a la vez: la mitad de los procesadores, al menos uno. */
    private static final Semaphore PENSANDO =
            new Semaphore(Math.max(1, Runtime.getRuntime().availableProcessors() / 2));

    private static final int SIMULACIONES_MUERTAS = 600;
    /**
     * With a main clock, each move gets 1/30 of the main time left: 90000 ms left gives 3000 ms.
     */
    private static final int FRACCION_TIEMPO = 30;
    /**
     * Floor on thinking time under a clock, itself capped by the level time so FACIL (0 ms) stays
     * at 0.
     */
    private static final long TIEMPO_MINIMO_MS = 150L;

    /**
     * Los niveles del bot.
     */
    public enum Nivel
    {
        FACIL("IA·Fácil", 0),
        NORMAL("IA·Normal", 1_000),
        DIFICIL("IA·Difícil", 3_000),
        EXPERTA("IA·Experta", 3_000);

        private final String nombre;
        private final long tiempoMs;

        Nivel(String nombre, long tiempoMs)
        {
            this.nombre = nombre;
            this.tiempoMs = tiempoMs;
        }

        JugadorIA crearIA()
        {
            return switch (this)
            {
                case FACIL -> new IAHeuristica();
                // Integer.MAX_VALUE is passed as the simulation limit here, so thinking stops on
                // time rather than on a count.
                case NORMAL  -> new IAMonteCarlo(new Random(), Integer.MAX_VALUE,
                        "IA·Normal", Patrones.uniformes(), 2, true);
                case DIFICIL -> new IAMonteCarlo(new Random(), Integer.MAX_VALUE,
                        "IA·Difícil", Patrones.aprendidos(), 2, true);
                case EXPERTA -> IAPuct.experta(2);
            };
        }

        /**
         * Nombre visible del bot.
         *
         * @return El nombre.
         */
        public String getNombre()
        {
            return nombre;
        }

        /**
         * Tiempo de pensamiento por jugada en milisegundos.
         *
         * <p>Cuando la partida lleva reloj, el bot puede pensar menos que
         * esto: véase {@link BotResidente}.</p>
         *
         * @return Los milisegundos.
         */
        public long getTiempoMs()
        {
            return tiempoMs;
        }
    }

    private final Nivel nivel;
    private final Sala sala;
    private final JugadorIA ia;
    private final BlockingQueue<Mensaje> buzon = new LinkedBlockingQueue<>();
    private final long tiempoMs;

    private Thread hilo;
    private volatile boolean cerrado;

    private volatile int elo;

    /** Tu copia del tablero: la sala es árbitra, pero tú también llevas la cuenta. */
    private GameState estado;
    private final Deque<GameState> anteriores = new ArrayDeque<>();
    private Piedra miColor = Piedra.VACIA;
    private boolean esperandoMiJugada;
    private boolean heMarcado;

    /** Tu propio reloj; -1 si la partida no lleva reloj. */
    private long miRelojMs = -1;
    private long miPrincipalMs;

    /**
     * @param nivel    Nivel de juego.
     * @param sala     Sala en la que se sienta el bot.
     */
    public BotResidente(Nivel nivel, Sala sala)
    {
        this(nivel, sala, nivel.getTiempoMs());
    }

    /**
     * El tiempo se puede ajustar sin cambiar el nivel.
     *
     * @param nivel    Nivel de juego.
     * @param sala     Sala.
     * @param tiempoMs Milisegundos por jugada.
     */
    BotResidente(Nivel nivel, Sala sala, long tiempoMs)
    {
        this.nivel = nivel;
        this.sala = sala;
        this.ia = nivel.crearIA();
        this.tiempoMs = tiempoMs;
    }

    /**
     * Arranca el bot y lo sienta en la sala.
     *
     * @return {@code true} si se ha podido sentar; {@code false} si la sala
     *         no lo ha admitido.
     */
    public boolean iniciar()
    {
        // The thread starts before sitting down, so any message the room sends during
        // entrarComoBot already has a thread to handle it.
        hilo = Thread.ofPlatform().daemon().name("Bot " + nivel.getNombre()).start(this::atender);

        if (!sala.entrarComoBot(this, nivel.getNombre(), SECRETO))
        {
            // Stops the thread that was already started, so a bot the room refuses leaves no
            // thread running.
            cerrar();
            return false;
        }
        // Pedir el Elo es su primera jugada, como para cualquiera.
        enviarASala(new Mensaje(Comando.STATS));
        return true;
    }

    /**
     * Se recoge el bot. Cuando se apaga el servidor, no puede quedarse
     * dándole vueltas solo a una partida que ya no va a jugar.
     */
    public void cerrar()
    {
        cerrado = true;
        Thread h = hilo;
        if (h != null) h.interrupt();
    }

    @Override
    public void enviar(Mensaje mensaje)
    {
        // After closing, messages are dropped so the queue does not grow with nobody reading it.
        if (!cerrado) buzon.add(mensaje);
    }

    /**
     * Runs only on the bot's own thread; estado, anteriores and the turn flags are touched nowhere
     * else, so they need no locking.
     */
    private void atender()
    {
        while (!cerrado)
        {
            Mensaje m;
            try
            {
                m = buzon.take();
            }
            catch (InterruptedException e)
            {
                // Interruption comes from cerrar and ends the thread.
                return;
            }
            try
            {
                atender(m);
                // Solo se piensa si no queda nada más por atender: un
                // mensaje que llega entre medias puede cambiarlo todo.
                if (buzon.isEmpty()) pensarSiMeToca();
            }
            catch (InterruptedException e)
            {
                return;
            }
            catch (RuntimeException e)
            {
                // Un error con un mensaje no debe parar el bot.
                LOG.error("{} no ha podido atender {}", nivel.getNombre(), m, e);
            }
        }
    }

    private void atender(Mensaje m)
    {
        switch (m.getComando())
        {
            // Every challenge is accepted by echoing its first field back.
            case CHALLENGE     -> enviarASala(new Mensaje(Comando.CHALLENGE_ACCEPT, m.getCampo(0)));
            case START         -> empezar(m);
            case MOVED         -> aplicar(Piedra.valueOf(m.getCampo(0)), new Point(m.getEntero(1), m.getEntero(2)));
            case PASSED        -> aplicar(Piedra.valueOf(m.getCampo(0)), null);
            // A rejected move is answered with a pass. The flag is cleared first because
            // enviarJugada sets it again.
            case INVALID       -> { esperandoMiJugada = false; enviarJugada(Optional.empty()); }
            // An undo request is granted only when it is the bot's turn and no move of its own is
            // pending, which means the requester has moved last.
            case UNDO          -> { if (!esperandoMiJugada && estado != null
                                       && estado.getTurno() == miColor) enviarASala(new Mensaje(Comando.UNDO)); }
            case UNDONE        -> deshacer();
            case CLOCK         -> leerReloj(m);
            case SCORING       -> { heMarcado = false; marcarMuertas(); }
            // A DEAD message is only accepted once the bot has sent its own marks for this scoring
            // phase.
            case DEAD          -> { if (heMarcado) enviarASala(new Mensaje(Comando.ACCEPT)); }
            case RESUMED       -> { if (estado != null) GoRules.reanudar(estado); }
            case REMATCH       -> enviarASala(new Mensaje(Comando.REMATCH));
            case GAME_OVER     -> terminar();
            // The Elo is the fifth field of the STATS reply.
            case STATS         -> elo = m.getEntero(4);
            default            -> { /* este bot no opina de nada más */ }
        }
    }

    private void empezar(Mensaje start)
    {
        // El campo 5 es el papel en la partida y el 9, si viene, el handicap.
        String papel = start.getCampo(5);
        // A spectator keeps no board, so estado stays null and every game handler returns early.
        if (papel.equals(Protocol.ROL_ESPECTADOR)) return;

        // Field 9 is optional; a START with 9 fields or fewer means no handicap.
        int handicap = start.getNumeroCampos() > 9 ? start.getEntero(9) : 0;
        estado = new GameState(start.getEntero(1), start.getDecimal(2), handicap);
        anteriores.clear();
        miColor = Piedra.valueOf(papel);
        esperandoMiJugada = false;
        // 0 only marks the game as clocked; the real values arrive with the first CLOCK message.
        // Fields 6 and 8 being zero means no clock.
        miRelojMs = (start.getNumeroCampos() > 8 && (start.getEntero(6) > 0 || start.getEntero(8) > 0))
                ? 0 : -1;
        LOG.info("{} empieza la partida {} con {}", nivel.getNombre(), start.getCampo(0), miColor);
    }

    private void aplicar(Piedra color, Point p)
    {
        if (estado == null) return;
        // Siempre hay copia: deshacer es parte del juego, no una rareza.
        anteriores.push(estado.copiar());
        if (p == null) GoRules.pasar(estado, color);
        else GoRules.jugar(estado, color, p);
        // The pending flag is cleared only by the bot's own move coming back, so it will not move
        // twice while waiting for the echo.
        if (color == miColor) esperandoMiJugada = false;
    }

    private void deshacer()
    {
        // An UNDONE with no history left, or outside a game, is ignored.
        if (estado == null || anteriores.isEmpty()) return;
        estado = anteriores.pop();
    }

    /** Si le toca al bot y no ha jugado aún, piensa y manda su jugada. */
    private void pensarSiMeToca() throws InterruptedException
    {
        // Besides playing phase and turn, esperandoMiJugada stops a second move being sent before
        // the room confirms the first.
        if (estado == null || estado.getFase() != GameState.Fase.JUGANDO
                || estado.getTurno() != miColor || esperandoMiJugada) return;
        long tiempo = tiempoParaPensar();
        Optional<Point> jugada;
        PENSANDO.acquire();
        try
        {
            // The AI gets a copy so it cannot change the board the bot keeps track of.
            jugada = ia.decidir(estado.copiar(), tiempo);
        }
        finally
        {
            // Released in finally so an error inside the AI does not keep the permit forever.
            PENSANDO.release();
        }
        // Lo que ha llegado entre medias manda más que lo pensado: si la
        // partida ha terminado, se ha deshecho una jugada o ha empezado
        // otra partida, esta jugada ya no vale.
        if (!buzon.isEmpty() && cambiaLaPartida()) return;
        enviarJugada(jugada);
    }

    /** ¿Ha llegado algo capaz de cambiarlo todo mientras se pensaba? */
    private boolean cambiaLaPartida()
    {
        for (Mensaje m : buzon)
        {
            Comando c = m.getComando();
            if (c == Comando.GAME_OVER || c == Comando.UNDONE || c == Comando.START)
                return true;
        }
        return false;
    }

    private void enviarJugada(Optional<Point> jugada)
    {
        // Set before sending, since the room may answer (for example with INVALID) inside
        // enviarASala.
        esperandoMiJugada = true;
        if (jugada.isPresent())
        {
            Point p = jugada.get();
            enviarASala(new Mensaje(Comando.MOVE, String.valueOf(p.getX()), String.valueOf(p.getY())));
        }
        else
        {
            enviarASala(new Mensaje(Comando.PASS));
        }
    }

    /**
     * Sin reloj, el tiempo del nivel. Con reloj, una fracción del tiempo
     * principal que queda o, si ya no queda, la mitad del tiempo restante;
     * nunca más que el tiempo del nivel ni menos que un mínimo.
     */
    private long tiempoParaPensar()
    {
        // A negative value means the game has no clock.
        if (miRelojMs < 0) return tiempoMs;
        // Once main time is used up, half of what remains is used: 10000 ms remaining gives 5000
        // ms, then capped by the level time.
        long disponible = miPrincipalMs > 0
                ? miPrincipalMs / FRACCION_TIEMPO
                : miRelojMs / 2;
        // For NORMAL with 2000 ms main time left: 2000/30 = 66, raised to the 150 ms floor.
        return Math.max(Math.min(TIEMPO_MINIMO_MS, tiempoMs), Math.min(tiempoMs, disponible));
    }

    /** Lee el reloj propio: campos 1 y 3 con negras, 4 y 6 con blancas. */
    private void leerReloj(Mensaje m)
    {
        // The clock message lists black first and white second; for each colour, main time comes
        // before remaining time.
        int base = miColor == Piedra.BLANCA ? 4 : 1;
        miPrincipalMs = Long.parseLong(m.getCampo(base));
        miRelojMs = Long.parseLong(m.getCampo(base + 2));
    }

    private void marcarMuertas()
    {
        if (estado == null) return;
        // Se marca una piedra por grupo muerto.
        Set<Point> muertas = EstimadorMuertas.estimar(estado,
                SIMULACIONES_MUERTAS, new Random());
        Set<Point> marcadas = new HashSet<>();
        for (Point p : muertas)
        {
            // Several stones of the same group may be reported dead; only one MARK goes out per
            // group.
            if (marcadas.contains(p)) continue;
            marcadas.addAll(estado.getTablero().grupo(p).getPiedras());
            enviarASala(new Mensaje(Comando.MARK, String.valueOf(p.getX()), String.valueOf(p.getY())));
        }
        // Set before ACCEPT so a DEAD sent back in reply is already accepted.
        heMarcado = true;
        enviarASala(new Mensaje(Comando.ACCEPT));
    }

    private void terminar()
    {
        // Dropping the board makes later move messages for that game do nothing.
        estado = null;
        miColor = Piedra.VACIA;
        anteriores.clear();
        // Tras la partida se pide el Elo actualizado.
        enviarASala(new Mensaje(Comando.STATS));
    }

    private void enviarASala(Mensaje m)
    {
        try
        {
            sala.procesar(this, m);
        }
        catch (IllegalArgumentException e)
        {
            // A message the room rejects only gets logged, so one bad reply cannot stop the bot's
            // thread.
            LOG.warn("{}: mensaje no válido {}: {}", nivel.getNombre(), m, e.getMessage());
        }
    }

    @Override
    public String getNombre()
    {
        return nivel.getNombre();
    }

    @Override
    public String getDireccion()
    {
        return "bot";
    }

    /**
     * Nivel del bot.
     *
     * @return El nivel.
     */
    public Nivel getNivel()
    {
        return nivel;
    }

    /**
     * Elo del bot.
     *
     * @return El Elo.
     */
    public int getElo()
    {
        return elo;
    }
}
