package es.prireren.go.server;

import es.prireren.go.common.model.Board;
import es.prireren.go.common.model.ControlTiempo;
import es.prireren.go.common.model.GameState;
import es.prireren.go.common.model.GoRules;
import es.prireren.go.common.model.Handicap;
import es.prireren.go.common.model.Movimiento;
import es.prireren.go.common.model.Piedra;
import es.prireren.go.common.model.Point;
import es.prireren.go.common.model.Reloj;
import es.prireren.go.common.model.ResultadoJugada;
import es.prireren.go.common.model.Score;
import es.prireren.go.common.protocol.Mensaje;
import es.prireren.go.common.protocol.Protocol;
import es.prireren.go.server.datos.PartidaTerminada;
import es.prireren.go.server.datos.RepositorioJugadores;

import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.LongSupplier;

/**
 * Una partida en el servidor: sus dos jugadores, sus espectadores y el estado
 * del juego. Valida las peticiones de los participantes y difunde los cambios
 * a todos ellos.
 */
public final class GameSession {

    /** El komi más alto que se puede elegir. */
    private static final double KOMI_MAXIMO = 50;

    private final int id;

    /** El estado actual del juego. */
    private GameState estado;

    /** Los estados anteriores a cada jugada, para poder deshacerla. */
    private final Deque<GameState> anteriores = new ArrayDeque<>();

    /** El color que ha pedido deshacer su última jugada, o VACIA si nadie lo ha pedido. */
    private Piedra pideDeshacer = Piedra.VACIA;

    /** Donde se guarda la partida al terminar. */
    private final GuardadorPartidas guardador;

    /** El reloj de la partida. */
    private final Reloj reloj;

    private Participante negras;
    private Participante blancas;
    private String nombreNegras = "";
    private String nombreBlancas = "";

    private final List<Participante> espectadores = new ArrayList<>();

    /** Los mensajes de la partida, que se reenvían a quien llega tarde. */
    private final List<Mensaje> historial = new ArrayList<>();

    /** Las piedras marcadas como muertas (solo durante el recuento). */
    private final Set<Point> muertas = new HashSet<>();
    private boolean aceptaNegras;
    private boolean aceptaBlancas;

    /** Una partida que se quedó sin rival antes de empezar. */
    private boolean cancelada;
    private String motivoFin = "";

    /** Los movimientos que se guardan con la partida. */
    private final List<Movimiento> movimientos = new ArrayList<>();

    private LocalDateTime inicio;

    /** Cuándo fue la última acción, para cronometrar cada movimiento. */
    private long ultimaAccionNs;

    /** El motivo por el que no se pudo guardar la partida, si lo hubo. */
    private volatile String errorAlGuardar = "";

    /** A quien avisar al guardar la partida; por defecto, a nadie. */
    private OyenteGuardado oyenteGuardado = new OyenteGuardado() {
        @Override
        public void partidaGuardada(GameSession partida) {}

        @Override
        public void partidaNoGuardada(GameSession partida, String motivo) {}
    };

    /**
     * A quien avisar de si la partida terminada se ha guardado o no.
     */
    public interface OyenteGuardado {

        /** La partida se ha guardado. */
        void partidaGuardada(GameSession partida);

        /** La partida no se ha podido guardar. */
        void partidaNoGuardada(GameSession partida, String motivo);
    }

    public GameSession(int id, int tamano, double komi, Participante creador, Piedra colorCreador,
                       RepositorioJugadores repositorio) {

        this(id, tamano, komi, creador, colorCreador, GuardadorPartidas.inmediato(repositorio));
    }

    public GameSession(int id, int tamano, double komi, Participante creador, Piedra colorCreador,
                       GuardadorPartidas guardador) {

        this(id, tamano, komi, ControlTiempo.SIN_LIMITE, creador, colorCreador, guardador);
    }

    public GameSession(int id, int tamano, double komi, ControlTiempo tiempo,
                       Participante creador, Piedra colorCreador, GuardadorPartidas guardador) {

        // Sin hándicap.
        this(id, tamano, komi, tiempo, 0, creador, colorCreador, guardador);
    }

