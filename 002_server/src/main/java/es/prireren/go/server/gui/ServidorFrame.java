package es.prireren.go.server.gui;

import es.prireren.go.common.gui.BoardPanel;
import es.prireren.go.common.gui.Dialogo;
import es.prireren.go.common.gui.HistorialDialog;
import es.prireren.go.common.gui.IconoPrograma;
import es.prireren.go.common.gui.RankingDialog;
import es.prireren.go.common.gui.RepeticionDialog;
import es.prireren.go.common.gui.Tarjeta;
import es.prireren.go.common.gui.Tema;
import es.prireren.go.common.model.Piedra;
import es.prireren.go.common.protocol.PartidaHistorial;
import es.prireren.go.common.protocol.Protocol;
import es.prireren.go.common.protocol.Repeticion;
import es.prireren.go.common.protocol.Tls;
import es.prireren.go.common.protocol.VersionPrograma;
import es.prireren.go.server.CertificadoServidor;
import es.prireren.go.server.ConfiguracionServidor;
import es.prireren.go.server.GoServer;
import es.prireren.go.server.RegistroServidor;
import es.prireren.go.server.ResumenPartida;
import es.prireren.go.server.SalaListener;
import es.prireren.go.server.ServidorSinVentana;
import es.prireren.go.server.datos.ConexionBD;
import es.prireren.go.server.datos.ErrorBaseDatos;
import es.prireren.go.server.datos.Estadisticas;
import es.prireren.go.server.datos.FichaJugador;
import es.prireren.go.server.datos.RepositorioMySQL;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ventana del servidor: conectados a la izquierda, partidas y registro de
 * actividad en el centro y ficha del jugador registrado a la derecha.
 *
 * <p>Muestra el estado del servidor y de la BBDD, el pool de conexiones
 * ({@link #mostrarPool()} cada 2 s), las partidas y jugadores y el registro de
 * actividad. Hay dos vistas de partidas: <b>Lista</b> (la tabla) y
 * <b>Tableros</b> &mdash;un cuadriculado con una miniatura de cada partida&mdash;.
 * La Lista es la vista por defecto.
 *
 * <p>Los avisos de la sala llegan por {@link #salaCambiada}, que vuelve al
 * hilo de Swing.
 */
public final class ServidorFrame extends JFrame implements SalaListener {

    private static final Logger LOG = LoggerFactory.getLogger(ServidorFrame.class);

    private static final DateTimeFormatter HORA = DateTimeFormatter.ofPattern("HH:mm:ss");

    private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    /** Cada cuánto la gráfica de actividad toma una muestra. */
    private static final int MUESTRA_ACTIVIDAD_MS = 30_000;

    /** Cada cuánto se redibuja el pool de conexiones de MySQL. */
    private static final int REFRESCO_POOL_MS = 2_000;

    /** Tarjetas del CardLayout de las vistas de partidas. */
    private static final String VISTA_LISTA = "lista";

    private static final String VISTA_TABLEROS = "tableros";

    /** Lado de cada miniatura, en píxeles. */
    private static final int LADO_MINIATURA = 190;

    private final GoServer servidor;

    private boolean escuchando;
    private boolean bbddConectada;

    private final JLabel lblEstadoServidor = Tema.texto("", Tema.NORMAL);
    private final JLabel lblEstadoBBDD = Tema.texto("", Tema.NORMAL);
    private final JButton btnDetener = Tema.boton("Detener servidor", Tema.BOTON_ROJO);

    private final JLabel lblConectados = Tema.encabezado("Conectados");
    private final DefaultListModel<String> modeloConectados = new DefaultListModel<>();

    private final DefaultTableModel modeloPartidas = new DefaultTableModel(
            new Object[]{"Nº", "Negras", "Blancas", "Tablero", "Jugada", "Turno"}, 0) {
        @Override
        public boolean isCellEditable(int fila, int columna) {
            return false;
        }
    };
    private final JTable tablaPartidas = new JTable(modeloPartidas);

    private final JTextArea areaRegistro = new JTextArea();

    private final JComboBox<String> cmbJugadores = Tema.combo(new JComboBox<>());
    private final JLabel lblRegistrado = Tema.texto("-", Tema.NORMAL);
    private final JLabel lblUltimoAcceso = Tema.texto("-", Tema.NORMAL);
    private final JLabel lblPartidas = Tema.texto("-", Tema.NORMAL);
    private final JLabel lblGanadas = Tema.texto("-", Tema.NORMAL);
    private final JLabel lblPerdidas = Tema.texto("-", Tema.NORMAL);
    private final JLabel lblEmpatadas = Tema.texto("-", Tema.NORMAL);
    private final JLabel lblPorcentaje = Tema.texto("-", Tema.NORMAL);
    private final JLabel lblElo = Tema.texto("-", Tema.NORMAL);
    private final JButton btnHistorial = Tema.boton("Ver historial", Tema.BOTON);
    private final JButton btnRanking = Tema.boton("Ver ranking", Tema.BOTON);
    private final JButton btnEliminar = Tema.boton("Eliminar jugador", Tema.BOTON_ROJO);

    /** Vista Lista ↔ Tableros. */
    private final CardLayout vistas = new CardLayout();

    private final JPanel panelVistas = new JPanel(vistas);

    /** Cuadriculado de miniaturas, una por partida en juego. */
    private final JPanel panelTableros = new JPanel(new GridLayout(0, 3, 10, 10));

    private final Map<Integer, Miniatura> miniaturas = new LinkedHashMap<>();

    private final JButton btnVerLista = Tema.boton("Lista", Tema.BOTON);
    private final JButton btnVerTableros = Tema.boton("Tableros", Tema.BOTON);

    private final GraficaActividad actividad = new GraficaActividad();

    private final JLabel lblPool = Tema.texto(" ", Tema.NORMAL.deriveFont(12f));

    private ConexionBD bd;

    /** Si se añaden los bots al arrancar el servidor. */
    private boolean conBots = true;

    /** Últimos recuentos vistos, para las muestras de la gráfica de actividad. */
    private int ultimosConectados;
    private int ultimasPartidas;

    public ServidorFrame(GoServer servidor) {
        super("Servidor de Go " + VersionPrograma.get());
        IconoPrograma.ponerEn(this);
        this.servidor = servidor;

        JPanel raiz = new JPanel(new BorderLayout(14, 14));
        raiz.setBackground(Tema.FONDO);
        raiz.setBorder(new EmptyBorder(16, 16, 16, 16));
        raiz.add(crearCabecera(), BorderLayout.NORTH);
        raiz.add(crearConectados(), BorderLayout.WEST);
        raiz.add(crearCentro(), BorderLayout.CENTER);
        raiz.add(crearFicha(), BorderLayout.EAST);
        setContentPane(raiz);

        cmbJugadores.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                jugadorSeleccionado();
            }
        });
        btnEliminar.addActionListener(e -> eliminarJugador());
        btnHistorial.addActionListener(e -> verHistorial());
        btnRanking.addActionListener(e -> verRanking());
        btnDetener.addActionListener(e -> detener());

        setEstado(false, false);
        actualizarFichaVacia();

        btnVerLista.addActionListener(e -> verVista(false));
        btnVerTableros.addActionListener(e -> verVista(true));
        verVista(false);

        // Cada 30 s la gráfica toma una muestra con los últimos datos vistos:
        // así el eje de tiempo tiene sentido aunque el servidor no se mueva.
        new Timer(MUESTRA_ACTIVIDAD_MS, e -> actividad.anadir(ultimosConectados, ultimasPartidas)).start();

        new Timer(REFRESCO_POOL_MS, e -> mostrarPool()).start();

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(1120, 660);
        setMinimumSize(new Dimension(950, 560));
        setLocationRelativeTo(null);
    }

    /**
     * Punto de entrada del servidor.
     *
     * <p>Sin ventana (o sin pantalla) delega en {@link ServidorSinVentana};
     * si no, conecta con MySQL, prepara TLS y abre la ventana de gestión.
     */
    public static void main(String[] args) {
        ConfiguracionServidor config;
        try {
            config = ConfiguracionServidor.leer(args);
        } catch (IllegalArgumentException e) {
            // Sin pantalla o en modo sin ventana, el error va a la consola.
            if (GraphicsEnvironment.isHeadless() || List.of(args).contains("--sin-ventana")) {
                System.err.println(e.getMessage());
                System.exit(2);
            }
            avisarYSalir(e.getMessage());
            return;
        }
        if (config.isVersion()) {
            System.out.println(VersionPrograma.descripcion());
            return;
        }
        if (config.isAyuda()) {
            System.out.println(VersionPrograma.descripcion() + "\n\n" + ConfiguracionServidor.textoAyuda());
            return;
        }

        // Sin ventana: trabaja solo en consola y termina con su código de salida.
        if (!config.isVentana() || GraphicsEnvironment.isHeadless()) {
            // System.exit never returns, so nothing below runs in windowless mode.
            System.exit(ServidorSinVentana.ejecutar(config));
        }

        // Con ventana, el registro va también a fichero.
        RegistroServidor.activarFichero(Path.of(config.getCarpetaLogs()));

        // Se comprueba MySQL antes de abrir la ventana.
        ConexionBD bd;
        try {
            bd = new ConexionBD(config.getBaseDeDatos());
        } catch (IllegalStateException e) {
            avisarYSalir(e.getMessage());
            return;
        }
        // MySQL is tested before opening the window so a missing database ends with a notice
        // instead of an empty window.
        if (!bd.probar()) {
            avisarYSalir("No se puede conectar con MySQL en " + bd.getUrl()
                    + ".\nComprueba que MySQL está arrancado y que se ha ejecutado el script sql/juego_go.sql.");
            return;
        }

        // The hook closes the pool and the log file on any exit, including System.exit from
        // detener or avisarYSalir.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            bd.cerrar();
            RegistroServidor.desactivarFichero();
        }, "Cierre del servidor"));

        GoServer servidor = new GoServer(config.getPuerto(), new RepositorioMySQL(bd));
        servidor.setMaximoConexiones(config.getMaximoConexiones());

        try {
            CertificadoServidor.prepararTls(servidor, config);
        } catch (IOException e) {
            avisarYSalir("No se puede preparar el cifrado TLS:\n" + e.getMessage());
            return;
        }

        // The window is created on the Swing thread; arrancarServidor runs after setVisible so its
        // log lines and any port error dialog appear over a visible window.
        SwingUtilities.invokeLater(() -> {
            ServidorFrame ventana = new ServidorFrame(servidor);
            ventana.setConexionBD(bd);
            ventana.setConBots(config.isBots());
            ventana.setVisible(true);
            ventana.arrancarServidor();
            config.avisoContrasenaDesarrollo()
                    .ifPresent(aviso -> ventana.registrar("Aviso: " + aviso));
        });
    }

    /** Si es {@code false}, no se añaden los bots al arrancar. */
    void setConBots(boolean conBots) {
        this.conBots = conBots;
    }

    /**
     * Registra por qué el servidor no puede arrancar, lo avisa en un cuadro y
     * termina el proceso.
     */
    private static void avisarYSalir(String texto) {
        LOG.error("El servidor no puede arrancar: {}", texto);
        // exit runs after the dialog because Dialogo.avisar is called inside the same Swing task;
        // exiting outside it would close the process before the user read the notice.
        SwingUtilities.invokeLater(() -> {
            Dialogo.avisar(null, "Servidor de Go", texto);
            System.exit(1);
        });
    }

    /** Arranca el {@link GoServer} y refleja el resultado en la ventana y el registro. */
    private void arrancarServidor() {
        try {
            servidor.iniciar();
            setEstado(true, true);
            registrar("Servidor iniciado en el puerto " + servidor.getPuerto()
                    + " (datos en MySQL)");
            // The fingerprint is only logged when TLS is admitted or required; in NO mode there is
            // no certificate to compare.
            if (servidor.getModoTls() != GoServer.ModoTls.NO) {
                registrar("Cifrado TLS "
                        + (servidor.getModoTls() == GoServer.ModoTls.OBLIGATORIO
                                ? "obligatorio" : "admitido")
                        + ". Huella del certificado: " + servidor.getHuella());
            }
            if (conBots) {
                // En un hilo virtual, para no retrasar la ventana.
                Thread.ofVirtual().name("Entrada de los bots").start(servidor::anadirBots);
            }
        } catch (IOException e) {
            setEstado(false, true);
            LOG.error("No se pudo abrir el puerto {}: {}", servidor.getPuerto(), e.toString());
            registrar("No se pudo abrir el puerto " + servidor.getPuerto() + ": " + e.getMessage());
            Dialogo.avisar(this, "Servidor de Go",
                    "No se puede abrir el puerto " + servidor.getPuerto()
                            + ".\n¿Hay otro servidor abierto?");
        }
        // The listener is attached even if the port failed to open, so the window still shows the
        // sala state and database errors.
        servidor.getSala().setOyente(this);
    }

    // ---- SalaListener ----

    /** Recibe el estado de la sala y lo redibuja en el hilo de Swing. */
    @Override
    public void salaCambiada(Map<String, String> conectados, List<ResumenPartida> partidas) {
        // Sala notices come from server threads; all Swing models are touched only from the event
        // thread, so the redraw is queued there rather than done inline.
        SwingUtilities.invokeLater(() -> mostrarSala(conectados, partidas));
    }

    /** La ventana quiere las posiciones de los tableros para las miniaturas. */
    @Override
    public boolean conTableros() {
        // Returning true asks the sala to include positions in each ResumenPartida; without them
        // mostrarTableros skips every game.
        return true;
    }

    // ---- Estado del pool de conexiones de MySQL ----

    /** Conexión compartida con la BBDD, para informar de su estado. */
    public void setConexionBD(ConexionBD bd) {
        this.bd = bd;
        mostrarPool();
    }

    /** Redibuja el pool (conexiones en uso, libres y peticiones esperando). */
    private void mostrarPool() {
        if (bd == null) {
            // Before setConexionBD the 2 s timer runs with no pool; nothing is drawn until then.
            return;
        }
        int esperando = bd.getHilosEsperando();
        lblPool.setText("Pool MySQL: " + bd.getConexionesEnUso() + " en uso · "
                + bd.getConexionesLibres() + " libres (máx. " + bd.getPoolMaximo() + ")"
                + (esperando > 0 ? " · " + esperando + " esperando" : ""));
        // Las peticiones en espera se resaltan en rojo.
        lblPool.setForeground(esperando > 0 ? Tema.ERROR : Tema.TEXTO_SUAVE);
    }

    // ---- Vistas de partidas: Lista ↔ Tableros ----

    /** Cambia entre la tabla y el cuadriculado de miniaturas. */
    private void verVista(boolean tableros) {
        vistas.show(panelVistas, tableros ? VISTA_TABLEROS : VISTA_LISTA);
        // El botón de la vista activa «se apaga» para indicar dónde está.
        btnVerLista.setEnabled(tableros);
        btnVerLista.setBackground(tableros ? Tema.BOTON : Tema.BOTON_APAGADO);
        btnVerTableros.setEnabled(!tableros);
        btnVerTableros.setBackground(tableros ? Tema.BOTON_APAGADO : Tema.BOTON);
    }

    /** Sincroniza el cuadriculado con las partidas en juego. */
    private void mostrarTableros(List<ResumenPartida> partidas) {
        Set<Integer> siguen = new HashSet<>();
        boolean cambiaLaLista = false;
        for (ResumenPartida r : partidas) {
            // Sin posición o sin los dos jugadores no hay tablero que pintar:
            // esa partida solo figura en la tabla.
            if (r.getPosicion() == null || r.getBlancas().isEmpty()
                    || r.getNegras().isEmpty()) {
                continue;
            }
            siguen.add(r.getId());
            Miniatura m = miniaturas.get(r.getId());
            if (m == null) {
                m = new Miniatura(r);
                miniaturas.put(r.getId(), m);
                cambiaLaLista = true;
            }
            m.actualizar(r);
        }
        // retainAll drops the miniatures of games that ended or lost a player, and returns true
        // only if it removed something; together with the additions this decides whether the grid
        // is rebuilt, so unchanged games keep their panels and only get actualizar.
        cambiaLaLista |= miniaturas.keySet().retainAll(siguen);
        if (cambiaLaLista) {
            // The grid is rebuilt from the LinkedHashMap so the miniatures keep the order in which
            // their games first appeared, not the order of this notice.
            panelTableros.removeAll();
            for (Miniatura m : miniaturas.values()) {
                panelTableros.add(m);
            }
            // With no miniatures a text label takes the grid's place; it is removed on the next
            // rebuild because removeAll clears the whole panel.
            if (miniaturas.isEmpty()) {
                JLabel nada = Tema.texto("No hay partidas en juego.", Tema.NORMAL);
                nada.setForeground(Tema.TEXTO_SUAVE);
                panelTableros.add(nada);
            }
            panelTableros.revalidate();
            panelTableros.repaint();
        }
    }

    /**
     * Reconstruye las miniaturas, la lista de conectados y la tabla de
     * partidas a partir del estado completo de la sala, y refresca los
     * jugadores registrados.
     */
    private void mostrarSala(Map<String, String> conectados, List<ResumenPartida> partidas) {
        // These counts are only stored here; the 30 s timer samples them, so the activity chart
        // reflects the last notice even when nothing changes for a long time.
        ultimosConectados = conectados.size();
        ultimasPartidas = partidas.size();
        mostrarTableros(partidas);

        List<String> lineas = new ArrayList<>();
        for (Map.Entry<String, String> entrada : conectados.entrySet()) {
            lineas.add(entrada.getKey() + "  · " + textoEstado(entrada.getValue()));
        }
        setConectados(lineas);

        // The table is emptied and refilled on every notice, so row order always matches the order
        // of the received list and no rows from finished games remain.
        limpiarPartidas();
        for (ResumenPartida r : partidas) {
            anadirPartida(r.getId(), conGuion(r.getNegras()), conGuion(r.getBlancas()),
                    r.getTamano(), r.getJugada(), textoTurno(r));
        }
        // Every sala notice also queries the database for the names; that query is what detects a
        // lost or recovered database and updates the header state.
        refrescarRegistrados();
    }

    /** Muestra explícitamente el estado de servidor y BBDD. */
    public void setEstado(boolean escuchando, boolean bbddConectada) {
        this.escuchando = escuchando;
        this.bbddConectada = bbddConectada;
        lblEstadoServidor.setText("   ●  " + (escuchando
                ? "Escuchando en el puerto " + servidor.getPuerto() + textoTls()
                : "Servidor detenido"));
        // La huella, entera y para comparar (¿es el servidor que toca?).
        lblEstadoServidor.setToolTipText(servidor.getHuella().isEmpty()
                ? null : "Huella SHA-256 del certificado: " + servidor.getHuella());
        lblEstadoServidor.setForeground(escuchando ? Tema.OK : Tema.ERROR);
        lblEstadoBBDD.setText("     ●  " + (bbddConectada ? "BBDD conectada" : "BBDD sin conexión"));
        lblEstadoBBDD.setForeground(bbddConectada ? Tema.OK : Tema.ERROR);
    }

    /** Si el servidor acepta TLS, con qué certificado (huella reducida). */
    private String textoTls() {
        return switch (servidor.getModoTls()) {
            case NO -> "";
            case ADMITIDO -> " · TLS "
                    + Tls.huellaCorta(servidor.getHuella());
            case OBLIGATORIO -> " · solo TLS "
                    + Tls.huellaCorta(servidor.getHuella());
        };
    }

    // ---- Listas de conectados y partidas ----

    /** Actualiza la lista de conectados y su título con el recuento. */
    public void setConectados(List<String> jugadores) {
        modeloConectados.clear();
        modeloConectados.addAll(jugadores);
        lblConectados.setText("CONECTADOS (" + jugadores.size() + ")");
    }

    /** Vacía el panel de partidas. */
    public void limpiarPartidas() {
        modeloPartidas.setRowCount(0);
    }

    /**
     * Añade una partida al panel de partidas: la que el servidor informa de
     * cada una de las que hay en juego.
     */
    public void anadirPartida(int id, String negras, String blancas, int tamano,
            int jugada, String turno) {
        modeloPartidas.addRow(new Object[]{id, negras, blancas, tamano + "x" + tamano,
                jugada == 0 ? "—" : String.valueOf(jugada), turno});
    }

    /** Añade una línea de texto al registro de actividad. */
    @Override
    public void registrar(String texto) {
        // registrar can be called from any thread: off the event thread it requeues itself and
        // returns, so the text area is only modified on the Swing thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            // Desde otros hilos, vuelve al de Swing.
            SwingUtilities.invokeLater(() -> registrar(texto));
            return;
        }
        // The newline goes before each entry except the first, so the log never ends with an empty
        // line.
        if (areaRegistro.getDocument().getLength() > 0) {
            areaRegistro.append("\n");
        }
        areaRegistro.append(LocalTime.now().format(HORA) + "  " + texto);
        // Moving the caret to the end keeps the scroll pane showing the latest entry.
        areaRegistro.setCaretPosition(areaRegistro.getDocument().getLength());
    }

    // ---- Ficha del jugador registrado ----

    /** Carga los nombres de los jugadores registrados en el combo. */
    public void setJugadoresRegistrados(List<String> nombres) {
        cmbJugadores.removeAllItems();
        for (String n : nombres) {
            cmbJugadores.addItem(n);
        }
        actualizarFichaVacia();
    }

    /** Muestra los datos del jugador seleccionado. */
    public void mostrarFicha(String registrado, String ultimoAcceso, int partidas,
            int ganadas, int perdidas, int empatadas, int elo) {
        lblRegistrado.setText(registrado);
        lblUltimoAcceso.setText(ultimoAcceso);
        lblPartidas.setText(String.valueOf(partidas));
        lblGanadas.setText(String.valueOf(ganadas));
        lblPerdidas.setText(String.valueOf(perdidas));
        lblEmpatadas.setText(String.valueOf(empatadas));
        // Rounded win percentage: 7 of 9 games gives 78 %. With 0 games a dash is shown instead of
        // dividing by zero.
        lblPorcentaje.setText(partidas == 0 ? "-" : Math.round(100.0 * ganadas / partidas) + " %");
        lblElo.setText(String.valueOf(elo));
    }

    // ---- Construcción visual ----

    /** Cabecera: título, estados y botón de detener. */
    private JPanel crearCabecera() {
        JPanel izquierda = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        izquierda.setOpaque(false);
        izquierda.add(Tema.texto("Servidor de Go", Tema.TITULO));
        izquierda.add(lblEstadoServidor);
        izquierda.add(lblEstadoBBDD);

        JPanel derecha = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        derecha.setOpaque(false);
        derecha.add(btnDetener);
        JPanel cabecera = new JPanel(new BorderLayout());
        cabecera.setOpaque(false);
        cabecera.add(izquierda, BorderLayout.WEST);
        cabecera.add(derecha, BorderLayout.EAST);
        return cabecera;
    }

    /** Columna izquierda: conectados y la gráfica de actividad. */
    private JPanel crearConectados() {
        JPanel conectados = tarjeta(lblConectados, Tema.lista(new JList<>(modeloConectados)));

        JPanel grafica = tarjeta(Tema.encabezado("Actividad (última hora)"), actividad);
        lblPool.setForeground(Tema.TEXTO_SUAVE);
        grafica.add(lblPool, BorderLayout.SOUTH);

        JPanel columna = new JPanel(new BorderLayout(0, 14));
        columna.setOpaque(false);
        columna.setPreferredSize(new Dimension(220, 0));
        columna.add(conectados, BorderLayout.CENTER);
        columna.add(grafica, BorderLayout.SOUTH);
        return columna;
    }

    /** Zona central: tabla de partidas + registro de actividad. */
    private JPanel crearCentro() {
        // Anchos razonables por columna (Nº mínimo, nicks, tamaño, jugada y turno).
        int[] anchos = {40, 90, 90, 65, 60, 130};
        for (int i = 0; i < anchos.length; i++) {
            tablaPartidas.getColumnModel().getColumn(i).setPreferredWidth(anchos[i]);
        }
        // The Nº column is capped at its preferred width so extra space goes to the names and
        // turn.
        tablaPartidas.getColumnModel().getColumn(0).setMaxWidth(anchos[0]);

        areaRegistro.setEditable(false);
        areaRegistro.setLineWrap(true);
        areaRegistro.setWrapStyleWord(true);
        areaRegistro.setBackground(Tema.CAMPO);
        areaRegistro.setForeground(Tema.TEXTO_SUAVE);
        areaRegistro.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        areaRegistro.setBorder(new EmptyBorder(6, 8, 6, 8));
        JScrollPane desplazamiento = Tema.desplazamiento(areaRegistro);

        JPanel registro = tarjeta(Tema.encabezado("Registro de actividad"), desplazamiento);
        registro.setPreferredSize(new Dimension(0, 190));

        JPanel centro = new JPanel(new BorderLayout(0, 14));
        centro.setOpaque(false);

        // Panel de tableros: 3 por fila, arriba del envoltorio para que
        // conserve su altura preferida dentro del desplazamiento.
        panelTableros.setOpaque(false);
        JPanel envoltorio = new JPanel(new BorderLayout());
        envoltorio.setOpaque(false);
        // Placed at NORTH so the BorderLayout does not stretch the grid to the viewport height and
        // the miniatures keep their size; the scroll appears when they do not fit.
        envoltorio.add(panelTableros, BorderLayout.NORTH);
        JScrollPane desplazamientoTableros = Tema.desplazamiento(envoltorio);
        desplazamientoTableros.getVerticalScrollBar().setUnitIncrement(16);

        panelVistas.setOpaque(false);
        panelVistas.add(Tema.tabla(tablaPartidas), VISTA_LISTA);
        panelVistas.add(desplazamientoTableros, VISTA_TABLEROS);

        JPanel cabeceraPartidas = new JPanel(new BorderLayout());
        cabeceraPartidas.setOpaque(false);
        cabeceraPartidas.add(Tema.encabezado("Partidas"), BorderLayout.WEST);
        JPanel botonesVista = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        botonesVista.setOpaque(false);
        botonesVista.add(btnVerLista);
        botonesVista.add(btnVerTableros);
        cabeceraPartidas.add(botonesVista, BorderLayout.EAST);
        Tarjeta tarjetaPartidas = new Tarjeta();
        tarjetaPartidas.setLayout(new BorderLayout(0, 8));
        tarjetaPartidas.add(cabeceraPartidas, BorderLayout.NORTH);
        tarjetaPartidas.add(panelVistas, BorderLayout.CENTER);

        centro.add(tarjetaPartidas, BorderLayout.CENTER);
        centro.add(registro, BorderLayout.SOUTH);
        return centro;
    }

    /** Columna derecha: ficha del jugador registrado. */
    private Tarjeta crearFicha() {
        Tarjeta ficha = new Tarjeta();
        ficha.setPreferredSize(new Dimension(270, 0));
        ficha.add(aIzquierda(Tema.encabezado("Jugadores registrados")));
        ficha.add(Box.createVerticalStrut(8));
        ficha.add(aIzquierda(cmbJugadores));
        ficha.add(Box.createVerticalStrut(14));
        ficha.add(filaDato("Registrado", lblRegistrado));
        ficha.add(filaDato("Último acceso", lblUltimoAcceso));
        ficha.add(filaDato("Partidas", lblPartidas));
        ficha.add(filaDato("Ganadas", lblGanadas));
        ficha.add(filaDato("Perdidas", lblPerdidas));
        ficha.add(filaDato("Empatadas", lblEmpatadas));
        ficha.add(filaDato("% victorias", lblPorcentaje));
        ficha.add(filaDato("Elo", lblElo));
        ficha.add(Box.createVerticalGlue());
        ficha.add(aIzquierda(btnHistorial));
        ficha.add(Box.createVerticalStrut(8));
        ficha.add(aIzquierda(btnRanking));
        ficha.add(Box.createVerticalStrut(8));
        ficha.add(aIzquierda(btnEliminar));
        return ficha;
    }

    // ---- Piezas de construcción ----

    private static JPanel tarjeta(JLabel encabezado, JComponent contenido) {
        Tarjeta t = new Tarjeta();
        t.setLayout(new BorderLayout(0, 8));
        t.add(encabezado, BorderLayout.NORTH);
        t.add(contenido, BorderLayout.CENTER);
        return t;
    }

    private static JPanel filaDato(String texto, JLabel valor) {
        JLabel etiqueta = Tema.texto(texto, Tema.NORMAL);
        etiqueta.setForeground(Tema.TEXTO_SUAVE);
        JPanel fila = new JPanel(new BorderLayout());
        fila.setOpaque(false);
        fila.setBorder(new EmptyBorder(3, 0, 3, 0));
        fila.add(etiqueta, BorderLayout.WEST);
        fila.add(valor, BorderLayout.EAST);
        return (JPanel) aIzquierda(fila);
    }

    private static JComponent aIzquierda(JComponent c) {
        c.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        c.setMaximumSize(new Dimension(Integer.MAX_VALUE, c.getPreferredSize().height));
        return c;
    }

    // ---- Jugadores registrados ----

    private void jugadorSeleccionado() {
        String nombre = (String) cmbJugadores.getSelectedItem();
        if (nombre == null) {
            return;
        }
        Optional<FichaJugador> datos;
        try {
            datos = servidor.getSala().getRepositorio().getFicha(nombre);
        } catch (ErrorBaseDatos e) {
            bbddCaida(e);
            return;
        }
        // If the player disappeared between listing and querying, the sheet keeps the previous
        // values.
        if (datos.isPresent()) {
            FichaJugador ficha = datos.get();
            Estadisticas e = ficha.getEstadisticas();
            mostrarFicha(FECHA.format(ficha.getFechaRegistro()),
                    ficha.getUltimoAcceso().map(FECHA::format).orElse("—"),
                    e.getPartidas(), e.getGanadas(), e.getPerdidas(), e.getEmpatadas(),
                    e.getElo());
        }
    }

    /**
     * Actualiza el combo con los nombres de la BBDD, conservando la selección
     * si sigue existiendo, y refresca la ficha.
     */
    private void refrescarRegistrados() {
        List<String> nombres;
        try {
            nombres = servidor.getSala().getRepositorio().getNombres();
        } catch (ErrorBaseDatos e) {
            bbddCaida(e);
            return;
        }
        bbddRecuperada();
        List<String> actuales = new ArrayList<>();
        for (int i = 0; i < cmbJugadores.getItemCount(); i++) {
            actuales.add(cmbJugadores.getItemAt(i));
        }
        // The combo is rebuilt only when the list differs, because removeAllItems and addItem fire
        // selection events that reload the sheet and would lose the user's choice.
        if (!nombres.equals(actuales)) {
            String elegido = (String) cmbJugadores.getSelectedItem();
            setJugadoresRegistrados(nombres);
            // The previous selection is restored only if that name still exists; otherwise the
            // combo keeps whatever it selected when refilled.
            if (elegido != null && nombres.contains(elegido)) {
                cmbJugadores.setSelectedItem(elegido);
            }
        }
        // The sheet is always reloaded, even with unchanged names, so a game that just ended shows
        // up to date statistics.
        jugadorSeleccionado();
    }

    // ---- Formato de las listas ----

    private static String textoEstado(String estado) {
        // Any state other than JUGANDO or MIRANDO is shown as in the lobby.
        if (estado.equals(Protocol.ESTADO_JUGANDO)) {
            return "jugando";
        }
        return estado.equals(Protocol.ESTADO_MIRANDO) ? "mirando" : "en sala";
    }

    private static String textoTurno(ResumenPartida r) {
        if (r.getEstado().equals(Protocol.PARTIDA_ESPERANDO)) {
            return "Esperando rival";
        }
        if (r.getEstado().equals(Protocol.PARTIDA_RECUENTO)) {
            return "Recuento";
        }
        // Outside ESPERANDO and RECUENTO the turn is deduced from the stone: anything that is not
        // black is shown as white.
        return r.getTurno() == Piedra.NEGRA ? "Negras" : "Blancas";
    }

    private static String conGuion(String nombre) {
        return nombre.isEmpty() ? "—" : nombre;
    }

    private void eliminarJugador() {
        String nombre = (String) cmbJugadores.getSelectedItem();
        if (nombre == null) {
            return;
        }
        if (!Dialogo.confirmar(this, "Eliminar jugador",
                "¿Eliminar a " + nombre + "? Sus partidas se conservan en el historial.",
                "Eliminar", "Cancelar")) {
            return;
        }
        boolean eliminado;
        try {
            eliminado = servidor.getSala().eliminarJugador(nombre);
        } catch (ErrorBaseDatos e) {
            bbddCaida(e);
            Dialogo.avisar(this, "Eliminar jugador",
                    "No se puede eliminar: la base de datos no responde.");
            return;
        }
        // false means the sala refused because the player is connected; the combo only loses the
        // name after a real deletion.
        if (!eliminado) {
            Dialogo.avisar(this, "Eliminar jugador",
                    nombre + " está conectado: no se puede eliminar mientras juega.");
            return;
        }
        cmbJugadores.removeItem(nombre);
        actualizarFichaVacia();
    }

    /** Habilita los botones según haya jugadores y, sin ninguno, vacía la ficha. */
    private void actualizarFichaVacia() {
        // Without players, delete and history are disabled and the sheet shows dashes; ranking
        // stays enabled because it needs no selection.
        boolean vacio = cmbJugadores.getItemCount() == 0;
        btnEliminar.setEnabled(!vacio);
        btnEliminar.setBackground(vacio ? Tema.BOTON_APAGADO : Tema.BOTON_ROJO);
        btnHistorial.setEnabled(!vacio);
        btnHistorial.setBackground(vacio ? Tema.BOTON_APAGADO : Tema.BOTON);
        if (vacio) {
            for (JLabel l : new JLabel[]{lblRegistrado, lblUltimoAcceso, lblPartidas,
                    lblGanadas, lblPerdidas, lblEmpatadas, lblPorcentaje, lblElo}) {
                l.setText("-");
            }
        }
    }

    /** Diálogo de historial de un jugador (las partidas que ha jugado). */
    private void verHistorial() {
        String nombre = (String) cmbJugadores.getSelectedItem();
        if (nombre == null) {
            return;
        }
        List<PartidaHistorial> partidas;
        try {
            // Only the last 50 games of the player are requested.
            partidas = servidor.getSala().getRepositorio().historial(nombre, 50);
        } catch (ErrorBaseDatos e) {
            bbddCaida(e);
            Dialogo.avisar(this, "Historial", "No se puede leer el historial: la base de datos no responde.");
            return;
        }
        HistorialDialog dialogo = new HistorialDialog(this, nombre, partidas);
        dialogo.setVerPartida(id -> verRepeticion(dialogo, id));
        dialogo.setVisible(true);
    }

    /** Abre la repetición de una partida guardada. */
    private void verRepeticion(Window padre, int id) {
        Optional<Repeticion> repeticion;
        try {
            repeticion = servidor.getSala().getRepositorio().getRepeticion(id);
        } catch (ErrorBaseDatos e) {
            bbddCaida(e);
            Dialogo.avisar(padre, "Repetición", "No se puede leer la partida: la base de datos no responde.");
            return;
        }
        if (repeticion.isEmpty()) {
            Dialogo.avisar(padre, "Repetición", "La partida " + id + " ya no existe.");
            return;
        }
        // The dialog may reject a stored game with IllegalArgumentException; it is reported
        // without closing the history.
        try {
            new RepeticionDialog(padre, repeticion.get()).setVisible(true);
        } catch (IllegalArgumentException e) {
            Dialogo.avisar(padre, "Repetición",
                    "No se puede reproducir la partida " + id + ":\n" + e.getMessage());
        }
    }

    /** Diálogo de ranking. */
    private void verRanking() {
        List<Estadisticas> filas;
        try {
            filas = servidor.getSala().getRepositorio().ranking();
        } catch (ErrorBaseDatos e) {
            bbddCaida(e);
            Dialogo.avisar(this, "Ranking", "No se puede leer el ranking: la base de datos no responde.");
            return;
        }
        RankingDialog dialogo = new RankingDialog(this);
        for (Estadisticas e : filas) {
            dialogo.anadirFila(e.getNombre(), e.getPartidas(), e.getGanadas(), e.getElo());
        }
        dialogo.setVisible(true);
    }

    // ---- Estado de la BBDD ----

    /** Refleja que la BBDD no responde y deja el motivo en el registro. */
    private void bbddCaida(ErrorBaseDatos e) {
        // Only the transition from connected to down is logged; repeated failures while down, one
        // per sala notice, do not flood the log.
        if (bbddConectada) {
            // Solo al bajar, para no inundar el registro de actividad.
            setEstado(escuchando, false);
            LOG.error("Error de BBDD: {}", e.getDetalle());
            registrar("Error de BBDD: " + e.getDetalle());
        }
    }

    private void bbddRecuperada() {
        // Mirror of bbddCaida: only the down to connected transition is noted, although it is
        // called after every successful query.
        if (!bbddConectada) {
            setEstado(escuchando, true);
            LOG.info("La base de datos vuelve a responder");
            registrar("La base de datos vuelve a responder");
        }
    }

    // ---- Detener ----

    private void detener() {
        if (Dialogo.confirmar(this, "Detener servidor",
                "¿Detener el servidor? Se desconectará a todos los jugadores.",
                "Detener", "Cancelar")) {
            // The server is stopped before exiting so players are disconnected; the shutdown hook
            // then closes the pool.
            servidor.detener();
            dispose();
            System.exit(0);
        }
    }

    /** Cuántas miniaturas hay en el cuadriculado. */
    int getNumeroMiniaturas() {
        return miniaturas.size();
    }

    /**
     * Miniatura de una partida en la vista Tableros: el título encima y el
     * tablero, sin coordenadas, debajo.
     */
    private static final class Miniatura extends JPanel {

        private final BoardPanel tablero;
        private final JLabel titulo = Tema.texto("", Tema.PEQUENA);

        private Miniatura(ResumenPartida r) {
            super(new BorderLayout(0, 4));
            setOpaque(false);
            tablero = new BoardPanel(r.getPosicion());
            tablero.setCoordenadas(false);
            tablero.setPreferredSize(new Dimension(LADO_MINIATURA, LADO_MINIATURA));
            titulo.setForeground(Tema.TEXTO_SUAVE);
            add(titulo, BorderLayout.NORTH);
            add(tablero, BorderLayout.CENTER);
        }

        private void actualizar(ResumenPartida r) {
            // The miniature is reused between notices: only its position and title change, not the
            // panel.
            tablero.setEstado(r.getPosicion());
            titulo.setText("Nº " + r.getId() + " · " + r.getNegras() + " – " + r.getBlancas()
                    + " · jugada " + r.getJugada());
        }
    }
}
