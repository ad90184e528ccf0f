/*
 * Swing window for a local Go game, either between two people or against the AI, which plays the
 * colour held in colorIA. Board clicks reach alPulsar, which routes them by phase to jugar or
 * marcarGrupo. Each change of state ends in actualizarVista, which rebuilds the side panel from
 * GameState, and usually in comprobarIA, which asks JugadorAutomatico for a move or for dead
 * groups. AI answers carry the move number they were asked for, so late answers are dropped. A
 * separate Analista works per move number and feeds the win-probability bar, the territory overlay
 * and the hint.
 */
package es.prireren.go.client.gui;

import es.prireren.go.client.NivelIA;
import es.prireren.go.common.gui.Analista;
import es.prireren.go.common.gui.BarraProbabilidad;
import es.prireren.go.common.gui.BoardPanel;
import es.prireren.go.common.gui.Dialogo;
import es.prireren.go.common.gui.IconoPiedra;
import es.prireren.go.common.gui.IconoPrograma;
import es.prireren.go.common.gui.Preferencias;
import es.prireren.go.common.gui.Sonidos;
import es.prireren.go.common.gui.Tarjeta;
import es.prireren.go.common.gui.Tema;
import es.prireren.go.common.ia.Analisis;
import es.prireren.go.common.model.Board;
import es.prireren.go.common.model.GameState;
import es.prireren.go.common.model.GoRules;
import es.prireren.go.common.model.Piedra;
import es.prireren.go.common.model.Point;
import es.prireren.go.common.model.ResultadoJugada;
import es.prireren.go.common.model.Score;
import es.prireren.go.common.model.ScoreCalculator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Mesa de juego para una partida local: entre dos personas en el mismo equipo, o contra la IA,
 * que maneja uno de los colores.
 */
public final class PartidaLocalFrame extends JFrame {

    /**
     * Used only by main; the constructors take size and komi as arguments.
     */
    private static final int TAMANO = 9;
    private static final double KOMI = 7.5;

    /** Ancho fijo del panel lateral. */
    private static final int ANCHO_LATERAL = 240;

    /**
     * Size handed to IconoPiedra for the capture rows; the turn label uses 24 instead.
     */
    private static final int ICONO = 18;

    /**
     * Handed to the Analista when it is constructed.
     */
    private static final long TIEMPO_ANALISIS_MS = 700;

    /**
     * The one live game; the AI and the analyst are handed estado.copiar() rather than this
     * object, and moves are applied to it only from this class.
     */
    private final GameState estado;
    private final BoardPanel tablero;
    /**
     * Points marked dead during RECUENTO; they feed the territory overlay, the provisional score
     * and finalizarRecuento. Cleared whenever counting starts or the game resumes.
     */
    private final Set<Point> muertas = new HashSet<>();
    /**
     * Text for the RESULTADO card once finished: either "Por abandono" or the score text with a
     * <br> between the two colours.
     */
    private String resultado = "";

    /**
     * Piedra.VACIA means no AI: both colours are human.
     */
    private final Piedra colorIA;
    /**
     * Created even in a two-human game; hayIA() keeps it from being asked for moves there.
     */
    private final JugadorAutomatico ia;
    /** El programa ya ha opinado sobre los muertos: no pensar otra vez sobre lo mismo. */
    private boolean muertasPropuestas;

    private final JLabel lblTurnoTitulo = Tema.encabezado("");
    private final JLabel lblTurno = Tema.texto("", Tema.TITULO);
    private final JLabel lblCapNegras = Tema.texto("0", Tema.NORMAL);
    private final JLabel lblCapBlancas = Tema.texto("0", Tema.NORMAL);
    private final JLabel lblPuntosTitulo = Tema.encabezado("");
    private final JLabel lblPuntos = Tema.texto("", Tema.NORMAL);
    private final JLabel lblMensaje = Tema.texto("", Tema.NORMAL);