    public GameSession(int id, int tamano, double komi, ControlTiempo tiempo, int handicap,
                       Participante creador, Piedra colorCreador, GuardadorPartidas guardador) {

        this(id, tamano, komi, handicap, new Reloj(tiempo), creador, colorCreador, guardador);
    }

    /**
     * Con un reloj que toma la hora de {@code ahoraMs}.
     */
    GameSession(int id, int tamano, double komi, ControlTiempo tiempo, LongSupplier ahoraMs,
                Participante creador, Piedra colorCreador, GuardadorPartidas guardador) {

        this(id, tamano, komi, 0, new Reloj(tiempo, ahoraMs), creador, colorCreador, guardador);
    }

    private GameSession(int id, int tamano, double komi, int handicap, Reloj reloj, Participante creador,
                        Piedra colorCreador, GuardadorPartidas guardador) {

        comprobarOpciones(tamano, komi, handicap);

        if (colorCreador == Piedra.NEGRA) {
            this.negras = creador;
            this.nombreNegras = creador.getNombre();

        } else if (colorCreador == Piedra.BLANCA) {
            this.blancas = creador;
            this.nombreBlancas = creador.getNombre();

        } else {
            throw new IllegalArgumentException("El color del creador debe ser NEGRA o BLANCA.");
        }

        this.id = id;
        this.estado = new GameState(tamano, komi, handicap);
        this.guardador = guardador;
        this.reloj = reloj;
    }

    /**
     * Comprueba las opciones elegidas para una partida.
     *
     * @throws IllegalArgumentException si alguna no vale.
     */
    public static void comprobarOpciones(int tamano, double komi, int handicap) {

        if (tamano != 9 && tamano != 13 && tamano != 19) {

            throw new IllegalArgumentException("El tablero debe ser de 9, 13 o 19.");

        } else if (komi < 0 || komi > KOMI_MAXIMO || komi * 2 != Math.rint(komi * 2)) {

            throw new IllegalArgumentException("El komi debe estar entre 0 y 50, en m\u00faltiplos de 0.5.");

        } else if (!Handicap.esValido(handicap)) {

            throw new IllegalArgumentException("El h\u00e1ndicap debe ser 0 o de 2 a 9 piedras.");
        }
    }

    /**
     * Une al segundo jugador; con él empieza la partida y arranca el reloj.
     */
    public boolean unir(Participante p) {

        if (estaCompleta() || estaTerminada()) {

            p.enviar(error("La partida ya no admite jugadores."));

            return false;

        } else if (p == negras || p == blancas) {

            p.enviar(error("Ya est\u00e1s en esta partida."));

            return false;

        } else {
            if (negras == null) {
                negras = p;
                nombreNegras = p.getNombre();
            } else {
                blancas = p;
                nombreBlancas = p.getNombre();
            }

            // Start time and the move timer are set only once both players are present; the first
            // move's duration is measured from here.
            this.inicio = LocalDateTime.now();
            this.ultimaAccionNs = System.nanoTime();

            // Each player gets START with their own colour as role; spectators later get
            // "ESPECTADOR" from ponerAlDia.
            negras.enviar(start(Piedra.NEGRA.name()));
            blancas.enviar(start(Piedra.BLANCA.name()));

            reloj.arrancar(estado.getTurno());
            difundirReloj();
            return true;
        }
    }

    /**
     * Admite a un espectador y le pone al día de la partida.
     */
    public boolean mirar(Participante p) {

        if (!estaCompleta() || estaTerminada()) {

            p.enviar(error("Esa partida no se puede mirar ahora."));

            return false;

        } else if (getColor(p) != Piedra.VACIA || espectadores.contains(p)) {

            p.enviar(error("Ya est\u00e1s en esta partida."));

            return false;

        } else {
            espectadores.add(p);
            ponerAlDia(p, Protocol.ROL_ESPECTADOR);
            return true;
        }
    }

    public boolean ausentar(Participante p, int segundos) {
        Piedra color = getColor(p);
        if (color == Piedra.VACIA || !estaCompleta() || estaTerminada()) {

            return false;

        } else {
            difundir(new Mensaje(Protocol.Comando.AWAY, color.name(), String.valueOf(segundos)));
        }
        return true;
    }

