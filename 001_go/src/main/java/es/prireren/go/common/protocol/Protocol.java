package es.prireren.go.common.protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * El acuerdo entre el cliente y el servidor, codificado una sola vez para que
 * ninguno parta la línea a mano. Sin dependencias de red: lo usan los dos
 * lados.
 *
 * <p>
 * <strong>Gramática del protocolo.</strong>
 *
 * <pre>
 * mensaje  = COMANDO ('|' CAMPO)*
 * CAMPO    = (sin salto de línea; solo el último puede llevar '|')
 * </pre>
 *
 * Cada mensaje viaja como una línea de texto legible.
 */
public final class Protocol {

  /**
   * Separa los campos de una línea.
   */
  public static final String SEPARADOR = "|";

  /**
   * Separa los elementos de una lista.
   */
  public static final String SEPARADOR_LISTA = ";";

  /**
   * Separa los datos de un mismo elemento de una lista.
   */
  public static final String SEPARADOR_ELEMENTO = ",";


  /**
   * Versión del protocolo.
   */
  public static final int VERSION = 2;


  /**
   * Capacidad: el cliente sabe llevar el reloj de partida.
   */
  public static final String CAPACIDAD_RELOJ = "RELOJ";

  /**
   * Capacidad: el cliente admite reconectarse a una partida en curso.
   */
  public static final String CAPACIDAD_RECONEXION = "RECONEXION";

  /**
   * Capacidad: el cliente sabe pedir y aceptar revanchas.
   */
  public static final String CAPACIDAD_REVANCHA = "REVANCHA";

  /**
   * Capacidad: el cliente sabe jugar partidas con piedras de ventaja.
   */
  public static final String CAPACIDAD_HANDICAP = "HANDICAP";

  /**
   * Capacidad: el cliente sabe retar a otro jugador de la sala.
   */
  public static final String CAPACIDAD_RETO = "RETO";

  /**
   * Capacidad: el cliente sabe pedir partida rápida.
   */
  public static final String CAPACIDAD_PARTIDA_RAPIDA = "RAPIDA";

  /**
   * Capacidad: el cliente sabe pedir y conceder deshacer jugadas.
   */
  public static final String CAPACIDAD_DESHACER = "DESHACER";

  /**
   * Todas las capacidades conocidas.
   */
  public static final List<String> CAPACIDADES = List.of(CAPACIDAD_RELOJ, CAPACIDAD_RECONEXION, CAPACIDAD_REVANCHA,
    CAPACIDAD_HANDICAP, CAPACIDAD_RETO, CAPACIDAD_PARTIDA_RAPIDA, CAPACIDAD_DESHACER);

  /**
   * Komi de la partida rápida.
   */
  public static final double KOMI_PARTIDA_RAPIDA = 7.5;


  /**
   * Segundos que se conserva la partida por si el jugador desconectado vuelve.
   */
  public static final int PLAZO_RECONEXION_S = 60;


  /**
   * Tiempo principal más alto que se admite: tres horas.
   */
  public static final int TIEMPO_PRINCIPAL_MAXIMO_S = 10_800;

  /**
   * Periodo de byoyomi más largo que se admite: cinco minutos.
   */
  public static final int BYOYOMI_MAXIMO_S = 300;

  /**
   * Periodos de byoyomi más altos que se admiten.
   */
  public static final int PERIODOS_MAXIMOS = 20;


  /**
   * Holds only constants and static helpers and is never instantiated.
   */
  private Protocol() {
  }


  /**
   * Comandos del protocolo. Los nombres son parte del acuerdo: cambiar uno
   * obliga a tocar cliente y servidor a la vez.
   */
  public enum Comando {

    // ===== Cliente al servidor ====

    /**
     * Entrar en la sala con nombre y modo. Formato: {@code LOGIN|nombre|modo}.
     */
    LOGIN,

    /**
     * Crear mesa. El color es {@value Protocol#COLOR_AZAR} o una piedra.
     */
    CREATE,

    /**
     * Entrar a una mesa existente.
     */
    JOIN,

    /**
     * Mirar una mesa como espectador.
     */
    WATCH,

    /**
     * Salir de la mesa y volver a la sala.
     */
    LEAVE,

    /** Jugada: {@code MOVE|x|y}. */
    MOVE,

    /** Pase. */
    PASS,

    /** Rendición. */
    RESIGN,

    /** Marcar una piedra como muerta: {@code MARK|x|y}. */
    MARK,

    /** Aceptar el recuento final. */
    ACCEPT,

    /** Reanudar el juego desde el recuento. */
    RESUME,

    /** Cerrar la sesión. */
    BYE,

    /**
     * Aceptar un reto recibido con {@link #CHALLENGE}.
     */
    CHALLENGE_ACCEPT,

    /**
     * Pedir partida rápida.
     */
    QUICK,