    private final JButton btnPasar = Tema.boton("Pasar", Tema.BOTON);
    private final JButton btnAbandonar = Tema.boton("Abandonar", Tema.BOTON_ROJO);
    private final JButton btnAceptar = Tema.boton("Aceptar recuento", Tema.BOTON_VERDE);
    private final JButton btnReanudar = Tema.boton("Reanudar partida", Tema.BOTON);
    private final JButton btnPista = Tema.boton("Pista", Tema.BOTON);

    private final JCheckBox chkTerritorio = Tema.casilla(new JCheckBox("Territorio estimado"));
    private final JCheckBox chkSonido = Tema.casilla(new JCheckBox("Sonido"));
    private final JCheckBox chkCoordenadas = Tema.casilla(new JCheckBox("Coordenadas"));
    private final BarraProbabilidad barra = new BarraProbabilidad();
    private final Analista analista = new Analista(TIEMPO_ANALISIS_MS);
    /**
     * Latest analysis received; it may belong to an earlier move, so readers compare
     * getNumeroJugada with the state first.
     */
    private Analisis analisis;
    /** Jugada para la que se está analizando ya (evita pedirlo dos veces). */
    private int jugadaEnAnalisis = -1;
    /** Pedir pista encola el análisis: el resultado llega después y hay que dárselo al jugador. */
    private boolean pistaPedida;

    /**
     * Two-human game: colorIA is VACIA, so the level passed here has no effect on play.
     */
    public PartidaLocalFrame(int tamano, double komi) {
        this(tamano, komi, Piedra.VACIA, NivelIA.NORMAL, JugadorAutomatico.PAUSA_MS);
    }

    public PartidaLocalFrame(int tamano, double komi, Piedra colorIA, NivelIA nivel) {
        this(tamano, komi, colorIA, nivel, JugadorAutomatico.PAUSA_MS);
    }

    /**
     * Package-private overload that lets the pause handed to JugadorAutomatico be chosen; the
     * public constructors use PAUSA_MS. It ends with actualizarVista and then comprobarIA, so when
     * the AI holds black it starts thinking at once.
     */
    PartidaLocalFrame(int tamano, double komi, Piedra colorIA, NivelIA nivel, long pausaMs) {
        super(colorIA == Piedra.VACIA
                ? "Go - partida local" : "Go - contra la IA (" + nivel + ")");
        IconoPrograma.ponerEn(this);

        this.colorIA = colorIA;
        // AI failures arrive as text through falloDeLaIA and are shown as a message.
        this.ia = new JugadorAutomatico(nivel, pausaMs, this::falloDeLaIA);
        this.estado = new GameState(tamano, komi);
        this.tablero = new BoardPanel(estado);
        tablero.setListener(this::alPulsar);

        btnPasar.addActionListener(e -> pasar());
        btnAbandonar.addActionListener(e -> abandonar());
        btnAceptar.addActionListener(e -> aceptarRecuento());
        btnReanudar.addActionListener(e -> reanudar());
        btnPista.addActionListener(e -> pedirPista());
        // Each checkbox starts from the stored preferences and writes back on every toggle;
        // toggling territory only repaints from the current analysis, it does not request a new
        // one.
        chkTerritorio.setSelected(Preferencias.get().isTerritorio());
        chkTerritorio.addActionListener(e -> {
            Preferencias.get().setTerritorio(chkTerritorio.isSelected());
            mostrarAnalisis();
        });
        chkSonido.setSelected(Preferencias.get().isSonido());
        chkSonido.addActionListener(e -> Preferencias.get().setSonido(chkSonido.isSelected()));
        chkCoordenadas.setSelected(Preferencias.get().isCoordenadas());
        chkCoordenadas.addActionListener(e -> {
            Preferencias.get().setCoordenadas(chkCoordenadas.isSelected());
            tablero.setCoordenadas(chkCoordenadas.isSelected());
        });
        btnPista.setToolTipText("La IA marca en verde la jugada que haría ella");

        setLayout(new BorderLayout());
        add(tablero, BorderLayout.CENTER);
        add(crearLateral(), BorderLayout.EAST);

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setMinimumSize(new Dimension(600, 450));
        setLocationRelativeTo(null);

        if (hayIA()) {
            // The human plays the opposite of colorIA.
            mensaje("Juegas con " + nombre(colorIA.opuesta()).toLowerCase()
                    + " contra la IA (" + nivel + "). Empiezan las negras.");
        } else {
            mensaje("Empiezan las negras. Haz clic en una intersección para jugar.");
        }
        actualizarVista();
        comprobarIA();
    }

