package es.prireren.go.client.gui;

import es.prireren.go.client.NivelIA;
import es.prireren.go.common.gui.BoardPanel;
import es.prireren.go.common.gui.Dialogo;
import es.prireren.go.common.gui.IconoPiedra;
import es.prireren.go.common.gui.IconoPrograma;
import es.prireren.go.common.gui.Sonidos;
import es.prireren.go.common.gui.Tarjeta;
import es.prireren.go.common.gui.Tema;
import es.prireren.go.common.gui.Textos;
import es.prireren.go.common.model.ControlTiempo;
import es.prireren.go.common.model.GameState;
import es.prireren.go.common.model.GoRules;
import es.prireren.go.common.model.Piedra;
import es.prireren.go.common.model.Point;
import es.prireren.go.common.model.Reloj;
import es.prireren.go.common.model.ResultadoJugada;
import es.prireren.go.common.model.Score;
import es.prireren.go.common.model.ScoreCalculator;
import es.prireren.go.common.protocol.Mensaje;
import es.prireren.go.common.protocol.Protocol;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/** Ventana de una partida en red en la que participa el cliente: jugando o mirando. */
public final class PartidaRedFrame extends JFrame implements PantallaCliente {

    // ---- medidas y cadencias ----

    /** Ancho preferido del panel lateral. */
    private static final int ANCHO_LATERAL = 300;

    /** Tamaño de los iconos de piedra de los jugadores y de los relojes. */
    private static final int ICONO = 18;

    /** Formato de la hora de cada mensaje del chat. */
    private static final DateTimeFormatter HORA = DateTimeFormatter.ofPattern("HH:mm");

    /** Pausa antes de que el modo automático acepte el recuento, para que se vean las marcas. */
    private static final int ESPERA_ACEPTAR_MS = 500;

    /** Cada cuánto se refresca el reloj en pantalla. */
    private static final int REFRESCO_RELOJ_MS = 200;

    /** Con esto o menos, el reloj se pone en rojo. */
    private static final long ALARMA_RELOJ_MS = 30_000;

    /** En los últimos segundos del tiempo se oye el tic-tac. */
    private static final int SEGUNDOS_TICTAC = 10;

    private static final Font FUENTE_RELOJ = new Font(Font.MONOSPACED, Font.BOLD, 24);

    // ---- partida ----

    private final ClienteGo cliente;

    /** La sala a la que se vuelve cuando termina la partida o se sale de ella. */
    private final SalaFrame sala;

    private final int id;

    private final String nombreNegras;

    private final String nombreBlancas;

    /** Color del cliente: VACIA si mira. */
    private final Piedra miColor;

    /** Estado de la partida: el que se edita y se pinta. */
    private GameState estado;

    /** Estados anteriores a cada jugada o pase: para deshacer. */
    private final Deque<GameState> anteriores = new ArrayDeque<>();

    /** ¿Hemos pedido deshacer y el rival aún no ha respondido? */
    private boolean deshacerPedido;

    /** ¿Nos lo ha pedido nuestro rival y aún no hemos concedido ni seguido jugando? */
    private boolean rivalPideDeshacer;

    /** Reloj local: cuenta entre las sincronizaciones que manda el servidor y es el que se pinta. */
    private final Reloj reloj;

    /** El tic-tac debe sonar una vez por segundo y el reloj se pinta muchas más: este marca cuál fue. */
    private long ultimoTictac = -1;

    /** Refresca los relojes en pantalla. */
    private final Timer temporizadorReloj = new Timer(REFRESCO_RELOJ_MS, e -> pintarRelojes());

    private final BoardPanel tablero;

    /** Lo que se ha marcado o se está marcando como muerto en el recuento. */
    private final Set<Point> muertas = new HashSet<>();

    private boolean aceptaNegras;

    private boolean aceptaBlancas;

    /** Texto del resultado final. */
    private String resultado = "";

    // ---- modo automático ----

    /** IA que juega en lugar del jugador en modo automático. */
    private final JugadorAutomatico ia;

    private boolean automatico;

    /** Número de la última jugada para la que la IA ya ha enviado movimiento: nunca dos veces la misma. */
    private int jugadaEnviada = -1;

    /** La IA marca los muertos una sola vez por recuento. */
    private boolean muertasMarcadas;

    /** Acepta el recuento como IA tras una breve pausa. */
    private final Timer temporizadorAceptar = new Timer(ESPERA_ACEPTAR_MS, e -> aceptarComoIA());

    // ---- componentes ----

    /** Nombre de cada jugador, con su piedra delante y una marca si ha aceptado el recuento. */
    private final JLabel lblJugadorNegras = Tema.texto("", Tema.NORMAL);

    private final JLabel lblJugadorBlancas = Tema.texto("", Tema.NORMAL);

    private final JLabel lblCapNegras = Tema.texto("0", Tema.NORMAL);

    private final JLabel lblCapBlancas = Tema.texto("0", Tema.NORMAL);

    private final JLabel lblRelojNegras = Tema.texto(" ", FUENTE_RELOJ);

    private final JLabel lblRelojBlancas = Tema.texto(" ", FUENTE_RELOJ);

    private final JLabel lblPeriodosNegras = Tema.texto(" ", Tema.PEQUENA);

    private final JLabel lblPeriodosBlancas = Tema.texto(" ", Tema.PEQUENA);

    private final JLabel lblTurnoTitulo = Tema.encabezado("");

    private final JLabel lblTurno = Tema.texto("", Tema.TITULO);

    private final JLabel lblPuntosTitulo = Tema.encabezado("");

    private final JLabel lblPuntos = Tema.texto("", Tema.NORMAL);

    private final JLabel lblMensaje = Tema.texto(" ", Tema.NORMAL);

    /** Chat y avisos de la partida: solo lectura. */
    private final JTextArea areaChat = new JTextArea();

    private final JTextField txtChat = Tema.campo(new JTextField());

    private final JButton btnPasar = Tema.boton("Pasar", Tema.BOTON);

    private final JButton btnAbandonar = Tema.boton("Abandonar", Tema.BOTON_ROJO);

