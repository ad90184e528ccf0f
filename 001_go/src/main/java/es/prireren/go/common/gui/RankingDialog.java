package es.prireren.go.common.gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

/**
 * Ranking de jugadores, con un botón para alternar entre dos clasificaciones:
 *
 * <ol>
 *   <li>Por porcentaje de victorias (la que se muestra al abrir).</li>
 *   <li>Por Elo.</li>
 * </ol>
 *
 * <p>Las posiciones se numeran según la fila de cada tabla. El cambio de lista
 * es local: no vuelve a pedir nada.</p>
 */
public final class RankingDialog extends JDialog {

  /** Los nombres de las hojas del CardLayout. */
  private static final String LISTA_VICTORIAS = "victorias";
  private static final String LISTA_ELO = "elo";

  /** Una fila recibida, guardada para reordenarla sin volver a pedirla. */
  private static final class Fila {
    private final String jugador;
    private final int partidas;
    private final int ganadas;
    private final int elo;

    private Fila(String jugador, int partidas, int ganadas, int elo) {
      this.jugador = jugador;
      this.partidas = partidas;
      this.ganadas = ganadas;
      this.elo = elo;
    }
  }

  /**
   * The victories list keeps the arrival order: the position is the row count at the time of
   * insertion, with no sorting.
   */
  private final DefaultTableModel modeloVictorias =
      modelo("Pos.", "Jugador", "Partidas", "Ganadas", "% victorias");
  private final DefaultTableModel modeloElo =
      modelo("Pos.", "Jugador", "Elo", "Partidas", "% victorias");

  private final List<Fila> filas = new ArrayList<>();

  private final CardLayout listas = new CardLayout();
  private final JPanel centro = new JPanel(listas);
  private final JLabel titulo = Tema.texto("", Tema.TITULO);
  private final JButton btnVictorias = Tema.boton("Por % de victorias", Tema.BOTON);
  private final JButton btnElo = Tema.boton("Por Elo", Tema.BOTON);

  private boolean porElo;