    /**
     * Starts a 9x9 two-human game with komi 7.5, and switches the close operation to EXIT_ON_CLOSE
     * so that closing this window ends the program.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            PartidaLocalFrame ventana = new PartidaLocalFrame(TAMANO, KOMI);
            ventana.setDefaultCloseOperation(EXIT_ON_CLOSE);
            ventana.setVisible(true);
        });
    }

    /**
     * Builds the side column in a vertical BoxLayout; width 0 in the preferred size leaves the
     * height to the frame.
     */
    private JPanel crearLateral() {
        JPanel lateral = new JPanel();
        lateral.setLayout(new BoxLayout(lateral, BoxLayout.Y_AXIS));
        lateral.setBackground(Tema.FONDO);
        lateral.setBorder(new EmptyBorder(16, 4, 16, 16));
        lateral.setPreferredSize(new Dimension(ANCHO_LATERAL, 0));

        lblMensaje.setForeground(Tema.TEXTO_SUAVE);

        Tarjeta turno = new Tarjeta();
        turno.add(lblTurnoTitulo);
        turno.add(Box.createVerticalStrut(6));
        turno.add(lblTurno);

        Tarjeta capturas = new Tarjeta();
        capturas.add(Tema.encabezado("Capturas"));
        capturas.add(Box.createVerticalStrut(6));
        capturas.add(filaCapturas(Piedra.NEGRA, lblCapNegras));
        capturas.add(Box.createVerticalStrut(4));
        capturas.add(filaCapturas(Piedra.BLANCA, lblCapBlancas));

        Tarjeta puntos = new Tarjeta();
        puntos.add(lblPuntosTitulo);
        puntos.add(Box.createVerticalStrut(6));
        puntos.add(lblPuntos);

        Tarjeta probabilidad = new Tarjeta();
        probabilidad.add(Tema.encabezado("Qui\u00e9n va ganando"));
        probabilidad.add(Box.createVerticalStrut(6));
        barra.setAlignmentX(LEFT_ALIGNMENT);
        probabilidad.add(barra);
        probabilidad.add(Box.createVerticalStrut(6));
        chkTerritorio.setAlignmentX(LEFT_ALIGNMENT);
        probabilidad.add(chkTerritorio);
        JPanel opciones = new JPanel(new GridLayout(1, 2));
        opciones.setOpaque(false);
        opciones.add(chkSonido);
        opciones.add(chkCoordenadas);
        opciones.setAlignmentX(LEFT_ALIGNMENT);
        probabilidad.add(opciones);

        var componentes = new JComponent[] {
            turno, capturas, puntos, probabilidad, lblMensaje,
            btnPista, btnPasar, btnAbandonar, btnAceptar, btnReanudar};
        // Caps each component's height at its preferred height so BoxLayout does not stretch cards
        // or buttons vertically, while letting them take the full width.
        for (var c : componentes) {
            c.setAlignmentX(LEFT_ALIGNMENT);
            c.setMaximumSize(new Dimension(Integer.MAX_VALUE, c.getPreferredSize().height));
        }
        // The message label alone may grow in height, so long wrapped messages get room.
        lblMensaje.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

        lateral.add(turno);
        lateral.add(Box.createVerticalStrut(10));
        lateral.add(capturas);
        lateral.add(Box.createVerticalStrut(10));
        lateral.add(puntos);
        lateral.add(Box.createVerticalStrut(10));
        lateral.add(probabilidad);
        lateral.add(Box.createVerticalStrut(14));
        lateral.add(lblMensaje);
        // The glue pushes the button group to the bottom of the column.
        lateral.add(Box.createVerticalGlue());
        lateral.add(btnPista);
        lateral.add(Box.createVerticalStrut(8));
        lateral.add(btnPasar);
        lateral.add(Box.createVerticalStrut(8));
        lateral.add(btnAbandonar);
        lateral.add(Box.createVerticalStrut(20));
        lateral.add(btnAceptar);
        lateral.add(Box.createVerticalStrut(8));
        lateral.add(btnReanudar);

        return lateral;
    }

