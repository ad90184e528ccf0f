package es.prireren.go.common.gui;

import es.prireren.go.common.model.Piedra;
import es.prireren.go.common.protocol.PartidaHistorial;
import es.prireren.go.common.protocol.Protocol;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.IntConsumer;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Historial de partidas terminadas de un jugador, en una tabla, con un resumen
 * y la evolución del Elo.
 *
 * <p>La tabla habla en lo que el jugador espera ver (piedras, no "B"/"W";
 * "partida ganada", no "GANADA"). La columna del Elo guarda la
 * {@link PartidaHistorial} entera y solo se <em>escribe</em> al pintar.</p>
 *
 * <p>La gráfica bajo la tabla pinta cada resultado sobre la curva del Elo, y
 * clicar en un punto selecciona esa partida en la tabla. Qué hacer al pedir ver
 * una partida lo decide quien abre el diálogo, con {@link #setVerPartida}.</p>
 */
public final class HistorialDialog extends JDialog {

  private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
  /** Tamaño del icono de color, junto al texto. */
  private static final int ICONO = 14;
  private static final int COLUMNA_COLOR = 2;
  private static final int COLUMNA_RESULTADO = 3;
  private static final int COLUMNA_ELO = 4;

  /** Las partidas, en el mismo orden que las filas de la tabla. */
  private final List<PartidaHistorial> partidas;

  /**
   * Cells are never editable, so the model holds exactly what fila() put there, and the renderers
   * can cast their values without checks.
   */
  private final DefaultTableModel modelo = new DefaultTableModel(
      new Object[] {"Fecha", "Rival", "Color", "Resultado", "Elo", "Motivo",
          "Puntuación", "Tablero", "Movs."}, 0) {
    @Override
    public boolean isCellEditable(int fila, int columna) {
      return false;
    }
  };
  private final JTable tabla = new JTable(modelo);
  private final JButton btnVer = Tema.boton("Ver partida", Tema.BOTON_VERDE);
  private final GraficaElo grafica;

  /** Qué hacer al pedir ver una partida. Por defecto, nada: lo pone quien abre. */
  private IntConsumer verPartida = id -> {};

  public HistorialDialog(Window propietario, String jugador,
      List<PartidaHistorial> partidas) {
    super(propietario, "Historial de " + jugador, Dialog.ModalityType.APPLICATION_MODAL);
    // The copy fixes the order that the table rows, seleccionar and verSeleccionada all index by,
    // even if the caller later changes its list.
    this.partidas = List.copyOf(partidas);

    // Las filas van en el orden en que llegan las partidas
    for (PartidaHistorial p : this.partidas) {
      modelo.addRow(fila(p));
    }
    prepararTabla();

    grafica = new GraficaElo(this.partidas);
    // A click on a point of the chart arrives as a game id, which seleccionar turns into a table
    // row.
    grafica.setAlElegir(this::seleccionar);
    Tarjeta tarjetaGrafica = new Tarjeta();
    tarjetaGrafica.setLayout(new BorderLayout(0, 8));
    tarjetaGrafica.add(Tema.encabezado("Evolución del Elo"), BorderLayout.NORTH);
    tarjetaGrafica.add(grafica, BorderLayout.CENTER);

    JPanel centro = new JPanel(new BorderLayout(0, 12));
    centro.setOpaque(false);
    centro.add(Tema.tabla(tabla), BorderLayout.CENTER);
    centro.add(tarjetaGrafica, BorderLayout.SOUTH);

    btnVer.addActionListener(e -> verSeleccionada());
    JButton btnCerrar = Tema.boton("Cerrar", Tema.BOTON);
    btnCerrar.addActionListener(e -> dispose());
    // This runs before any row can be selected, so the button starts disabled.
    actualizarBotonVer();

    // With no games the hint is left empty, since there is nothing to double-click.
    JLabel nota = Tema.texto(this.partidas.isEmpty() ? ""
            : "Doble clic en una partida (o clic en su punto de la gráfica y Ver partida) para verla de nuevo.",
        Tema.NORMAL.deriveFont(12f));
    nota.setForeground(Tema.TEXTO_SUAVE);

    JPanel botones = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
    botones.setOpaque(false);
    botones.add(btnVer);
    botones.add(btnCerrar);
    JPanel pie = new JPanel(new BorderLayout());
    pie.setOpaque(false);
    pie.add(nota, BorderLayout.WEST);
    pie.add(botones, BorderLayout.EAST);

    JPanel raiz = new JPanel(new BorderLayout(0, 12));
    raiz.setBackground(Tema.FONDO);
    raiz.setBorder(new EmptyBorder(16, 16, 16, 16));
    raiz.add(crearCabecera(jugador), BorderLayout.NORTH);
    raiz.add(centro, BorderLayout.CENTER);
    raiz.add(pie, BorderLayout.SOUTH);

    setContentPane(raiz);
    getRootPane().registerKeyboardAction(e -> dispose(),
        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    // Enter works like the button; with no row selected, verSeleccionada does nothing.
    getRootPane().registerKeyboardAction(e -> verSeleccionada(),
        KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    // The table's own Enter (next row) would take the key first; with no action it reaches here.
    tabla.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
        .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "none");

    setSize(960, 680);
    setLocationRelativeTo(propietario);
  }

  /** Indica qué hacer al pedir ver una partida (recibe su identificador). */
  public void setVerPartida(IntConsumer verPartida) {
    // The consumer replaces the empty default and is called with PartidaHistorial.getId() of the
    // chosen game.
    this.verPartida = verPartida;
  }

  /** Una fila del historial, con la partida entera en la columna del Elo. */
  private static Object[] fila(PartidaHistorial p) {
    // The column order here must match the header and the COLUMNA_* constants. The Elo column
    // holds the whole PartidaHistorial so CeldaElo can read both the rating and its change.
    return new Object[] {
        FECHA.format(p.getFecha()),
        Textos.nombre(p.getRival()),
        p.getMiColor(),
        p.getResultado(),
        p,
        Textos.motivo(p.getMotivo()),
        p.getPuntos().map(Textos::puntos).orElse("—"),
        p.getTamano() + "x" + p.getTamano(),
        p.getMovimientos()
    };
  }

  /**
   * Counts wins, losses and draws for the summary line; "(las 50 más recientes)" is added once the
   * list reaches 50 games.
   */
  private JPanel crearCabecera(String jugador) {
    int ganadas = 0;
    int perdidas = 0;
    int empatadas = 0;
    for (PartidaHistorial p : partidas) {
      switch (p.getResultado()) {
        case GANADA -> ganadas++;
        case PERDIDA -> perdidas++;
        case EMPATADA -> empatadas++;
      }
    }
    String resumen;
    if (partidas.isEmpty()) {
      resumen = "Todavía no hay partidas terminadas.";
    } else {
      resumen = cantidad(partidas.size(), "partida") + "  ·  "
          + cantidad(ganadas, "ganada") + "  ·  "
          + cantidad(perdidas, "perdida") + "  ·  "
          + cantidad(empatadas, "empatada");
      // A list of 50 or more is taken to be cut to the latest 50; this dialog does not cut it
      // itself.
      if (partidas.size() >= Protocol.MAXIMO_HISTORIAL) {
        resumen += "  (las " + Protocol.MAXIMO_HISTORIAL + " más recientes)";
      }
    }

    JLabel lblResumen = Tema.texto(resumen, Tema.NORMAL);
    lblResumen.setForeground(Tema.TEXTO_SUAVE);

    JPanel cabecera = new JPanel();
    cabecera.setLayout(new BoxLayout(cabecera, BoxLayout.Y_AXIS));
    cabecera.setOpaque(false);
    cabecera.add(Tema.texto("Historial de " + jugador, Tema.TITULO));
    cabecera.add(lblResumen);
    return cabecera;
  }

  private static String cantidad(int n, String palabra) {
    // Plural by adding "s": 1 gives "1 partida", while 0 and 2 give "0 partidas" and "2 partidas".
    return n + " " + (n == 1 ? palabra : palabra + "s");
  }

  private void prepararTabla() {
    // One width per column, in header order; there are nine, as in the model.
    int[] anchos = {125, 110, 85, 80, 95, 95, 110, 60, 50};
    for (int i = 0; i < anchos.length; i++) {
      tabla.getColumnModel().getColumn(i).setPreferredWidth(anchos[i]);
    }
    tabla.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    tabla.getColumnModel().getColumn(COLUMNA_COLOR).setCellRenderer(new CeldaColor());
    tabla.getColumnModel().getColumn(COLUMNA_RESULTADO).setCellRenderer(new CeldaResultado());
    tabla.getColumnModel().getColumn(COLUMNA_ELO).setCellRenderer(new CeldaElo());

    // El botón de ver solo se activa con una fila elegida
    tabla.getSelectionModel().addListSelectionListener(e -> actualizarBotonVer());
    tabla.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Doble clic sobre una fila: verla, sin tener que ir al botón
        if (e.getClickCount() == 2 && tabla.rowAtPoint(e.getPoint()) >= 0) {
          verSeleccionada();
        }
      }
    });
  }

  private void actualizarBotonVer() {
    boolean hayFila = tabla.getSelectedRow() >= 0;
    btnVer.setEnabled(hayFila);
    btnVer.setBackground(hayFila ? Tema.BOTON_VERDE : Tema.BOTON_APAGADO);
  }

  /** Marca en la tabla la partida elegida en la gráfica, para que se vea de cuál va. */
  private void seleccionar(int idPartida) {
    for (int fila = 0; fila < partidas.size(); fila++) {
      if (partidas.get(fila).getId() == idPartida) {
        // The chart works on model indices, while selection works on view indices; they would
        // differ if the table were ever sorted.
        int vista = tabla.convertRowIndexToView(fila);
        tabla.setRowSelectionInterval(vista, vista);
        tabla.scrollRectToVisible(tabla.getCellRect(vista, 0, true));
        // Ids are taken to be unique, so only the first match is selected. An unknown id leaves
        // the selection as it was.
        return;
      }
    }
  }

  private void verSeleccionada() {
    int fila = tabla.getSelectedRow();
    if (fila >= 0) {
      // The selected view row is turned back into a model row before reading the id from the list,
      // which shares that order.
      verPartida.accept(partidas.get(tabla.convertRowIndexToModel(fila)).getId());
    }
  }

  /** La tabla del historial. */
  JTable getTabla() {
    return tabla;
  }

  JButton getBotonVer() {
    return btnVer;
  }

  GraficaElo getGrafica() {
    return grafica;
  }

  // ---- presentación de las celdas ----

  /** El color es una piedra, no la letra del modelo. */
  private static final class CeldaColor extends DefaultTableCellRenderer {
    @Override
    public Component getTableCellRendererComponent(JTable tabla, Object valor, boolean elegida,
        boolean foco, int fila, int columna) {
      Piedra color = (Piedra) valor;
      // The cell is drawn with its focus flag off, so no focus border shows. The letter from the
      // model is replaced by its text, and the stone goes in the icon.
      super.getTableCellRendererComponent(tabla, Textos.color(color), elegida, false, fila, columna);
      setIcon(new IconoPiedra(color, ICONO));
      setIconTextGap(6);
      return this;
    }
  }

  /** El resultado se entiende de un golpe de vista: verde si se ganó, rojo si se perdió. */
  private static final class CeldaResultado extends DefaultTableCellRenderer {
    @Override
    public Component getTableCellRendererComponent(JTable tabla, Object valor, boolean elegida,
        boolean foco, int fila, int columna) {
      PartidaHistorial.Resultado resultado = (PartidaHistorial.Resultado) valor;
      super.getTableCellRendererComponent(tabla, Textos.resultado(resultado), elegida, false, fila, columna);
      // An exhaustive switch over Resultado. A new value would fail to compile here and in
      // crearCabecera.
      setForeground(switch (resultado) {
        case GANADA -> Tema.OK;
        case PERDIDA -> Tema.ERROR;
        case EMPATADA -> Tema.TEXTO;
      });
      // Bold is derived each time from the font the parent just set, so it does not pile up
      // between cells.
      setFont(getFont().deriveFont(Font.BOLD));
      return this;
    }
  }

  /** El Elo, en verde si subió y en rojo si bajó. */
  private static final class CeldaElo extends DefaultTableCellRenderer {
    @Override
    public Component getTableCellRendererComponent(JTable tabla, Object valor, boolean elegida,
        boolean foco, int fila, int columna) {
      PartidaHistorial p = (PartidaHistorial) valor;
      super.getTableCellRendererComponent(tabla, Textos.elo(p), elegida, false, fila, columna);
      // A game with no Elo change counts as 0 and is drawn in the neutral colour.
      int cambio = p.getCambioElo().orElse(0);
      if (cambio > 0) {
        setForeground(Tema.OK);
      } else if (cambio < 0) {
        setForeground(Tema.ERROR);
      } else {
        setForeground(Tema.TEXTO);
      }
      return this;
    }
  }
}