    public boolean volver(String nombre, Participante nuevo) {
        if (!estaCompleta() || estaTerminada()) {
            return false;
        }

        Piedra color;
        // A returning player is matched by name, and the new connection replaces the old one for
        // that colour.
        if (nombreNegras.equals(nombre)) {
            color = Piedra.NEGRA;
            negras = nuevo;
        } else if (nombreBlancas.equals(nombre)) {
            color = Piedra.BLANCA;
            blancas = nuevo;
        } else {
            return false;
        }

        ponerAlDia(nuevo, color.name());

        // Avisa a los demás de que ese color ha vuelto.
        Mensaje aviso = new Mensaje(Protocol.Comando.BACK, color.name());
        for (Participante q : getParticipantes()) {

            if (q != nuevo) {
                q.enviar(aviso);
            }
        }
        return true;
    }

    /**
     * Manda a quien llega el papel, los mensajes de la partida y, si está en
     * el recuento, las piedras marcadas y quién ha aceptado; luego el reloj.
     */
    private void ponerAlDia(Participante p, String papel) {

        p.enviar(start(papel));

        // The history replays moves, passes and counting/resume events so a latecomer rebuilds the
        // board; dead stones and acceptances are not in it and are sent separately.
        for (Mensaje m : historial) {
            p.enviar(m);
        }

        if (estado.getFase() == GameState.Fase.RECUENTO) {
            p.enviar(mensajeMuertas());

            if (aceptaNegras) {
                p.enviar(new Mensaje(Protocol.Comando.ACCEPTED, Piedra.NEGRA.name()));
            }
            if (aceptaBlancas) {
                p.enviar(new Mensaje(Protocol.Comando.ACCEPTED, Piedra.BLANCA.name()));
            }
        }

        if (tieneLimiteDeTiempo()) {
            p.enviar(mensajeReloj());
        }
    }

    // -----------------------------------------------------------------------
    // Las peticiones de los jugadores. Cada una valida, cambia el estado del juego y lo difunde.
    // -----------------------------------------------------------------------

    public void jugar(Participante p, int x, int y) {
        Piedra color = comprobarJugador(p);
        // comprobarTiempo may itself end the game on time, in which case the move is dropped
        // without further message.
        if (color == Piedra.VACIA || comprobarTiempo()) {
            return;
        }

        // Copia del estado, por si luego se deshace la jugada.
        GameState antes = estado.copiar();

        ResultadoJugada r = GoRules.jugar(estado, color, new Point(x, y));
        if (!r.esValida()) {
            p.enviar(new Mensaje(Protocol.Comando.INVALID, r.getTipo().name()));
            return;
        }

        // The copy is pushed only after the rules accept the move, so an invalid move leaves no
        // entry; each pushed state matches one MOVED or PASSED in the history, which deshacer
        // relies on to pop both together.
        anteriores.push(antes);
        // Any new move or pass cancels a pending undo request and tells the requester; otherwise a
        // later grant would pop a state that no longer belongs to the requester's move.
        rechazarDeshacer();

        movimientos.add(Movimiento.colocar(movimientos.size() + 1, color, new Point(x, y),
                                           r.getCapturadas().size(), medirTiempo()));

        anotarYDifundir(new Mensaje(Protocol.Comando.MOVED,
                                         color.name(), String.valueOf(x), String.valueOf(y)));
        reloj.pulsar();
        difundirReloj();
    }