    /**
     * One capture row: coloured stone and name on the left, the count label on the right.
     */
    private static JPanel filaCapturas(Piedra color, JLabel numero) {
        JLabel nombre = Tema.texto(nombre(color), Tema.NORMAL);
        nombre.setIcon(new IconoPiedra(color, ICONO));
        nombre.setIconTextGap(8);

        JPanel fila = new JPanel(new BorderLayout());
        fila.setOpaque(false);
        fila.add(nombre, BorderLayout.WEST);
        fila.add(numero, BorderLayout.EAST);
        fila.setAlignmentX(LEFT_ALIGNMENT);
        return fila;
    }

    @Override
    public void dispose() {
        // Both helpers are asked to cancel before the window goes.
        ia.cancelar();
        analista.cancelar();
        super.dispose();
    }

    // --- flujo del juego ---

    private void alPulsar(Point p) {
        // While the AI is thinking, or its turn is waiting on it, clicks only show a message; this
        // covers both its move and its search for dead groups.
        if (ia.isPensando() || esTurnoDeLaIA()) {
            mensaje(estado.getFase() == GameState.Fase.RECUENTO
                    ? "La IA está buscando los grupos muertos\u2026"
                    : "Le toca a la IA: espera a que juegue.");
            return;
        }
        // In TERMINADA clicks do nothing.
        switch (estado.getFase()) {
            case JUGANDO -> jugar(p);
            case RECUENTO -> marcarGrupo(p);
            default -> { /* terminada: no se pulsa nada */ }
        }
    }

    /**
     * Plays for the side on turn; an invalid move only shows the reason from Mensajes and leaves
     * the state as it was.
     */
    private void jugar(Point p) {
        Piedra quien = estado.getTurno();
        ResultadoJugada r = GoRules.jugar(estado, quien, p);
        if (r.esValida()) {
            // A hint asked for before this move belongs to the position it leaves behind.
            pistaPedida = false;
            Sonidos.sonar(r.getCapturadas().isEmpty()
                    ? Sonidos.Efecto.PIEDRA : Sonidos.Efecto.CAPTURA);
        }

        if (!r.esValida()) {
            mensaje(Mensajes.motivo(r.getTipo()));
        } else if (!r.getCapturadas().isEmpty()) {
            mensaje(nombre(quien) + " capturan " + r.getCapturadas().size() + " piedra(s).");
        } else {
            mensaje("");
        }
        actualizarVista();
        // After a valid human move the turn may now belong to the AI, which this starts.
        comprobarIA();
    }

    /**
     * Passes for the side on turn; if it makes the second pass in a row, GoRules puts the game in
     * RECUENTO and counting begins.
     */
    private void pasar() {
        Piedra quien = estado.getTurno();
        ResultadoJugada r = GoRules.pasar(estado, quien);
        if (r.esValida()) {
            pistaPedida = false;
            Sonidos.sonar(Sonidos.Efecto.PASE);
        }

        if (!r.esValida()) {
            mensaje(Mensajes.motivo(r.getTipo()));
        } else if (estado.getFase() == GameState.Fase.RECUENTO) {
            empezarRecuento();
        } else {
            mensaje(nombre(quien) + " pasan.");
        }
        actualizarVista();
        comprobarIA();
    }

