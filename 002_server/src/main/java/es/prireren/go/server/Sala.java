package es.prireren.go.server;

import es.prireren.go.common.model.ControlTiempo;
import es.prireren.go.common.model.Piedra;
import es.prireren.go.common.protocol.Mensaje;
import es.prireren.go.common.protocol.PartidaHistorial;
import es.prireren.go.common.protocol.Protocol;
import es.prireren.go.common.protocol.Protocol.Comando;
import es.prireren.go.common.protocol.Repeticion;
import es.prireren.go.server.datos.ErrorBaseDatos;
import es.prireren.go.server.datos.Estadisticas;
import es.prireren.go.server.datos.RepositorioJugadores;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static es.prireren.go.common.protocol.Protocol.formatearDecimal;
import static es.prireren.go.common.protocol.Protocol.unirLista;

/**
 * Gestiona todos los participantes conectados y todas las partidas del servidor.
 * <p>
 * Sala recibe los mensajes de todos los clientes y decide qué hacer con cada uno (crear
 * una partida, unirse, pasar, abandonar...). Además se comunica con RepositorioJugadores
 * para registrar/autenticar a los usuarios y para consultar estadísticas.
 * <p>
 * ESTADOS EN LOS QUE PUEDE ESTAR UN PARTICIPANTE:
 *   - PANTALLA DE BIENVENIDA → todavía no ha hecho login.
 *   - SALA (LOBBY)           → ya ha entrado pero no está en ninguna partida.
 *   - MIRANDO/JUGANDO        → está en una GameSession.
 * La relación "está en una partida" se guarda en el mapa "ubicacion". Un participante que
 * aún no ha hecho login NO aparece en "conectados".
 * <p>
 * CRONÓMETRO: de los relojes se encarga GameSession. Sala solo programa un aviso en el
 * Planificador para cuando pueda caer la bandera, y cancela los avisos que ya no hagan falta.
 * <p>
 * DESDE LA INTERFAZ: el oyente SalaListener se avisa siempre que el servidor cambie algo
 * visible.
 */
public final class Sala {

    private static final Logger LOG = LoggerFactory.getLogger(Sala.class);

    private static final String MENSAJE_BBDD_CAIDA = "El servidor no puede acceder a la base de datos. Inténtalo más tarde.";

    /** Contraseñas incorrectas por dirección en la ventana de tiempo. */
    static final int INTENTOS_MAXIMOS = 5;
    private static final long INTENTOS_VENTANA_MS = 60_000L;

    /** Mensajes de chat por jugador en la ventana de tiempo. */
    static final int CHAT_MAXIMO = 5;
    private static final long CHAT_VENTANA_MS = 3_000L;

    /** Cada cuánto se revisa la cola de partidas rápidas (parejas compatibles y bots). */
    private static final long REPASO_COLA_MS = 1_000L;

    /** Cuánto se espera por un rival humano antes de emparejar con un bot. */
    static final long ESPERA_ANTES_DE_BOT_MS = 20_000L;

    private final RepositorioJugadores repositorio;
    private final GuardadorPartidas guardador;

    private final Map<String, Participante> conectados = new LinkedHashMap<>();
    private final Map<Integer, GameSession> partidas = new LinkedHashMap<>();

    /** En qué partida (si hay) está cada participante. */
    private final Map<Participante, GameSession> ubicacion = new HashMap<>();

    private final Random azar = new Random();

    /** Bots residentes que han entrado en la sala. */
    private final List<BotResidente> bots = new ArrayList<>();

    /** Espera antes de jugar contra un bot (modificable con setEsperaAntesDeBot). */
    private long esperaAntesDeBotMs = ESPERA_ANTES_DE_BOT_MS;

    /** Retos pendientes y partida rápida esperando parejas compatibles. */
    private final Map<String, Reto> retos = new HashMap<>();
    private final ColaEmparejamiento cola = new ColaEmparejamiento();
    private ScheduledFuture<?> repasoCola;

    private final Map<String, Revancha> revanchas = new HashMap<>();

    /** Jugadores que han perdido la conexión y cuya partida están esperando. */
    private final Map<String, Ausencia> ausentes = new HashMap<>();

    /** Nombres que se están eliminando: no pueden entrar hasta que termine. */
    private final Set<String> eliminando = new HashSet<>();
    private int plazoReconexionS = Protocol.PLAZO_RECONEXION_S;

    /** Una bandera de tiempo programada por partida; se reprograma tras cada acción y se anula al terminar. */
    private final Map<Integer, ScheduledFuture<?>> banderas = new HashMap<>();

    /** Temporizador compartido por toda la sala: plazos de reconexión, banderas y repaso de la cola. */
    private final Planificador planificador = new Planificador(this);

    /** Intentos de entrada fallidos por dirección. Vive y muere con la Sala. */
    private final LimiteDeFrecuencia intentosFallidos
            = new LimiteDeFrecuencia(INTENTOS_MAXIMOS, INTENTOS_VENTANA_MS);

    /** Mensajes de chat por participante. */
    private final LimiteDeFrecuencia mensajesChat
            = new LimiteDeFrecuencia(CHAT_MAXIMO, CHAT_VENTANA_MS);

    private int siguienteId = 1;

    private SalaListener oyente = new SalaListener() {
        public void salaCambiada(Map<String, String> jugadores, List<ResumenPartida> partidas) { }
        public void registrar(String texto) { }
    };

    /**
     * Cuando el guardador trabaja en segundo plano, avisa aquí al terminar: se envían las
     * estadísticas nuevas o se registra el error.
     */
    private final GameSession.OyenteGuardado oyenteGuardado = new GameSession.OyenteGuardado() {
        public void partidaGuardada(GameSession partida) {
            if (guardador.isEnSegundoPlano()) {
                enviarEstadisticasNuevas(partida);
            }
        }
        public void partidaNoGuardada(GameSession partida, String detalle) {
            if (guardador.isEnSegundoPlano()) {
                registrar(textoNoGuardada(partida, detalle));
            }
        }
    };

    public Sala(RepositorioJugadores repositorio) {
        this(repositorio, GuardadorPartidas.inmediato(repositorio));
    }

    public Sala(RepositorioJugadores repositorio, GuardadorPartidas guardador) {
        this.repositorio = repositorio;
        this.guardador = guardador;
    }