    /**
     * Pasa el turno; si con ello la partida entra en el recuento, para el
     * reloj y empieza el recuento desde cero.
     */
    public void pasar(Participante p) {
        Piedra color = comprobarJugador(p);
        if (color == Piedra.VACIA || comprobarTiempo()) {
            return;
        }

        GameState antes = estado.copiar();
        ResultadoJugada r = GoRules.pasar(estado, color);
        if (!r.esValida()) {
            p.enviar(new Mensaje(Protocol.Comando.INVALID, r.getTipo().name()));
            return;
        }

        anteriores.push(antes);
        rechazarDeshacer();
        movimientos.add(Movimiento.pase(movimientos.size() + 1, color, medirTiempo()));
        anotarYDifundir(new Mensaje(Protocol.Comando.PASSED, color.name()));

        // The clock is pressed first and then stopped if the pass entered counting, so the time of
        // the passing player is charged before the clock freezes.
        reloj.pulsar();
        if (estado.getFase() == GameState.Fase.RECUENTO) {
            reloj.parar();
            // Counting always starts from scratch: marks and acceptances from an earlier counting
            // that was resumed are discarded.
            muertas.clear();
            aceptaNegras = false;
            aceptaBlancas = false;
            anotarYDifundir(new Mensaje(Protocol.Comando.SCORING));
        }
        difundirReloj();
    }

    // -----------------------------------------------------------------------
    // El recuento. Los jugadores marcan piedras muertas hasta que los dos aceptan.
    // -----------------------------------------------------------------------

    public void marcar(Participante p, int x, int y) {
        if (!comprobarRecuento(p)) {
            return;
        }

        Point punto = new Point(x, y);
        Board tablero = estado.getTablero();

        if (!tablero.dentro(punto) || tablero.get(punto) == Piedra.VACIA) {
            p.enviar(error("Ah\u00ed no hay ninguna piedra que marcar."));
            return;
        }

        // Se marca o desmarca el grupo entero.
        Set<Point> grupo = tablero.grupo(punto).getPiedras();
        // Toggling is decided by the clicked stone alone; since marking always adds or removes
        // whole groups, the whole group is either in the set or out of it.
        if (muertas.contains(punto)) {
            muertas.removeAll(grupo);
        } else {
            muertas.addAll(grupo);
        }

        // Cualquier cambio anula lo aceptado.
        aceptaNegras = false;
        aceptaBlancas = false;

        difundir(mensajeMuertas());
    }

    public void aceptar(Participante p) {
        if (!comprobarRecuento(p)) {
            return;
        }
        // comprobarRecuento already rejected non-players, so anything other than NEGRA here is
        // BLANCA.
        if (getColor(p) == Piedra.NEGRA) {
            aceptaNegras = true;
        } else {
            aceptaBlancas = true;
        }

        difundir(new Mensaje(Protocol.Comando.ACCEPTED, getColor(p).name()));
        // Only the second acceptance ends the game, with the score computed from the current dead
        // set.
        if (aceptaNegras && aceptaBlancas) {
            Score puntos = GoRules.finalizarRecuento(estado, muertas);
            terminar(Protocol.MOTIVO_PUNTOS, puntos);
        }
    }

    public void reanudar(Participante p) {
        if (!comprobarRecuento(p)) {
            return;
        }
        // Resuming clears the counting data and restarts the clock for whoever has the turn after
        // the rules reopen play.
        GoRules.reanudar(estado);
        muertas.clear();
        aceptaNegras = false;
        aceptaBlancas = false;
        anotarYDifundir(new Mensaje(Protocol.Comando.RESUMED));
        reloj.arrancar(estado.getTurno());
        difundirReloj();
    }

    // -----------------------------------------------------------------------
    // Deshacer
    // -----------------------------------------------------------------------

    public void deshacer(Participante p) {

        Piedra color = comprobarJugador(p);
        if (color == Piedra.VACIA) {
            return;
        }

        // Si el rival lo había pedido, pedirlo ahora equivale a concedérselo.
        if (pideDeshacer == color.opuesta()) {
            concederDeshacer();
            return;
        }

        if (estado.getFase() != GameState.Fase.JUGANDO || !ultimaAccionEsDe(color)) {
            p.enviar(error("Solo puedes pedir deshacer tu \u00faltima jugada,"
                                + " antes de que juegue tu rival."));
            return;
        }

        if (pideDeshacer == color) {
            p.enviar(new Mensaje(Protocol.Comando.INFO, "Ya lo has pedido. Esperando respuesta..."));
            return;
        }

        pideDeshacer = color;
        Participante rival = (color == Piedra.NEGRA) ? blancas : negras;
        rival.enviar(new Mensaje(Protocol.Comando.UNDO, color.name()));
        p.enviar(new Mensaje(Protocol.Comando.INFO, "Has pedido deshacer tu \u00faltima jugada. Esperando respuesta..."));
    }