    /** Dos pases: se acabó jugar y empieza señalar los muertos. */
    private void empezarRecuento() {
        muertas.clear();
        muertasPropuestas = false;
        if (hayIA()) {
            mensaje("Dos pases seguidos: la IA está buscando los grupos muertos\u2026");
        } else {
            mensaje("Dos pases seguidos. Haced clic en los grupos muertos para marcarlos"
                    + " y pulsad \u00abAceptar recuento\u00bb. Si no est\u00e1is de acuerdo,"
                    + " \u00abReanudar partida\u00bb.");
        }
    }

    /** Si le toca a la IA, le pide la jugada o los grupos muertos; cuando conteste, se aplica. */
    private void comprobarIA() {
        // Returning while the AI thinks keeps at most one AI request outstanding.
        if (!hayIA() || ia.isPensando()) {
            return;
        }
        switch (estado.getFase()) {
            case JUGANDO -> {
                if (estado.getTurno() != colorIA) {
                    return;
                }
                // The move number travels with the request so jugarComoIA can tell whether its
                // answer is stale.
                int numero = estado.getNumeroJugada();
                ia.pensar(estado.copiar(), jugada -> jugarComoIA(numero, jugada));
                // Repaint after starting, so the title, disabled buttons and ghost stone reflect
                // the AI's turn.
                actualizarVista();
            }
            case RECUENTO -> {
                // The dead-group estimate is requested once per counting phase; proponerMuertas
                // sets the flag when it arrives.
                if (!muertasPropuestas) {
                    ia.estimarMuertas(estado.copiar(), this::proponerMuertas);
                    actualizarVista();
                }
            }
            case TERMINADA -> ia.cancelar();
        }
    }

    /** Aplica la jugada elegida por la IA si sigue siendo su turno. */
    private void jugarComoIA(int numero, Optional<Point> jugada) {
        if (estado.getFase() != GameState.Fase.JUGANDO || estado.getTurno() != colorIA
                || estado.getNumeroJugada() != numero) {
            return; // el estado cambió mientras pensaba: su jugada ha quedado vieja
        }
        boolean haJugado = false;
        if (jugada.isPresent()) {
            ResultadoJugada r = GoRules.jugar(estado, colorIA, jugada.get());
            // Una jugada ilegal aquí se trata como paso.
            if (r.esValida()) {
                haJugado = true;
                int capturadas = r.getCapturadas().size();
                Sonidos.sonar(capturadas == 0 ? Sonidos.Efecto.PIEDRA : Sonidos.Efecto.CAPTURA);
                mensaje("La IA (" + nombre(colorIA).toLowerCase() + ") juega en "
                        + BoardPanel.nombreCasilla(jugada.get(), estado.getTablero().getTamano())
                        + (capturadas == 0 ? "." : " y captura " + capturadas + " piedra(s)."));
            }
        }

        // Covers both an empty Optional and a move GoRules rejected.
        if (!haJugado) {
            GoRules.pasar(estado, colorIA);
            Sonidos.sonar(Sonidos.Efecto.PASE);
            // If the human had just passed, this second pass moves the game into RECUENTO.
            if (estado.getFase() == GameState.Fase.RECUENTO) {
                empezarRecuento();
            } else {
                mensaje("La IA pasa. Si crees que la partida ha terminado, pasa tú también.");
            }
        }
        actualizarVista();
        // In RECUENTO this starts the AI's dead-group estimate; after a normal AI move the turn is
        // the human's and it does nothing.
        comprobarIA();
    }

    /** La IA marca los muertos; el humano puede cambiar cualquier grupo con un clic. */
    private void proponerMuertas(Set<Point> estimadas) {
        if (estado.getFase() != GameState.Fase.RECUENTO || muertasPropuestas) {
            return;
        }
        muertasPropuestas = true;
        muertas.clear();
        muertas.addAll(estimadas);
        mensaje((estimadas.isEmpty() ? "La IA no ve piedras muertas."
                : "La IA marca las piedras que cree muertas.")
                + " Haz clic en un grupo para cambiarlo y pulsa \u00abAceptar recuento\u00bb,"
                + " o \u00abReanudar partida\u00bb.");
        actualizarVista();
    }

