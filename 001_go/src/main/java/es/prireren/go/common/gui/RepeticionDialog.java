/*
 * Shows a recorded Go game in a modal dialog where the user can step through it move by move, play
 * it back on a timer, export it to SGF or open an SGF, and have the AI score every position. Every
 * navigation path (buttons, keys, slider, graph, the "next error" button and the timer) ends in
 * irA. irA clamps the target position, asks ReproductorPartida for the state after that many
 * moves, and refreshes the board, side labels, slider, buttons and analysis display from it. The
 * shared state is the shown position, the per-position analysis array and the error count;
 * RevisorPartida fills the array through posicionAnalizada, and mostrarAnalisis reads it for the
 * position on screen. Manual jumps go through irAMano and stop playback first, while timer steps
 * do not.
 */
package es.prireren.go.common.gui;

import es.prireren.go.common.ia.Analisis;
import es.prireren.go.common.model.GameState;
import es.prireren.go.common.model.Movimiento;
import es.prireren.go.common.model.Piedra;
import es.prireren.go.common.model.ReproductorPartida;
import es.prireren.go.common.protocol.Protocol;
import es.prireren.go.common.protocol.Repeticion;
import es.prireren.go.common.protocol.Sgf;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * Lector de partidas: tablero grande y controles a la antigua usanza --ir al principio,
 * atrás, reproducir, adelante, ir al final-- todo del mismo tamaño, sobre una barra de
 * progreso que también permite saltar a cualquier jugada.
 */
public final class RepeticionDialog extends JDialog {

    /**
     * Day/month/year with 24-hour time, used only for the date in the header line.
     */
    private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    /** Velocidades del repaso automático. */
    private static final String[] VELOCIDADES = {"Lenta", "Normal", "Rápida"};
    /**
     * Pausa entre movimientos de cada velocidad, en milisegundos.
     *
     * <p>These are indexed in parallel with VELOCIDADES and the combo's selected index, so the two
     * arrays must keep the same length and order.
     */
    private static final int[] PAUSAS_MS = {1500, 800, 300};
    /**
     * Index into both VELOCIDADES and PAUSAS_MS. The value 1 selects "Normal", so the timer starts
     * with an 800 ms pause, and prepararControles sets the combo to match.
     */
    private static final int VELOCIDAD_INICIAL = 1;

    /** Tamaño de los iconos. */
    private static final int ICONO = 16;

    /**
     * Preferred width in pixels of the right-hand column. BorderLayout uses only the width of an
     * EAST component, so the height given alongside it has no effect.
     */
    private static final int ANCHO_LATERAL = 300;

    /**
     * Millisecond value handed to RevisorPartida when it is built.
     */
    private static final long TIEMPO_REVISION_MS = 400;

    private final Repeticion repeticion;
    /**
     * Rebuilds game states from the recorded moves. getTotal() is the move count, so valid
     * positions run from 0 to getTotal() inclusive.
     */
    private final ReproductorPartida reproductor;

    private final BoardPanel tablero;
    /**
     * Drives automatic playback; each firing calls pasoAutomatico on the Swing event thread.
     */
    private final Timer temporizador;

    /** Posición mostrada: número de movimientos ya aplicados. */
    private int posicion;

    /** True mientras el código mueve la barra, para no rebotar el evento. */
    private boolean moviendoBarra;

    // Etiquetas del panel lateral.
    private final JLabel lblNegras = Tema.texto("", Tema.NORMAL);
    private final JLabel lblBlancas = Tema.texto("", Tema.NORMAL);
    /**
     * These start at "0" and are overwritten by irA from the state at the shown position.
     */
    private final JLabel lblCapNegras = Tema.texto("0", Tema.NORMAL);
    private final JLabel lblCapBlancas = Tema.texto("0", Tema.NORMAL);
    /**
     * Shows "position / total", for example "12 / 87" twelve moves into an 87-move game.
     */
    private final JLabel lblContador = Tema.texto("", Tema.TITULO);
    private final JLabel lblMovimiento = Tema.texto("", Tema.NORMAL);
    private final JLabel lblTiempo = Tema.texto("", Tema.NORMAL);
    private final JLabel lblResultado = Tema.texto("", Tema.NORMAL);

    // Controles de la barra inferior --todos con icono y de un mismo tamaño.
    private final JButton btnInicio = botonControl(Forma.INICIO, "Al principio (Inicio)");
    /**
     * The tooltip hints match the key bindings set in prepararTeclado.
     */
    private final JButton btnAtras = botonControl(Forma.ATRAS, "Atrás (←)");
    private final JButton btnReproducir = botonControl(Forma.REPRODUCIR, "Reproducir / pausa (Espacio)");
    private final JButton btnAdelante = botonControl(Forma.ADELANTE, "Adelante (→)");
    private final JButton btnFinal = botonControl(Forma.FINAL, "Al final (Fin)");
    /**
     * Its range is 0..getTotal(), so each slider value is a position. It is built in the
     * constructor because the range depends on the player.
     */
    private final JSlider barra;
    private final JComboBox<String> cmbVelocidad = Tema.combo(new JComboBox<>(VELOCIDADES));

