package es.prireren.go.common.protocol;

import es.prireren.go.common.model.Movimiento;
import es.prireren.go.common.model.Piedra;
import es.prireren.go.common.model.Point;
import es.prireren.go.common.model.Score;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Una partida recuperada del historial con todos sus movimientos, lista para
 * rehacerse jugada a jugada. Viaja en un solo mensaje {@code REPLAY}.
 */
public final class Repeticion {

  /**
   * Cuántos campos lleva un mensaje {@code REPLAY} sin el handicap: el id y la
   * fecha, el tablero, el komi, los nombres, el ganador, el motivo, los puntos
   * del recuento (vacíos si se resolvió antes) y la lista de movimientos. El
   * handicap va en un duodécimo campo opcional.
   */
  private static final int NUMERO_CAMPOS = 11;

  /**
   * Cuántos datos trae cada movimiento dentro de la lista:
   * color,tipo,x,y,capturas,tiempoMs.
   */
  private static final int NUMERO_DATOS_MOVIMIENTO = 6;

  private final int id;
  private final LocalDateTime fecha;

  private final int tamano;
  private final double komi;

  private final String negras;
  private final String blancas;

  private final Piedra ganador;

  private final String motivo;

  private final Score puntos;

  private final List<Movimiento> movimientos;

  private final int handicap;

  /**
   * Una repetición sin piedras de ventaja.
   *
   * @param id          identificador de la partida
   * @param fecha       cuándo cerró
   * @param tamano      tamaño del tablero (9, 13 o 19)
   * @param komi        compensación pactada para las blancas
   * @param negras      nombre del jugador de negras
   * @param blancas     nombre del jugador de blancas
   * @param ganador     quién ganó, o {@link Piedra#VACIA} si hubo tablas
   * @param motivo      si acabó por puntos o por desconexión, etc.
   * @param puntos      puntos del recuento final, o null si se resolvió antes
   * @param movimientos todos los movimientos y pases en orden; se copian
   * @throws IllegalArgumentException si alguien va a nulo o el tamaño no es
   *                                  válido
   */
  public Repeticion(int id, LocalDateTime fecha, int tamano, double komi, String negras, String blancas,
                    Piedra ganador, String motivo, Score puntos, List<Movimiento> movimientos) {
    this(id, fecha, tamano, komi, negras, blancas, ganador, motivo, puntos, movimientos, 0);
  }

  /**
   * Una repetición con sus piedras de ventaja.
   *
   * @param id          identificador de la partida
   * @param fecha       cuándo cerró
   * @param tamano      tamaño del tablero (9, 13 o 19)
   * @param komi        compensación pactada para las blancas
   * @param negras      nombre del jugador de negras
   * @param blancas     nombre del jugador de blancas
   * @param ganador     quién ganó, o {@link Piedra#VACIA} si hubo tablas
   * @param motivo      si acabó por puntos o por desconexión, etc.
   * @param puntos      puntos del recuento final, o null si se resolvió antes
   * @param movimientos todos los movimientos y pases en orden; se copian
   * @param handicap    piedras de ventaja dadas al arranque
   * @throws IllegalArgumentException si alguien va a nulo o el tamaño no es
   *                                  válido
   */
  public Repeticion(int id, LocalDateTime fecha, int tamano, double komi, String negras, String blancas,
                    Piedra ganador, String motivo, Score puntos, List<Movimiento> movimientos, int handicap) {
    if (fecha == null || negras == null || blancas == null || ganador == null || motivo == null
      || movimientos == null) {
      throw new IllegalArgumentException("Faltan datos de la repetición.");
    }
    // Only these three board sizes are accepted. The other numeric values, such as komi and
    // handicap, are stored without a range check.
    if (tamano != 9 && tamano != 13 && tamano != 19) {
      throw new IllegalArgumentException("El tablero debe ser de 9, 13 o 19.");
    }
    this.id = id;
    this.fecha = fecha.truncatedTo(ChronoUnit.SECONDS);
    this.tamano = tamano;
    this.komi = komi;
    this.negras = negras;
    this.blancas = blancas;
    this.ganador = ganador;
    this.motivo = motivo;
    this.puntos = puntos;
    // The list is copied as an immutable list, so changes to the caller's list do not show up
    // here. List.copyOf also throws on null elements.
    this.movimientos = List.copyOf(movimientos);
    this.handicap = handicap;
  }

  /**
   * Empaqueta la repetición en su mensaje {@code REPLAY}: la cabecera, los
   * movimientos uno a uno en su propio campo y el handicap al final. La
   * puntuación viaja por separado y solo cuando se obtuvo por recuento.
   *
   * @return mensaje listo para mandar
   */
  public Mensaje aMensaje() {
    List<List<String>> lista = new ArrayList<>();
    for (Movimiento m : movimientos) {
      Optional<Point> casilla = m.getCasilla();
      // Passes and resignations have no square, so their x and y go out empty, and leerMovimiento
      // does not read those fields for them.
      lista.add(List.of(m.getColor().name(), m.getTipo().name(),
        casilla.map(p -> String.valueOf(p.getX())).orElse(""),
        casilla.map(p -> String.valueOf(p.getY())).orElse(""), String.valueOf(m.getCapturas()),
        String.valueOf(m.getTiempoMs())));
    }
    // The field order must match the indices in desdeMensaje (8/9 points, 10 list, 11 handicap).
    // The handicap is always sent, even when it is 0, so this message always has twelve fields.
    return new Mensaje(Protocol.Comando.REPLAY, String.valueOf(id), fecha.toString(), String.valueOf(tamano),
      Protocol.formatearDecimal(komi), negras, blancas, ganador.name(), motivo,
      puntos == null ? "" : Protocol.formatearDecimal(puntos.getNegras()),
      puntos == null ? "" : Protocol.formatearDecimal(puntos.getBlancas()), Protocol.unirLista(lista),
      String.valueOf(handicap));
  }

