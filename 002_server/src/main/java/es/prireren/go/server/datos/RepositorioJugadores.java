package es.prireren.go.server.datos;

import es.prireren.go.common.protocol.PartidaHistorial;
import es.prireren.go.common.protocol.Repeticion;

import java.util.List;
import java.util.Optional;

/**
 * Donde se guardan las cuentas de los jugadores, sus estadísticas y las partidas terminadas.
 */
public interface RepositorioJugadores {

    /** Partidas mínimas que hay que haber jugado para salir en el ranking. */
    int MINIMO_PARTIDAS_RANKING = 5;

    /** El resultado de {@link #login(String, String)}. */
    enum ResultadoLogin {

        /** El jugador existía y la contraseña es correcta. */
        CORRECTO,

        /** El jugador no existía y se ha registrado. */
        REGISTRADO,

        /** El jugador existe pero la contraseña no coincide. */
        CONTRASENA_INCORRECTA
    }

    /**
     * Entra con la cuenta de un jugador, o la registra si aún no existe.
     *
     * @param nombre          el nick del jugador.
     * @param contrasenaClara la contraseña tal como la escribe el jugador.
     * @return CORRECTO, REGISTRADO o CONTRASENA_INCORRECTA.
     */
    ResultadoLogin login(String nombre, String contrasenaClara);

    /**
     * Las estadísticas de un jugador.
     *
     * @param nombre el jugador.
     * @return sus estadísticas, o vacío si no existe.
     */
    Optional<Estadisticas> getEstadisticas(String nombre);

    /**
     * Guarda una partida terminada.
     *
     * @param partida la partida.
     */
    void registrarPartida(PartidaTerminada partida);

    /** La ficha del perfil de un jugador: estadísticas y fechas. */
    Optional<FichaJugador> getFicha(String nombre);

    /** Las últimas partidas de un jugador, como mucho {@code maximo}. */
    List<PartidaHistorial> historial(String nombre, int maximo);

    /** La repetición de una partida guardada. */
    Optional<Repeticion> getRepeticion(int idPartida);

    /**
     * El ranking de jugadores por porcentaje de victorias, el orden que muestra RankingDialog al
     * abrirse (su lista por Elo la reordena él).
     *
     * @return las estadísticas de los jugadores del ranking.
     */
    List<Estadisticas> ranking();

    /** @return los nombres de los jugadores registrados. */
    List<String> getNombres();

    /**
     * Borra la cuenta de un jugador.
     *
     * @param nombre el jugador.
     * @return si se ha borrado.
     */
    boolean eliminar(String nombre);
}