    /**
     * Intenta identificar a un jugador. Devuelve true si ha entrado en la sala, false si
     * no; en ese caso deja un LOGIN_ERROR en la conexión con la razón del problema.
     */
    public boolean entrar(Participante p, String nombre, String contrasena) {
        // The name check, the "being deleted" check and the first "already connected" check run
        // under the lock, but the database login below runs outside it, so a slow database never
        // blocks other clients.
        if (!puedeIntentarEntrar(p, nombre)) {
            return false;
        }
        // The failed-password limit is keyed by network address, not by player name, so one
        // address cannot try many names to get around it. Only wrong passwords are counted, in
        // completarEntrada.
        if (!intentosFallidos.permitido(p.getDireccion())) {
            p.enviar(new Mensaje(Comando.LOGIN_ERROR,
                    "Demasiadas contraseñas incorrectas. Espera un minuto."));
            registrar(nombre + ": intento bloqueado, demasiadas contraseñas incorrectas desde "
                    + p.getDireccion());
            return false;
        }
        RepositorioJugadores.ResultadoLogin resultado;
        try {
            // This call runs without the room lock. Meanwhile another connection may log in with
            // the same name, so completarEntrada checks again.
            resultado = repositorio.login(nombre, contrasena);
        } catch (ErrorBaseDatos e) {
            p.enviar(new Mensaje(Comando.LOGIN_ERROR, MENSAJE_BBDD_CAIDA));
            registrar("Error de BBDD en el login de " + nombre + ": " + e.getDetalle());
            return false;
        }
        // A database error ends the attempt here, and it never counts as a failed password.
        return completarEntrada(p, nombre, resultado);
    }

    /** Antes de hablar con la base de datos: nombre válido, que no se esté eliminando y que no esté conectado. */
    private synchronized boolean puedeIntentarEntrar(Participante p, String nombre) {
        if (!Protocol.esNombreValido(nombre)) {
            p.enviar(new Mensaje(Comando.LOGIN_ERROR,
                    "El nombre debe tener de 1 a 20 letras, números o '_'."));
            return false;
        }
        if (eliminando.contains(nombre)) {
            p.enviar(new Mensaje(Comando.LOGIN_ERROR,
                    "El servidor está eliminando a ese jugador. Vuelve a intentarlo."));
            return false;
        }
        return comprobarQueNoEstaConectado(p, nombre);
    }

    /** Termina la entrada tras el login: apunta al jugador y le devuelve a su partida si estaba ausente. */
    private synchronized boolean completarEntrada(Participante p, String nombre,
            RepositorioJugadores.ResultadoLogin resultado) {
        // Only a wrong password is recorded against the address. Registering or logging in
        // successfully does not clear earlier failures; they expire with the window.
        if (resultado == RepositorioJugadores.ResultadoLogin.CONTRASENA_INCORRECTA) {
            intentosFallidos.apuntar(p.getDireccion());
            p.enviar(new Mensaje(Comando.LOGIN_ERROR, "La contraseña no es correcta."));
            anotar(nombre + ": contraseña incorrecta (desde " + p.getDireccion() + ")");
            return false;
        }
        // Se vuelve a comprobar: otro pudo entrar con el mismo nombre mientras se hacía el login.
        if (!comprobarQueNoEstaConectado(p, nombre)) {
            return false;
        }
        // The player goes into "conectados" before recuperarPartida and volver run, so the player
        // is already in the lists when the game is given back.
        conectados.put(nombre, p);
        p.enviar(new Mensaje(Comando.LOGIN_OK, nombre));

        // Si estaba ausente de una partida, la recupera.
        GameSession pendiente = recuperarPartida(p, nombre);

        // Mensaje de bienvenida si es un usuario nuevo que acaba de registrarse
        if (resultado == RepositorioJugadores.ResultadoLogin.REGISTRADO) {
            p.enviar(new Mensaje(Comando.INFO, "Bienvenido: te has registrado como jugador nuevo."));
            anotar(nombre + " se ha registrado y ha entrado (desde " + p.getDireccion() + ")");
        } else {
            anotar(nombre + " ha entrado (desde " + p.getDireccion() + ")");
        }

        // volver is called after LOGIN_OK and the welcome message, so the client gets the game
        // state after the login has been confirmed.
        if (pendiente != null) {
            pendiente.volver(nombre, p);
            anotar(nombre + " vuelve a la partida " + pendiente.getId());
        }
        enviarListas();
        avisarOyente();
        return true;
    }

    /**
     * Si el jugador estaba ausente, reconecta su partida y cancela su plazo de expulsión.
     */
    private GameSession recuperarPartida(Participante p, String nombre) {
        // Taking the entry out of "ausentes" is what stops plazoAgotado: even if the timer still
        // fires, it finds nothing and returns.
        Ausencia ausencia = ausentes.remove(nombre);
        if (ausencia == null) {
            return null;
        }
        // cancel(false) does not interrupt a task that is already running. That is harmless
        // because the entry has already been removed above.
        ausencia.plazo.cancel(false);
        // The new connection object replaces the old one in "ubicacion". The old one was removed
        // from "ubicacion" when the player was marked absent.
        ubicacion.put(p, ausencia.partida);
        return ausencia.partida;
    }

    /**
     * Da entrada a un bot residente: hace login con su secreto y completa la entrada
     * como una conexión normal.
     */
    public boolean entrarComoBot(BotResidente bot, String nombre, String secreto) {
        // Mismo orden que en entrar: primero que no esté conectado, luego el login.
        synchronized (this) {
            // A bot has no per-address limit on failed logins. Otherwise it follows the same steps
            // as entrar: check, login outside the lock, then complete.
            if (!comprobarQueNoEstaConectado(bot, nombre)) {
                return false;
            }
        }
        RepositorioJugadores.ResultadoLogin resultado;
        try {
            resultado = repositorio.login(nombre, secreto);
        } catch (ErrorBaseDatos e) {
            registrar("Error de BBDD al entrar el bot " + nombre + ": " + e.getDetalle());
            return false;
        }
        synchronized (this) {
            // completarEntrada is synchronized, and re-entering a lock already held is allowed, so
            // the bot is added to "bots" in the same locked section where it entered.
            if (!completarEntrada(bot, nombre, resultado)) {
                return false;
            }
            // Only bots that actually entered are kept. A bot that left is still in this list, so
            // callers check "conectados.get(name) == bot" to see whether it is really there.
            bots.add(bot);
            return true;
        }
    }

    /** Un nombre va en el mapa de conectados o no. Se comprueba dos veces (antes y después
     *  de la base de datos). */
    private boolean comprobarQueNoEstaConectado(Participante p, String nombre) {
        if (conectados.containsKey(nombre)) {
            p.enviar(new Mensaje(Comando.LOGIN_ERROR, "Ese jugador ya está conectado."));
            anotar(nombre + ": ya estaba conectado (intento desde " + p.getDireccion() + ")");
            return false;
        }
        return true;
    }

    /**
     * registrar takes the lock for callers that do not hold it, such as database errors and the
     * save listener. anotar assumes the lock is already held.
     */
    private synchronized void registrar(String texto) {
        anotar(texto);
    }

    /**
     * Deja constancia de lo que ocurre: en el log y en el oyente.
     */
    private void anotar(String texto) {
        LOG.info(texto);
        // The listener is called while the room lock is held, so it must not call back into locked
        // methods of the room from another thread and wait for them.
        oyente.registrar(texto);
    }