    /** Cancelar la petición de partida rápida. */
    QUICK_CANCEL,


    // ===== Resto de mensajes ====

    /** LOGIN aceptado. Formato: {@code LOGIN_OK}. */
    LOGIN_OK,

    /** LOGIN rechazado. Formato: {@code LOGIN_ERROR|motivo}. */
    LOGIN_ERROR,

    /**
     * Jugadores conectados.
     */
    PLAYERS,

    /**
     * Mesas abiertas.
     */
    GAMES,

    /**
     * La partida empieza.
     */
    START,

    /** Una jugada válida. */
    MOVED,

    /** Un pase. */
    PASSED,

    /** Acción rechazada: {@code INVALID|motivo}. */
    INVALID,

    /** Fase de recuento. */
    SCORING,

    /** Piedras marcadas como muertas. */
    DEAD,

    /** Un jugador acepta el recuento. */
    ACCEPTED,

    /** Se rechaza el recuento y el juego sigue. */
    RESUMED,

    /**
     * Fin de partida, con el ganador y el motivo.
     */
    GAME_OVER,

    /**
     * Mensaje informativo: {@code INFO|texto}.
     */
    INFO,

    /** Error de protocolo: {@code ERROR|motivo}. */
    ERROR,

    /**
     * Tiempo restante de cada jugador.
     */
    CLOCK,

    /** Un jugador se ha desconectado. */
    AWAY,

    /** Un jugador ha vuelto. */
    BACK,

    /**
     * Una jugada deshecha.
     */
    UNDONE,

    /**
     * Reto a un jugador.
     */
    CHALLENGE,

    /**
     * Reto rechazado.
     */
    CHALLENGE_DECLINE,

    /** Petición de deshacer la última jugada. */
    UNDO,

    /** Deshacer rechazado. */
    UNDO_DECLINE,

    /**
     * Petición de revancha.
     */
    REMATCH,

    /**
     * Una línea del chat de la mesa. El texto va al final y puede llevar
     * {@code |} (véase {@link Mensaje#getResto}).
     */
    CHAT,

    /**
     * Estadísticas de un jugador.
     */
    STATS,

    /**
     * Ranking de jugadores.
     */
    RANKING,

    /**
     * Historial de partidas: {@code HISTORY|partida1;partida2;...}, con cada
     * partida un elemento partido por {@code ,} de doce datos: id, fecha, tamaño,
     * nuestro color, el rival, el ganador, el motivo, los puntos de negras y de
     * blancas (vacíos si no hubo recuento), los movimientos, nuestro Elo y su
     * cambio (vacíos si no los hubo). Se lee con
     * {@link Protocol#separarLista}.
     */
    HISTORY,

    /**
     * Repetición de una partida: {@code
     * REPLAY|id|fecha|tamano|komi|negras|blancas|ganador|motivo|puntosNegras
     * |puntosBlancas|lista|handicap}. La lista lleva los movimientos; el
     * handicap puede faltar y entonces vale 0.
     */
    REPLAY,

    /**
     * Comprobación de vida. Formato: {@code PING}. La contesta un
     * {@link #PONG}.
     */
    PING,

    /**
     * Respuesta al {@link #PING}. Formato: {@code PONG}.
     */
    PONG,

    /**
     * Saludo inicial.
     */
    HELLO

  }



  /**
   * Color elegido al azar al crear una mesa.
   */
  public static final String COLOR_AZAR = "AZAR";


  /** Puerto por defecto del servidor. */
  public static final int PUERTO_POR_DEFECTO = 5000;

  /** Longitud máxima aceptada para un nombre de jugador. */
  public static final int LONGITUD_MAXIMA_NOMBRE = 20;

  /**
   * Longitud máxima de una línea del chat.
   */
  public static final int LONGITUD_MAXIMA_CHAT = 500;

  /**
   * Partidas que necesita un jugador para aparecer en el ranking.
   */
  public static final int MINIMO_PARTIDAS_RANKING = 5;

  /** Partidas que caben en un mensaje HISTORY: las más recientes. */
  public static final int MAXIMO_HISTORIAL = 50;


  /** Cada cuántos milisegundos envía el cliente un {@link Comando#PING}. */
  public static final int INTERVALO_PING_MS = 10_000;

  /** Tiempo de silencio tras el cual el cliente da por muerto al servidor. */
  public static final int TIEMPO_SIN_NOTICIAS_MS = 30_000;


  /**
   * Rol de quien entra a mirar una mesa.
   */
  public static final String ROL_ESPECTADOR = "ESPECTADOR";


  /** En la sala, sin mesa. */
  public static final String ESTADO_SALA = "SALA";

  /** Dentro de una mesa jugando. */
  public static final String ESTADO_JUGANDO = "JUGANDO";