    public void rechazarDeshacer(Participante p) {
        Piedra color = getColor(p);
        if (color == Piedra.VACIA || pideDeshacer != color.opuesta()) {
            return;
        }
        rechazarDeshacer();
    }

    private void rechazarDeshacer() {
        if (pideDeshacer == Piedra.VACIA) {
            return;
        }
        Participante quien = (pideDeshacer == Piedra.NEGRA) ? negras : blancas;
        pideDeshacer = Piedra.VACIA;
        quien.enviar(new Mensaje(Protocol.Comando.UNDO_DECLINE));
    }

    private void concederDeshacer() {
        Piedra color = pideDeshacer;
        pideDeshacer = Piedra.VACIA;

        estado = anteriores.pop();
        // Works because ultimaAccionEsDe only allowed the request when the last history message
        // was this player's MOVED or PASSED; any later recorded action would have made the rival's
        // acceptance go through rechazarDeshacer first, clearing the request.
        historial.remove(historial.size() - 1);
        movimientos.remove(movimientos.size() - 1);

        difundir(new Mensaje(Protocol.Comando.UNDONE, color.name()));
        // Vuelve a tocarle a quien deshizo su jugada.
        reloj.arrancar(color);

        difundirReloj();
    }

    private boolean ultimaAccionEsDe(Piedra color) {
        if (historial.isEmpty() || anteriores.isEmpty()) {
            return false;
        }
        Mensaje ultimo = historial.get(historial.size() - 1);
        return (ultimo.getComando() == Protocol.Comando.MOVED
                || ultimo.getComando() == Protocol.Comando.PASSED)
                && ultimo.getCampo(0).equals(color.name());
    }

    // -----------------------------------------------------------------------
    // El tiempo
    // -----------------------------------------------------------------------

    public boolean comprobarTiempo() {
        Piedra quien = reloj.getEnMarcha();
        // Only the colour whose clock is running can lose on time; a stopped clock or finished
        // game never triggers it.
        if (estaTerminada() || quien == Piedra.VACIA || !reloj.haCaido(quien)) {
            return false;
        }
        // Quien se queda sin tiempo pierde.
        GoRules.abandonar(estado, quien);
        terminar(Protocol.MOTIVO_TIEMPO, null);
        return true;
    }

    // -----------------------------------------------------------------------
    // Abandono y salir
    // -----------------------------------------------------------------------

    public void abandonar(Participante p) {

        if (getColor(p) == Piedra.VACIA) {
            p.enviar(error("Solo los jugadores pueden abandonar."));
            return;
        }

        salir(p, false);
    }

    public void salir(Participante p, boolean desconexion) {
        // Spectators just leave; removal returns true only if they were watching, so players fall
        // through.
        if (espectadores.remove(p)) {
            return; }

        Piedra color = getColor(p);

        if (color == Piedra.VACIA || estaTerminada()) {
            return;
        }

        // Si aún no había rival, la partida se cancela sin más.
        if (!estaCompleta()) {
            cancelada = true;
            return;
        }

        GoRules.abandonar(estado, color);
        movimientos.add(Movimiento.abandono(movimientos.size() + 1, color, medirTiempo()));
        terminar(desconexion ? Protocol.MOTIVO_DESCONEXION : Protocol.MOTIVO_ABANDONO, null);
    }

    // -----------------------------------------------------------------------
    // El chat
    // -----------------------------------------------------------------------

    public void chat(Participante p, String texto) {
        difundir(new Mensaje(Protocol.Comando.CHAT, p.getNombre(), texto));
    }