    /**
     * Punto de entrada de cada mensaje de un cliente. Las consultas a la base de datos, la
     * búsqueda de partida rápida y el PING se atienden sin el cerrojo de la sala; el resto
     * se delega en procesarConCerrojo.
     */
    public void procesar(Participante p, Mensaje m) {
        // STATS, RANKING, HISTORY and REPLAY only read the database, and QUICK reads the Elo
        // before taking the lock, so a slow query does not stop the room.
        switch (m.getComando()) {
            case STATS:
                enviarEstadisticas(p);
                break;
            case RANKING:
                enviarRanking(p);
                break;
            case HISTORY:
                enviarHistorial(p);
                break;
            case REPLAY:
                // If the REPLAY message has no field 0 or it is not an integer, whatever getEntero
                // throws escapes to the caller.
                enviarRepeticion(p, m.getEntero(0));
                break;
            case QUICK:
                buscarRival(p, m);
                break;
            case PING:
                p.enviar(new Mensaje(Comando.PONG));
                break;
            case PONG:
            case BYE:
                // Nada que hacer aquí.
                break;
            default:
                // Every command not listed above, including unknown ones, is handled under the
                // lock. The default case there answers with an error.
                procesarConCerrojo(p, m);
                break;
        }
    }

    /**
     * El resto de mensajes: los que crean, unen o cambian una partida, bajo el cerrojo de
     * la sala.
     */
    private synchronized void procesarConCerrojo(Participante p, Mensaje m) {
        // The game is read before the switch because CHAT needs it. The other cases look up the
        // game again or check "ubicacion" themselves.
        GameSession partida = ubicacion.get(p);
        switch (m.getComando()) {
            case CREATE:
                crearPartida(p, m.getEntero(0), m.getDecimal(1), m.getCampo(2), leerTiempo(m),
                        m.getNumeroCampos() > 6 ? m.getEntero(6) : 0);
                break;
            case JOIN:
                unirse(p, m.getEntero(0), false);
                break;
            case WATCH:
                unirse(p, m.getEntero(0), true);
                break;
            case LEAVE:
                dejarPartida(p);
                break;
            case REMATCH:
                pedirRevancha(p);
                break;
            // Retos y partida rápida.
            case CHALLENGE:
                retar(p, m);
                break;
            case CHALLENGE_ACCEPT:
                aceptarReto(p, m.getCampo(0));
                break;
            case CHALLENGE_DECLINE:
                rechazarReto(p, m.getCampo(0));
                break;
            case QUICK_CANCEL:
                dejarDeBuscar(p);
                break;
            case MOVE:
            case PASS:
            case RESIGN:
            case MARK:
            case ACCEPT:
            case RESUME:
            case UNDO:
            case UNDO_DECLINE:
                accionDePartida(p, m);
                break;
            case CHAT:
                chat(p, partida, m.getResto(0));
                break;
            case LOGIN:
                p.enviar(error("Ya has entrado."));
                break;
            default:
                p.enviar(error("Ese mensaje no lo puede enviar un cliente: " + m.getComando()));
                break;
        }
        // The listener is notified after every locked command, even one that changed nothing or
        // ended in an error.
        avisarOyente();
    }

    /**
     * El jugador ha perdido la conexión: si estaba jugando, la partida le espera el plazo
     * de reconexión.
     */
    public synchronized void salir(Participante p) {
        salir(p, false);
    }

    /** Salida voluntaria: sin vuelta, sin plazo. */
    public synchronized void despedir(Participante p) {
        salir(p, true);
    }

    private void salir(Participante p, boolean aProposito) {
        // The player is removed from "ubicacion" first, so neither path below leaves the old
        // connection in a game.
        GameSession partida = ubicacion.remove(p);

        // The player is kept waiting only if the disconnection was involuntary, the time limit is
        // positive and the game accepts it: ausentar returns false, for example, if the game is
        // not in progress. Otherwise the player leaves the game at once.
        if (partida != null && !aProposito && plazoReconexionS > 0
                && partida.ausentar(p, plazoReconexionS)) {
            String nombre = p.getNombre();
            ausentes.put(nombre, new Ausencia(partida, p,
                    planificador.programar(plazoReconexionS * 1000L, () -> plazoAgotado(nombre))));
            anotar(nombre + " ha perdido la conexión en la partida " + partida.getId()
                    + ": se le esperan " + plazoReconexionS + " s");
        } else if (partida != null) {
            partida.salir(p, true);
            limpiarSiTerminada(partida);
        }
        // remove(clave, valor): solo se quita si el nombre sigue apuntando a esta conexión.
        conectados.remove(p.getNombre(), p);
        // Leaving cancels rematches and challenges, and removes the player from the queue, so that
        // no bot or other player gets paired with someone who is gone.
        yaNoEstaLibre(p.getNombre());
        mensajesChat.olvidar(p.getNombre());
        anotar(p.getNombre() + " se ha desconectado");
        enviarListas();
        avisarOyente();
    }

    /**
     * Borra a un jugador del repositorio. No se puede si está conectado, ausente de una
     * partida o ya se está eliminando.
     *
     * @return si se ha eliminado
     */
    public boolean eliminarJugador(String nombre) {
        boolean eliminado;
        synchronized (this) {
            // add returns false if the name is already being deleted. In that case the name is not
            // put in "eliminando" a second time.
            if (conectados.containsKey(nombre) || ausentes.containsKey(nombre)
                    || !eliminando.add(nombre)) {
                return false;
            }
            // Deletion runs outside the lock. Meanwhile "eliminando" stops anyone from logging in
            // with that name; puedeIntentarEntrar rejects them.
            eliminado = false;
        }
        try {
            eliminado = repositorio.eliminar(nombre);
        } finally {
            synchronized (this) {
                eliminando.remove(nombre);
                if (eliminado) {
                    anotar("Jugador eliminado: " + nombre);
                }
            }
        }
        return eliminado;
    }

    /**
     * Se acabó el plazo de reconexión: la partida se da por perdida.
     */
    private void plazoAgotado(String nombre) {
        // This runs on the scheduler thread. Removing the entry means an absence is resolved only
        // once, whether by reconnection, by plazoAgotado or by cerrar.
        Ausencia ausencia = ausentes.remove(nombre);
        if (ausencia == null) {
            // Ya había vuelto.
            return;
        }
        darPorPerdida(ausencia);
        enviarListas();
        avisarOyente();
    }

    /** El ausente abandona su partida. */
    private void darPorPerdida(Ausencia ausencia) {
        // The timer is cancelled here as well, because cerrar calls this method directly without
        // going through the timer.
        ausencia.plazo.cancel(false);
        ausencia.partida.salir(ausencia.quien, true);
        limpiarSiTerminada(ausencia.partida);
    }

    // Envía al oyente el estado de cada jugador y un resumen de cada partida.
    private void avisarOyente() {
        Map<String, String> estados = new LinkedHashMap<>();
        for (Map.Entry<String, Participante> entrada : conectados.entrySet()) {
            estados.put(entrada.getKey(), getEstadoJugador(entrada.getValue()));
        }

        List<ResumenPartida> fotos = new ArrayList<>();
        // The listener decides whether to include a board in each summary. Building summaries
        // without boards avoids the cost when nobody shows them.
        boolean conTableros = oyente.conTableros();
        for (GameSession g : partidas.values()) {
            fotos.add(ResumenPartida.de(g, conTableros));
        }

        oyente.salaCambiada(estados, fotos);
    }

