/*
 * The lobby window shown after login turns server messages into updates of the player list, the
 * open-games table, the chat and the statistics, and turns button presses into protocol messages
 * sent over the shared client connection. Incoming messages enter through recibir, which
 * dispatches on the command. Outgoing game requests are built from the "Nueva partida" controls by
 * leerOpciones, or from the selected table row or list entry. When a START arrives, the lobby
 * hands the connection's screen to a new game window and hides itself; the game window comes back
 * through volverDeLaPartida or the package-level entry points. The fields buscandoRival,
 * historialAbierto, repeticionAbierta and partidaAbierta carry state between these calls.
 */
package es.prireren.go.client.gui;

import es.prireren.go.client.NivelIA;
import es.prireren.go.common.gui.Dialogo;
import es.prireren.go.common.gui.HistorialDialog;
import es.prireren.go.common.gui.IconoPiedra;
import es.prireren.go.common.gui.IconoPrograma;
import es.prireren.go.common.gui.Preferencias;
import es.prireren.go.common.gui.RankingDialog;
import es.prireren.go.common.gui.RepeticionDialog;
import es.prireren.go.common.gui.Tarjeta;
import es.prireren.go.common.gui.Tema;
import es.prireren.go.common.model.ControlTiempo;
import es.prireren.go.common.model.Piedra;
import es.prireren.go.common.protocol.Mensaje;
import es.prireren.go.common.protocol.PartidaHistorial;
import es.prireren.go.common.protocol.Protocol;
import es.prireren.go.common.protocol.Repeticion;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

/**
 * Sala de espera tras identificarse.
 * <p>Muestra las estadísticas del jugador, la lista de
 * conectados, las partidas abiertas y el chat, y permite
 * crear partida, unirse a una, mirarla, retar a otro jugador
 * o buscar una partida rápida.</p>
 */
public final class SalaFrame extends JFrame implements PantallaCliente {

    /**
     * Indexed by cmbTablero's selected index, in the same order as its labels, so index 1 ("13 x
     * 13") gives 13; reordering one without the other sends the wrong size.
     */
    private static final int[] TAMANOS = {9, 13, 19};

    /**
     * Read in step with cmbColor ("Al azar", "Negras", "Blancas"): index 0 sends the protocol's
     * random-colour constant, and the others send the stone's enum name.
     */
    private static final String[] COLORES = {Protocol.COLOR_AZAR, Piedra.NEGRA.name(), Piedra.BLANCA.name()};

    /**
     * Serves as cmbTiempo's model and is also read back by index in leerOpciones and
     * partidaRapida, so a combo position and an array entry always match. Going by the constructor
     * order used in mostrarPartidas, the second entry is 60 main time, 10 byo-yomi and 3 periods.
     */
    private static final ControlTiempo[] TIEMPOS = {
            ControlTiempo.SIN_LIMITE,
            new ControlTiempo(60, 10, 3),
            new ControlTiempo(300, 20, 3),
            new ControlTiempo(600, 30, 3),
            new ControlTiempo(1800, 30, 5)
    };

    /**
     * Index 0 means no handicap and index i > 0 means i + 1 stones, since there is no one-stone
     * entry; leerOpciones applies this mapping, so index 3 sends 4.
     */
    private static final String[] VENTAJAS = {
            "Sin ventaja", "2 piedras", "3 piedras", "4 piedras", "5 piedras",
            "6 piedras", "7 piedras", "8 piedras", "9 piedras"
    };

    /** Komi que se propone cuando las negras llevan ventaja. */
    private static final double KOMI_CON_VENTAJA = 0.5;
    /**
     * Initial text of txtKomi, written back whenever the handicap combo returns to index 0.
     */
    private static final double KOMI_POR_DEFECTO = 7.5;
    /**
     * Upper bound checked in leerOpciones, whose error text states 0 and 50 literally.
     */
    private static final double KOMI_MAXIMO = 50;

    /**
     * Preferred width of the new-game card on the east side.
     */
    private static final int ANCHO_COLUMNA = 240;

    /**
     * Format of the timestamps that anadirLinea prefixes to each chat line.
     */
    private static final DateTimeFormatter HORA = DateTimeFormatter.ofPattern("HH:mm");

    /**
     * The one connection through which every outgoing message is sent, and whose current screen
     * decides which window receives incoming messages.
     */
    private final ClienteGo cliente;
    /**
     * The logged-in player's name, read once at construction; it is used to mark "(tú)" in the
     * list and to block challenging oneself.
     */
    private final String nombre;

    /**
     * Filled by setEstadisticas; "0" and "-" stay visible until the first STATS reply arrives.
     */
    private final JLabel lblPartidas = Tema.texto("0", Tema.NORMAL);
    private final JLabel lblGanadas = Tema.texto("0", Tema.NORMAL);
    private final JLabel lblPerdidas = Tema.texto("0", Tema.NORMAL);
    private final JLabel lblEmpatadas = Tema.texto("0", Tema.NORMAL);
    private final JLabel lblPorcentaje = Tema.texto("-", Tema.NORMAL);

    /**
     * Its text is replaced by setConectados with the player count.
     */
    private final JLabel lblConectados = Tema.encabezado("Conectados");
    private final DefaultListModel<String> modeloConectados = new DefaultListModel<>();
    private final JList<String> listaConectados = new JList<>(modeloConectados);
    /**
     * Bare player names, in the same order as the display lines in modeloConectados, so a list
     * index maps to a name; the display lines carry suffixes and cannot be used as names.
     */
    private final List<String> nombresConectados = new ArrayList<>();

    /**
     * Column 0 holds the game id as an Integer, which getIdPartidaElegida and the selection
     * restore in mostrarPartidas cast back.
     */
    private final DefaultTableModel modeloPartidas = new DefaultTableModel(
            new Object[]{"Nº", "Negras", "Blancas", "Tablero", "Tiempo", "Estado"}, 0) {
        @Override
        public boolean isCellEditable(int fila, int columna) {
            // No cell is editable, so a double-click selects a row instead of opening an editor.
            return false;
        }
    };
    private final JTable tablaPartidas = new JTable(modeloPartidas);

    /**
     * Written only through anadirLinea.
     */
    private final JTextArea areaChat = new JTextArea();
    private final JTextField txtChat = Tema.campo(new JTextField());

    /**
     * Label order must match TAMANOS.
     */
    private final JComboBox<String> cmbTablero =
            Tema.combo(new JComboBox<>(new String[]{"9 x 9", "13 x 13", "19 x 19"}));