    private void falloDeLaIA(String texto) {
        mensaje(texto);
        actualizarVista();
    }

    /**
     * Against the AI the human always resigns, whoever is on turn; between two humans the side on
     * turn resigns. Nothing changes if the dialog is declined.
     */
    private void abandonar() {
        Piedra quien = hayIA() ? colorIA.opuesta() : estado.getTurno();
        String pregunta = hayIA()
                ? "\u00bfSeguro que quieres abandonar? Ganar\u00e1 la IA."
                : "\u00bfSeguro que las " + nombre(quien).toLowerCase() + " abandonan?";
        if (!Dialogo.confirmar(this, "Abandonar", pregunta, "Abandonar", "Seguir jugando")) {
            return;
        }

        ia.cancelar();
        ResultadoJugada r = GoRules.abandonar(estado, quien);
        if (!r.esValida()) {
            mensaje(Mensajes.motivo(r.getTipo()));
            return;
        }
        resultado = "Por abandono";
        Sonidos.sonar(Sonidos.Efecto.FIN);
        // Resignation is allowed during RECUENTO too, so the counting overlay is removed
        // explicitly.
        tablero.quitarRecuento();
        mensaje("");
        actualizarVista();
        Dialogo.avisar(this, "Fin de la partida", textoGanador() + " por abandono.");
    }

    /**
     * Toggles a whole group: if every stone is already marked it is revived, otherwise all are
     * marked. A three-stone group with one stone marked becomes fully marked. Clicks on empty
     * points are ignored.
     */
    private void marcarGrupo(Point p) {
        Board b = estado.getTablero();
        if (b.get(p) == Piedra.VACIA) {
            return;
        }
        Set<Point> grupo = b.grupo(p).getPiedras();
        if (muertas.containsAll(grupo)) {
            muertas.removeAll(grupo);
        } else {
            muertas.addAll(grupo);
        }
        actualizarVista();
    }

    /**
     * The final score comes from GoRules with the current marks; resultado keeps <br> for the HTML
     * label, and the dialog swaps it for newlines.
     */
    private void aceptarRecuento() {
        Score s = GoRules.finalizarRecuento(estado, muertas);
        resultado = textoPuntos(s);
        Sonidos.sonar(Sonidos.Efecto.FIN);
        mensaje("");
        actualizarVista();
        Dialogo.avisar(this, "Fin de la partida", textoGanador() + ".\n" + resultado.replace("<br>", "\n"));
    }

    /**
     * If GoRules refuses, only the reason is shown; otherwise the marks and the AI proposal flag
     * are reset and the AI may get its turn back.
     */
    private void reanudar() {
        ResultadoJugada r = GoRules.reanudar(estado);
        if (!r.esValida()) {
            mensaje(Mensajes.motivo(r.getTipo()));
            return;
        }
        muertas.clear();
        muertasPropuestas = false;
        mensaje("Se reanuda la partida.");
        actualizarVista();
        comprobarIA();
    }

    // --- vista (todo desde el estado) ---