    /**
     * Lee el control de tiempo a partir del campo 3.
     */
    private static ControlTiempo leerTiempo(Mensaje m) {
        return leerTiempo(m, 3);
    }

    /** Lo mismo, desde un campo cualquiera. QUICK lleva el tiempo justo después del tamaño. */
    private static ControlTiempo leerTiempo(Mensaje m, int desde) {
        // With no time fields, the game has no time limit. If some fields are present but not all,
        // getEntero fails when it reads the missing ones.
        if (m.getNumeroCampos() <= desde) {
            return ControlTiempo.SIN_LIMITE;
        }
        int principal = m.getEntero(desde);
        int byoyomi = m.getEntero(desde + 1);
        int periodos = m.getEntero(desde + 2);
        // Como mucho 3 horas de tiempo principal, 5 minutos de byoyomi y 20 periodos.
        if (principal > Protocol.TIEMPO_PRINCIPAL_MAXIMO_S || byoyomi > Protocol.BYOYOMI_MAXIMO_S
                || periodos > Protocol.PERIODOS_MAXIMOS) {
            throw new IllegalArgumentException("El tiempo pedido es demasiado largo.");
        }
        return new ControlTiempo(principal, byoyomi, periodos);
    }

    // Cancela la bandera anterior y programa otra para cuando pueda caer, si la partida tiene tiempo.
    private void programarBandera(GameSession partida) {
        // There is at most one pending flag per game. The previous one is cancelled before a new
        // one is scheduled, so old timers never pile up.
        ScheduledFuture<?> anterior = banderas.remove(partida.getId());
        if (anterior != null) {
            anterior.cancel(false);
        }
        long ms = partida.getMsHastaCaer();
        // A negative value means there is nothing to time: the game has no limit, is not in
        // progress, or has ended. This is how limpiarSiTerminada cancels the flag without
        // scheduling a new one.
        if (ms < 0) {
            return;
        }
        banderas.put(partida.getId(),
                planificador.programar(ms, () -> caerBandera(partida)));
    }

    private void caerBandera(GameSession partida) {
        banderas.remove(partida.getId());
        // The timer may fire a little early, or just as a move arrives. comprobarTiempo decides
        // whether time has really run out, and if not, the flag is scheduled again with the
        // remaining time.
        if (partida.comprobarTiempo()) {
            limpiarSiTerminada(partida);
            enviarListas();
            avisarOyente();
        } else {
            // Aún no ha caído: se vuelve a programar.
            programarBandera(partida);
        }
    }

    /**
     * Crea una partida y pone al creador a esperar rival en el color elegido
     * ("NEGRA", "BLANCA" o "AZAR").
     */
    private void crearPartida(Participante p, int tamano, double komi, String color,
                              ControlTiempo tiempo, int handicap) {
        if (ubicacion.containsKey(p)) {
            p.enviar(error("Ya estás en una partida."));
            return;
        }

        Piedra colorCreador;
        if (color.equals(Protocol.COLOR_AZAR)) {
            // "AZAR" picks black or white with equal chance. Any other text goes to
            // Piedra.valueOf, which throws IllegalArgumentException if it is not a constant.
            colorCreador = azar.nextBoolean() ? Piedra.NEGRA : Piedra.BLANCA;
        } else {
            colorCreador = Piedra.valueOf(color);
        }

        // This runs before the game is opened, so creating a game cancels any challenge, rematch
        // or quick-match search the player had pending.
        yaNoEstaLibre(p.getNombre());
        GameSession partida = abrirPartida(p, tamano, komi, tiempo, handicap, colorCreador);

        p.enviar(new Mensaje(Comando.INFO, "Partida " + partida.getId() + " creada. Esperando rival..."));
        anotar("Partida " + partida.getId() + " creada por " + p.getNombre() + " ("
                + tamano + "x" + tamano + ", komi " + formatearDecimal(komi)
                + (tiempo.tieneLimite() ? ", " + tiempo : "")
                + (handicap > 0 ? ", " + handicap + " piedras de ventaja" : "") + ")");
        enviarListas();
    }

    private void unirse(Participante p, int id, boolean comoEspectador) {
        if (ubicacion.containsKey(p)) {
            p.enviar(error("Ya estás en una partida."));
            return;
        }
        GameSession partida = partidas.get(id);
        if (partida == null) {
            p.enviar(error("No existe la partida " + id + "."));
            return;
        }
        // mirar or unir decide whether the player fits. If it returns false, nothing changes and
        // the refusal is left to the game.
        boolean dentro = comoEspectador ? partida.mirar(p) : partida.unir(p);
        if (dentro) {
            yaNoEstaLibre(p.getNombre());
            ubicacion.put(p, partida);
            if (comoEspectador) {
                anotar(p.getNombre() + " mira la partida " + id);
            } else {
                anotar("Partida " + id + " empieza: " + partida.getNombreNegras()
                        + " (negras) contra " + partida.getNombreBlancas() + " (blancas)");
            }
            // The flag is scheduled whether the player joined as spectator or as player. If the
            // game is not timed yet, programarBandera does nothing.
            programarBandera(partida);
            enviarListas();
        }
    }

    /**
     * Crea la partida con el siguiente id y sitúa en ella al creador.
     */
    private GameSession abrirPartida(Participante creador, int tamano, double komi,
                                     ControlTiempo tiempo, int handicap,
                                     Piedra colorCreador) {
        GameSession partida = new GameSession(siguienteId, tamano, komi, tiempo, handicap,
                creador, colorCreador, guardador);
        partida.setOyenteGuardado(oyenteGuardado);
        // Ids start at 1, only ever increase, and are never reused within this room.
        siguienteId++;
        partidas.put(partida.getId(), partida);
        ubicacion.put(creador, partida);
        return partida;
    }