    /**
     * Label order must match COLORES.
     */
    private final JComboBox<String> cmbColor =
            Tema.combo(new JComboBox<>(new String[]{"Al azar", "Negras", "Blancas"}));

    private final JComboBox<ControlTiempo> cmbTiempo =
            Tema.combo(new JComboBox<>(TIEMPOS));

    /**
     * Its action listener, set in the constructor, rewrites the komi field on every change.
     */
    private final JComboBox<String> cmbVentaja =
            Tema.combo(new JComboBox<>(VENTAJAS));

    /**
     * Free text, validated and converted only in leerOpciones.
     */
    private final JTextField txtKomi = Tema.campo(new JTextField(String.valueOf(KOMI_POR_DEFECTO)));

    /**
     * Read when a game window opens; it also enables or disables cmbNivel through actualizarNivel.
     */
    private final JCheckBox chkAutomatico =
            Tema.casilla(new JCheckBox("<html>Jugar en modo automático<br>(la IA mueve por mí)</html>"));

    private final JComboBox<NivelIA> cmbNivel =
            Tema.combo(new JComboBox<>(NivelIA.values()));

    /**
     * A single space rather than empty text gives the label a nonzero preferred height, which
     * aIzquierda fixes as its maximum height when the card is built.
     */
    private final JLabel lblErrorNueva = Tema.texto(" ", Tema.NORMAL.deriveFont(12f));

    private final JButton btnMisPartidas = Tema.boton("Mis partidas", Tema.BOTON);
    private final JButton btnRanking = Tema.boton("Ranking", Tema.BOTON);
    private final JButton btnAbrirSgf = Tema.boton("Abrir SGF", Tema.BOTON);
    private final JButton btnSalir = Tema.boton("Salir", Tema.BOTON_ROJO);

    private final JCheckBox chkSonido = Tema.casilla(new JCheckBox("Sonido"));
    private final JButton btnActualizar = Tema.boton("Actualizar", Tema.BOTON);
    private final JButton btnMirar = Tema.boton("Mirar partida", Tema.BOTON);
    private final JButton btnUnirse = Tema.boton("Unirse", Tema.BOTON_VERDE);
    private final JButton btnEnviar = Tema.boton("Enviar", Tema.BOTON);
    private final JButton btnCrear = Tema.boton("Crear partida", Tema.BOTON_VERDE);
    private final JButton btnRapida = Tema.boton("Partida rápida", Tema.BOTON);
    private final JButton btnRetar = Tema.boton("Retar", Tema.BOTON);

    /**
     * True from sending QUICK until a START, an ERROR, a cancel or a reconnection; it is changed
     * only through setBuscandoRival, so the button text follows it.
     */
    private boolean buscandoRival;
    /**
     * Set around the setVisible(true) call in mostrarHistorial and cleared after that call
     * returns; while it is set, replays and errors use the history dialog as their parent.
     */
    private HistorialDialog historialAbierto;
    /**
     * Set the same way around the replay dialog's setVisible(true), so cerrarDialogos can dispose
     * it when a game starts.
     */
    private RepeticionDialog repeticionAbierta;
    /**
     * The game window that currently holds the connection's screen, or null while the lobby is
     * active; getPartida exposes it.
     */
    private PartidaRedFrame partidaAbierta;

    /** Pausa que la IA hace antes de mover cuando se juega en modo automático. */
    private long pausaIA = JugadorAutomatico.PAUSA_MS;