    private void actualizarVista() {
        GameState.Fase fase = estado.getFase();
        boolean turnoDeLaIA = esTurnoDeLaIA();
        boolean pensando = ia.isPensando();

        if (fase == GameState.Fase.RECUENTO) {
            // The territory shown during counting already treats the marked stones as dead.
            tablero.setRecuento(muertas,
                    ScoreCalculator.territorio(estado.getTablero(), muertas));
        } else if (fase == GameState.Fase.JUGANDO) {
            tablero.quitarRecuento();
        }

        // La piedra fantasma solo se muestra cuando le toca jugar al humano.
        tablero.setColorFantasma(fase == GameState.Fase.JUGANDO && !turnoDeLaIA
                ? estado.getTurno() : Piedra.VACIA);
        tablero.setEstado(estado);

        switch (fase) {
            case JUGANDO -> {
                lblTurnoTitulo.setText(turnoDeLaIA ? "TURNO \u00b7 LA IA PIENSA\u2026" : "TURNO");
                lblTurno.setText(jugador(estado.getTurno()));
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
                lblTurno.setText(g == Piedra.VACIA ? "Empate" : jugador(g));
                lblTurno.setIcon(g == Piedra.VACIA ? null : new IconoPiedra(g, 24));
            }
        }
        lblTurno.setIconTextGap(10);
        lblCapNegras.setText(String.valueOf(estado.getCapturas(Piedra.NEGRA)));
        lblCapBlancas.setText(String.valueOf(estado.getCapturas(Piedra.BLANCA)));

        if (fase == GameState.Fase.RECUENTO) {
            // Recomputed on every repaint, so each click on a group updates the provisional score
            // at once.
            Score provisional = ScoreCalculator.calcular(
                    estado.getTablero(), muertas, estado.getKomi());
            lblPuntosTitulo.setText("PUNTUACIÓN PROVISIONAL");
            lblPuntos.setText(html(textoPuntos(provisional)));
        } else if (fase == GameState.Fase.TERMINADA) {
            lblPuntosTitulo.setText("RESULTADO");
            lblPuntos.setText(html(resultado));
        } else {
            lblPuntosTitulo.setText("KOMI");
            lblPuntos.setText(html(estado.getKomi() + " puntos para las blancas"));
        }

        // Pass and hint are off during the AI's turn; accept and resume are off while the AI is
        // estimating dead groups; resign stays available until the game ends.
        activar(btnPasar, fase == GameState.Fase.JUGANDO && !turnoDeLaIA, Tema.BOTON);
        activar(btnAbandonar, fase != GameState.Fase.TERMINADA, Tema.BOTON_ROJO);
        activar(btnAceptar, fase == GameState.Fase.RECUENTO && !pensando, Tema.BOTON_VERDE);
        activar(btnReanudar, fase == GameState.Fase.RECUENTO && !pensando, Tema.BOTON);
        activar(btnPista, fase == GameState.Fase.JUGANDO && !turnoDeLaIA, Tema.BOTON);

        // Requesting first lets mostrarAnalisis clear the overlay and hint when the stored
        // analysis is for an older move.
        comprobarAnalisis();
        mostrarAnalisis();
    }

    /** Pedir un análisis nuevo si el actual está viejo (otra jugada ha pasado por medio). */
    private void comprobarAnalisis() {
        int numero = estado.getNumeroJugada();
        boolean alDia = analisis != null && analisis.getNumeroJugada() == numero;
        if (estado.getFase() != GameState.Fase.JUGANDO || ia.isPensando()
                || alDia || jugadaEnAnalisis == numero) {
            return;
        }
        jugadaEnAnalisis = numero;
        analista.analizar(estado.copiar(), nuevo -> {
            // Clearing the pending number lets a later move request its own analysis.
            jugadaEnAnalisis = -1;
            analisis = nuevo;
            mostrarAnalisis();
        });
    }

    /**
     * Repinta lo derivado del análisis: la barra con el último recibido, y el territorio, la
     * pista y el mensaje solo cuando el análisis es de la jugada que se está viendo.
     */
    private void mostrarAnalisis() {
        // Current only for the move on the board and only while playing.
        boolean alDia = analisis != null
                && analisis.getNumeroJugada() == estado.getNumeroJugada()
                && estado.getFase() == GameState.Fase.JUGANDO;

        // The bar takes even an older analysis, so it keeps the last figure rather than going
        // blank.
        if (analisis != null) {
            barra.setProbabilidadNegras(analisis.getProbabilidadNegras());
        }
        tablero.setPropiedad(alDia && chkTerritorio.isSelected()
                ? analisis.getPropiedad() : null);

        // A requested hint is shown once, from the first current analysis, and then the request is
        // consumed.
        if (alDia && pistaPedida) {
            pistaPedida = false;
            tablero.setPista(analisis.getMejor().orElse(null));
            mensaje(analisis.getMejor()
                    .map(p -> "Pista: la IA jugar\u00eda en "
                            + BoardPanel.nombreCasilla(p, estado.getTablero().getTamano()) + ".")
                    .orElse("Pista: la IA pasar\u00eda."));
        } else if (!alDia) {
            tablero.setPista(null);
        }
    }