    /**
     * Apunta la petición de revancha. Cuando la piden los dos, el servidor abre una
     * partida con las mismas opciones.
     */
    private void pedirRevancha(Participante p) {
        String nombre = p.getNombre();
        Revancha revancha = revanchas.get(nombre);
        if (revancha == null) {
            p.enviar(error("No hay ninguna partida de la que pedir la revancha."));
            return;
        }
        if (ubicacion.containsKey(p)) {
            p.enviar(error("Ya estás en una partida."));
            return;
        }
        // The name that does not match is taken as the rival. That assumes "revanchas" only holds
        // the rematch under the names of its two players.
        String nombreRival = revancha.negras.equals(nombre) ? revancha.blancas : revancha.negras;
        Participante rival = conectados.get(nombreRival);
        // The rematch is dropped if the rival is gone, is in another game, or no longer shares the
        // same Revancha object, for example because they started another game and later finished
        // it.
        if (rival == null || ubicacion.containsKey(rival) || revanchas.get(nombreRival) != revancha) {
            olvidarRevancha(nombre);
            p.enviar(error(nombreRival + " ya no está disponible para la revancha."));
            return;
        }
        // "piden" is a set, so asking twice does not count twice. The game opens only when both
        // distinct names are in it.
        if (!revancha.piden.add(nombre)) {
            p.enviar(new Mensaje(Comando.INFO,
                    "Ya has pedido la revancha. Esperando a " + nombreRival + "..."));
            return;
        }
        if (revancha.piden.size() < 2) {
            rival.enviar(new Mensaje(Comando.REMATCH, nombre));
            p.enviar(new Mensaje(Comando.INFO, "Revancha pedida. Esperando a " + nombreRival + "..."));
            anotar(nombre + " pide la revancha a " + nombreRival);
            return;
        }
        // Los dos la quieren: con ventaja se repiten los colores; sin ella, se cambian.
        String nombreNegras = revancha.handicap > 0 ? revancha.negras : revancha.blancas;
        Participante nuevasNegras = nombreNegras.equals(nombre) ? p : rival;
        Participante nuevasBlancas = nuevasNegras == p ? rival : p;
        // empezarPartida calls yaNoEstaLibre for both players, which removes this rematch from
        // "revanchas".
        empezarPartida(nuevasNegras, nuevasBlancas, Piedra.NEGRA,
                revancha.tamano, revancha.komi, revancha.tiempo, revancha.handicap, "revancha");
    }

    /** Anula la revancha, los retos y la búsqueda de partida del jugador, y avisa a quien le había retado. */
    private void yaNoEstaLibre(String nombre) {
        olvidarRevancha(nombre);
        // First the challenge this player made is removed. Then the challenges made to this player
        // are removed, and each challenger is told with CHALLENGE_DECLINE.
        retos.remove(nombre);
        retos.values().removeIf(reto -> {
            if (!reto.retado.equals(nombre)) {
                return false;
            }
            Participante retador = conectados.get(reto.retador);
            if (retador != null) {
                retador.enviar(new Mensaje(Comando.CHALLENGE_DECLINE, nombre));
            }
            return true;
        });
        cola.quitar(nombre);
        // If the queue has emptied, the periodic check is stopped.
        ajustarRepasoCola();
    }

    /** Reta a un jugador concreto de la sala. */
    private void retar(Participante p, Mensaje m) {
        String nombreRival = m.getCampo(0);
        int tamano = m.getEntero(1);
        double komi = m.getDecimal(2);
        String color = m.getCampo(3);
        ControlTiempo tiempo = leerTiempo(m, 4);
        int handicap = m.getNumeroCampos() > 7 ? m.getEntero(7) : 0;

        // The options are checked before anything is stored: an invalid size, komi or handicap
        // throws an exception, and neither a challenge nor a message is sent.
        GameSession.comprobarOpciones(tamano, komi, handicap);
        if (!color.equals(Protocol.COLOR_AZAR)) {
            // The call is made only to check the value: a colour that is not a constant throws an
            // exception before the challenge is stored.
            Piedra.valueOf(color);
        }
        Participante rival = conectados.get(nombreRival);
        if (ubicacion.containsKey(p)) {
            p.enviar(error("Ya estás en una partida."));
        } else if (nombreRival.equals(p.getNombre())) {
            p.enviar(error("No puedes retarte a ti mismo."));
        } else if (rival == null) {
            p.enviar(error(nombreRival + " no está conectado."));
        } else if (ubicacion.containsKey(rival)) {
            p.enviar(error(nombreRival + " está en una partida."));
        } else {
            // The key is the challenger, so each player has at most one pending challenge: a new
            // one replaces the previous one without notifying the first player who was challenged.
            retos.put(p.getNombre(), new Reto(p.getNombre(), nombreRival,
                    tamano, komi, color, tiempo, handicap));
            rival.enviar(new Mensaje(Comando.CHALLENGE, p.getNombre(),
                    String.valueOf(tamano), formatearDecimal(komi), color,
                    String.valueOf(tiempo.getPrincipalS()),
                    String.valueOf(tiempo.getByoyomiS()), String.valueOf(tiempo.getPeriodos()),
                    String.valueOf(handicap)));
            p.enviar(new Mensaje(Comando.INFO,
                    "Has retado a " + nombreRival + ". Esperando su respuesta..."));
            anotar(p.getNombre() + " reta a " + nombreRival);
        }
    }

    /** Acepta un reto pendiente y empieza la partida. */
    private void aceptarReto(Participante p, String nombreRetador) {
        Reto reto = retos.get(nombreRetador);
        Participante retador = conectados.get(nombreRetador);
        // The challenger must still be connected. If they are, they are not required to be free:
        // empezarPartida is called anyway, even if they are in another game.
        if (reto == null || !reto.retado.equals(p.getNombre()) || retador == null) {
            // El reto ya no está pendiente.
            p.enviar(error("Ese reto ya no está disponible."));
            return;
        }
        if (ubicacion.containsKey(p)) {
            p.enviar(error("Ya estás en una partida."));
            return;
        }
        // The colour, as stored in the challenge, is the challenger's. "AZAR" is drawn only at
        // acceptance time, not when the challenge is made.
        Piedra colorRetador = reto.color.equals(Protocol.COLOR_AZAR)
                ? (azar.nextBoolean() ? Piedra.NEGRA : Piedra.BLANCA)
                : Piedra.valueOf(reto.color);
        empezarPartida(retador, p, colorRetador,
                reto.tamano, reto.komi, reto.tiempo, reto.handicap, "reto");
    }

    private void rechazarReto(Participante p, String nombreRetador) {
        Reto reto = retos.get(nombreRetador);
        // Rejecting a challenge that is not addressed to you, or that no longer exists, is
        // silently ignored.
        if (reto == null || !reto.retado.equals(p.getNombre())) {
            return;
        }
        retos.remove(nombreRetador);
        Participante retador = conectados.get(nombreRetador);
        if (retador != null) {
            retador.enviar(new Mensaje(Comando.CHALLENGE_DECLINE, p.getNombre()));
        }
    }

    /** Abre una partida entre dos jugadores y la empieza. */
    private void empezarPartida(Participante primero, Participante segundo, Piedra colorPrimero,
                                int tamano, double komi, ControlTiempo tiempo, int handicap,
                                String origen) {
        // Both players are freed before the game is opened, so neither keeps a search in the queue
        // or a pending challenge.
        yaNoEstaLibre(primero.getNombre());
        yaNoEstaLibre(segundo.getNombre());

        GameSession partida = abrirPartida(primero, tamano, komi, tiempo, handicap, colorPrimero);
        // The result of unir is not checked: the second player is put into the game directly.
        partida.unir(segundo);
        ubicacion.put(segundo, partida);
        programarBandera(partida);

        anotar("Partida " + partida.getId() + " empieza (" + origen + "): "
                + partida.getNombreNegras() + " (negras) contra " + partida.getNombreBlancas()
                + " (blancas)");
        enviarListas();
    }