  public RankingDialog(Window propietario) {
    super(propietario, "Ranking", Dialog.ModalityType.APPLICATION_MODAL);

    centro.setOpaque(false);
    centro.add(Tema.tabla(tabla(modeloVictorias)), LISTA_VICTORIAS);
    centro.add(Tema.tabla(tabla(modeloElo)), LISTA_ELO);

    // Alternar es cambiar de hoja en el CardLayout.
    btnVictorias.addActionListener(e -> mostrar(false));
    btnElo.addActionListener(e -> mostrar(true));

    JPanel botones = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
    botones.setOpaque(false);
    botones.add(btnVictorias);
    botones.add(btnElo);

    JPanel cabecera = new JPanel(new BorderLayout());
    cabecera.setOpaque(false);
    cabecera.add(titulo, BorderLayout.WEST);
    cabecera.add(botones, BorderLayout.EAST);

    JLabel nota = Tema.texto("Solo aparecen jugadores con 5 partidas o más.", Tema.NORMAL.deriveFont(12f));

    JButton btnCerrar = Tema.boton("Cerrar", Tema.BOTON);
    btnCerrar.addActionListener(e -> dispose());
    JPanel pie = new JPanel(new BorderLayout());
    pie.setOpaque(false);
    pie.add(nota, BorderLayout.WEST);
    pie.add(btnCerrar, BorderLayout.EAST);

    JPanel raiz = new JPanel(new BorderLayout(0, 12));
    raiz.setBackground(Tema.FONDO);
    raiz.setBorder(new EmptyBorder(16, 16, 16, 16));
    raiz.add(cabecera, BorderLayout.NORTH);
    raiz.add(centro, BorderLayout.CENTER);
    raiz.add(pie, BorderLayout.SOUTH);

    setContentPane(raiz);
    // Opens on the victories list and sets the title and button states that the constructor left
    // empty.
    mostrar(false);

    getRootPane().registerKeyboardAction(e -> dispose(),
        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

    setSize(640, 380);
    setLocationRelativeTo(propietario);
  }

  private static DefaultTableModel modelo(Object... columnas) {
    return new DefaultTableModel(columnas, 0) {
      @Override
      public boolean isCellEditable(int fila, int columna) {
        return false;
      }
    };
  }

  private static JTable tabla(DefaultTableModel modelo) {
    JTable tabla = new JTable(modelo);
    int[] anchos = {45, 160, 80, 80, 100};
    for (int i = 0; i < anchos.length; i++) {
      tabla.getColumnModel().getColumn(i).setPreferredWidth(anchos[i]);
    }
    // The position column is capped at its preferred width, so extra space goes to the other
    // columns.
    tabla.getColumnModel().getColumn(0).setMaxWidth(anchos[0]);
    return tabla;
  }

  private void mostrar(boolean porElo) {
    this.porElo = porElo;
    listas.show(centro, porElo ? LISTA_ELO : LISTA_VICTORIAS);
    titulo.setText(porElo ? "Ranking por Elo" : "Ranking por % de victorias");
    // El botón de la lista en la que estamos se apaga: pulsarlo no haría nada.
    btnVictorias.setEnabled(porElo);
    btnVictorias.setBackground(porElo ? Tema.BOTON : Tema.BOTON_APAGADO);
    btnElo.setEnabled(!porElo);
    btnElo.setBackground(porElo ? Tema.BOTON_APAGADO : Tema.BOTON);
  }

  /** Vacía las dos listas. */
  public void limpiar() {
    // The saved rows are cleared too; otherwise the next anadirFila would bring back old players
    // in the Elo list.
    filas.clear();
    modeloVictorias.setRowCount(0);
    modeloElo.setRowCount(0);
  }

  /**
   * Una fila: el jugador, cuántas partidas lleva, cuántas ganadas y su Elo.
   *
   * <p>La lista por victorias conserva el orden en que llegan las filas; la de
   * Elo se reordena aquí: Elo de mayor a menor y, a igual Elo, por nombre.</p>
   */
  public void anadirFila(String jugador, int partidas, int ganadas, int elo) {
    Fila nueva = new Fila(jugador, partidas, ganadas, elo);
    filas.add(nueva);

    modeloVictorias.addRow(new Object[] {
        filas.size(), jugador, partidas, ganadas, porcentaje(nueva)
    });

    // The whole Elo table is rebuilt on each added row, which costs O(n log n) per row. The
    // positions come from the new order.
    List<Fila> porElo = new ArrayList<>(filas);
    // Negating the Elo gives descending order. Ties are broken by lowercase name, so "ana" and
    // "Ana" compare equal and keep their insertion order.
    porElo.sort(Comparator.<Fila>comparingInt(f -> -f.elo)
        .thenComparing(f -> f.jugador.toLowerCase()));
    modeloElo.setRowCount(0);
    for (Fila f : porElo) {
      modeloElo.addRow(new Object[] {
          modeloElo.getRowCount() + 1, f.jugador, f.elo, f.partidas, porcentaje(f)
      });
    }
  }

  private static String porcentaje(Fila f) {
    // Zero games gives "-" rather than dividing by zero. Example: 3 wins in 7 games is 42.86,
    // shown as "43 %".
    return f.partidas == 0 ? "-" : Math.round(100.0 * f.ganadas / f.partidas) + " %";
  }

  /** Lista que estamos viendo: por Elo o por % de victorias. */
  public boolean isPorElo() {
    return porElo;
  }

  /** Los jugadores, en el orden de la clasificación por victorias. */
  List<String> getJugadoresPorVictorias() {
    return columnaDeNombres(modeloVictorias);
  }

  /** Los jugadores, en el orden de la clasificación por Elo. */
  List<String> getJugadoresPorElo() {
    return columnaDeNombres(modeloElo);
  }

  /** Cambia a la clasificación por Elo, como el botón. */
  void verPorElo() {
    // doClick goes through the button's listener just as a user click would, and does nothing if
    // the button is disabled.
    btnElo.doClick();
  }

  private static List<String> columnaDeNombres(DefaultTableModel modelo) {
    List<String> nombres = new ArrayList<>();
    for (int i = 0; i < modelo.getRowCount(); i++) {
      // Column 1 holds the player name in both models.
      nombres.add((String) modelo.getValueAt(i, 1));
    }
    return nombres;
  }
}