    /** Cierra la partida y pone en marcha al guardador de partidas. */
    private void terminar(String motivo, Score puntos) {
        this.motivoFin = motivo;
        // An undo request still pending dies with the game, so no later UNDO can grant it.
        pideDeshacer = Piedra.VACIA;
        reloj.parar();
        // The final clock goes out first: a client's clock, started when the last CLOCK arrived,
        // lags the server's, so without it whoever lost on time would still show time left.
        difundirReloj();

        // Games ending without counting (time, resignation, disconnection) report zero points for
        // both colours.
        double puntosNegras = (puntos == null) ? 0.0 : puntos.getNegras();
        double puntosBlancas = (puntos == null) ? 0.0 : puntos.getBlancas();
        difundir(new Mensaje(Protocol.Comando.GAME_OVER,
                                   estado.getGanador().name(), motivo,
                                   Protocol.formatearDecimal(puntosNegras),
                                   Protocol.formatearDecimal(puntosBlancas)));

        PartidaTerminada datos = new PartidaTerminada(nombreNegras, nombreBlancas,
                estado.getGanador(), motivo, getTamano(), estado.getKomi(), puntos, inicio,
                                                                  LocalDateTime.now(), movimientos, reloj.getControl(), estado.getHandicap());

        // Los presentes al terminar, a quienes se avisa si no se pudo guardar.
        List<Participante> presentes = getParticipantes();

        guardador.guardar(datos, new GuardadorPartidas.Resultado() {

                @Override
                public void guardada() {
                    oyenteGuardado.partidaGuardada(GameSession.this);
                }

                @Override
                public void noGuardada(String motivo) {
                    // Written from the save callback, which may run on another thread; the field
                    // is volatile for that reason.
                    errorAlGuardar = motivo;
                    Mensaje aviso = new Mensaje(Protocol.Comando.INFO,
                            "La partida no se ha podido guardar en la base de datos.");
                    for (Participante p : presentes) {
                        p.enviar(aviso);
                    }
                    oyenteGuardado.partidaNoGuardada(GameSession.this, motivo);
                }
            });
    }

    // -----------------------------------------------------------------------
    // Ayudas internas
    // -----------------------------------------------------------------------

    /** Los milisegundos desde la última acción. */
    private long medirTiempo() {
        long ahora = System.nanoTime();
        // Nanoseconds to milliseconds, truncated; e.g. 2,499,999 ns counts as 2 ms.
        // System.nanoTime is used since only differences matter.
        long ms = (ahora - ultimaAccionNs) / 1_000_000;
        ultimaAccionNs = ahora;
        return ms;
    }

    /**
     * El color del jugador, o VACIA (ya avisado) si no es jugador o aún no
     * ha llegado su rival.
     */
    private Piedra comprobarJugador(Participante p) {
        Piedra color = getColor(p);
        // Non-players fall through and return VACIA via their colour; only a player without an
        // opponent needs the explicit VACIA.
        if (color == Piedra.VACIA) {
            p.enviar(error("Los espectadores no pueden jugar."));
        } else if (!estaCompleta()) {
            p.enviar(error("Todav\u00eda no ha llegado tu rival."));
            return Piedra.VACIA;
        }

        return color;
    }

    private boolean comprobarRecuento(Participante p) {
        if (getColor(p) == Piedra.VACIA) {
            p.enviar(error("Solo los jugadores participan en el recuento."));
            return false;
        }
        if (estado.getFase() != GameState.Fase.RECUENTO) {
            p.enviar(error("La partida no est\u00e1 en el recuento."));
            return false;
        }
        return true;
    }

    private void anotarYDifundir(Mensaje m) {
        historial.add(m);
        difundir(m);
    }

    private void difundir(Mensaje m) {
        for (Participante p : getParticipantes()) {
            p.enviar(m);
        }
    }

    /** Los datos de la partida tal como le llegan a cada uno, según su papel. */
    private Mensaje start(String papel) {
        ControlTiempo tiempo = reloj.getControl();
        return new Mensaje(Protocol.Comando.START,
                String.valueOf(id),
                String.valueOf(getTamano()),
                Protocol.formatearDecimal(estado.getKomi()),
                getNombreNegras(),
                getNombreBlancas(),
                papel,
                String.valueOf(tiempo.getPrincipalS()),
                String.valueOf(tiempo.getByoyomiS()),
                String.valueOf(tiempo.getPeriodos()),
                String.valueOf(estado.getHandicap()));
    }