    /** Apunta al jugador en la cola de partida rápida con su Elo. */
    private void buscarRival(Participante p, Mensaje m) {
        int tamano = m.getEntero(0);
        ControlTiempo tiempo = leerTiempo(m, 1);
        // The size is checked with standard komi 7.5 and no handicap, which are the fixed options
        // for quick matches.
        GameSession.comprobarOpciones(tamano, Protocol.KOMI_PARTIDA_RAPIDA, 0);

        int elo;
        try {
            // A player with no statistics in the database is treated as Elo 1200.
            elo = repositorio.getEstadisticas(p.getNombre())
                    .map(Estadisticas::getElo).orElse(Estadisticas.ELO_INICIAL);
        } catch (ErrorBaseDatos e) {
            p.enviar(error(MENSAJE_BBDD_CAIDA));
            registrar("Error de BBDD al leer el Elo de " + p.getNombre() + ": "
                    + e.getDetalle());
            return;
        }
        apuntarEnLaCola(p, elo, tamano, tiempo);
    }

    /**
     * Parte de buscarRival que necesita el cerrojo de la sala, tras leer el Elo.
     */
    private synchronized void apuntarEnLaCola(Participante p, int elo, int tamano, ControlTiempo tiempo) {
        // Between reading the Elo without the lock and now, the player may have left or logged in
        // again from another connection. In that case they are not put in the queue.
        if (conectados.get(p.getNombre()) != p) {
            return; // desconectado en el ínterin.
        }
        if (ubicacion.containsKey(p)) {
            p.enviar(error("Ya estás en una partida."));
            return;
        }
        cola.apuntar(p.getNombre(), elo, tamano, tiempo);
        p.enviar(new Mensaje(Comando.INFO, "Buscando rival para una partida rápida de "
                + tamano + "x" + tamano + (tiempo.tieneLimite() ? " (" + tiempo + ")" : "") + "..."));
        anotar(p.getNombre() + " busca partida rápida (Elo " + elo + ")");
        // The queue is checked straight away, so a compatible pair starts without waiting for the
        // first periodic check.
        repasarCola();
        ajustarRepasoCola();
        avisarOyente();
    }

    /** Saca al jugador de la cola de partida rápida. */
    private void dejarDeBuscar(Participante p) {
        if (cola.quitar(p.getNombre())) {
            p.enviar(new Mensaje(Comando.INFO, "Has dejado de buscar partida rápida."));
        }
        ajustarRepasoCola();
    }

    /** A quien lleva esperando demasiado le empareja con el bot libre de Elo más parecido. */
    private void emparejarConBots() {
        // The loop stops at the first entry that has not waited long enough. This assumes
        // getEsperando returns the longest waits first.
        for (ColaEmparejamiento.Espera e : cola.getEsperando()) {
            if (cola.getEsperaMs(e) < esperaAntesDeBotMs) {
                break;
            }
            BotResidente mejor = null;
            for (BotResidente bot : bots) {
                // A bot is free only if it is the current connection for its name and is not in
                // any game. A bot that left or logged in again is skipped.
                boolean libre = conectados.get(bot.getNombre()) == bot
                        && !ubicacion.containsKey(bot);
                if (libre && (mejor == null
                        || Math.abs(eloDe(bot) - e.getElo()) < Math.abs(eloDe(mejor) - e.getElo()))) {
                    mejor = bot;
                }
            }
            Participante humano = conectados.get(e.getNombre());
            if (mejor == null || humano == null) {
                // If no bot is free, this player keeps waiting. Later entries are still tried,
                // even though they will not find a bot either.
                continue;
            }
            anotar(e.getNombre() + " lleva " + cola.getEsperaMs(e) / 1000 + " s esperando: juega contra "
                    + mejor.getNombre());
            empezarPartida(humano, mejor, azar.nextBoolean() ? Piedra.NEGRA : Piedra.BLANCA,
                    e.getTamano(), Protocol.KOMI_PARTIDA_RAPIDA, e.getTiempo(), 0,
                    "partida rápida contra un bot");
        }
    }

    private static int eloDe(BotResidente bot) {
        // An Elo of 0 is treated as 1200, the same default used for players with no statistics.
        return bot.getElo() == 0 ? Estadisticas.ELO_INICIAL : bot.getElo();
    }

    /** Cuánto se espera por un rival humano antes de emparejar con un bot. */
    public synchronized void setEsperaAntesDeBot(long ms) {
        esperaAntesDeBotMs = ms;
    }

    /** Empieza las partidas de las parejas que encuentra la cola y después prueba con los bots. */
    private void repasarCola() {
        for (ColaEmparejamiento.Espera[] pareja : cola.emparejar()) {
            Participante primero = conectados.get(pareja[0].getNombre());
            Participante segundo = conectados.get(pareja[1].getNombre());
            // If one of the two players is no longer connected, the pair is skipped. It is not put
            // back in the queue.
            if (primero == null || segundo == null) {
                continue;
            }
            empezarPartida(primero, segundo, azar.nextBoolean() ? Piedra.NEGRA : Piedra.BLANCA,
                    pareja[0].getTamano(), Protocol.KOMI_PARTIDA_RAPIDA, pareja[0].getTiempo(), 0,
                    "partida rápida");
        }
        emparejarConBots();
    }

    /** Repasa la cola periódicamente mientras haya alguien esperando y deja de hacerlo cuando se vacía. */
    private void ajustarRepasoCola() {
        // Periodic checking runs only while someone is waiting. The null reference shows whether
        // it is active, so it is never scheduled twice.
        if (cola.getTamano() > 0 && repasoCola == null) {
            repasoCola = planificador.repetir(REPASO_COLA_MS, () -> {
                // Each run checks the queue and then readjusts, so the repetition cancels itself
                // when the queue is left empty.
                repasarCola();
                ajustarRepasoCola();
            });
        } else if (cola.getTamano() == 0 && repasoCola != null) {
            repasoCola.cancel(false);
            repasoCola = null;
        }
    }

    /** Quita la revancha pendiente del jugador, también para su rival. */
    private void olvidarRevancha(String nombre) {
        Revancha revancha = revanchas.remove(nombre);
        if (revancha != null) {
            // remove(key, value) removes only if the name still points to this same rematch, and
            // never touches a later one.
            revanchas.remove(revancha.negras, revancha);
            revanchas.remove(revancha.blancas, revancha);
        }
    }

    /** El jugador deja su partida a propósito. */
    private void dejarPartida(Participante p) {
        GameSession partida = ubicacion.remove(p);
        if (partida == null) {
            p.enviar(error("No estás en ninguna partida."));
            return;
        }
        // salir with false marks a voluntary departure. salir in the room uses true both for a
        // disconnection without a time limit and for an expired limit.
        partida.salir(p, false);
        limpiarSiTerminada(partida);
        enviarListas();
    }