    // Análisis de la partida con la IA y su gráfica, avanzando en segundo plano.
    private final RevisorPartida revisor;
    /**
     * One slot per position, getTotal() + 1 in all, so a 60-move game has slots 0..60. A slot
     * stays null until the AI reports that position.
     */
    private final Analisis[] analisis;
    private final GraficaProbabilidad grafica;
    private final BarraProbabilidad barraProbabilidad = new BarraProbabilidad();
    private final JLabel lblAnalisis = Tema.texto("", Tema.NORMAL.deriveFont(12f));
    private final JButton btnAnalizar = Tema.boton("Analizar con la IA", Tema.BOTON_VERDE);
    private final JButton btnSiguienteError = Tema.boton("Siguiente error", Tema.BOTON);
    /**
     * Grave errors found so far. It only grows, and analizar refuses to start while a run is
     * active or once the last position has a result.
     */
    private int errores;

    public RepeticionDialog(Window propietario, Repeticion repeticion) {
        // An id of 0 or less gets a generic title; the same rule names such a game "importada" in
        // the header and in the SGF file name. APPLICATION_MODAL blocks the application's other
        // windows while the dialog is open.
        super(propietario,
                repeticion.getId() > 0 ? "Repetición de la partida " + repeticion.getId() : "Repetición",
                Dialog.ModalityType.APPLICATION_MODAL);
        this.repeticion = repeticion;
        this.reproductor = new ReproductorPartida(repeticion.getTamano(), repeticion.getKomi(),
                repeticion.getHandicap(), repeticion.getMovimientos());
        // The board starts on position 0, the state before any move.
        this.tablero = new BoardPanel(reproductor.estadoEn(0));
        this.barra = new JSlider(0, reproductor.getTotal(), 0);
        // This Timer constructor uses the delay for both the first and the repeated firings; the
        // speed combo later changes both together.
        this.temporizador = new Timer(PAUSAS_MS[VELOCIDAD_INICIAL], e -> pasoAutomatico());
        this.revisor = new RevisorPartida(reproductor, TIEMPO_REVISION_MS);
        // The +1 leaves room for position 0, the state before the first move.
        this.analisis = new Analisis[reproductor.getTotal() + 1];
        this.grafica = new GraficaProbabilidad(reproductor.getTotal());

        JPanel centro = new JPanel(new BorderLayout());
        centro.setBackground(Tema.FONDO);
        centro.setBorder(new EmptyBorder(0, 16, 0, 0));
        centro.add(tablero, BorderLayout.CENTER);

        JPanel raiz = new JPanel(new BorderLayout(0, 12));
        raiz.setBackground(Tema.FONDO);
        raiz.setBorder(new EmptyBorder(16, 0, 16, 0));
        raiz.add(crearCabecera(), BorderLayout.NORTH);
        raiz.add(centro, BorderLayout.CENTER);
        raiz.add(crearLateral(), BorderLayout.EAST);
        raiz.add(crearControles(), BorderLayout.SOUTH);
        setContentPane(raiz);

        // Listeners are attached only after every component exists. irA(0) then fills the labels,
        // buttons and analysis display, which would otherwise keep their empty initial texts.
        prepararControles();
        prepararTeclado();
        irA(0);

        setSize(1060, 860);
        setMinimumSize(new Dimension(820, 640));
        setLocationRelativeTo(propietario);
    }

    /** Muestra la posición pedida, acotada al rango válido. Al avanzar un paso suena el movimiento. */
    public void irA(int n) {
        // Remembered so that a single step forward can be told apart from any other jump.
        int antes = posicion;
        // Clamps to 0..getTotal(): with 50 moves, irA(-1) gives 0 and irA(60) gives 50, so callers
        // passing posicion - 1 or posicion + 1 need no bounds checks of their own.
        posicion = Math.max(0, Math.min(n, reproductor.getTotal()));

        // Only an exact one-step advance makes a sound: 10 to 11 plays the move, while 10 to 15,
        // 11 to 10, or a clamped call that stays on 50 are silent. The move is read with the new
        // position as index, and an abandonment makes no sound.
        boolean adelanto = posicion == antes + 1;
        if (adelanto) {
            Movimiento m = reproductor.getMovimiento(posicion);
            if (m.getTipo() == Movimiento.Tipo.JUGADA) {
                Sonidos.sonar(m.getCapturas() > 0 ? Sonidos.Efecto.CAPTURA : Sonidos.Efecto.PIEDRA);
            } else if (m.getTipo() == Movimiento.Tipo.PASE) {
                Sonidos.sonar(Sonidos.Efecto.PASE);
            }
        }

        GameState estado = reproductor.estadoEn(posicion);
        tablero.setEstado(estado);
        lblCapNegras.setText(String.valueOf(estado.getCapturas(Piedra.NEGRA)));
        lblCapBlancas.setText(String.valueOf(estado.getCapturas(Piedra.BLANCA)));
        lblContador.setText(posicion + " / " + reproductor.getTotal());
        describirMovimiento();

        // setValue fires the slider's ChangeListener synchronously. With the flag raised the
        // listener ignores that event; otherwise every timer step would go through irAMano and
        // pause playback.
        moviendoBarra = true;
        barra.setValue(posicion);
        moviendoBarra = false;

        // Buttons and the analysis display are refreshed last, once posicion holds its new value.
        actualizarBotones();
        mostrarAnalisis();
    }