    /** La pista se marca al llegar el análisis de esta jugada. */
    private void pedirPista() {
        pistaPedida = true;
        if (analisis == null || analisis.getNumeroJugada() != estado.getNumeroJugada()) {
            mensaje("La IA está pensando la pista\u2026");
        }
        comprobarAnalisis();
        mostrarAnalisis();
    }

    // --- accesores ---

    public boolean hayIA() {
        return colorIA != Piedra.VACIA;
    }

    /** ¿Se juega y le toca a la IA? */
    private boolean esTurnoDeLaIA() {
        // False during counting, so the AI's dead-group search is told apart through ia.isPensando
        // instead.
        return hayIA() && estado.getFase() == GameState.Fase.JUGANDO
                && estado.getTurno() == colorIA;
    }

    public Piedra getColorIA() {
        return colorIA;
    }

    GameState getEstado() {
        return estado;
    }

    /**
     * Set.copyOf hands out an unmodifiable copy, so callers cannot change the marks.
     */
    Set<Point> getMuertas() {
        return Set.copyOf(muertas);
    }

    boolean isIAPensando() {
        return ia.isPensando();
    }

    /**
     * Goes through the same checks as a real board click.
     */
    void pulsar(Point p) {
        alPulsar(p);
    }

    void pulsarPasar() {
        pasar();
    }

    // --- utilidades ---

    /** El color con su papel entre paréntesis. */
    private String jugador(Piedra color) {
        if (hayIA() && color != Piedra.VACIA) {
            return nombre(color) + (color == colorIA ? " (IA)" : " (tú)");
        }
        return nombre(color);
    }

    /**
     * Empate when getGanador is VACIA; against the AI it says who won from the human's point of
     * view.
     */
    private String textoGanador() {
        Piedra g = estado.getGanador();
        if (g == Piedra.VACIA) {
            return "Empate";
        }
        String texto = "Ganan las " + nombre(g).toLowerCase();
        if (hayIA()) {
            texto += g == colorIA ? " (gana la IA)" : " (\u00a1has ganado!)";
        }
        return texto;
    }

    /**
     * Disabled buttons also get the greyed background, since the colour is set by hand.
     */
    private static void activar(JButton b, boolean activo, Color color) {
        b.setEnabled(activo);
        b.setBackground(activo ? color : Tema.BOTON_APAGADO);
    }

    private void mensaje(String texto) {
        lblMensaje.setText(html(texto));
    }

    /** Envuelve el texto en HTML con ancho fijo para que los mensajes largos salten de línea. */
    private static String html(String texto) {
        return "<html><div style='width:160px'>" + texto + "</div></html>";
    }

    /**
     * The switch covers every Piedra value, so VACIA yields "Nadie".
     */
    private static String nombre(Piedra color) {
        return switch (color) {
            case NEGRA -> "Negras";
            case BLANCA -> "Blancas";
            case VACIA -> "Nadie";
        };
    }

    /**
     * One decimal per colour: 40 and 45.5 give "Negras 40.0<br>Blancas 45.5".
     */
    private static String textoPuntos(Score s) {
        return String.format("Negras %.1f<br>Blancas %.1f", s.getNegras(), s.getBlancas());
    }

    /** Último análisis recibido. */
    Analisis getAnalisis() {
        return analisis;
    }

    /** Pedir pista desde fuera, como quien pulsa el botón. */
    void pulsarPista() {
        btnPista.doClick();
    }

    /** Probabilidad que dibuja la barra. */
    double getProbabilidadMostrada() {
        return barra.getProbabilidadNegras();
    }
}