    /** Pasa a la partida una jugada o acción del jugador. */
    private void accionDePartida(Participante p, Mensaje m) {
        GameSession partida = ubicacion.get(p);
        if (partida == null) {
            p.enviar(error("No estás en ninguna partida."));
            return;
        }
        // The text state is saved before the action, to compare afterwards and avoid resending the
        // lists when the action changed nothing visible.
        String estadoAntes = partida.getEstadoTexto();

        switch (m.getComando()) {
            case MOVE:
                partida.jugar(p, m.getEntero(0), m.getEntero(1));
                break;
            case PASS:
                partida.pasar(p);
                break;
            case RESIGN:
                partida.abandonar(p);
                break;
            case MARK:
                partida.marcar(p, m.getEntero(0), m.getEntero(1));
                break;
            case ACCEPT:
                partida.aceptar(p);
                break;
            case RESUME:
                partida.reanudar(p);
                break;
            case UNDO:
                partida.deshacer(p);
                break;
            case UNDO_DECLINE:
                partida.rechazarDeshacer(p);
                break;
            default:
                // This cannot be reached from procesarConCerrojo, which only sends the commands
                // listed. It protects against someone adding a command there without adding it
                // here.
                throw new IllegalStateException(
                        "No es una acción de partida: " + m.getComando());
        }
        // The flag is rescheduled after any action, because the clock depends on whose turn it is
        // and on the time used.
        programarBandera(partida);
        // Las listas solo se reenvían si ha cambiado algo visible en ellas.
        if (limpiarSiTerminada(partida) || !partida.getEstadoTexto().equals(estadoAntes)) {
            enviarListas();
        }
    }

    /**
     * Si la partida ha terminado, la quita de la sala, ofrece la revancha y cancela sus
     * plazos pendientes. Devuelve si ha terminado.
     */
    private boolean limpiarSiTerminada(GameSession partida) {
        if (!partida.estaTerminada()) {
            return false;
        }
        for (Participante q : partida.getParticipantes()) {
            // Everyone is removed from "ubicacion", including spectators, so they all go back to
            // the room.
            ubicacion.remove(q);
        }
        partidas.remove(partida.getId());
        // An empty end reason means the game was cancelled before it started.
        if (!partida.getMotivoFin().isEmpty()) {
            // Sin motivo de fin la partida se canceló sin rival: no hay revancha.
            Revancha revancha = new Revancha(partida);
            revanchas.put(partida.getNombreNegras(), revancha);
            revanchas.put(partida.getNombreBlancas(), revancha);
        }
        // The game has ended, so getMsHastaCaer is expected to be negative: this removes and
        // cancels the pending flag and schedules no new one.
        programarBandera(partida); // anula la bandera pendiente
        // Absent players from this game stop waiting: their timer is cancelled and they are
        // removed. If they reconnect, they do not get the game back.
        ausentes.values().removeIf(a -> {
            if (a.partida == partida) {
                a.plazo.cancel(false);
            }
            return a.partida == partida;
        });
        anotar(describirFinal(partida));
        // When saving is immediate, the error is reported here. When saving runs in the
        // background, oyenteGuardado reports it instead; each listener checks isEnSegundoPlano so
        // it is not reported twice.
        if (!partida.getErrorAlGuardar().isEmpty()) {
            anotar(textoNoGuardada(partida, partida.getErrorAlGuardar()));
        }
        return true;
    }

    private static String textoNoGuardada(GameSession partida, String detalle) {
        return "No se pudo guardar la partida " + partida.getId() + ": " + detalle;
    }

    // Tras guardar en segundo plano, envía a los dos jugadores sus estadísticas nuevas.
    private void enviarEstadisticasNuevas(GameSession partida) {
        // This runs on the saver's thread, without the room lock. Only the connection lookup takes
        // the lock, and sending the statistics does not.
        for (String nombre : List.of(partida.getNombreNegras(), partida.getNombreBlancas())) {
            Participante p = buscarConectado(nombre);
            if (p != null) {
                enviarEstadisticas(p);
            }
        }
    }

    private synchronized Participante buscarConectado(String nombre) {
        return conectados.get(nombre);
    }

    /** Reto pendiente de un jugador a otro. */
    private static final class Reto {
        private final String retador;
        private final String retado;
        private final int tamano;
        private final double komi;
        private final String color;
        private final ControlTiempo tiempo;
        private final int handicap;

        private Reto(String retador, String retado, int tamano, double komi, String color,
                     ControlTiempo tiempo, int handicap) {
            this.retador = retador;
            this.retado = retado;
            this.tamano = tamano;
            this.komi = komi;
            this.color = color;
            this.tiempo = tiempo;
            this.handicap = handicap;
        }
    }

    /** Opciones de una partida terminada para repetirla, y quién ha pedido ya la revancha. */
    private static final class Revancha {
        private final String negras;
        private final String blancas;
        private final int tamano;
        private final double komi;
        private final ControlTiempo tiempo;
        private final int handicap;
        private final Set<String> piden = new HashSet<>();

        private Revancha(GameSession partida) {
            this.negras = partida.getNombreNegras();
            this.blancas = partida.getNombreBlancas();
            this.tamano = partida.getTamano();
            this.komi = partida.getEstado().getKomi();
            this.tiempo = partida.getControlTiempo();
            this.handicap = partida.getEstado().getHandicap();
        }
    }

    /** Jugador que ha perdido la conexión en mitad de una partida. */
    private static final class Ausencia {
        private final GameSession partida;
        private final Participante quien;
        private final ScheduledFuture<?> plazo;

        private Ausencia(GameSession partida, Participante quien,
                         ScheduledFuture<?> plazo) {
            this.partida = partida;
            this.quien = quien;
            this.plazo = plazo;
        }
    }

    /** Texto para el registro con el final de la partida. */
    private static String describirFinal(GameSession partida) {
        String texto = "Partida " + partida.getId();
        if (partida.getMotivoFin().isEmpty()) {
            return texto + " cancelada: el creador se fue sin rival";
        }
        Piedra ganador = partida.getEstado().getGanador();
        // A VACIA winner means a draw.
        if (ganador == Piedra.VACIA) {
            return texto + " terminada en empate (" + partida.getMotivoFin() + ")";
        }
        String nombre = ganador == Piedra.NEGRA
                ? partida.getNombreNegras() : partida.getNombreBlancas();
        return texto + " terminada: gana " + nombre + " (" + partida.getMotivoFin() + ")";
    }

    /**
     * Envía el chat a la partida si está completa; si no, a la sala.
     */
    private void chat(Participante p, GameSession partida, String texto) {
        if (texto.length() > Protocol.LONGITUD_MAXIMA_CHAT) {
            p.enviar(error("El mensaje es demasiado largo (máximo " + Protocol.LONGITUD_MAXIMA_CHAT
                    + " caracteres)."));
            return;
        }
        // The length is checked before the rate limit, so a message that is too long does not use
        // up a chat slot.
        if (!mensajesChat.intentar(p.getNombre())) {
            p.enviar(error("Estás escribiendo demasiado rápido. Espera un momento."));
            return;
        }
        // If the game is not complete yet, the player is still in the room, and the message goes
        // to the room, matching the definition in estaEnLaSala.
        if (partida != null && partida.estaCompleta()) {
            partida.chat(p, texto);
        } else {
            chatSala(p, texto);
        }
    }

