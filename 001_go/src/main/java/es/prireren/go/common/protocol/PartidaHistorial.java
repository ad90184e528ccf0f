package es.prireren.go.common.protocol;

import es.prireren.go.common.model.Piedra;
import es.prireren.go.common.model.Score;

import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * Una entrada del historial: una partida terminada tal y como la cuenta el
 * servidor. Es inmutable.
 *
 * <p>
 * El resultado se sabe del lado que miramos: la misma partida pinta
 * {@link Resultado#GANADA} para el vencedor y {@link Resultado#PERDIDA} para
 * quien la perdió.
 */
public final class PartidaHistorial {

  /**
   * Cuántos datos trae cada partida en el mensaje {@code HISTORY}.
   */
  private static final int NUMERO_DATOS = 12;

  private final int id;
  private final LocalDateTime fecha;
  private final int tamano;

  private final Piedra miColor;
  private final String rival;

  private final Piedra ganador;

  private final String motivo;

  private final Score puntos;
  private final int movimientos;

  private final Integer elo;
  private final Integer cambioElo;

  /**
   * Cómo acabó la partida para quien preguntaba.
   */
  public enum Resultado {
    /** Ganamos nosotros. */
    GANADA,
    /** Ganó el rival. */
    PERDIDA,
    /** Sin vencedor (tablas). */
    EMPATADA
  }

  /**
   * Arma la entrada de una partida terminada.
   *
   * @param id          identificador de la partida en el servidor
   * @param fecha       cuándo se acabó; se trunca a segundos
   * @param tamano      tamaño del tablero
   * @param miColor     color con el que jugamos nosotros
   * @param rival       nombre del rival (vacío si se eliminó)
   * @param ganador     quién se llevó los puntos
   * @param motivo      cómo se decidió (vale
   *                    {@link Protocol#MOTIVO_PUNTOS} u otro
   *                    motivo)
   * @param puntos      puntos con los que acabó la partida, si los hubo
   * @param movimientos movimientos de la partida
   * @param elo         nuestro Elo al acabar, o ninguno
   * @param cambioElo   puntos que nos movió la partida en el ranking, o ninguno
   * @throws IllegalArgumentException si algo no cuadra
   */
  public PartidaHistorial(int id, LocalDateTime fecha, int tamano, Piedra miColor, String rival, Piedra ganador,
                          String motivo, Score puntos, int movimientos, Integer elo, Integer cambioElo) {
    // puntos may be null when there was no count. elo and cambioElo may be null, but only
    // together.
    if (fecha == null || rival == null || ganador == null || motivo == null) {
      throw new IllegalArgumentException("Faltan datos de la partida del historial.");
    }
    // VACIA, and any other value, is rejected as our own colour. The winner may still be VACIA,
    // which stands for a draw.
    if (miColor != Piedra.NEGRA && miColor != Piedra.BLANCA) {
      throw new IllegalArgumentException("El color debe ser NEGRA o BLANCA.");
    }
    if (movimientos < 0) {
      throw new IllegalArgumentException("El número de movimientos no puede ser negativo.");
    }
    // The pair is all or nothing. If only one value were empty, the twelve-field element would not
    // be read back the same way.
    if ((elo == null) != (cambioElo == null)) {
      throw new IllegalArgumentException("El Elo y su cambio van juntos: los dos o ninguno.");
    }
    this.id = id;
    // Truncating to seconds keeps the toString form short and lets the value round-trip through
    // leerFecha unchanged.
    this.fecha = fecha.truncatedTo(ChronoUnit.SECONDS);
    this.tamano = tamano;
    this.miColor = miColor;
    this.rival = rival;
    this.ganador = ganador;
    this.motivo = motivo;
    this.puntos = puntos;
    this.movimientos = movimientos;
    this.elo = elo;
    this.cambioElo = cambioElo;
  }

  /**
   * Pasa la entrada al elemento de un {@code HISTORY}: los mismos doce campos
   * que se leen, vacíos los puntos si no los hubo y vacío todo rastro del Elo si
   * no lo hubo, para que viaje y se relea tal cual.
   *
   * @return los doce campos por separado
   */
  public List<String> aElemento() {
    // The order must match the indices in desdeElemento: 0 id, 1 date, 2 size, 3 colour, 4 rival,
    // 5 winner, 6 reason, 7/8 points, 9 moves, 10/11 Elo. Changing either side alone breaks the
    // other. None of these texts may contain ',', ';' or '|', because unirLista rejects them.
    return List.of(String.valueOf(id), fecha.toString(), String.valueOf(tamano), miColor.name(), rival, ganador.name(),
      motivo, puntos == null ? "" : Protocol.formatearDecimal(puntos.getNegras()),
      puntos == null ? "" : Protocol.formatearDecimal(puntos.getBlancas()), String.valueOf(movimientos),
      elo == null ? "" : String.valueOf(elo), cambioElo == null ? "" : String.valueOf(cambioElo));
  }

  /**
   * Lee una entrada de un elemento de {@code HISTORY}.
   *
   * @param datos los doce campos del elemento
   * @return la partida correspondiente
   * @throws IllegalArgumentException si no son doce campos o alguno no se lee
   */
  public static PartidaHistorial desdeElemento(List<String> datos) {
    if (datos.size() != NUMERO_DATOS) {
      throw new IllegalArgumentException(
        "Una partida del historial tiene " + NUMERO_DATOS + " datos, no " + datos.size() + ".");
    }
    // Only field 7 decides whether there are points. If it is non-empty, field 8 must parse too,
    // otherwise NumberFormatException is thrown.
    Score puntos = datos.get(7).isEmpty() ? null
      : new Score(Double.parseDouble(datos.get(7)), Double.parseDouble(datos.get(8)));
    Integer elo = datos.get(10).isEmpty() ? null : Integer.valueOf(datos.get(10));
    Integer cambio = datos.get(11).isEmpty() ? null : Integer.valueOf(datos.get(11));
    // Bad numbers or enum names throw IllegalArgumentException or a subclass of it, so the whole
    // method fails with that one kind of exception.
    return new PartidaHistorial(Integer.parseInt(datos.get(0)), leerFecha(datos.get(1)),
      Integer.parseInt(datos.get(2)), Piedra.valueOf(datos.get(3)), datos.get(4), Piedra.valueOf(datos.get(5)),
      datos.get(6), puntos, Integer.parseInt(datos.get(9)), elo, cambio);
  }

  /**
   * Lee una fecha del protocolo.
   *
   * @param texto la fecha en su forma {@link LocalDateTime#toString()}
   * @return la fecha
   * @throws IllegalArgumentException si no es una fecha válida
   */
  static LocalDateTime leerFecha(String texto) {
    try {
      return LocalDateTime.parse(texto);
    } catch (DateTimeParseException e) {
      throw new IllegalArgumentException("Fecha no válida: " + texto, e);
    }
  }

  /**
   * Resumen de una sola línea.
   */
  @Override
  public String toString() {
    return "#" + id + " " + fecha + " " + miColor + " contra " + (rival.isEmpty() ? "(eliminado)" : rival) + ": "
      + getResultado() + " por " + motivo;
  }

  /** @return identificador de la partida en el servidor */
  public int getId() {
    return id;
  }

  /** @return cuándo se acabó */
  public LocalDateTime getFecha() {
    return fecha;
  }

  /** @return tamaño del tablero */
  public int getTamano() {
    return tamano;
  }

  /** @return el color con el que jugamos nosotros */
  public Piedra getMiColor() {
    return miColor;
  }

  /** @return el nombre del rival, o vacío si se eliminó */
  public String getRival() {
    return rival;
  }

  /** @return quién se llevó los puntos, o {@link Piedra#VACIA} si la partida fue
   * tablas */
  public Piedra getGanador() {
    return ganador;
  }

  /**
   * Cómo acabó para quien pregunta.
   *
   * @return {@link Resultado#EMPATADA} si no hubo vencedor, y si lo hubo,
   * {@link Resultado#GANADA} o {@link Resultado#PERDIDA} según la cara con que se
   * mire
   */
  public Resultado getResultado() {
    // A draw is checked first. If it were not, VACIA would never equal miColor and a draw would
    // come out as PERDIDA.
    if (ganador == Piedra.VACIA) {
      return Resultado.EMPATADA;
    }
    return (ganador == miColor) ? Resultado.GANADA : Resultado.PERDIDA;
  }

  /** @return cómo se decidió
   * ({@link Protocol#MOTIVO_PUNTOS} u otro motivo) */
  public String getMotivo() {
    return motivo;
  }

  /**
   * Puntos con los que acabó la partida, si llegamos a recuento.
   *
   * @return los puntos de cada color, o vacío si se resolvió antes
   */
  public Optional<Score> getPuntos() {
    return Optional.ofNullable(puntos);
  }

  /** @return movimientos de la partida */
  public int getMovimientos() {
    return movimientos;
  }

  /**
   * Nuestro Elo al acabar la partida.
   *
   * @return el Elo si lo hubo, vacío en otro caso
   */
  public OptionalInt getElo() {
    return elo == null ? OptionalInt.empty() : OptionalInt.of(elo.intValue());
  }

  /**
   * Puntos que nos movió la partida en el ranking.
   *
   * @return el cambio, negativo si lo perdimos, o vacío si no lo hubo
   */
  public OptionalInt getCambioElo() {
    return cambioElo == null ? OptionalInt.empty() : OptionalInt.of(cambioElo.intValue());
  }
}