    private final JButton btnAceptar = Tema.boton("Aceptar", Tema.BOTON_VERDE);

    private final JButton btnReanudar = Tema.boton("Reanudar", Tema.BOTON);

    private final JButton btnRevancha = Tema.boton("Revancha", Tema.BOTON_VERDE);

    private final JButton btnDeshacer = Tema.boton("Deshacer", Tema.BOTON);

    private boolean revanchaPedida;

    private final JButton btnVolver = Tema.boton("Volver a la sala", Tema.BOTON);

    private final JButton btnEnviar = Tema.boton("Enviar", Tema.BOTON);

    private final JCheckBox chkAutomatico = Tema.casilla(new JCheckBox("Modo autom\u00e1tico"));

    private final JComboBox<NivelIA> cmbNivel = Tema.combo(new JComboBox<>(NivelIA.values()));

    /** Sin modo automático y con la IA en nivel normal. */
    public PartidaRedFrame(ClienteGo cliente, SalaFrame sala, Mensaje start) {
        // Defaults: no automatic mode, normal AI level, and a 600 ms pause before the AI moves.
        this(cliente, sala, start, false, NivelIA.NORMAL, JugadorAutomatico.PAUSA_MS);
    }

    /**
     * @param automatico si la IA juega desde el principio (solo para jugadores).
     * @param pausaIaMs pausa de la IA antes de mover.
     */
    public PartidaRedFrame(ClienteGo cliente, SalaFrame sala, Mensaje start, boolean automatico, NivelIA nivel,
                           long pausaIaMs) {
        this.cliente = cliente;
        this.sala = sala;

        // Layout of the START message: 0 id, 3 and 4 the black and white names, 5 the role (a
        // stone colour or "ESPECTADOR"), 6 to 8 the time control, and 9 the handicap.
        id = start.getEntero(0);
        nombreNegras = start.getCampo(3);
        nombreBlancas = start.getCampo(4);
        String papel = start.getCampo(5);
        miColor = papel.equals(Protocol.ROL_ESPECTADOR) ? Piedra.VACIA : Piedra.valueOf(papel);

        // Field 1 is the board size and field 2 the komi. The handicap is field 9, which only
        // exists when the message has at least 10 fields; shorter messages mean no handicap (0).
        estado = new GameState(start.getEntero(1), start.getDecimal(2), start.getNumeroCampos() < 10 ? 0 : start.getEntero(9));

        /* Sin campos de tiempo, la partida no tiene límite. */
        reloj = new Reloj(start.getNumeroCampos() < 9 ? ControlTiempo.SIN_LIMITE
                : new ControlTiempo(start.getEntero(6), start.getEntero(7), start.getEntero(8)));

        tablero = new BoardPanel(estado);
        tablero.setListener(this::alPulsar);

        ia = new JugadorAutomatico(nivel, pausaIaMs, this::falloDeLaIA);
        /* Un espectador no puede jugar en automático. */
        this.automatico = automatico && esJugador();
        chkAutomatico.setSelected(this.automatico);
        cmbNivel.setSelectedItem(nivel);
        // The pause fires only once; each scheduling is done with restart().
        temporizadorAceptar.setRepeats(false);

        IconoPrograma.ponerEn(this);
        setTitle("Go en red - Partida " + id + ": " + nombreNegras + " contra " + nombreBlancas);
        JPanel raiz = new JPanel(new BorderLayout());
        raiz.setBackground(Tema.FONDO);
        raiz.add(tablero, BorderLayout.CENTER);
        raiz.add(crearLateral(), BorderLayout.EAST);
        setContentPane(raiz);

        btnPasar.addActionListener(e -> cliente.enviar(new Mensaje(Protocol.Comando.PASS)));
        btnAbandonar.addActionListener(e -> abandonar());
        btnAceptar.addActionListener(e -> cliente.enviar(new Mensaje(Protocol.Comando.ACCEPT)));
        btnReanudar.addActionListener(e -> cliente.enviar(new Mensaje(Protocol.Comando.RESUME)));
        btnRevancha.addActionListener(e -> pedirRevancha());
        btnDeshacer.addActionListener(e -> pulsarDeshacer());
        btnVolver.addActionListener(e -> volverALaSala());
        btnEnviar.addActionListener(e -> enviarChat());
        txtChat.addActionListener(e -> enviarChat());
        chkAutomatico.addActionListener(e -> setAutomatico(chkAutomatico.isSelected()));
        cmbNivel.addActionListener(e -> cambiarNivel((NivelIA) cmbNivel.getSelectedItem()));

        /* La X no cierra la partida: vuelve a la sala. */
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                volverALaSala();
            }
        });

        if (esJugador()) {
            // With a handicap, white plays first.
            anadirAviso("Partida " + id + ". Juegas con " + nombre(miColor).toLowerCase() + ". "
                    + (estado.getHandicap() == 0 ? "Empiezan las negras."
                    : "Las negras tienen " + estado.getHandicap() + " piedras de ventaja y empiezan las blancas."));
            if (this.automatico) {
                anadirAviso("Modo autom\u00e1tico: juega la IA (" + nivel + ").");
            }
        } else {
            anadirAviso("Partida " + id + ". Est\u00e1s mirando: " + nombreNegras + " (negras) contra " + nombreBlancas + " (blancas).");
        }
        if (reloj.getControl().tieneLimite()) {
            anadirAviso("Tiempo: " + reloj.getControl() + ".");
            // The refresh timer only runs when there is a time limit; without one pintarRelojes
            // would return at once anyway.
            temporizadorReloj.start();
        }
        actualizarVista();
        comprobarIA();

        setSize(1000, 760);
        setMinimumSize(new Dimension(820, 600));
        setLocationRelativeTo(null);
    }

    // ---- PantallaCliente ----

    @Override
    public void recibir(Mensaje m) {
        switch (m.getComando()) {
            case Protocol.Comando.MOVED -> aplicarJugada(Piedra.valueOf(m.getCampo(0)),
                    new Point(m.getEntero(1), m.getEntero(2)));
            case Protocol.Comando.PASSED -> aplicarPase(Piedra.valueOf(m.getCampo(0)));
            case Protocol.Comando.SCORING -> empezarRecuento();
            case Protocol.Comando.DEAD -> setMuertas(m.getLista(0));
            case Protocol.Comando.ACCEPTED -> aceptar(Piedra.valueOf(m.getCampo(0)));
            case Protocol.Comando.RESUMED -> reanudar();
            case Protocol.Comando.INVALID -> jugadaNoValida(ResultadoJugada.Tipo.valueOf(m.getCampo(0)));
            case Protocol.Comando.CLOCK -> ponerEnHora(m);
            case Protocol.Comando.UNDO -> {
                rivalPideDeshacer = true;
                anadirAviso(nombreDe(Piedra.valueOf(m.getCampo(0))) + " pide deshacer su \u00faltima jugada. Pulsa \u00ab"
                        + "Permitir deshacer\u00bb para concederlo o juega para seguir.");
            }
            case Protocol.Comando.UNDO_DECLINE -> {
                deshacerPedido = false;
                anadirAviso("Tu rival no ha permitido deshacer.");
            }
            case Protocol.Comando.UNDONE -> deshacerUltima(Piedra.valueOf(m.getCampo(0)));
            case Protocol.Comando.REMATCH -> anadirAviso(m.getCampo(0) + " quiere la revancha. Pulsa Revancha para aceptarla.");
            // Returns early so the rest of the method (updating the view and checking the AI) does
            // not run on a window that has just been disposed. The new window keeps the same
            // automatic mode and AI level.
            case Protocol.Comando.START -> {
                /* Empieza otra partida (la revancha): esta ventana se cierra. */
                dispose();
                sala.abrirOtraPartida(m, automatico, (NivelIA) cmbNivel.getSelectedItem());
                return;
            }
            case Protocol.Comando.AWAY -> anadirAviso(nombreDe(Piedra.valueOf(m.getCampo(0)))
                    + " ha perdido la conexi\u00f3n. Tiene " + m.getEntero(1) + " s para volver; si no, pierde la partida.");
            case Protocol.Comando.BACK -> anadirAviso(nombreDe(Piedra.valueOf(m.getCampo(0))) + " ha vuelto a la partida.");
            case Protocol.Comando.GAME_OVER -> terminar(Piedra.valueOf(m.getCampo(0)), m.getCampo(1),
                    m.getDecimal(2), m.getDecimal(3));
            case Protocol.Comando.CHAT -> anadirLinea(m.getCampo(0) + ": " + m.getResto(1));
            case Protocol.Comando.INFO -> anadirAviso(m.getResto(0));
            case Protocol.Comando.ERROR -> {
                mensaje("No se ha podido: " + m.getResto(0));
                // A server error may have rejected a rematch request, so the flag is cleared to
                // make the Revancha button usable again.
                revanchaPedida = false;
            }
            /* Las listas de la sala y los retos se le pasan a ella. */
            case Protocol.Comando.PLAYERS, Protocol.Comando.GAMES, Protocol.Comando.STATS, Protocol.Comando.CHALLENGE ->
                    sala.recibir(m);
            default -> {
            }
        }
        // Every incoming message refreshes the view and lets the AI react to the new state.
        actualizarVista();
        comprobarIA();
    }

    @Override
    public void dispose() {
        /* Se paran la IA y los temporizadores. */
        ia.cancelar();
        temporizadorAceptar.stop();
        temporizadorReloj.stop();
        super.dispose();
    }

    // ---- estado recibido del servidor ----

    /** Se ha caído la conexión y se está reconectando. */
    @Override
    public void reconectando() {
        anadirAviso("Se ha perdido la conexi\u00f3n con el servidor. Reconectando\u2026");
        mensaje("Sin conexi\u00f3n. Reconectando\u2026");
    }

    /** Reconectado: se vuelve a la sala. */
    @Override
    public void reconectado() {
        dispose();
        sala.reconectadoDesdeLaPartida(automatico, (NivelIA) cmbNivel.getSelectedItem());
    }

    /** Conexión perdida sin remedio: se avisa a la sala. */
    @Override
    public void conexionPerdida() {
        dispose();
        sala.conexionPerdida();
    }

    /** Aplica localmente la jugada que anuncia el servidor, guardando el estado anterior para deshacer. */
    private void aplicarJugada(Piedra color, Point p) {
        // The copy is pushed before the move is applied, so popping it in deshacerUltima restores
        // the position exactly as it was before this move. It is pushed even when the move turns
        // out to be invalid.
        anteriores.push(estado.copiar());
        int capturasAntes = estado.getCapturas(color);
        deshacerPedido = false;
        rivalPideDeshacer = false;
        ResultadoJugada r = GoRules.jugar(estado, color, p);
        if (!r.esValida()) {
            /* No debería llegar, pero si llega se avisa. */
            mensaje("Jugada recibida no v\u00e1lida (" + Mensajes.motivo(r.getTipo()) + ").");
        } else if (!r.getCapturadas().isEmpty()) {
            mensaje(nombreDe(color) + " captura " + r.getCapturadas().size() + " piedra(s).");
        } else {
            mensaje(" ");
        }
        // The sound is chosen by comparing the capture count before and after, not from the result
        // object. For example, going from 3 to 5 captures plays CAPTURA, and an unchanged count
        // plays PIEDRA.
        Sonidos.sonar(estado.getCapturas(color) > capturasAntes ? Sonidos.Efecto.CAPTURA : Sonidos.Efecto.PIEDRA);
    }

    private void aplicarPase(Piedra color) {
        anteriores.push(estado.copiar());
        deshacerPedido = false;
        rivalPideDeshacer = false;
        GoRules.pasar(estado, color);
        Sonidos.sonar(Sonidos.Efecto.PASE);
        anadirAviso(nombreDe(color) + " pasa.");
        mensaje(nombreDe(color) + " pasa.");
    }

    private void empezarRecuento() {
        muertas.clear();
        aceptaNegras = false;
        aceptaBlancas = false;
        muertasMarcadas = false;
        anadirAviso("Dos pases seguidos: empieza el recuento.");
        if (automatico) {
            mensaje("La IA est\u00e1 buscando los grupos muertos\u2026");
        } else if (esJugador()) {
            mensaje("Haz clic en los grupos muertos para marcarlos y pulsa \u00abAceptar\u00bb. "
                    + "Si no est\u00e1s de acuerdo, \u00abReanudar\u00bb.");
        } else {
            mensaje("Los jugadores est\u00e1n marcando los grupos muertos.");
        }
    }

    /** Lista completa de piedras muertas que manda el servidor: anula las aceptaciones. */
    private void setMuertas(List<List<String>> lista) {
        muertas.clear();
        for (List<String> par : lista) {
            muertas.add(new Point(Integer.parseInt(par.get(0)), Integer.parseInt(par.get(1))));
        }
        aceptaNegras = false;
        aceptaBlancas = false;
        /* En automático, cada cambio de marcas vuelve a programar la aceptación. */
        if (automatico && muertasMarcadas) {
            temporizadorAceptar.restart();
        }
    }

    private void aceptar(Piedra color) {
        if (color == Piedra.NEGRA) {
            aceptaNegras = true;
        } else {
            aceptaBlancas = true;
        }
        anadirAviso(nombreDe(color) + " acepta el recuento.");
    }

    private void reanudar() {
        GoRules.reanudar(estado);
        muertas.clear();
        aceptaNegras = false;
        aceptaBlancas = false;
        muertasMarcadas = false;
        /* Se cancela cualquier aceptación pendiente de la IA. */
        temporizadorAceptar.stop();
        anadirAviso("Se reanuda la partida.");
        mensaje("Se reanuda la partida.");
    }

    /** El resultado lo manda el servidor. */
    private void terminar(Piedra ganador, String motivo, double puntosNegras, double puntosBlancas) {
        reloj.parar();
        temporizadorReloj.stop();
        Sonidos.sonar(Sonidos.Efecto.FIN);
        /* Por puntos desde el recuento se cierra el recuento; si no, se termina con el ganador recibido. */
        boolean porPuntos = motivo.equals(Protocol.MOTIVO_PUNTOS);
        // Only a points result that arrives while the game is still in counting closes the count
        // with the local dead-stone marks. Any other end (resignation, time, disconnection, or
        // points outside counting) ends the game through GoRules.abandonar, given the colour
        // opposite to the winner.
        if (porPuntos && estado.getFase() == GameState.Fase.RECUENTO) {
            GoRules.finalizarRecuento(estado, muertas);
            resultado = textoPuntos(puntosNegras, puntosBlancas);
        } else {
            GoRules.abandonar(estado, ganador.opuesta());
            resultado = textoMotivo(motivo);
            tablero.quitarRecuento();
        }
        String quien = ganador == Piedra.VACIA ? "Empate" : "Gana " + nombreDe(ganador);
        anadirAviso("Partida terminada. " + quien + " (" + textoMotivo(motivo).toLowerCase() + ").");
        if (!esJugador()) {
            mensaje(quien + ".");
        } else if (ganador == Piedra.VACIA) {
            mensaje("Empate.");
        } else {
            mensaje(ganador == miColor ? "\u00a1Has ganado!" : "Has perdido.");
        }
    }

    /** En automático, una jugada rechazada apaga la IA; si no, se explica el motivo. */
    private void jugadaNoValida(ResultadoJugada.Tipo motivo) {
        if (automatico) {
            falloDeLaIA("La IA ha propuesto una jugada no v\u00e1lida (" + Mensajes.motivo(motivo) + ").");
        } else {
            mensaje(Mensajes.motivo(motivo));
        }
    }

    /**
     * En modo automático, pone a la IA a pensar si le toca jugar o marcar muertos. La jugada va ligada a su
     * número para descartarla si llega cuando la partida ya ha cambiado.
     */
    private void comprobarIA() {
        if (!automatico) {
            return;
        }
        switch (estado.getFase()) {
            case JUGANDO -> {
                int numero = estado.getNumeroJugada();
                // jugadaEnviada stops the AI from sending twice for the same move number. The
                // isPensando check stops it from starting a second search while one is still
                // running.
                if (estado.getTurno() == miColor && jugadaEnviada != numero && !ia.isPensando()) {
                    ia.pensar(estado.copiar(), jugada -> jugarComoIA(numero, jugada));
                }
            }
            case RECUENTO -> {
                if (!muertasMarcadas && !ia.isPensando()) {
                    ia.estimarMuertas(estado.copiar(), this::marcarComoIA);
                }
            }
            case TERMINADA -> {
                /* Partida terminada: nada más que hacer para la IA. */
                ia.cancelar();
                temporizadorAceptar.stop();
            }
            default -> {
            }
        }
    }

    /** Envía la jugada de la IA solo si la partida sigue en la misma jugada en que se pidió. */
    private void jugarComoIA(int numero, Optional<Point> jugada) {
        // The answer may arrive after the move number, turn, phase or mode has changed (an undo, a
        // move from the opponent, or automatic mode switched off). In those cases it is dropped
        // instead of being sent.
        if (!automatico || estado.getFase() != GameState.Fase.JUGANDO || estado.getTurno() != miColor
                || estado.getNumeroJugada() != numero) {
            comprobarIA();
            return;
        }
        jugadaEnviada = numero;
        if (jugada.isPresent()) {
            Point p = jugada.get();
            cliente.enviar(new Mensaje(Protocol.Comando.MOVE, String.valueOf(p.getX()), String.valueOf(p.getY())));
        } else {
            cliente.enviar(new Mensaje(Protocol.Comando.PASS));
        }
        actualizarVista();
    }

    /** Marca los grupos rivales que la IA estima muertos, una marca por grupo, y programa la aceptación. */
    private void marcarComoIA(Set<Point> estimadas) {
        if (!automatico || estado.getFase() != GameState.Fase.RECUENTO || muertasMarcadas) {
            comprobarIA();
            return;
        }
        muertasMarcadas = true;
        /* Solo grupos del rival que no estén ya marcados, y cada grupo una vez. */
        Piedra rival = miColor.opuesta();
        Set<Point> cubiertas = new HashSet<>();
        int grupos = 0;
        for (Point p : estimadas) {
            // cubiertas collects every stone of each group already sent, so a second estimated
            // stone in the same group does not produce another MARK. Stones the player already
            // marked, and stones that are not the opponent's, are skipped as well.
            if (estado.getTablero().get(p) == rival && !muertas.contains(p) && !cubiertas.contains(p)) {
                cubiertas.addAll(estado.getTablero().grupo(p).getPiedras());
                cliente.enviar(new Mensaje(Protocol.Comando.MARK, String.valueOf(p.getX()), String.valueOf(p.getY())));
                grupos++;
            }
        }
        mensaje(grupos == 0 ? "La IA no ve grupos muertos del rival y acepta el recuento."
                : "La IA marca " + grupos + (grupos == 1 ? " grupo muerto" : " grupos muertos") + " del rival y acepta.");
        /* Se acepta tras una pausa, para que se vean las marcas. */
        temporizadorAceptar.restart();
    }

    /** Acepta el recuento si sigue en él y aún no se ha aceptado. */
    private void aceptarComoIA() {
        // This is checked again when the timer fires, because the phase or the marks may have
        // changed during the pause.
        if (automatico && estado.getFase() == GameState.Fase.RECUENTO && muertasMarcadas && !haAceptado(miColor)) {
            cliente.enviar(new Mensaje(Protocol.Comando.ACCEPT));
        }
    }

    // ---- modo automático: activar y desactivar ----

    /** Solo un jugador puede activarlo o desactivarlo. */
    private void setAutomatico(boolean activo) {
        if (activo == automatico || !esJugador()) {
            return;
        }
        automatico = activo;
        chkAutomatico.setSelected(activo);
        if (activo) {
            anadirAviso("Modo autom\u00e1tico activado: juega la IA (" + ia.getNivel() + ").");
        } else {
            /* Lo que se estaba pensando ya no sirve de nada, ni la pausa para enviarlo. */
            ia.cancelar();
            temporizadorAceptar.stop();
            muertasMarcadas = false;
            // Resetting to -1 lets the AI play the current move number again when it is switched
            // back on.
            jugadaEnviada = -1;
            anadirAviso("Modo autom\u00e1tico desactivado: vuelves a jugar t\u00fa.");
        }
        actualizarVista();
        comprobarIA();
    }

    private void cambiarNivel(NivelIA nivel) {
        if (nivel == ia.getNivel()) {
            return;
        }
        ia.setNivel(nivel);
        if (automatico) {
            anadirAviso("Nivel de la IA: " + nivel + ".");
        }
        comprobarIA();
    }

    /** Un fallo de la IA apaga el modo automático. */
    private void falloDeLaIA(String texto) {
        setAutomatico(false);
        mensaje(texto + " Modo autom\u00e1tico desactivado.");
    }

    // ---- entrada ----

    private void alPulsar(Point p) {
        if (!esJugador()) {
            return;
        }
        switch (estado.getFase()) {
            case JUGANDO -> {
                if (automatico) {
                    mensaje("Est\u00e1 jugando la IA: desactiva el modo autom\u00e1tico para jugar t\u00fa.");
                } else if (estado.getTurno() != miColor) {
                    mensaje(Mensajes.motivo(ResultadoJugada.Tipo.NO_ES_TU_TURNO));
                } else {
                    cliente.enviar(new Mensaje(Protocol.Comando.MOVE, String.valueOf(p.getX()), String.valueOf(p.getY())));
                }
            }
            case RECUENTO -> {
                if (estado.getTablero().get(p) != Piedra.VACIA) {
                    cliente.enviar(new Mensaje(Protocol.Comando.MARK, String.valueOf(p.getX()), String.valueOf(p.getY())));
                }
            }
            default -> {
            }
        }
    }

    private void abandonar() {
        if (Dialogo.confirmar(this, "Abandonar", "\u00bfSeguro que quieres abandonar? Perder\u00e1s la partida.",
                "Abandonar", "Seguir jugando")) {
            cliente.enviar(new Mensaje(Protocol.Comando.RESIGN));
        }
    }

    /** El mismo botón sirve para pedir deshacer y para permitirlo cuando lo pide el rival. */
    private void pulsarDeshacer() {
        // The same UNDO command both asks for an undo and grants one. Only when the opponent has
        // not asked does it count as our own request.
        if (!rivalPideDeshacer) {
            deshacerPedido = true;
        }
        rivalPideDeshacer = false;
        cliente.enviar(new Mensaje(Protocol.Comando.UNDO));
        actualizarVista();
    }

    /** El servidor confirma el deshacer: se vuelve al estado anterior. */
    private void deshacerUltima(Piedra color) {
        // A confirmation with no saved state (for example, for a move made before this window was
        // opened) is ignored.
        if (anteriores.isEmpty()) {
            return;
        }
        estado = anteriores.pop();
        deshacerPedido = false;
        rivalPideDeshacer = false;
        /* El número de jugada vuelve atrás: la IA puede volver a jugarlo. */
        jugadaEnviada = -1;
        anadirAviso("Se ha deshecho la \u00faltima jugada de " + nombreDe(color) + ".");
        mensaje("Jugada deshecha.");
    }

    /** La nueva partida llega como {@link Protocol.Comando#START}. */
    private void pedirRevancha() {
        revanchaPedida = true;
        cliente.enviar(new Mensaje(Protocol.Comando.REMATCH));
        actualizarVista();
    }

    private void volverALaSala() {
        if (estado.getFase() != GameState.Fase.TERMINADA) {
            /* Un jugador que sale sin terminar la pierde por abandono: se le pregunta antes. Quien mira sale sin más. */
            if (esJugador() && !Dialogo.confirmar(this, "Volver a la sala",
                    "La partida no ha terminado: si sales, la pierdes por abandono.", "Salir y abandonar", "Seguir jugando")) {
                return;
            }
            // LEAVE is only sent while the game is unfinished. Leaving after the end just closes
            // the window.
            cliente.enviar(new Mensaje(Protocol.Comando.LEAVE));
        }
        dispose();
        sala.volverDeLaPartida();
    }

    private void enviarChat() {
        String texto = txtChat.getText().trim();
        if (texto.isEmpty()) {
            return;
        }
        /* Aquí no se pinta: se pinta al recibir el CHAT. */
        cliente.enviar(new Mensaje(Protocol.Comando.CHAT, texto));
        txtChat.setText("");
    }

    // ---- vista ----

    private void actualizarVista() {
        GameState.Fase fase = estado.getFase();
        // Only a player can have the turn. A spectator has VACIA as its colour, and that never
        // matches the player whose turn it is.
        boolean miTurno = esJugador() && fase == GameState.Fase.JUGANDO && estado.getTurno() == miColor;
        boolean turnoDeLaIA = miTurno && automatico;

        /* En el recuento, muertos y territorio se recalculan en cada actualización. */
        if (fase == GameState.Fase.RECUENTO) {
            // Territory is recalculated from the current marks on every refresh, so each DEAD
            // message is reflected straight away.
            tablero.setRecuento(muertas, ScoreCalculator.territorio(estado.getTablero(), muertas));
        } else if (fase == GameState.Fase.JUGANDO) {
            /* De vuelta al juego, se quitan las marcas del recuento. */
            tablero.quitarRecuento();
        }

        /* La piedra fantasma solo se enseña cuando juegas tú. */
        tablero.setColorFantasma(miTurno && !automatico ? miColor : Piedra.VACIA);

        tablero.setEstado(estado);

        switch (fase) {
            case JUGANDO -> {
                lblTurnoTitulo.setText(turnoDeLaIA ? "TURNO \u00b7 LA IA EST\u00c1 PENSANDO\u2026"
                        : miTurno ? "TURNO \u00b7 TE TOCA" : "TURNO");
                lblTurno.setText(nombreDe(estado.getTurno()));
                lblTurno.setIcon(new IconoPiedra(estado.getTurno(), 24));
            }
            case RECUENTO -> {
                lblTurnoTitulo.setText("FASE");
                lblTurno.setText("Recuento");
                lblTurno.setIcon(null);
            }
            case TERMINADA -> {
                Piedra g = estado.getGanador();
                lblTurnoTitulo.setText("GANADOR");
                lblTurno.setText(g == Piedra.VACIA ? "Empate" : nombreDe(g));
                lblTurno.setIcon(g == Piedra.VACIA ? null : new IconoPiedra(g, 24));
            }
            default -> {
            }
        }
        lblTurno.setIconTextGap(10);
        boolean enRecuento = fase == GameState.Fase.RECUENTO;
        lblJugadorNegras.setText(textoJugador(Piedra.NEGRA) + (enRecuento && aceptaNegras ? "  \u2713" : ""));
        lblJugadorBlancas.setText(textoJugador(Piedra.BLANCA) + (enRecuento && aceptaBlancas ? "  \u2713" : ""));
        lblCapNegras.setText(String.valueOf(estado.getCapturas(Piedra.NEGRA)));
        lblCapBlancas.setText(String.valueOf(estado.getCapturas(Piedra.BLANCA)));

        pintarRelojes();

        if (enRecuento) {
            Score provisional = ScoreCalculator.calcular(estado.getTablero(), muertas, estado.getKomi());
            lblPuntosTitulo.setText("PUNTUACI\u00d3N PROVISIONAL");
            lblPuntos.setText(html(textoPuntos(provisional.getNegras(), provisional.getBlancas())));
        } else if (fase == GameState.Fase.TERMINADA) {
            lblPuntosTitulo.setText("RESULTADO");
            lblPuntos.setText(html(resultado));
        } else {
            lblPuntosTitulo.setText("KOMI");
            lblPuntos.setText(html(Protocol.formatearDecimal(estado.getKomi()) + " puntos para las blancas"));
        }

        // For a spectator this reads the white flag, but the result is only used together with
        // esJugador().
        boolean yaAcepte = miColor == Piedra.NEGRA ? aceptaNegras : aceptaBlancas;
        /* En automático pasa la IA, no el botón. */
        activar(btnPasar, miTurno && !automatico, Tema.BOTON);
        activar(btnAbandonar, esJugador() && fase != GameState.Fase.TERMINADA, Tema.BOTON_ROJO);
        activar(btnAceptar, esJugador() && enRecuento && !yaAcepte, Tema.BOTON_VERDE);
        activar(btnReanudar, esJugador() && enRecuento, Tema.BOTON);
        activar(btnRevancha, esJugador() && fase == GameState.Fase.TERMINADA && !revanchaPedida, Tema.BOTON_VERDE);
        /* Se pide cuando es el turno del rival, que es cuando una jugada de la que te arrepientes ya está hecha. */
        boolean puedoPedir = esJugador() && !automatico && fase == GameState.Fase.JUGANDO
                && !anteriores.isEmpty() && estado.getTurno() != miColor && !deshacerPedido;
        // && binds tighter than ||. The button is enabled either to grant an undo the opponent
        // asked for (only while playing) or to ask for one under the puedoPedir rules.
        activar(btnDeshacer, rivalPideDeshacer && fase == GameState.Fase.JUGANDO || puedoPedir,
                rivalPideDeshacer ? Tema.BOTON_VERDE : Tema.BOTON);
        btnDeshacer.setText(rivalPideDeshacer ? "Permitir deshacer" : deshacerPedido ? "Deshacer pedido" : "Deshacer");
        btnRevancha.setText(revanchaPedida ? "Revancha pedida" : "Revancha");
    }

    /** Sincroniza el reloj local con el que manda el servidor. */
    private void ponerEnHora(Mensaje m) {
        // Each array holds, in order, three values for one colour, as fields 1 to 3 for black and
        // 4 to 6 for white. Field 0 is the colour whose clock is running.
        reloj.sincronizar(Piedra.valueOf(m.getCampo(0)),
                new long[]{Long.parseLong(m.getCampo(1)), m.getEntero(2), Long.parseLong(m.getCampo(3))},
                new long[]{Long.parseLong(m.getCampo(4)), m.getEntero(5), Long.parseLong(m.getCampo(6))});
    }

    private void pintarRelojes() {
        if (!reloj.getControl().tieneLimite()) {
            return;
        }
        pintarReloj(Piedra.NEGRA, lblRelojNegras, lblPeriodosNegras);
        pintarReloj(Piedra.BLANCA, lblRelojBlancas, lblPeriodosBlancas);
    }

    private void pintarReloj(Piedra color, JLabel lblReloj, JLabel lblPeriodos) {
        boolean byoyomi = reloj.estaEnByoyomi(color);
        long restante = reloj.getRestanteMs(color);
        lblReloj.setText(Textos.reloj(restante));

        /* Debajo del reloj se dice en qué tramo está. */
        int periodos = reloj.getPeriodos(color);
        if (reloj.haCaido(color)) {
            lblPeriodos.setText("SIN TIEMPO");
        } else if (byoyomi) {
            lblPeriodos.setText(periodos == 1 ? "\u00daLTIMO PERIODO" : "BYO-YOMI \u00b7 QUEDAN " + periodos);
        } else {
            lblPeriodos.setText(periodos == 0 ? " " : "+ " + periodos + "x" + reloj.getControl().getByoyomiS() + " s");
        }

        /* En rojo en byo-yomi, sin tiempo o con poco tiempo restante. */
        boolean alarma = byoyomi || reloj.haCaido(color) || restante <= ALARMA_RELOJ_MS;
        boolean corre = reloj.getEnMarcha() == color;
        if (corre && color == miColor) {
            // Ticking only counts as the last stretch when the clock is already in byo-yomi or
            // there are no byo-yomi periods after the main time.
            tictac(restante, byoyomi || reloj.getPeriodos(color) == 0);
        }
        lblReloj.setForeground(alarma ? Tema.ERROR : corre ? Tema.TEXTO : Tema.TEXTO_SUAVE);
        lblPeriodos.setForeground(alarma ? Tema.ERROR : Tema.TEXTO_SUAVE);
    }

    /** Tic-tac en los últimos segundos del último tramo, solo en el reloj propio. */
    private void tictac(long restanteMs, boolean ultimoTramo) {
        /* Segundos restantes, redondeando hacia arriba: suena una vez por segundo. */
        long segundo = (restanteMs + 999) / 1000;
        if (ultimoTramo && segundo <= SEGUNDOS_TICTAC && segundo > 0 && segundo != ultimoTictac) {
            ultimoTictac = segundo;
            Sonidos.sonar(Sonidos.Efecto.TICTAC);
        }
    }

    private Tarjeta crearRelojes() {
        lblRelojNegras.setIcon(new IconoPiedra(Piedra.NEGRA, ICONO));
        lblRelojBlancas.setIcon(new IconoPiedra(Piedra.BLANCA, ICONO));
        lblRelojNegras.setIconTextGap(8);
        lblRelojBlancas.setIconTextGap(8);

        Tarjeta relojes = new Tarjeta();
        relojes.add(filaDosColumnas(lblRelojNegras, lblRelojBlancas));
        relojes.add(Box.createVerticalStrut(2));
        relojes.add(filaDosColumnas(lblPeriodosNegras, lblPeriodosBlancas));

        /* Sin reloj no asoma: no hay nada que contar. */
        relojes.setVisible(reloj.getControl().tieneLimite());
        return relojes;
    }

    private JPanel crearLateral() {
        lblMensaje.setForeground(Tema.TEXTO_SUAVE);

        Tarjeta jugadores = new Tarjeta();
        jugadores.add(filaDosColumnas(Tema.encabezado("Jugadores"), Tema.encabezado("Capturas")));
        jugadores.add(Box.createVerticalStrut(6));
        lblJugadorNegras.setIcon(new IconoPiedra(Piedra.NEGRA, ICONO));
        lblJugadorBlancas.setIcon(new IconoPiedra(Piedra.BLANCA, ICONO));
        lblJugadorNegras.setIconTextGap(8);
        lblJugadorBlancas.setIconTextGap(8);
        jugadores.add(filaDosColumnas(lblJugadorNegras, lblCapNegras));
        jugadores.add(Box.createVerticalStrut(4));
        jugadores.add(filaDosColumnas(lblJugadorBlancas, lblCapBlancas));

        Tarjeta turno = new Tarjeta();
        turno.add(lblTurnoTitulo);
        turno.add(Box.createVerticalStrut(6));
        turno.add(lblTurno);

        Tarjeta puntos = new Tarjeta();
        puntos.add(lblPuntosTitulo);
        puntos.add(Box.createVerticalStrut(6));
        puntos.add(lblPuntos);

        JPanel arriba = new JPanel();
        arriba.setLayout(new BoxLayout(arriba, BoxLayout.Y_AXIS));
        arriba.setOpaque(false);
        JComponent[] componentes = {jugadores, crearRelojes(), turno, puntos, lblMensaje};
        for (JComponent c : componentes) {
            c.setAlignmentX(Component.LEFT_ALIGNMENT);
            arriba.add(c);
            // The gap is added only after visible cards, so a hidden clock card does not leave an
            // empty space.
            if (c.isVisible()) {
                arriba.add(Box.createVerticalStrut(10));
            }
        }

        JPanel botones = new JPanel(new GridLayout(0, 2, 8, 8));
        botones.setOpaque(false);
        botones.add(btnPasar);
        botones.add(btnAbandonar);
        botones.add(btnAceptar);
        botones.add(btnReanudar);
        botones.add(btnDeshacer);
        botones.add(btnRevancha);
        botones.setVisible(esJugador());

        JPanel filaIA = new JPanel(new BorderLayout(8, 0));
        filaIA.setOpaque(false);
        filaIA.add(chkAutomatico, BorderLayout.WEST);
        filaIA.add(cmbNivel, BorderLayout.CENTER);
        filaIA.setVisible(esJugador());

        JPanel abajo = new JPanel(new BorderLayout(0, 8));
        abajo.setOpaque(false);
        abajo.add(filaIA, BorderLayout.NORTH);
        abajo.add(botones, BorderLayout.CENTER);
        abajo.add(btnVolver, BorderLayout.SOUTH);

        JPanel lateral = new JPanel(new BorderLayout(0, 10));
        lateral.setBackground(Tema.FONDO);
        lateral.setBorder(new EmptyBorder(16, 4, 16, 16));
        lateral.setPreferredSize(new Dimension(ANCHO_LATERAL, 0));
        lateral.add(arriba, BorderLayout.NORTH);
        lateral.add(crearChat(), BorderLayout.CENTER);
        lateral.add(abajo, BorderLayout.SOUTH);
        return lateral;
    }

    private Tarjeta crearChat() {
        areaChat.setEditable(false);
        areaChat.setLineWrap(true);
        areaChat.setWrapStyleWord(true);
        areaChat.setBackground(Tema.CAMPO);
        areaChat.setForeground(Tema.TEXTO);
        areaChat.setFont(Tema.NORMAL.deriveFont(13f));
        areaChat.setBorder(new EmptyBorder(6, 8, 6, 8));
        JScrollPane desplazamiento = Tema.desplazamiento(areaChat);

        JPanel envio = new JPanel(new BorderLayout(8, 0));
        envio.setOpaque(false);
        envio.add(txtChat, BorderLayout.CENTER);
        envio.add(btnEnviar, BorderLayout.EAST);

        Tarjeta chat = new Tarjeta();
        chat.setLayout(new BorderLayout(0, 8));
        chat.add(Tema.encabezado("Chat de la partida"), BorderLayout.NORTH);
        chat.add(desplazamiento, BorderLayout.CENTER);
        chat.add(envio, BorderLayout.SOUTH);
        return chat;
    }

    /** Dos elementos en los extremos de una fila. */
    private static JPanel filaDosColumnas(JComponent izquierda, JComponent derecha) {
        JPanel fila = new JPanel(new BorderLayout());
        fila.setOpaque(false);
        fila.add(izquierda, BorderLayout.WEST);
        fila.add(derecha, BorderLayout.EAST);
        fila.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Capping the height at the preferred size stops BoxLayout from stretching the row
        // vertically.
        fila.setMaximumSize(new Dimension(Integer.MAX_VALUE, fila.getPreferredSize().height));
        return fila;
    }

    private static void activar(JButton b, boolean activo, Color color) {
        b.setEnabled(activo);
        b.setBackground(activo ? color : Tema.BOTON_APAGADO);
    }

    private void mensaje(String texto) {
        lblMensaje.setText(html(texto));
    }

    /** Un aviso del propio juego, con una marca para que se distinga de lo que escribe un jugador. */
    private void anadirAviso(String texto) {
        anadirLinea("\u00b7 " + texto);
    }

    /** Con la hora delante. */
    private void anadirLinea(String linea) {
        // The line break is added before each new line rather than after it, so the text never
        // starts or ends with an empty line.
        if (areaChat.getDocument().getLength() > 0) {
            areaChat.append("\n");
        }
        areaChat.append("[" + LocalTime.now().format(HORA) + "] " + linea);
        areaChat.setCaretPosition(areaChat.getDocument().getLength());
    }

    private static String html(String texto) {
        return "<html><div style='width:240px'>" + texto + "</div></html>";
    }

    /** A tu propio nombre se le añade «(tú)» y, en automático, la IA. */
    private String textoJugador(Piedra color) {
        if (color != miColor) {
            return nombreDe(color);
        }
        return nombreDe(color) + (automatico ? " (t\u00fa \u00b7 IA)" : " (t\u00fa)");
    }

    /** Nombre del jugador que lleva ese color. */
    private String nombreDe(Piedra color) {
        return color == Piedra.NEGRA ? nombreNegras : nombreBlancas;
    }

    private static String nombre(Piedra color) {
        return switch (color) {
            case NEGRA -> "Negras";
            case BLANCA -> "Blancas";
            case VACIA -> "Nadie";
        };
    }

    /** Puntos de cada color, en dos líneas HTML. */
    private static String textoPuntos(double negras, double blancas) {
        return "Negras " + Protocol.formatearDecimal(negras) + "<br>Blancas " + Protocol.formatearDecimal(blancas);
    }

    private static String textoMotivo(String motivo) {
        return switch (motivo) {
            case Protocol.MOTIVO_PUNTOS -> "Por puntos";
            case Protocol.MOTIVO_ABANDONO -> "Por abandono";
            case Protocol.MOTIVO_TIEMPO -> "Por tiempo";
            default -> "Por desconexi\u00f3n";
        };
    }

    // ---- consultas ----

    Reloj getReloj() {
        return reloj;
    }

    /** Pulsa el botón de deshacer como lo haría el usuario. */
    void pulsarBotonDeshacer() {
        // doClick fires the same listener as a real click, including sending UNDO.
        btnDeshacer.doClick();
    }

    boolean isDeshacerActivo() {
        return btnDeshacer.isEnabled();
    }

    String getTextoReloj(Piedra color) {
        return color == Piedra.NEGRA ? lblRelojNegras.getText() : lblRelojBlancas.getText();
    }

    /** ¿Estoy jugando o estoy mirando? */
    public boolean esJugador() {
        return miColor != Piedra.VACIA;
    }

    public GameState getEstado() {
        return estado;
    }

    public Piedra getMiColor() {
        return miColor;
    }

    public Set<Point> getMuertas() {
        // Returns a copy, so callers cannot change the local dead-stone marks.
        return Set.copyOf(muertas);
    }

    /** ¿Ha aceptado ese color el recuento? */
    public boolean haAceptado(Piedra color) {
        return color == Piedra.NEGRA ? aceptaNegras : aceptaBlancas;
    }

    public boolean isAutomatico() {
        return automatico;
    }

    /** ¿Está la IA pensando una jugada o los grupos muertos? */
    public boolean isIAPensando() {
        return ia.isPensando();
    }

    /** Activa o desactiva el modo automático igual que la casilla. */
    void setModoAutomatico(boolean activo) {
        setAutomatico(activo);
    }
}