    // ----------------------------------------------------------------- SGF.

    /** Exporta la partida a un fichero SGF, el formato que abre cualquier programa de Go. */
    private void guardarSgf() {
        // Playback is stopped so the board does not keep moving behind the file chooser.
        pausar();
        JFileChooser elegir = new JFileChooser();
        elegir.setDialogTitle("Guardar la partida en SGF");
        elegir.setFileFilter(new FileNameExtensionFilter("Partidas de Go (*.sgf)", "sgf"));
        // Nombre por defecto: ID de la partida, más quiénes jugaban.
        String nombre = "partida-" + (repeticion.getId() > 0 ? repeticion.getId() : "importada")
                + "-" + Textos.nombre(repeticion.getNegras())
                + "-" + Textos.nombre(repeticion.getBlancas()) + ".sgf";
        // Any character that is not a letter, digit, dot, underscore or hyphen becomes an
        // underscore, so "partida-7-a b-c/d.sgf" is proposed as "partida-7-a_b-c_d.sgf".
        elegir.setSelectedFile(new File(nombre.replaceAll("[^\\p{L}\\p{N}._-]", "_")));
        if (elegir.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;

        File fichero = elegir.getSelectedFile();
        // The check ignores case using Locale.ROOT, so "x.SGF" is kept as it is, while "x" becomes
        // "x.sgf" and "x.txt" becomes "x.txt.sgf".
        if (!fichero.getName().toLowerCase(Locale.ROOT).endsWith(".sgf")) {
            fichero = new File(fichero.getParentFile(), fichero.getName() + ".sgf");
        }
        try {
            // Files.writeString creates the file or replaces its contents. The confirmation goes
            // into the analysis label and replaces whatever that label showed.
            Files.writeString(fichero.toPath(), Sgf.escribir(repeticion), StandardCharsets.UTF_8);
            lblAnalisis.setText(html("Guardada en " + fichero.getName() + "."));
        } catch (IOException e) {
            // On failure the user sees only the exception message, and nothing is retried.
            Dialogo.avisar(this, "Guardar SGF", "No se ha podido guardar:\n" + e.getMessage());
        }
    }

    /** Abre un SGF como cualquier partida guardada, para analizarlo. */
    public static void abrirSgf(Window padre) {
        JFileChooser elegir = new JFileChooser();
        elegir.setDialogTitle("Abrir una partida SGF");
        elegir.setFileFilter(new FileNameExtensionFilter("Partidas de Go (*.sgf)", "sgf"));
        if (elegir.showOpenDialog(padre) != JFileChooser.APPROVE_OPTION) return;
        final Repeticion r;
        try {
            // Files.readString fails with an IOException when the bytes are not valid UTF-8. That
            // case, and an IllegalArgumentException raised while reading the game, end in the same
            // warning, and no dialog opens.
            r = Sgf.leer(Files.readString(elegir.getSelectedFile().toPath(), StandardCharsets.UTF_8));
        } catch (IOException | IllegalArgumentException e) {
            Dialogo.avisar(padre, "Abrir SGF", "No se puede abrir esa partida:\n" + e.getMessage());
            return;
        }
        // The dialog is modal, so setVisible(true) returns only after it closes.
        new RepeticionDialog(padre, r).setVisible(true);
    }

    // ------------------------------------------------------ análisis con la IA.

    /**
     * Lanza el rastreo de la partida con la IA: posición por posición, en segundo plano.
     * Cada posición analizada rellena la gráfica y la barra de probabilidad.
     */
    public void analizar() {
        // Does nothing while a run is in progress, or once the final position has a result, which
        // is taken as the sign that an earlier run reached the end.
        if (revisor.isAnalizando() || analisis[reproductor.getTotal()] != null) return;
        // The button is never re-enabled, so the analysis can be started only once per dialog.
        btnAnalizar.setEnabled(false);
        btnAnalizar.setBackground(Tema.BOTON_APAGADO);
        btnAnalizar.setText("Analizando…");
        // The first callback receives each analysed position. The second runs at the end and
        // writes the summary, for example "3 errores graves (puntos rojos).", or the singular form
        // when there is exactly one.
        revisor.empezar(this::posicionAnalizada, () -> {
            btnAnalizar.setText("Análisis terminado");
            lblAnalisis.setText(html(errores == 0
                    ? "La IA no ve errores graves."
                    : errores + (errores == 1 ? " error grave" : " errores graves") + " (puntos rojos)."));
            // Errors found after the position on screen must enable "Siguiente error" too.
            mostrarAnalisis();
        });
    }

    private void posicionAnalizada(int n, Analisis a) {
        analisis[n] = a;
        // A move counts as an error only when the positions both before and after it have results.
        // Move n is the one leading from position n-1 to n, and position 0 never counts.
        boolean esError = n > 0 && analisis[n - 1] != null
                && RevisorPartida.esError(reproductor.getMovimiento(n),
                        analisis[n - 1].getProbabilidadNegras(), a.getProbabilidadNegras());
        if (esError) errores++;

        grafica.setDato(n, a.getProbabilidadNegras(), esError);
        // Positions are numbered from 1 for the user: with 120 moves, position 0 reports "1 de
        // 121" and the last one "121 de 121".
        lblAnalisis.setText(html("Analizando: " + (n + 1) + " de " + (reproductor.getTotal() + 1) + " posiciones…"));
        // Only the position on screen needs an immediate refresh; other results appear when the
        // user navigates to them.
        if (n == posicion) mostrarAnalisis();
    }

    /** Actualiza barra, pista y botón «siguiente error» según la posición mostrada. */
    private void mostrarAnalisis() {
        grafica.setActual(posicion);
        Analisis a = analisis[posicion];
        // -1 is passed instead of a probability when this position has no result yet.
        barraProbabilidad.setProbabilidadNegras(a == null ? -1 : a.getProbabilidadNegras());
        // La pista apunta a lo mejor para QUIEN MUEVE: no tiene sentido al final de la partida.
        boolean seguia = posicion < reproductor.getTotal();
        // getMejor() is an Optional. When it is empty the hint is cleared, the same as when the
        // analysis is missing.
        tablero.setPista(a != null && seguia ? a.getMejor().orElse(null) : null);
        // siguienteError scans forward twice here, once for the enabled state and once for the
        // colour.
        btnSiguienteError.setEnabled(siguienteError() >= 0);
        btnSiguienteError.setBackground(siguienteError() >= 0 ? Tema.BOTON : Tema.BOTON_APAGADO);
    }

    /** La posición del siguiente error grave a partir de la actual, o -1. */
    private int siguienteError() {
        // Scans from the position after the current one up to the last, inclusive, using the error
        // marks kept by the graph. With errors at 15 and 40 and the board on 15, the result is 40.
        for (int n = posicion + 1; n <= reproductor.getTotal(); n++) {
            if (grafica.esError(n)) return n;
        }
        return -1;
    }

    /** Empieza (o relanza) la reproducción automática desde donde se está. */
    public void reproducir() {
        // With no moves there is nothing to play, so the timer never starts.
        if (reproductor.getTotal() == 0) return;
        // At the end, playback restarts from the beginning. irA(0) is called directly, not through
        // irAMano, so playback is not paused.
        if (posicion == reproductor.getTotal()) irA(0);
        temporizador.start();
        // The button shows what the next press will do: pause while playing.
        btnReproducir.setIcon(new IconoControl(Forma.PAUSA));
    }

    /** Detiene la reproducción automática. */
    public void pausar() {
        temporizador.stop();
        btnReproducir.setIcon(new IconoControl(Forma.REPRODUCIR));
    }

    @Override
    public void dispose() {
        // Stops the timer so it no longer calls pasoAutomatico, and tells the analysis to stop,
        // before the window is released.
        temporizador.stop();
        revisor.cancelar();
        super.dispose();
    }

    /** Un paso del timer: avanza, y se para solo al llegar al final. */
    private void pasoAutomatico() {
        // Goes through irA rather than irAMano, so the step plays its sound and playback is not
        // paused.
        irA(posicion + 1);
        // Pauses after showing the last position, which also puts back the play icon.
        if (posicion == reproductor.getTotal()) pausar();
    }

    private void alternarReproduccion() {
        if (temporizador.isRunning()) pausar(); else reproducir();
    }

    /** Salto manual (botones, barra o teclado): para el avance automático. */
    private void irAMano(int n) {
        // Because it pauses first, any manual jump ends automatic playback, even a jump to the
        // current position.
        pausar();
        irA(n);
    }

    private void describirMovimiento() {
        // Position 0 has no move, so the text depends on the handicap: with handicap stones, White
        // moves first.
        if (posicion == 0) {
            String apertura = repeticion.getHandicap() == 0
                    ? "Tablero vacío. Empiezan las negras."
                    : repeticion.getHandicap() + " piedras de ventaja. Empiezan las blancas.";
            lblMovimiento.setText(apertura);
            // A single space rather than an empty text keeps the label's line height, so the card
            // does not shrink at position 0.
            lblTiempo.setText(" ");
            return;
        }
        Movimiento m = reproductor.getMovimiento(posicion);
        String quien = Textos.color(m.getColor());
        // A switch expression over an enum must cover every Tipo, so adding a new Tipo will not
        // compile until it gets a case here.
        String texto = switch (m.getTipo()) {
            // A JUGADA is expected to carry a square, and orElseThrow raises
            // NoSuchElementException if it does not. The capture count is added only when it is
            // positive.
            case JUGADA -> quien + " en "
                    + BoardPanel.nombreCasilla(m.getCasilla().orElseThrow(), repeticion.getTamano())
                    + (m.getCapturas() > 0 ? "  ·  captura " + m.getCapturas() : "");
            case PASE -> quien + " pasan";
            // An abandonment is worded as a disconnection only when the game's reason equals
            // Protocol.MOTIVO_DESCONEXION. getMotivo() must not be null here, since equals is
            // called on it.
            case ABANDONO -> repeticion.getMotivo().equals(Protocol.MOTIVO_DESCONEXION)
                    ? quien + " se desconectan" : quien + " abandonan";
        };
        lblMovimiento.setText(texto);
        lblTiempo.setText("Pensó " + Textos.tiempo(m.getTiempoMs()));
    }

    private void actualizarBotones() {
        // At 0 the start and back buttons are off, and at the end the forward and end buttons are
        // off. With zero moves both apply, so all four are off, and play is off too.
        boolean alPrincipio = posicion == 0;
        boolean alFinal = posicion == reproductor.getTotal();
        activar(btnInicio, !alPrincipio);
        activar(btnAtras, !alPrincipio);
        activar(btnAdelante, !alFinal);
        activar(btnFinal, !alFinal);
        activar(btnReproducir, reproductor.getTotal() > 0);
    }

    /** Activa o apaga un control y ajusta su fondo en consecuencia. */
    private static void activar(JButton b, boolean activo) {
        b.setEnabled(activo);
        b.setBackground(activo ? Tema.BOTON : Tema.BOTON_APAGADO);
    }

    // ------------------------------------------------------------------ montaje.

    private JPanel crearCabecera() {
        String nombre = repeticion.getId() > 0 ? "Partida " + repeticion.getId() : "Partida importada";
        JLabel titulo = Tema.texto(nombre + ":  "
                + Textos.nombre(repeticion.getNegras()) + " contra " + Textos.nombre(repeticion.getBlancas()),
                Tema.TITULO);
        // The line shows the date through FECHA, then the board size (19 shows as "19x19"), the
        // komi and the move count.
        JLabel detalle = Tema.texto(
                FECHA.format(repeticion.getFecha()) + "  ·  "
                        + repeticion.getTamano() + "x" + repeticion.getTamano() + "  ·  komi "
                        + Protocol.formatearDecimal(repeticion.getKomi()) + "  ·  "
                        + reproductor.getTotal() + " movimientos", Tema.NORMAL);
        detalle.setForeground(Tema.TEXTO_SUAVE);

        JPanel cabecera = new JPanel();
        cabecera.setLayout(new BoxLayout(cabecera, BoxLayout.Y_AXIS));
        cabecera.setOpaque(false);
        cabecera.setBorder(new EmptyBorder(0, 16, 0, 16));
        cabecera.add(titulo);
        cabecera.add(detalle);
        return cabecera;
    }

    private JPanel crearLateral() {
        Piedra ganador = repeticion.getGanador();

        lblNegras.setText(Textos.nombre(repeticion.getNegras()));
        lblBlancas.setText(Textos.nombre(repeticion.getBlancas()));
        lblNegras.setIcon(new IconoPiedra(Piedra.NEGRA, ICONO));
        lblBlancas.setIcon(new IconoPiedra(Piedra.BLANCA, ICONO));
        lblNegras.setIconTextGap(8);
        lblBlancas.setIconTextGap(8);
        // The winner's name gets Tema.OK and bold. If the winner is neither colour, both names
        // keep the default look.
        resaltarGanador(lblNegras, ganador == Piedra.NEGRA);
        resaltarGanador(lblBlancas, ganador == Piedra.BLANCA);

        Tarjeta jugadores = new Tarjeta();
        jugadores.add(fila(Tema.encabezado("Jugadores"), Tema.encabezado("Capturas")));
        jugadores.add(Box.createVerticalStrut(6));
        jugadores.add(fila(lblNegras, lblCapNegras));
        jugadores.add(Box.createVerticalStrut(4));
        jugadores.add(fila(lblBlancas, lblCapBlancas));

        lblTiempo.setForeground(Tema.TEXTO_SUAVE);
        Tarjeta movimiento = tarjeta("Movimiento", lblContador, lblMovimiento, lblTiempo);

        // Any winner other than NEGRA takes the white player's name.
        String ganadorNombre = ganador == Piedra.NEGRA ? repeticion.getNegras() : repeticion.getBlancas();
        lblResultado.setText(html(Textos.resultado(ganador, Textos.nombre(ganadorNombre),
                repeticion.getMotivo(), repeticion.getPuntos().orElse(null))));
        Tarjeta resultado = tarjeta("Resultado", lblResultado);

        // La tarjeta de análisis: barra de probabilidad, gráfica de la partida, una
        // explicación breve y los botones de análisis.
        lblAnalisis.setForeground(Tema.TEXTO_SUAVE);
        lblAnalisis.setText(html("La IA estima quién iba ganando tras cada jugada y "
                + "marca los errores graves. El anillo verde es lo que habría jugado ella."));
        // Listeners are added here rather than in prepararControles, so crearLateral must run only
        // once or each action would fire twice.
        btnAnalizar.addActionListener(e -> analizar());
        btnSiguienteError.addActionListener(e -> {
            int n = siguienteError();
            if (n >= 0) irAMano(n);
        });
        // The graph reports a chosen position through irAMano, which pauses playback like any
        // other manual jump.
        grafica.setAlElegir(this::irAMano);
        // One column with any number of rows, so both buttons get the same width.
        JPanel botonesAnalisis = new JPanel(new GridLayout(0, 1, 0, 6));
        botonesAnalisis.setOpaque(false);
        botonesAnalisis.add(btnAnalizar);
        botonesAnalisis.add(btnSiguienteError);
        Tarjeta analisisIA = tarjeta("Análisis", barraProbabilidad, grafica, lblAnalisis, botonesAnalisis);

        JLabel ayuda = Tema.texto(html("← →  movimiento a movimiento<br>"
                + "Inicio / Fin  ir al principio o al final<br>"
                + "Espacio  reproducir o pausar<br>"
                + "Esc  cerrar"), Tema.NORMAL.deriveFont(12f));
        ayuda.setForeground(Tema.TEXTO_SUAVE);
        Tarjeta teclado = tarjeta("Teclado", ayuda);

        JPanel lateral = new JPanel();
        lateral.setLayout(new BoxLayout(lateral, BoxLayout.Y_AXIS));
        lateral.setBackground(Tema.FONDO);
        lateral.setBorder(new EmptyBorder(0, 16, 0, 16));
        lateral.setPreferredSize(new Dimension(ANCHO_LATERAL, 0));
        for (JComponent c : new JComponent[]{jugadores, movimiento, resultado, analisisIA, teclado}) {
            c.setAlignmentX(Component.LEFT_ALIGNMENT);
            // BoxLayout would stretch each card into spare height. Capping the maximum height at
            // the preferred height keeps each card at its natural size while it still takes the
            // full width.
            c.setMaximumSize(new Dimension(Integer.MAX_VALUE, c.getPreferredSize().height));
            lateral.add(c);
            lateral.add(Box.createVerticalStrut(10));
        }
        // The glue absorbs the remaining height and keeps the cards packed at the top.
        lateral.add(Box.createVerticalGlue());
        return lateral;
    }

    private JPanel crearControles() {
        // Cinco controles idénticos, agrupados a la izquierda.
        JPanel botones = new JPanel(new GridLayout(1, 0, 6, 0));
        // One row with as many equal cells as buttons is what makes the five controls the same
        // size, that of the largest.
        botones.setOpaque(false);
        for (JButton b : new JButton[]{btnInicio, btnAtras, btnReproducir, btnAdelante, btnFinal}) {
            botones.add(b);
        }

        JLabel lblVelocidad = Tema.texto("Velocidad", Tema.NORMAL);
        lblVelocidad.setForeground(Tema.TEXTO_SUAVE);

        // Guardar SGF: exporta la partida a un fichero.
        JButton btnGuardar = Tema.boton("Guardar SGF", Tema.BOTON);
        // Like the playback controls, this button is not focusable: a focused button handles Space
        // itself before the window-wide bindings from prepararTeclado see it.
        btnGuardar.setFocusable(false);
        btnGuardar.setToolTipText("Guarda la partida en un fichero SGF, que abren todos los programas de Go");
        btnGuardar.addActionListener(e -> guardarSgf());

        JButton btnCerrar = Tema.boton("Cerrar", Tema.BOTON);
        btnCerrar.setFocusable(false);
        // Closing goes through the overridden dispose, which also stops the timer and the
        // analysis.
        btnCerrar.addActionListener(e -> dispose());

        JPanel derecha = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        derecha.setOpaque(false);
        derecha.add(lblVelocidad);
        derecha.add(cmbVelocidad);
        derecha.add(btnGuardar);
        derecha.add(btnCerrar);

        JPanel controles = new JPanel(new BorderLayout(14, 0));
        controles.setOpaque(false);
        controles.setBorder(new EmptyBorder(0, 16, 0, 16));
        controles.add(botones, BorderLayout.WEST);
        // In CENTER the slider gets all the width left between the buttons and the right-hand
        // group.
        controles.add(barra, BorderLayout.CENTER);
        controles.add(derecha, BorderLayout.EAST);
        return controles;
    }

    private void prepararControles() {
        btnInicio.addActionListener(e -> irAMano(0));
        // Back from 0 or forward from the end are clamped by irA. The buttons are also disabled at
        // those ends.
        btnAtras.addActionListener(e -> irAMano(posicion - 1));
        btnReproducir.addActionListener(e -> alternarReproduccion());
        btnAdelante.addActionListener(e -> irAMano(posicion + 1));
        btnFinal.addActionListener(e -> irAMano(reproductor.getTotal()));

        // The slider is not focusable, so the arrow, Home and End keys reach the window bindings
        // instead of moving the slider directly.
        barra.setUI(new BarraMovimientos(barra));
        barra.setOpaque(false);
        barra.setFocusable(false);
        barra.addChangeListener(e -> {
            // Only user changes reach irAMano; changes made by irA itself are skipped through
            // moviendoBarra.
            if (!moviendoBarra) irAMano(barra.getValue());
        });

        cmbVelocidad.setSelectedIndex(VELOCIDAD_INICIAL);
        cmbVelocidad.setFocusable(false);
        cmbVelocidad.addActionListener(e -> {
            // The selected index picks the pause from PAUSAS_MS. Setting the initial delay as well
            // makes a restarted playback wait the same time before its first step.
            temporizador.setDelay(PAUSAS_MS[cmbVelocidad.getSelectedIndex()]);
            temporizador.setInitialDelay(PAUSAS_MS[cmbVelocidad.getSelectedIndex()]);
        });
    }

    private void prepararTeclado() {
        // WHEN_IN_FOCUSED_WINDOW makes the keys work whichever component in the dialog has focus,
        // unless that component binds the same key itself.
        InputMap teclas = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        atajo(teclas, KeyEvent.VK_LEFT, "atras", () -> irAMano(posicion - 1));
        atajo(teclas, KeyEvent.VK_RIGHT, "adelante", () -> irAMano(posicion + 1));
        atajo(teclas, KeyEvent.VK_HOME, "inicio", () -> irAMano(0));
        atajo(teclas, KeyEvent.VK_END, "final", () -> irAMano(reproductor.getTotal()));
        atajo(teclas, KeyEvent.VK_SPACE, "reproducir", this::alternarReproduccion);
        atajo(teclas, KeyEvent.VK_ESCAPE, "cerrar", this::dispose);
    }

    private void atajo(InputMap teclas, int tecla, String nombre, Runnable accion) {
        // Modifier 0 means only the bare key triggers the action. The name links the InputMap
        // entry to the action in the root pane's ActionMap, so each name must be unique.
        teclas.put(KeyStroke.getKeyStroke(tecla, 0), nombre);
        getRootPane().getActionMap().put(nombre, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                accion.run();
            }
        });
    }

    // -------------------------------------------------------- ayudas de montaje.

    /** Qué forma dibuja cada control de la barra. */
    private enum Forma { INICIO, ATRAS, REPRODUCIR, PAUSA, ADELANTE, FINAL }

    /**
     * The button has no text, only the icon. Its disabled icon uses a brighter shade of
     * Tema.BOTON_APAGADO.
     */
    private static JButton botonControl(Forma forma, String ayuda) {
        JButton b = Tema.boton("", Tema.BOTON);
        b.setIcon(new IconoControl(forma));
        b.setDisabledIcon(new IconoControl(forma, Tema.BOTON_APAGADO.brighter()));
        b.setToolTipText(ayuda);
        b.setFocusable(false);
        return b;
    }

    /**
     * Only ever adds emphasis; a label that is not the winner is left as it was.
     */
    private static void resaltarGanador(JLabel etiqueta, boolean gana) {
        if (gana) {
            etiqueta.setForeground(Tema.OK);
            etiqueta.setFont(etiqueta.getFont().deriveFont(Font.BOLD));
        }
    }

    /**
     * Each item is aligned left and preceded by a 6-pixel gap, including the first one after the
     * heading.
     */
    private static Tarjeta tarjeta(String titulo, JComponent... contenido) {
        Tarjeta t = new Tarjeta();
        t.add(alinear(Tema.encabezado(titulo)));
        for (JComponent c : contenido) {
            t.add(Box.createVerticalStrut(6));
            t.add(alinear(c));
        }
        return t;
    }

    /**
     * BorderLayout keeps the left component on the left edge and the right one on the right edge,
     * whatever the row's width.
     */
    private static JPanel fila(JComponent izquierda, JComponent derecha) {
        JPanel fila = new JPanel(new BorderLayout());
        fila.setOpaque(false);
        fila.add(izquierda, BorderLayout.WEST);
        fila.add(derecha, BorderLayout.EAST);
        return alinear(fila);
    }

    /**
     * BoxLayout lines components up by their alignmentX, so every child of a card uses the same
     * value to avoid offsets.
     */
    private static <T extends JComponent> T alinear(T c) {
        c.setAlignmentX(Component.LEFT_ALIGNMENT);
        return c;
    }

    /**
     * The fixed-width div makes Swing's HTML rendering wrap long texts at 172 pixels instead of
     * widening the column. The text is inserted as it is, so markup such as <br> inside it is
     * interpreted.
     */
    private static String html(String texto) {
        return "<html><div style='width:172px'>" + texto + "</div></html>";
    }

    // Lectura de lo que muestra el diálogo.
    int getPosicion() { return posicion; }
    String getTextoMovimiento() { return lblMovimiento.getText(); }
    GraficaProbabilidad getGrafica() { return grafica; }
    boolean estaReproduciendo() { return temporizador.isRunning(); }
    GameState getEstadoMostrado() { return tablero.getEstado(); }

    /** Icono de un control de la barra, dibujado a mano. */
    private static final class IconoControl implements Icon {

        private final Forma forma;
        private final Color color;

        private IconoControl(Forma forma) {
            this(forma, Tema.TEXTO);
        }

        private IconoControl(Forma forma, Color color) {
            this.forma = forma;
            this.color = color;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Works on a copy of the Graphics so the hint, colour and translation do not leak into
            // the button's own painting; the copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(color);
            // After the translation, shapes are drawn in a 16 by 16 box whose origin is the icon's
            // top-left corner.
            g2.translate(x, y);
            int s = ICONO;
            int barra = 3;
            switch (forma) {
                case INICIO -> {
                    // A 3-pixel bar covers x 2 to 5, and a left-pointing triangle spans x 5 to 14,
                    // so the bar touches the triangle's tip.
                    g2.fillRect(2, 2, barra, s - 4);
                    g2.fill(triangulo(2 + barra, 2, s - 2, s - 2, false));
                }
                case ATRAS -> {
                    // Two triangles that overlap by one pixel: one spans x 1 to 9, the other x 8
                    // to 15.
                    g2.fill(triangulo(1, 2, s / 2 + 1, s - 2, false));
                    g2.fill(triangulo(s / 2, 2, s - 1, s - 2, false));
                }
                case REPRODUCIR -> g2.fill(triangulo(3, 1, s - 2, s, true));
                case PAUSA -> {
                    // Two bars 4 pixels wide and 12 tall, at x 3 and x 9.
                    g2.fillRect(3, 2, 4, s - 4);
                    g2.fillRect(s - 7, 2, 4, s - 4);
                }
                case ADELANTE -> {
                    g2.fill(triangulo(1, 2, s / 2 + 1, s - 2, true));
                    g2.fill(triangulo(s / 2, 2, s - 1, s - 2, true));
                }
                case FINAL -> {
                    // Mirrors INICIO: a right-pointing triangle from x 2 to 11, then the bar from
                    // 11 to 14.
                    g2.fill(triangulo(2, 2, s - 2 - barra, s - 2, true));
                    g2.fillRect(s - 2 - barra, 2, barra, s - 4);
                }
            }
            g2.dispose();
        }

        /** Triángulo dentro del rectángulo dado; apunta a la derecha o a la izquierda. */
        private static Polygon triangulo(int x1, int y1, int x2, int y2, boolean haciaDerecha) {
            // The tip sits halfway down, rounded down: y1 2 and y2 14 give 8, and REPRODUCIR's 1
            // and 16 give 1 + 7 = 8.
            int medio = y1 + (y2 - y1) / 2;
            // Pointing right, the base lies on x1 and the tip on x2; pointing left, the base is on
            // x2 and the tip on x1.
            return haciaDerecha
                    ? new Polygon(new int[]{x1, x2, x1}, new int[]{y1, medio, y2}, 3)
                    : new Polygon(new int[]{x2, x1, x2}, new int[]{y1, medio, y2}, 3);
        }

        @Override public int getIconWidth() { return ICONO; }
        @Override public int getIconHeight() { return ICONO; }
    }

    /** La barra de progreso: carril fino, tramo ya visto resaltado y tirador redondo. */
    private static final class BarraMovimientos extends BasicSliderUI {

        private static final int GROSOR = 6;
        private static final int TIRADOR = 16;

        private BarraMovimientos(JSlider barra) {
            super(barra);
        }

        @Override
        protected Dimension getThumbSize() {
            return new Dimension(TIRADOR, TIRADOR);
        }

        @Override
        public void paintTrack(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // trackRect and thumbRect are laid out by BasicSliderUI before painting. The track is
            // a 6-pixel strip centred vertically in trackRect.
            Rectangle carril = trackRect;
            int y = carril.y + (carril.height - GROSOR) / 2;

            // Lo pendiente: el campo del fondo.
            g2.setColor(Tema.CAMPO);
            g2.fillRoundRect(carril.x, y, carril.width, GROSOR, GROSOR, GROSOR);

            // Lo ya repasado, hasta justo donde queda el tirador.
            int hasta = thumbRect.x + thumbRect.width / 2;
            g2.setColor(Tema.SELECCION);
            g2.fillRoundRect(carril.x, y, Math.max(GROSOR, hasta - carril.x), GROSOR, GROSOR, GROSOR);
            g2.dispose();
        }

        @Override
        public void paintThumb(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Rectangle t = thumbRect;
            // A 14-pixel circle centred in the 16-pixel thumb leaves one pixel on each side for
            // the 1.5-pixel outline.
            int d = TIRADOR - 2;
            int x = t.x + (t.width - d) / 2;
            int y = t.y + (t.height - d) / 2;
            g2.setColor(Tema.TEXTO);
            g2.fillOval(x, y, d, d);
            g2.setColor(Tema.BORDE);
            g2.setStroke(new BasicStroke(1.5f));
            g2.drawOval(x, y, d, d);
            g2.dispose();
        }

        @Override
        public void paintFocus(Graphics g) {
            // Sin cuadro de foco sobre el tirador.
        }
    }
}