    private void difundirReloj() {
        if (tieneLimiteDeTiempo()) {
            difundir(mensajeReloj());
        }
    }

    /** El estado del reloj: quién lo tiene en marcha y los tiempos de cada color. */
    private Mensaje mensajeReloj() {

        return new Mensaje(Protocol.Comando.CLOCK,
                reloj.getEnMarcha().name(),
                String.valueOf(reloj.getPrincipalMs(Piedra.NEGRA)),
                String.valueOf(reloj.getPeriodos(Piedra.NEGRA)),
                String.valueOf(reloj.getRestanteMs(Piedra.NEGRA)),
                String.valueOf(reloj.getPrincipalMs(Piedra.BLANCA)),
                String.valueOf(reloj.getPeriodos(Piedra.BLANCA)),
                String.valueOf(reloj.getRestanteMs(Piedra.BLANCA))
        );
    }

    /**
     * Las piedras marcadas como muertas, ordenadas por fila y columna, como
     * pares x, y.
     */
    private Mensaje mensajeMuertas() {

        List<Point> ordenadas = new ArrayList<>(muertas);
        // Sorted by row then column so the DEAD message is identical for the same set regardless
        // of hash order.
        ordenadas.sort(Comparator.comparingInt(Point::getY).thenComparingInt(Point::getX));

        List<List<String>> lista = new ArrayList<>();
        for (Point q : ordenadas) {

            lista.add(List.of(String.valueOf(q.getX()), String.valueOf(q.getY())));
        }

        return new Mensaje(Protocol.Comando.DEAD, Protocol.unirLista(lista));
    }

    private static Mensaje error(String texto) {
        return new Mensaje(Protocol.Comando.ERROR, texto);
    }

    // -----------------------------------------------------------------------
    // Consultas y ajustes
    // -----------------------------------------------------------------------

    public void setOyenteGuardado(OyenteGuardado oyente) {
        this.oyenteGuardado = oyente;
    }

    public int getId() {
        return id;
    }

    public int getTamano() {
        return estado.getTablero().getTamano();
    }

    public GameState getEstado() {
        return estado;
    }

    public Piedra getColor(Participante p) {
        if (p == negras) {
            return Piedra.NEGRA;
        }
        if (p == blancas) {
            return Piedra.BLANCA;
        }
        return Piedra.VACIA;
    }

    /** Si la partida se juega con límite de tiempo. */
    public boolean tieneLimiteDeTiempo() {
        return reloj.getControl().tieneLimite();
    }

    public ControlTiempo getControlTiempo() {
        return reloj.getControl();
    }

    /** Los milisegundos hasta que caiga el reloj, o -1 si la partida ha terminado. */
    public long getMsHastaCaer() {
        // -1 tells callers that no timeout needs scheduling for a finished or cancelled game.
        return estaTerminada() ? -1 : reloj.msHastaCaer();
    }

    public String getNombreNegras() {
        return nombreNegras;
    }

    public String getNombreBlancas() {
        return nombreBlancas;
    }

    public String getEstadoTexto() {
        if (!estaCompleta()) {
            return Protocol.PARTIDA_ESPERANDO;
        }
        return (estado.getFase() == GameState.Fase.RECUENTO) ? Protocol.PARTIDA_RECUENTO : Protocol.PARTIDA_JUGANDO;
    }

    public boolean estaCompleta() {
        return negras != null && blancas != null;
    }

    public boolean estaTerminada() {
        return cancelada || estado.getFase() == GameState.Fase.TERMINADA;
    }

    /** Cómo acabó la partida. Vacío mientras siga en juego. */
    public String getMotivoFin() {
        return motivoFin;
    }

    /** Por qué no se pudo guardar la partida. Vacío si no ha habido error. */
    public String getErrorAlGuardar() {
        return errorAlGuardar;
    }

    public List<Participante> getParticipantes() {
        // A fresh list each call, so callers may iterate while the session's own lists change.
        List<Participante> todos = new ArrayList<>();
        if (negras != null) {
            todos.add(negras);
        }
        if (blancas != null) {
            todos.add(blancas);
        }
        todos.addAll(espectadores);
        return todos;
    }
}