    /** Envía el mensaje a todos los que están en la sala. */
    private void chatSala(Participante p, String texto) {
        Mensaje m = new Mensaje(Comando.CHAT, p.getNombre(), texto);
        for (Participante q : conectados.values()) {
            if (estaEnLaSala(q)) {
                q.enviar(m);
            }
        }
    }

    /** Está en la sala quien no está en ninguna partida o la suya aún no está completa. */
    private boolean estaEnLaSala(Participante q) {
        GameSession partida = ubicacion.get(q);
        return partida == null || !partida.estaCompleta();
    }

    private void enviarEstadisticas(Participante p) {
        Optional<Estadisticas> datos;
        try {
            datos = repositorio.getEstadisticas(p.getNombre());
        } catch (ErrorBaseDatos e) {
            p.enviar(error(MENSAJE_BBDD_CAIDA));
            registrar("Error de BBDD al leer las estadísticas de " + p.getNombre() + ": "
                    + e.getDetalle());
            return;
        }
        // Empty means the database no longer has that player, which happens when they were deleted
        // while still connected.
        if (datos.isEmpty()) {
            p.enviar(error("No hay estadísticas tuyas: el servidor te ha eliminado."));
            return;
        }
        Estadisticas e = datos.get();
        p.enviar(new Mensaje(Comando.STATS, String.valueOf(e.getPartidas()),
                String.valueOf(e.getGanadas()), String.valueOf(e.getPerdidas()),
                String.valueOf(e.getEmpatadas()), String.valueOf(e.getElo())));
    }

    private void enviarRanking(Participante p) {
        List<Estadisticas> ranking;
        try {
            ranking = repositorio.ranking();
        } catch (ErrorBaseDatos e) {
            p.enviar(error(MENSAJE_BBDD_CAIDA));
            registrar("Error de BBDD al leer el ranking: " + e.getDetalle());
            return;
        }
        List<List<String>> filas = new ArrayList<>();
        for (Estadisticas e : ranking) {
            filas.add(List.of(e.getNombre(), String.valueOf(e.getPartidas()),
                    String.valueOf(e.getGanadas()), String.valueOf(e.getElo())));
        }
        p.enviar(new Mensaje(Comando.RANKING, unirLista(filas)));
    }

    private void enviarHistorial(Participante p) {
        List<PartidaHistorial> partidas;
        try {
            // The history is limited to the most recent 50 games.
            partidas = repositorio.historial(p.getNombre(), Protocol.MAXIMO_HISTORIAL);
        } catch (ErrorBaseDatos e) {
            p.enviar(error(MENSAJE_BBDD_CAIDA));
            registrar("Error de BBDD al leer el historial de " + p.getNombre() + ": "
                    + e.getDetalle());
            return;
        }
        List<List<String>> elementos = new ArrayList<>();
        for (PartidaHistorial partida : partidas) {
            elementos.add(partida.aElemento());
        }
        p.enviar(new Mensaje(Comando.HISTORY, unirLista(elementos)));
    }

    private void enviarRepeticion(Participante p, int id) {
        Optional<Repeticion> repeticion;
        try {
            repeticion = repositorio.getRepeticion(id);
        } catch (ErrorBaseDatos e) {
            p.enviar(error(MENSAJE_BBDD_CAIDA));
            registrar("Error de BBDD al leer la partida " + id + ": " + e.getDetalle());
            return;
        }
        if (repeticion.isEmpty()) {
            p.enviar(error("No existe la partida " + id + "."));
            return;
        }
        p.enviar(repeticion.get().aMensaje());
    }

    // Envía a todos los conectados la lista de jugadores y la de partidas.
    private void enviarListas() {
        List<List<String>> jugadores = new ArrayList<>();
        for (Map.Entry<String, Participante> entrada : conectados.entrySet()) {
            jugadores.add(List.of(entrada.getKey(), getEstadoJugador(entrada.getValue())));
        }

        List<List<String>> lista = new ArrayList<>();
        for (GameSession g : partidas.values()) {
            ControlTiempo tiempo = g.getControlTiempo();
            lista.add(List.of(String.valueOf(g.getId()), g.getNombreNegras(),
                    g.getNombreBlancas(), String.valueOf(g.getTamano()), g.getEstadoTexto(),
                    String.valueOf(tiempo.getPrincipalS()), String.valueOf(tiempo.getByoyomiS()),
                    String.valueOf(tiempo.getPeriodos()), String.valueOf(g.getEstado().getHandicap())));
        }

        Mensaje mensajeJugadores = new Mensaje(Comando.PLAYERS, unirLista(jugadores));
        Mensaje mensajePartidas = new Mensaje(Comando.GAMES, unirLista(lista));
        for (Participante q : conectados.values()) {
            q.enviar(mensajeJugadores);
            q.enviar(mensajePartidas);
        }
    }

    /** SALA, MIRANDO o JUGANDO. */
    private String getEstadoJugador(Participante p) {
        GameSession partida = ubicacion.get(p);
        if (partida == null) {
            return Protocol.ESTADO_SALA;
        }
        // Someone in a game with no colour is a spectator.
        return partida.getColor(p) == Piedra.VACIA ? Protocol.ESTADO_MIRANDO : Protocol.ESTADO_JUGANDO;
    }

    private static Mensaje error(String texto) {
        return new Mensaje(Comando.ERROR, texto);
    }

    /**
     * Conecta el oyente y le envía el estado actual de la sala.
     */
    public synchronized void setOyente(SalaListener oyente) {
        this.oyente = oyente;
        avisarOyente();
    }

    /** Da por perdidas las partidas de los ausentes y para el planificador. */
    public void cerrar() {
        synchronized (this) {
            // The loop works on a copy, so darPorPerdida can change "ausentes" through
            // limpiarSiTerminada without breaking the iteration. Before each loss it checks that
            // the absence is still pending.
            for (Ausencia ausencia : new ArrayList<>(ausentes.values())) {
                if (ausentes.containsValue(ausencia)) {
                    darPorPerdida(ausencia);
                }
            }
            ausentes.clear();
        }
        // The scheduler is shut down outside the lock, so tasks waiting for the lock can finish
        // instead of blocking the shutdown.
        planificador.cerrar();
    }

    /**
     * Segundos que se espera a un jugador que pierde la conexión en una partida; con 0 o
     * menos no se le espera.
     */
    public synchronized void setPlazoReconexion(int segundos) {
        this.plazoReconexionS = segundos;
    }

    public RepositorioJugadores getRepositorio() {
        return repositorio;
    }

    public synchronized List<String> getNombresConectados() {
        return new ArrayList<>(conectados.keySet());
    }

    public synchronized List<BotResidente> getBots() {
        return new ArrayList<>(bots);
    }

    public synchronized List<GameSession> getPartidas() {
        return new ArrayList<>(partidas.values());
    }

    Planificador getPlanificador() {
        return planificador;
    }
}