    /**
     * Crea la sala con los datos de la conexión y le añade los
     * controles y los escuchadores.
     */
    public SalaFrame(ClienteGo cliente) {

        super("Go en red - Sala");
        IconoPrograma.ponerEn(this);
        this.cliente = cliente;
        // The name and the server address are read once; the header text built from them does not
        // change later.
        this.nombre = cliente.getNombre();
        String servidor = cliente.getServidor();
        int puerto = cliente.getPuerto();

        // Header to the north, statistics and players to the west, games and chat in the centre,
        // and the new-game card to the east.
        JPanel raiz = new JPanel(new BorderLayout(14, 14));
        raiz.setBackground(Tema.FONDO);
        raiz.setBorder(new EmptyBorder(16, 16, 16, 16));

        raiz.add(crearCabecera(servidor, puerto), BorderLayout.NORTH);
        raiz.add(crearColumnaIzquierda(), BorderLayout.WEST);
        raiz.add(crearCentro(), BorderLayout.CENTER);
        raiz.add(crearNuevaPartida(), BorderLayout.EAST);
        setContentPane(raiz);

        // The button and Enter in the text field both go through enviarChat.
        btnEnviar.addActionListener(e -> enviarChat());
        txtChat.addActionListener(e -> enviarChat());
        btnCrear.addActionListener(e -> crearPartida());
        btnRapida.addActionListener(e -> partidaRapida());
        btnRetar.addActionListener(e -> retar());
        listaConectados.addListSelectionListener(e -> actualizarBotonRetar());
        // Called once now, so "Retar" starts disabled while the list is empty.
        actualizarBotonRetar();

        // Any handicap sets komi to 0.5 and "Sin ventaja" restores 7.5, overwriting whatever the
        // user typed, so a custom komi must be entered after choosing the handicap.
        cmbVentaja.addActionListener(e -> txtKomi.setText(
                String.valueOf(cmbVentaja.getSelectedIndex() == 0 ? KOMI_POR_DEFECTO : KOMI_CON_VENTAJA)));

        // Both send the id of the selected row, or nothing when no row is selected.
        btnUnirse.addActionListener(e -> enviarConPartidaElegida(Protocol.Comando.JOIN));
        btnMirar.addActionListener(e -> enviarConPartidaElegida(Protocol.Comando.WATCH));
        // Only sends a request; the labels change when the STATS reply reaches recibir.
        btnActualizar.addActionListener(e -> cliente.enviar(new Mensaje(Protocol.Comando.STATS)));
        // The reply comes back as HISTORY and is shown by mostrarHistorial.
        btnMisPartidas.addActionListener(e -> cliente.enviar(new Mensaje(Protocol.Comando.HISTORY)));
        btnRanking.addActionListener(e -> verRanking());
        btnSalir.addActionListener(e -> salir());

        chkAutomatico.addActionListener(e -> actualizarNivel());

        tablaPartidas.getSelectionModel().addListSelectionListener(e -> actualizarBotonesPartida());
        // Run once so "Unirse" and "Mirar" start disabled with an empty table.
        actualizarBotonesPartida();

        // NORMAL is preselected, then actualizarNivel disables the combo because the automatic
        // checkbox starts unchecked.
        cmbNivel.setSelectedItem(NivelIA.NORMAL);
        actualizarNivel();
        // First statistics request, so the card shows real numbers soon after the lobby opens.
        cliente.enviar(new Mensaje(Protocol.Comando.STATS));

        // Swing runs window listeners before applying EXIT_ON_CLOSE, so the connection is closed
        // before the process ends.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cliente.cerrar();
            }
        });

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(1060, 700);
        setMinimumSize(new Dimension(900, 600));
        // A null reference centres the window on the screen.
        setLocationRelativeTo(null);
    }

    /* ------------------------------------------------------------------
       Mensajes que llegan del servidor
       ------------------------------------------------------------------ */

    /**
     * Atiende un mensaje recibido: actualiza la lista de
     * conectados, la de partidas, el chat, las estadísticas …
     */
    @Override
    public void recibir(Mensaje m) {
        // Commands this switch does not name are ignored; field positions are fixed per command,
        // e.g. STATS carries total, won, lost and drawn as integers 0 to 3.
        switch (m.getComando()) {
            // Field 0 is a list whose elements hold the name at 0 and the player's state at 1.
            case PLAYERS -> mostrarConectados(m.getLista(0));
            case GAMES -> mostrarPartidas(m.getLista(0));
            // The author is field 0 and the message text is taken from field 1 onward.
            case CHAT -> anadirMensaje(m.getCampo(0), m.getResto(1));
            case INFO -> anadirAviso(m.getResto(0));
            case ERROR -> {
                // Any server error also ends a pending quick search, so the button returns to
                // "Partida rápida"; the server is told, as the error may come from another request.
                if (buscandoRival) {
                    cliente.enviar(new Mensaje(Protocol.Comando.QUICK_CANCEL));
                }
                setBuscandoRival(false);
                mostrarError(m.getResto(0));
            }
            // A challenge is answered at once through a blocking confirm dialog in responderReto.
            case CHALLENGE -> responderReto(m);
            case CHALLENGE_DECLINE -> anadirAviso(m.getCampo(0) + " no ha aceptado tu reto.");
            case STATS -> setEstadisticas(m.getEntero(0), m.getEntero(1),
                    m.getEntero(2), m.getEntero(3));
            case RANKING -> mostrarRanking(m.getLista(0));
            case HISTORY -> mostrarHistorial(m.getLista(0));
            case REPLAY -> mostrarRepeticion(m);
            // START hands the connection to a new game window and hides the lobby.
            case START -> abrirPartida(m);
            case REMATCH -> ofrecerRevancha(m.getCampo(0));
            // Field 0 is the winning colour and field 1 the reason; for example NEGRA with the
            // points reason gives "Partida terminada: ganan negras por puntos.". STATS is
            // requested afterwards so the card includes the finished game.
            case GAME_OVER -> {
                anadirAviso("Partida terminada: " + textoGanador(m.getCampo(0))
                        + " " + textoMotivo(m.getCampo(1)) + ".");
                cliente.enviar(new Mensaje(Protocol.Comando.STATS));
            }
            default -> {
            }
        }
    }

    /** Avisa de que se ha perdido la conexión con el servidor. */
    @Override
    public void reconectando() {
        // The title marks the pending reconnection until reconectado restores it.
        setTitle("Go en red - Sala (reconectando…)");
        anadirAviso("Se ha perdido la conexión con el servidor. Reconectando…");
    }

    /** Avisa de que la conexión se ha recuperado. */
    @Override
    public void reconectado() {
        setTitle("Go en red - Sala");
        anadirAviso("Conexión recuperada.");
        // The server drops a quick search along with the lost connection.
        setBuscandoRival(false);
        // Statistics are requested again, since results may have changed while the link was down.
        cliente.enviar(new Mensaje(Protocol.Comando.STATS));
    }

    /**
     * La conexión se ha reabierto desde la propia partida: se
     * muestra de nuevo la sala y se piden las estadísticas.
     */
    void reconectadoDesdeLaPartida(boolean automatico, NivelIA nivel) {
        // Clears the game reference, copies the game's automatic mode and level back into the
        // controls, and takes back the connection's screen before showing the lobby; reconectado
        // then resets the title, the search state and the statistics.
        partidaAbierta = null;
        setModoAutomatico(automatico, nivel);
        cliente.setPantalla(this);
        setVisible(true);
        reconectado();
    }

    /** No se ha podido reabrir la conexión con el servidor. */
    @Override
    public void conexionPerdida() {
        // The window is disposed and a new login window opens, so the user starts over from the
        // connection form.
        Dialogo.avisar(this, "Conexión perdida", "Se ha perdido la conexión con el servidor.");
        dispose();
        new LoginFrame().setVisible(true);
    }

    /* ------------------------------------------------------------------
       Actualización
       ------------------------------------------------------------------ */

    private void mostrarConectados(List<List<String>> conectados) {

        // The selected name is saved before the rebuild because clearing the model drops the
        // selection.
        String elegido = getJugadorElegido();
        List<String> lineas = new ArrayList<>();
        nombresConectados.clear();
        for (List<String> jugador : conectados) {
            String quien = jugador.get(0);
            nombresConectados.add(quien);
            // Only the logged-in player's own line gets the "(tú)" marker.
            String yo = quien.equals(nombre) ? "  (tú)" : "";
            lineas.add(quien + yo + "  · " + textoEstadoJugador(jugador.get(1)));
        }
        setConectados(lineas);

        // La lista se reconstruye al actualizarla: se recoloca la selección.
        int posicion = nombresConectados.indexOf(elegido);
        // A player who has left is no longer found, so the selection stays empty.
        if (posicion >= 0) {
            listaConectados.setSelectedIndex(posicion);
        }
        // Re-checked because the previously selected player may no longer be listed.
        actualizarBotonRetar();
    }

    private void mostrarPartidas(List<List<String>> partidas) {

        // The selected id is saved before clearing; it is -1 when no row is selected.
        int elegida = getIdPartidaElegida();
        limpiarPartidas();
        for (List<String> p : partidas) {
            // Campos 5, 6 y 7: tiempo principal, byo-yomi y periodos;
            // si no vienen, la partida es sin límite.
            ControlTiempo tiempo = p.size() < 8 ? ControlTiempo.SIN_LIMITE
                    : new ControlTiempo(Integer.parseInt(p.get(5)),
                    Integer.parseInt(p.get(6)), Integer.parseInt(p.get(7)));
            // Element layout: 0 id, 1 black, 2 white, 3 size, 4 state, 5 to 7 time, 8 handicap.
            // Fewer than 8 fields means no time limit and fewer than 9 means handicap 0; empty
            // names appear as a dash.
            anadirPartida(Integer.parseInt(p.get(0)),
                    conGuion(p.get(1)), conGuion(p.get(2)),
                    Integer.parseInt(p.get(3)),
                    p.size() < 9 ? 0 : Integer.parseInt(p.get(8)),
                    tiempo, textoEstadoPartida(p.get(4)));
        }

        // La tabla se vacía al actualizarse: se recoloca la selección.
        for (int fila = 0; fila < modeloPartidas.getRowCount(); fila++) {
            // The stored Integer is unboxed and compared with the saved id, reselecting the same
            // game at its new row.
            if (((Integer) modeloPartidas.getValueAt(fila, 0)) == elegida) {
                tablaPartidas.setRowSelectionInterval(fila, fila);
            }
        }
    }

    private void mostrarRanking(List<List<String>> filas) {
        // A fresh dialog is built for each RANKING reply; every row is a name followed by three
        // integers.
        RankingDialog ranking = new RankingDialog(this);
        for (List<String> f : filas) {
            ranking.anadirFila(f.get(0), Integer.parseInt(f.get(1)),
                    Integer.parseInt(f.get(2)), Integer.parseInt(f.get(3)));
        }
        ranking.setVisible(true);
    }

    private void mostrarHistorial(List<List<String>> elementos) {
        // Every element is parsed before the dialog is created, so one malformed element cancels
        // the whole history with a notice instead of showing part of it.
        List<PartidaHistorial> partidas = new ArrayList<>();
        try {
            for (List<String> e : elementos) {
                partidas.add(PartidaHistorial.desdeElemento(e));
            }
        } catch (IllegalArgumentException e) {
            Dialogo.avisar(this, "Mis partidas", "El servidor ha enviado un historial que no se entiende.");
            return;
        }
        HistorialDialog dialogo = new HistorialDialog(this, nombre, partidas);
        // The "ver partida" callback requests a replay by id; the REPLAY reply reaches
        // mostrarRepeticion while historialAbierto is still set.
        dialogo.setVerPartida(id -> cliente.enviar(new Mensaje(Protocol.Comando.REPLAY, String.valueOf(id))));
        historialAbierto = dialogo;
        dialogo.setVisible(true);
        historialAbierto = null;
    }

    private void mostrarRepeticion(Mensaje m) {
        // With the history open, the replay dialog uses it as its parent, so it appears on top of
        // the history rather than behind it.
        Window padre = historialAbierto != null ? historialAbierto : this;
        RepeticionDialog dialogo;
        try {
            // Repeticion.desdeMensaje signals bad replay data with IllegalArgumentException, whose
            // message is shown to the user.
            dialogo = new RepeticionDialog(padre, Repeticion.desdeMensaje(m));
        } catch (IllegalArgumentException e) {
            Dialogo.avisar(padre, "Repetición", "No se puede reproducir esa partida:\n" + e.getMessage());
            return;
        }
        repeticionAbierta = dialogo;
        dialogo.setVisible(true);
        repeticionAbierta = null;
    }

    private void mostrarError(String texto) {
        // While the history is open, the error appears as a dialog over it; otherwise it becomes a
        // notice line in the lobby chat.
        if (historialAbierto != null) {
            Dialogo.avisar(historialAbierto, "No se ha podido", texto);
        } else {
            anadirAviso("No se ha podido: " + texto);
        }
    }

    /** Cierra las ventanas abiertas desde la sala (repetición e historial). */
    private void cerrarDialogos() {
        // Both fields can be set at once when a replay was opened from the history, so each one is
        // checked separately.
        if (repeticionAbierta != null) {
            repeticionAbierta.dispose();
        }
        if (historialAbierto != null) {
            historialAbierto.dispose();
        }
    }

    private void abrirPartida(Mensaje m) {
        // A START ends any quick search, whether it came from the search, a challenge or a join.
        setBuscandoRival(false);
        // The replay and history dialogs are closed so they do not stay open behind the game
        // window.
        cerrarDialogos();
        // The game receives the current automatic checkbox, AI level and pause, and this lobby so
        // it can return here later.
        PartidaRedFrame partida = new PartidaRedFrame(cliente, this, m,
                chkAutomatico.isSelected(), (NivelIA) cmbNivel.getSelectedItem(), pausaIA);
        partidaAbierta = partida;
        // The connection's screen is switched before the game window is shown, so the next
        // messages reach the game.
        cliente.setPantalla(partida);
        partida.setVisible(true);
        setVisible(false);
    }

    /**
     * Abre una nueva partida desde la que estaba abierta, con el
     * mismo modo (automático o no) con el que se jugaba.
     */
    void abrirOtraPartida(Mensaje start, boolean automatico, NivelIA nivel) {
        // The controls are set first because abrirPartida reads the automatic mode and level from
        // them.
        partidaAbierta = null;
        setModoAutomatico(automatico, nivel);
        abrirPartida(start);
    }

    /** Pregunta si se acepta la revancha que pide el rival. */
    private void ofrecerRevancha(String rival) {
        anadirAviso(rival + " quiere la revancha.");
        // Only acceptance sends REMATCH; "Ahora no" sends nothing.
        if (Dialogo.confirmar(this, "Revancha",
                rival + " quiere jugar la revancha, con los colores cambiados.",
                "Aceptar", "Ahora no")) {
            cliente.enviar(new Mensaje(Protocol.Comando.REMATCH));
        }
    }

    /**
     * Vuelve a esta ventana desde la partida y pide al servidor
     * las estadísticas actualizadas.
     */
    public void volverDeLaPartida() {
        // Clears the game reference and takes back the connection's screen before showing the
        // lobby again.
        partidaAbierta = null;
        cliente.setPantalla(this);
        setVisible(true);
        cliente.enviar(new Mensaje(Protocol.Comando.STATS));
    }

    /**
     * Actualiza las estadísticas que muestra la tarjeta.
     */
    public void setEstadisticas(int partidas, int ganadas, int perdidas, int empatadas) {
        lblPartidas.setText(String.valueOf(partidas));
        lblGanadas.setText(String.valueOf(ganadas));
        lblPerdidas.setText(String.valueOf(perdidas));
        lblEmpatadas.setText(String.valueOf(empatadas));
        // Percentage of wins rounded to the nearest whole number: 7 won of 9 gives 77.78, shown as
        // "78 %"; zero games shows "-" and avoids dividing by zero.
        lblPorcentaje.setText(partidas == 0 ? "-" : Math.round(100.0 * ganadas / partidas) + " %");
    }

    /**
     * Sustituye la lista de conectados por la recibida.
     */
    public void setConectados(List<String> jugadores) {
        modeloConectados.clear();
        modeloConectados.addAll(jugadores);
        // The header shows the count of received lines, including the player's own.
        lblConectados.setText("CONECTADOS (" + jugadores.size() + ")");
    }

    /** Vacía la tabla de partidas abiertas. */
    public void limpiarPartidas() {
        // Setting the row count to 0 removes every row, and with them the selection.
        modeloPartidas.setRowCount(0);
    }

    /**
     * Añade una fila a la tabla de partidas abiertas.
     */
    public void anadirPartida(int id, String negras, String blancas,
                              int tamano, int handicap, ControlTiempo tiempo, String estado) {
        // Size 19 with handicap 4 gives "19x19 +4", and handicap 0 gives just "19x19". The
        // ControlTiempo object goes into the cell as it is, and the default renderer shows its
        // toString.
        String tablero = tamano + "x" + tamano + (handicap > 0 ? " +" + handicap : "");
        modeloPartidas.addRow(new Object[]{id, negras, blancas, tablero, tiempo, estado});
    }

    /**
     * Añade un mensaje del autor al chat (con la hora actual).
     */
    public void anadirMensaje(String autor, String texto) {
        // The timestamp is added by anadirLinea.
        anadirLinea(autor + ": " + texto);
    }

    /**
     * Añade una línea de aviso al chat (con la hora actual).
     */
    public void anadirAviso(String texto) {
        // Notices are marked with "· " so they can be told apart from messages that carry an
        // author.
        anadirLinea("· " + texto);
    }

    /* ------------------------------------------------------------------
       Construcción de la ventana
       ------------------------------------------------------------------ */

    private JPanel crearCabecera(String servidor, int puerto) {

        // The header greets the player by name, with a black-stone icon.
        JLabel hola = Tema.texto("Hola, " + nombre, Tema.TITULO);
        hola.setIcon(new IconoPiedra(Piedra.NEGRA, 24));
        hola.setIconTextGap(10);
        JLabel conexion = Tema.texto("   ●  Conectado a " + servidor + ":" + puerto, Tema.NORMAL);
        conexion.setForeground(Tema.OK);

        JPanel izquierda = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        izquierda.setOpaque(false);
        izquierda.add(hola);
        izquierda.add(conexion);

        JPanel derecha = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        derecha.setOpaque(false);
        // The checkbox starts from the stored sound preference and writes it back on every click.
        chkSonido.setSelected(Preferencias.get().isSonido());
        chkSonido.addActionListener(e -> Preferencias.get().setSonido(chkSonido.isSelected()));
        derecha.add(chkSonido);
        btnAbrirSgf.setToolTipText("Ver una partida guardada en SGF (de este juego o de otro programa)");
        // Opens a local SGF file as a replay without sending anything to the server.
        btnAbrirSgf.addActionListener(e -> RepeticionDialog.abrirSgf(this));
        derecha.add(btnAbrirSgf);
        derecha.add(btnMisPartidas);
        derecha.add(btnRanking);
        derecha.add(btnSalir);

        JPanel cabecera = new JPanel(new BorderLayout());
        cabecera.setOpaque(false);
        cabecera.add(izquierda, BorderLayout.WEST);
        cabecera.add(derecha, BorderLayout.EAST);
        return cabecera;
    }

    private JPanel crearColumnaIzquierda() {

        Tarjeta estadisticas = new Tarjeta();
        // Statistic rows are stacked vertically, each one stretched across the card by aIzquierda.
        estadisticas.add(aIzquierda(Tema.encabezado("Mis estadísticas")));
        estadisticas.add(Box.createVerticalStrut(8));
        estadisticas.add(filaDato("Partidas", lblPartidas));
        estadisticas.add(filaDato("Ganadas", lblGanadas));
        estadisticas.add(filaDato("Perdidas", lblPerdidas));
        estadisticas.add(filaDato("Empatadas", lblEmpatadas));
        estadisticas.add(filaDato("% victorias", lblPorcentaje));
        estadisticas.add(Box.createVerticalStrut(10));
        estadisticas.add(aIzquierda(btnActualizar));

        JPanel columna = new JPanel(new BorderLayout(0, 14));
        columna.setOpaque(false);
        // The width is fixed at 230; a height of 0 leaves the column height to BorderLayout.
        columna.setPreferredSize(new Dimension(230, 0));
        columna.add(estadisticas, BorderLayout.NORTH);

        // Single selection, so getJugadorElegido deals with one index at most.
        listaConectados.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        btnRetar.setToolTipText("Reta al jugador elegido con las opciones de \"Nueva partida\"");
        // tarjeta lays out with BorderLayout, which leaves the SOUTH slot free for the "Retar"
        // button.
        JPanel conectados = tarjeta(lblConectados, Tema.lista(listaConectados));
        conectados.add(btnRetar, BorderLayout.SOUTH);
        columna.add(conectados, BorderLayout.CENTER);
        return columna;
    }

    private JPanel crearCentro() {

        tablaPartidas.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        // Preferred widths follow the column order of modeloPartidas; only the id column is capped
        // at its preferred width.
        int[] anchos = {40, 90, 90, 60, 120, 130};
        for (int i = 0; i < anchos.length; i++) {
            tablaPartidas.getColumnModel().getColumn(i).setPreferredWidth(anchos[i]);
        }
        tablaPartidas.getColumnModel().getColumn(0).setMaxWidth(anchos[0]);

        JPanel acciones = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        acciones.setOpaque(false);
        acciones.add(btnMirar);
        acciones.add(btnUnirse);
        JPanel partidas = new JPanel(new BorderLayout(0, 10));
        partidas.setOpaque(false);
        partidas.add(Tema.tabla(tablaPartidas), BorderLayout.CENTER);
        partidas.add(acciones, BorderLayout.SOUTH);

        // The chat is read-only here; text reaches it only from anadirLinea, and lines wrap at
        // word boundaries.
        areaChat.setEditable(false);
        areaChat.setLineWrap(true);
        areaChat.setWrapStyleWord(true);
        areaChat.setBackground(Tema.CAMPO);
        areaChat.setForeground(Tema.TEXTO);
        areaChat.setFont(Tema.NORMAL.deriveFont(13f));
        areaChat.setBorder(new EmptyBorder(6, 8, 6, 8));
        JScrollPane desplazamientoChat = Tema.desplazamiento(areaChat);

        JPanel envio = new JPanel(new BorderLayout(8, 0));
        envio.setOpaque(false);
        envio.add(txtChat, BorderLayout.CENTER);
        envio.add(btnEnviar, BorderLayout.EAST);
        JPanel chat = new JPanel(new BorderLayout(0, 8));
        chat.setOpaque(false);
        chat.add(desplazamientoChat, BorderLayout.CENTER);
        chat.add(envio, BorderLayout.SOUTH);

        JPanel tarjetaChat = tarjeta(Tema.encabezado("Chat de la sala"), chat);
        // A preferred height of 220 fixes the chat's share at the bottom of the centre panel,
        // while the games table takes the rest.
        tarjetaChat.setPreferredSize(new Dimension(0, 220));

        JPanel centro = new JPanel(new BorderLayout(0, 14));
        centro.setOpaque(false);
        centro.add(tarjeta(Tema.encabezado("Partidas abiertas"), partidas), BorderLayout.CENTER);
        centro.add(tarjetaChat, BorderLayout.SOUTH);
        return centro;
    }

    private Tarjeta crearNuevaPartida() {

        lblErrorNueva.setForeground(Tema.ERROR);

        Tarjeta nueva = new Tarjeta();
        // The width comes from ANCHO_COLUMNA; a height of 0 lets the east slot set it.
        nueva.setPreferredSize(new Dimension(ANCHO_COLUMNA, 0));
        nueva.add(aIzquierda(Tema.encabezado("Nueva partida")));
        nueva.add(Box.createVerticalStrut(12));
        nueva.add(aIzquierda(etiquetaSuave("Tablero")));
        nueva.add(Box.createVerticalStrut(4));
        nueva.add(aIzquierda(cmbTablero));
        nueva.add(Box.createVerticalStrut(10));
        nueva.add(aIzquierda(etiquetaSuave("Mi color")));
        nueva.add(Box.createVerticalStrut(4));
        nueva.add(aIzquierda(cmbColor));
        nueva.add(Box.createVerticalStrut(10));
        nueva.add(aIzquierda(etiquetaSuave("Tiempo")));
        nueva.add(Box.createVerticalStrut(4));
        nueva.add(aIzquierda(cmbTiempo));
        nueva.add(Box.createVerticalStrut(10));
        nueva.add(aIzquierda(etiquetaSuave("Ventaja de las negras")));
        nueva.add(Box.createVerticalStrut(4));
        nueva.add(aIzquierda(cmbVentaja));
        nueva.add(Box.createVerticalStrut(10));
        nueva.add(aIzquierda(etiquetaSuave("Komi")));
        nueva.add(Box.createVerticalStrut(4));
        nueva.add(aIzquierda(txtKomi));
        nueva.add(Box.createVerticalStrut(14));
        nueva.add(aIzquierda(chkAutomatico));
        nueva.add(Box.createVerticalStrut(8));
        nueva.add(aIzquierda(etiquetaSuave("Nivel de la IA")));
        nueva.add(Box.createVerticalStrut(4));
        nueva.add(aIzquierda(cmbNivel));
        nueva.add(Box.createVerticalStrut(8));
        nueva.add(aIzquierda(lblErrorNueva));
        // The vertical glue takes up any spare height, pushing the two action buttons to the
        // bottom of the card.
        nueva.add(Box.createVerticalGlue());

        btnRapida.setToolTipText("El servidor te busca un rival de tu nivel para ese tablero y ese tiempo");
        nueva.add(aIzquierda(btnRapida));
        nueva.add(Box.createVerticalStrut(8));
        nueva.add(aIzquierda(btnCrear));
        return nueva;
    }

    /* ------------------------------------------------------------------
       Ayudas visuales
       ------------------------------------------------------------------ */

    private static JPanel tarjeta(JLabel encabezado, JComponent contenido) {
        Tarjeta t = new Tarjeta();
        // Replaces the card's own layout with a header to the north and the content filling the
        // centre.
        t.setLayout(new BorderLayout(0, 8));
        t.add(encabezado, BorderLayout.NORTH);
        t.add(contenido, BorderLayout.CENTER);
        return t;
    }

    private static JPanel filaDato(String texto, JLabel valor) {
        JPanel fila = new JPanel(new BorderLayout());
        fila.setOpaque(false);
        fila.setBorder(new EmptyBorder(2, 0, 2, 0));
        fila.add(etiquetaSuave(texto), BorderLayout.WEST);
        fila.add(valor, BorderLayout.EAST);
        // aIzquierda returns the component it was given, so the cast back to JPanel always holds.
        return (JPanel) aIzquierda(fila);
    }

    private static JLabel etiquetaSuave(String texto) {
        JLabel l = Tema.texto(texto, Tema.NORMAL);
        l.setForeground(Tema.TEXTO_SUAVE);
        return l;
    }

    private static JComponent aIzquierda(JComponent c) {
        c.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Left alignment and a maximum width of Integer.MAX_VALUE let a vertical box stretch the
        // component across the card, while its height stays at the preferred height measured at
        // this moment.
        c.setMaximumSize(new Dimension(Integer.MAX_VALUE, c.getPreferredSize().height));
        return c;
    }

    private void anadirLinea(String linea) {
        // A newline is added only between lines, so the chat never starts with an empty line.
        if (areaChat.getDocument().getLength() > 0) {
            areaChat.append("\n");
        }
        areaChat.append("[" + LocalTime.now().format(HORA) + "] " + linea);
        // Moving the caret to the end scrolls the chat to the newest line.
        areaChat.setCaretPosition(areaChat.getDocument().getLength());
    }

    /* ------------------------------------------------------------------
       Acciones
       ------------------------------------------------------------------ */

    private void enviarChat() {
        // Text that is blank after trimming is not sent, and the field is cleared only after a
        // send.
        String texto = txtChat.getText().trim();
        if (texto.isEmpty()) {
            return;
        }
        cliente.enviar(new Mensaje(Protocol.Comando.CHAT, texto));
        txtChat.setText("");
    }

    /**
     * Lee los campos de "Nueva partida" y los valida.
     *
     * @return siete cadenas con las opciones (tamaño, komi, color,
     *         principal, byo-yomi, periodos y piedras de ventaja), o
     *         {@code null} si algún campo no vale (mostrándolo en pantalla).
     */
    private List<String> leerOpciones() {

        double komi;
        try {
            // A comma is accepted as the decimal separator, so "6,5" is read as 6.5.
            komi = Double.parseDouble(txtKomi.getText().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            lblErrorNueva.setText("El komi debe ser un número.");
            return null;
        }
        if (komi < 0 || komi > KOMI_MAXIMO) {
            lblErrorNueva.setText("El komi debe estar entre 0 y 50.");
            return null;
        }
        // Only multiples of 0.5 pass: 6.5 × 2 = 13 equals its rint, while 6.3 × 2 = 12.6 rounds to
        // 13 and is rejected.
        if (komi * 2 != Math.rint(komi * 2)) {
            lblErrorNueva.setText("El komi va de 0,5 en 0,5.");
            return null;
        }
        // The space clears the message while keeping the label's height.
        lblErrorNueva.setText(" ");

        int tamano = TAMANOS[cmbTablero.getSelectedIndex()];
        ControlTiempo tiempo = TIEMPOS[cmbTiempo.getSelectedIndex()];
        // The order of the seven fields is the order CREATE and CHALLENGE send them in. A handicap
        // index above 0 becomes index + 1 stones, and komi is written with
        // Protocol.formatearDecimal.
        return List.of(String.valueOf(tamano),
                Protocol.formatearDecimal(komi),
                COLORES[cmbColor.getSelectedIndex()],
                String.valueOf(tiempo.getPrincipalS()),
                String.valueOf(tiempo.getByoyomiS()),
                String.valueOf(tiempo.getPeriodos()),
                String.valueOf(cmbVentaja.getSelectedIndex() == 0
                        ? 0 : cmbVentaja.getSelectedIndex() + 1));
    }

    /** Publica la partida con las opciones elegidas. */
    private void crearPartida() {
        List<String> opciones = leerOpciones();
        if (opciones != null) {
            // Nothing is sent when validation fails; the reason is already shown in lblErrorNueva.
            cliente.enviar(new Mensaje(Protocol.Comando.CREATE, opciones.toArray(new String[0])));
        }
    }

    /**
     * Reta al jugador seleccionado con las opciones de "Nueva partida".
     */
    private void retar() {

        String rival = getJugadorElegido();
        // The options are read before the rival is checked, so a komi error is shown even when no
        // valid rival is selected.
        List<String> opciones = leerOpciones();
        if (rival == null || rival.equals(nombre) || opciones == null) {
            return;
        }
        List<String> campos = new ArrayList<>();
        // The rival comes first, followed by the seven options, giving eight fields.
        campos.add(rival);
        campos.addAll(opciones);
        cliente.enviar(new Mensaje(Protocol.Comando.CHALLENGE, campos.toArray(new String[0])));
    }

    /**
     * Muestra el reto de otro jugador y envía la respuesta del usuario.
     */
    private void responderReto(Mensaje m) {

        String retador = m.getCampo(0);
        // Field layout: 0 challenger, 1 size, 2 komi, 3 the challenger's colour choice, 4 to 6
        // time, 7 handicap.
        ControlTiempo tiempo = new ControlTiempo(m.getEntero(4), m.getEntero(5), m.getEntero(6));
        int handicap = m.getEntero(7);
        // The colour belongs to the challenger, so it is inverted for this player: NEGRA means you
        // play white, and any other value, including random, means the colours are drawn.
        String miColor = switch (m.getCampo(3)) {
            case "NEGRA" -> "Tú llevas blancas.";
            case "BLANCA" -> "Tú llevas negras.";
            default -> "Los colores se sortean.";
        };
        // The komi is shown with a decimal comma, so "6.5" appears as "6,5".
        String texto = retador + " te reta a una partida:\n"
                + m.getCampo(1) + "x" + m.getCampo(1) + ", komi " + m.getCampo(2).replace('.', ',')
                + ", " + tiempo.toString().toLowerCase()
                + (handicap > 0 ? ", " + handicap + " piedras de ventaja para las negras" : "") + ".\n"
                + miColor;

        anadirAviso(retador + " te ha retado.");
        boolean acepta = Dialogo.confirmar(this, "Reto de " + retador, texto, "Aceptar", "Rechazar");
        // The challenger's name goes with either answer so the server can match it to the pending
        // challenge.
        cliente.enviar(new Mensaje(acepta ? Protocol.Comando.CHALLENGE_ACCEPT
                : Protocol.Comando.CHALLENGE_DECLINE, retador));
    }

    /**
     * Busca rival de nivel parecido, o cancela la búsqueda si ya
     * está buscando.
     */
    private void partidaRapida() {

        // A second press while searching cancels the search instead of starting another one.
        if (buscandoRival) {
            cliente.enviar(new Mensaje(Protocol.Comando.QUICK_CANCEL));
            setBuscandoRival(false);
            return;
        }

        ControlTiempo tiempo = TIEMPOS[cmbTiempo.getSelectedIndex()];
        // The quick search sends only the size and the three time values; komi, colour, handicap
        // and AI options are not included.
        cliente.enviar(new Mensaje(Protocol.Comando.QUICK,
                String.valueOf(TAMANOS[cmbTablero.getSelectedIndex()]),
                String.valueOf(tiempo.getPrincipalS()),
                String.valueOf(tiempo.getByoyomiS()),
                String.valueOf(tiempo.getPeriodos())));
        // The flag is set as soon as the request is sent, without waiting for any reply from the
        // server.
        setBuscandoRival(true);
    }

    /** Muestra el cambio de búsqueda en el botón. */
    private void setBuscandoRival(boolean buscando) {
        buscandoRival = buscando;
        btnRapida.setText(buscando ? "Cancelar búsqueda" : "Partida rápida");
        // The button turns red while a search is pending and returns to the normal style
        // afterwards.
        btnRapida.setBackground(buscando ? Tema.BOTON_ROJO : Tema.BOTON);
    }

    /**
     * Nombre del jugador marcado en la lista, o {@code null} si
     * no hay ninguno seleccionado.
     */
    private String getJugadorElegido() {
        int posicion = listaConectados.getSelectedIndex();
        // The index is checked against nombresConectados because that list and the JList model are
        // filled by separate calls.
        return posicion >= 0 && posicion < nombresConectados.size()
                ? nombresConectados.get(posicion) : null;
    }

    /** Activa "Retar" solo si hay otro jugador elegido en la lista. */
    private void actualizarBotonRetar() {

        String elegido = getJugadorElegido();
        // Challenging yourself is not allowed, so selecting your own line also disables the
        // button.
        boolean sePuede = elegido != null && !elegido.equals(nombre);
        btnRetar.setEnabled(sePuede);
        btnRetar.setBackground(sePuede ? Tema.BOTON : Tema.BOTON_APAGADO);
    }

    /** Envía el comando con el número de la partida marcada en la tabla. */
    private void enviarConPartidaElegida(Protocol.Comando comando) {
        int id = getIdPartidaElegida();
        // A negative id means no row is selected, and nothing is sent.
        if (id >= 0) {
            cliente.enviar(new Mensaje(comando, String.valueOf(id)));
        }
    }

    /**
     * Número de la partida marcada en la tabla ({@code -1} si no
     * hay ninguna).
     */
    private int getIdPartidaElegida() {
        int fila = tablaPartidas.getSelectedRow();
        // The view row is used directly as a model row; this holds only while the table is neither
        // sorted nor filtered.
        return fila < 0 ? -1 : (Integer) modeloPartidas.getValueAt(fila, 0);
    }

    /** Texto que se muestra en las listas para un estado de juego. */
    private static String textoEstadoJugador(String estado) {
        // Any state other than playing or watching is shown as "en sala".
        if (estado.equals(Protocol.ESTADO_JUGANDO)) return "jugando";
        return estado.equals(Protocol.ESTADO_MIRANDO) ? "mirando" : "en sala";
    }

    /** Texto que se muestra en la tabla de partidas. */
    private static String textoEstadoPartida(String estado) {
        // Any state other than waiting or counting is shown as "En juego".
        if (estado.equals(Protocol.PARTIDA_ESPERANDO)) return "Esperando rival";
        return estado.equals(Protocol.PARTIDA_RECUENTO) ? "Recuento" : "En juego";
    }

    /** Texto del resultado según el color ganador. */
    private static String textoGanador(String ganador) {
        // Any value other than the two stone names is read as a draw.
        if (ganador.equals(Piedra.NEGRA.name())) {
            return "ganan negras";
        }
        return ganador.equals(Piedra.BLANCA.name()) ? "ganan blancas" : "empate";
    }

    /** Texto del motivo del resultado. */
    private static String textoMotivo(String motivo) {
        // Any reason that does not match a case, an unknown one included, is shown as "por
        // desconexión".
        return switch (motivo) {
            case Protocol.MOTIVO_PUNTOS -> "por puntos";
            case Protocol.MOTIVO_ABANDONO -> "por abandono";
            case Protocol.MOTIVO_TIEMPO -> "por tiempo";
            default -> "por desconexión";
        };
    }

    /** Texto para una celda de nombre: vacío se muestra como un guion. */
    private static String conGuion(String texto) {
        // An empty seat, such as the black seat of a game waiting for a rival, is shown as "—".
        return texto.isEmpty() ? "—" : texto;
    }

    /** Activa "Unirse"/"Mirar" solo si hay una partida marcada en la tabla. */
    private void actualizarBotonesPartida() {

        // Runs on every selection change and once in the constructor, so the buttons follow the
        // table.
        boolean haySeleccion = tablaPartidas.getSelectedRow() >= 0;
        btnUnirse.setEnabled(haySeleccion);
        btnMirar.setEnabled(haySeleccion);
        btnUnirse.setBackground(haySeleccion ? Tema.BOTON_VERDE : Tema.BOTON_APAGADO);
        btnMirar.setBackground(haySeleccion ? Tema.BOTON : Tema.BOTON_APAGADO);
    }

    private void actualizarNivel() {
        // The level can only be edited in automatic mode; the chosen value is kept while the combo
        // is disabled.
        cmbNivel.setEnabled(chkAutomatico.isSelected());
    }

    /** Pide al servidor la clasificación de jugadores. */
    private void verRanking() {
        // The reply arrives as RANKING and opens a new dialog in mostrarRanking.
        cliente.enviar(new Mensaje(Protocol.Comando.RANKING));
    }

    /** Cierra la conexión y vuelve a la pantalla de entrada. */
    private void salir() {
        // The connection is closed first, then the lobby is replaced by a new login window; unlike
        // closing the window, this does not end the program.
        cliente.cerrar();
        dispose();
        new LoginFrame().setVisible(true);
    }

    /* ------------------------------------------------------------------
       Accesos desde el propio paquete
       ------------------------------------------------------------------ */

    /** La partida que está abierta, si la hay. */
    Optional<PartidaRedFrame> getPartida() {
        // Empty while the lobby is the active screen.
        return Optional.ofNullable(partidaAbierta);
    }

    /** Activa el modo automático y elige el nivel de la IA. */
    void setModoAutomatico(boolean activo, NivelIA nivel) {
        // setSelected on a checkbox fires no ActionEvent, so actualizarNivel has to be called here
        // to enable or disable the level combo.
        chkAutomatico.setSelected(activo);
        cmbNivel.setSelectedItem(nivel);
        actualizarNivel();
    }

    /** Marca en la lista a {@code rival} y pulsa "Retar". */
    void retarA(String rival) {
        // A rival who is not in the list clears the selection (setSelectedIndex ignores -1), so the
        // click below does nothing.
        int posicion = nombresConectados.indexOf(rival);
        if (posicion >= 0) {
            listaConectados.setSelectedIndex(posicion);
        } else {
            listaConectados.clearSelection();
        }
        // The click takes the same path as a user's press, through retar and leerOpciones, so the
        // challenge uses whatever the new-game controls hold at that moment.
        btnRetar.doClick();
    }

    /** Pulsa el botón de la partida rápida, igual que haría el usuario. */
    void pulsarPartidaRapida() {
        // Like a user's press, this starts a search or cancels the one already pending.
        btnRapida.doClick();
    }

    /** ¿La sala sigue buscando rival? */
    boolean isBuscandoRival() {
        // Reports the same flag that setBuscandoRival keeps in step with the button.
        return buscandoRival;
    }

    /** Elige la posición del tiempo en la lista de tiempos. */
    void setTiempoElegido(int posicion) {
        // The position indexes TIEMPOS, from 0 to 4; JComboBox throws IllegalArgumentException
        // below -1 or at the size and above.
        cmbTiempo.setSelectedIndex(posicion);
    }

    /** Cambia la pausa con la que la IA mueve. */
    void setPausaIA(long pausaMs) {
        // Only games opened after this call use the new pause, since the value is passed when
        // abrirPartida creates the window.
        this.pausaIA = pausaMs;
    }
}