  /** Mirando una mesa como espectador. */
  public static final String ESTADO_MIRANDO = "MIRANDO";


  /** Mesa esperando rival. */
  public static final String PARTIDA_ESPERANDO = "ESPERANDO";

  /** En medio de la partida. */
  public static final String PARTIDA_JUGANDO = "JUGANDO";

  /** Fase de recuento. */
  public static final String PARTIDA_RECUENTO = "RECUENTO";


  /** Partida decidida por puntos. */
  public static final String MOTIVO_PUNTOS = "PUNTOS";

  /** Partida decidida por abandono. */
  public static final String MOTIVO_ABANDONO = "ABANDONO";

  /**
   * Partida decidida por tiempo.
   */
  public static final String MOTIVO_TIEMPO = "TIEMPO";

  /** Partida decidida por desconexión. */
  public static final String MOTIVO_DESCONEXION = "DESCONEXION";

  /**
   * Letras, dígitos o guion bajo, de 1 a 20 caracteres.
   */
  private static final Pattern NOMBRE_VALIDO = Pattern.compile("[\\p{L}\\p{N}_]{1," + LONGITUD_MAXIMA_NOMBRE + "}");


  /**
   * Dice si un nombre de jugador es válido.
   *
   * @param nombre el nombre a comprobar
   * @return true si no es <code>null</code> y tiene la forma admitida
   */
  public static boolean esNombreValido(String nombre) {
    // matches() needs the whole name to fit the pattern. Unicode letters are accepted, so "José_1"
    // is valid and "ana ana" is not.
    return nombre != null && NOMBRE_VALIDO.matcher(nombre).matches();
  }


  /**
   * Escribe un decimal con punto y una cifra decimal, sin depender del idioma.
   * No es para mostrarlo tal cual al usuario.
   *
   * @param valor valor a escribir
   * @return el valor en un formato fijo, con punto
   */
  public static String formatearDecimal(double valor) {
    // Locale.ROOT makes sure the decimal mark is a point, never a comma, which would be taken as
    // SEPARADOR_ELEMENTO inside lists. One decimal place: 7.5 gives "7.5" and 6.25 gives "6.3"
    // (HALF_UP). Any extra precision is lost on the wire.
    return String.format(Locale.ROOT, "%.1f", valor);
  }


  /**
   * Une una lista de elementos: los elementos van separados por
   * {@linkplain #SEPARADOR_LISTA <code>';'</code>} y los datos de cada uno por
   * {@linkplain #SEPARADOR_ELEMENTO <code>','</code>}.
   *
   * @param elementos la lista de elementos
   * @return la lista cosida, o la cadena vacía si no traía ninguno
   * @throws IllegalArgumentException si un elemento no tiene datos o algún dato
   *                                  lleva un separador o un salto de línea
   */
  public static String unirLista(List<List<String>> elementos) {
    List<String> textos = new ArrayList<>();
    for (List<String> elemento : elementos) {
      // An empty element would produce an empty string between ';' separators. separarLista reads
      // that back as an element with one empty field, so the round trip would not match.
      if (elemento.isEmpty()) {
        throw new IllegalArgumentException("Un elemento de la lista no tiene datos.");
      }
      for (String dato : elemento) {
        comprobarDato(dato);
      }
      textos.add(String.join(SEPARADOR_ELEMENTO, elemento));
    }
    // With no elements the result is "", and separarLista turns it back into an empty list.
    return String.join(SEPARADOR_LISTA, textos);
  }


  /**
   * Separa una lista cosida con {@link #unirLista}.
   *
   * @param texto el texto cosido con unirLista
   * @return los elementos con sus datos, o una lista vacía si el texto está vacío
   */
  public static List<List<String>> separarLista(String texto) {
    List<List<String>> elementos = new ArrayList<>();
    // Without this check, "".split would return [""] and produce a phantom element with one empty
    // field.
    if (texto.isEmpty()) {
      return elementos;


    }
    // The limit -1 keeps empty fields, such as the empty x,y of a pass: "NEGRA,PASE,,,0,10" gives
    // six fields.
    for (String elemento : texto.split(Pattern.quote(SEPARADOR_LISTA), -1)) {
      String[] datos = elemento.split(Pattern.quote(SEPARADOR_ELEMENTO), -1);
      elementos.add(List.copyOf(Arrays.asList(datos)));
    }
    return elementos;
  }


  private static void comprobarDato(String dato) {
    // '|' is rejected too, because a list travels inside a single message field and that field
    // need not be the last one.
    if (dato.contains(SEPARADOR) || dato.contains(SEPARADOR_LISTA) || dato.contains(SEPARADOR_ELEMENTO)
      || dato.contains("\n") || dato.contains("\r")) {
      throw new IllegalArgumentException("Dato no válido en una lista: \"" + dato + "\"");
    }
  }


}