  /**
   * Lee una repetición de un mensaje {@code REPLAY}.
   *
   * @param m el mensaje recibido
   * @return la repetición correspondiente
   * @throws IllegalArgumentException si el mensaje no es un {@code REPLAY} de
   *                                  once o doce campos, o si alguno no se lee
   */
  public static Repeticion desdeMensaje(Mensaje m) {
    // Eleven fields are also accepted, for a REPLAY without handicap, which is then read as 0.
    if (m.getComando() != Protocol.Comando.REPLAY
      || (m.getNumeroCampos() != NUMERO_CAMPOS && m.getNumeroCampos() != 12)) {
      throw new IllegalArgumentException("Se esperaba un REPLAY con " + NUMERO_CAMPOS + " campos: " + m);
    }
    // The handicap is read from index 11 (NUMERO_CAMPOS), right after the move list.
    int handicap = m.getNumeroCampos() > NUMERO_CAMPOS ? m.getEntero(NUMERO_CAMPOS) : 0;
    Score puntos = m.getCampo(8).isEmpty() ? null : new Score(m.getDecimal(8), m.getDecimal(9));
    List<Movimiento> movimientos = new ArrayList<>();
    for (List<String> datos : m.getLista(10)) {
      // Moves are numbered by their position: the first element gets 1, the next 2, and so on,
      // whatever the sender's numbering was.
      movimientos.add(leerMovimiento(movimientos.size() + 1, datos));
    }
    return new Repeticion(m.getEntero(0), PartidaHistorial.leerFecha(m.getCampo(1)), m.getEntero(2), m.getDecimal(3),
      m.getCampo(4), m.getCampo(5), Piedra.valueOf(m.getCampo(6)), m.getCampo(7), puntos, movimientos, handicap);
  }

  /**
   * Lee un movimiento de su elemento partido por comas, en el orden en que
   * viene en la lista.
   *
   * @param numero número del movimiento, asumido correlativo desde 1
   * @param datos  elemento partido, en el orden
   *               color,tipo,x,y,capturas,tiempoMs
   * @return el movimiento correspondiente
   * @throws IllegalArgumentException si el elemento no trae sus seis datos o
   *                                  alguno no se lee
   */
  private static Movimiento leerMovimiento(int numero, List<String> datos) {
    if (datos.size() != NUMERO_DATOS_MOVIMIENTO) {
      throw new IllegalArgumentException(
        "Un movimiento tiene " + NUMERO_DATOS_MOVIMIENTO + " datos, no " + datos.size() + ".");
    }
    Piedra color = Piedra.valueOf(datos.get(0));
    Movimiento.Tipo tipo = Movimiento.Tipo.valueOf(datos.get(1));
    // The time is read for every type, so even a pass needs a numeric sixth field.
    long tiempo = Long.parseLong(datos.get(5));
    // The switch has no default. Any new Movimiento.Tipo has to be added here, or this line fails
    // to compile.
    return switch (tipo) {
      case JUGADA: yield Movimiento.colocar(numero, color,
          new Point(Integer.parseInt(datos.get(2)), Integer.parseInt(datos.get(3))),
          Integer.parseInt(datos.get(4)), tiempo);
      // For a pass or a resignation, the x, y and captures fields are ignored, even if they are
      // not empty.
      case PASE: yield Movimiento.pase(numero, color, tiempo);
      case ABANDONO: yield Movimiento.abandono(numero, color, tiempo);
    };
  }

  /**
   * Resumen de una sola línea.
   */
  @Override
  public String toString() {
    return "Repetición #" + id + ": " + negras + " vs " + blancas + " (" + movimientos.size() + " movimientos)";
  }

  /**
   * @return identificador de la partida
   */
  public int getId() {
    return id;
  }

  /**
   * @return cuándo cerró la partida
   */
  public LocalDateTime getFecha() {
    return fecha;
  }

  /**
   * @return tamaño del tablero: 9, 13 o 19
   */
  public int getTamano() {
    return tamano;
  }

  /**
   * @return compensación pactada para las blancas
   */
  public double getKomi() {
    return komi;
  }

  /**
   * @return nombre del jugador de negras
   */
  public String getNegras() {
    return negras;
  }

  /**
   * @return nombre del jugador de blancas
   */
  public String getBlancas() {
    return blancas;
  }

  /**
   * @return quién ganó, o {@link Piedra#VACIA} si quedaron en tablas
   */
  public Piedra getGanador() {
    return ganador;
  }

  /**
   * @return el motivo de cierre (PUNTOS, DESCONEXION, etc.)
   */
  public String getMotivo() {
    return motivo;
  }

  /**
   * Puntos con los que acabó la partida, si llegó al recuento.
   *
   * @return los puntos, o vacío si se resolvió antes (abandono, tiempo, etc.)
   */
  public Optional<Score> getPuntos() {
    return Optional.ofNullable(puntos);
  }

  /**
   * Lista de la partida en el orden en que se jugó.
   *
   * @return movimientos y pases en una lista inmutable
   */
  public List<Movimiento> getMovimientos() {
    return movimientos;
  }

  /**
   * @return piedras de ventaja dadas al arranque
   */
  public int getHandicap() {
    return handicap;
  }
}
