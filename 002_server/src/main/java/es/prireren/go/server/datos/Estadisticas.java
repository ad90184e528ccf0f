package es.prireren.go.server.datos;

/**
 * Las estadísticas de un jugador: cuántas partidas ha jugado, ganado, perdido y, sobre todo, su
 * puntuación Elo.
 *
 * <p>Son <b>inmutables</b>: cada victoria, derrota o empate no modifica esto, sino que se
 * construyen unas estadísticas nuevas con el contador una unidad mayor.
 */
public final class Estadisticas {

    /** El Elo con el que entra cada jugador que todavía no ha jugado ninguna partida. */
    public static final int ELO_INICIAL = 1200;

    private final String nombre;
    private final int ganadas;
    private final int perdidas;
    private final int empatadas;
    private final int elo;

    /**
     * @param nombre      el jugador al que corresponden.
     * @param ganadas     partidas ganadas.
     * @param perdidas    partidas perdidas.
     * @param empatadas   partidas empatadas.
     * @param elo         la puntuación Elo acumulada.
     * @exception IllegalArgumentException si algún contador es negativo.
     */
    public Estadisticas(String nombre, int ganadas, int perdidas, int empatadas, int elo) {
        // Only the counters are checked. The Elo may take any value, including a negative one, and
        // the name is not checked.
        if (ganadas < 0 || perdidas < 0 || empatadas < 0) {
            throw new IllegalArgumentException("Los contadores de partidas no pueden ser negativos.");
        }
        this.nombre = nombre;
        this.ganadas = ganadas;
        this.perdidas = perdidas;
        this.empatadas = empatadas;
        this.elo = elo;
    }

    /**
     * Las estadísticas de un jugador nuevo: a cero y con el Elo inicial.
     *
     * @param nombre el jugador.
     * @return unas {@code Estadisticas} en cero.
     */
    public static Estadisticas nuevas(String nombre) {
        return new Estadisticas(nombre, 0, 0, 0, ELO_INICIAL);
    }

    /**
     * @return las mismas estadísticas con una victoria más (el Elo no cambia aquí).
     */
    public Estadisticas conVictoria() {
        // Each of these returns a new instance and keeps the Elo unchanged. The new rating must be
        // supplied separately through the constructor.
        return new Estadisticas(nombre, ganadas + 1, perdidas, empatadas, elo);
    }

    /**
     * @return las mismas estadísticas con una derrota más.
     */
    public Estadisticas conDerrota() {
        return new Estadisticas(nombre, ganadas, perdidas + 1, empatadas, elo);
    }

    /**
     * @return las mismas estadísticas con un empate más.
     */
    public Estadisticas conEmpate() {
        return new Estadisticas(nombre, ganadas, perdidas, empatadas + 1, elo);
    }

    @Override
    public String toString() {
        return nombre + " [" + getPartidas() + " partidas, " + ganadas + "G " + perdidas + "P "
                + empatadas + "E, elo " + elo + "]";
    }

    /** @return el jugador al que corresponden. */
    public String getNombre() {
        return nombre;
    }

    /** @return el total de partidas jugadas (ganadas + perdidas + empatadas). */
    public int getPartidas() {
        // This sum is an int and could overflow only beyond about 2.1 billion games.
        return ganadas + perdidas + empatadas;
    }

    /** @return las partidas ganadas. */
    public int getGanadas() {
        return ganadas;
    }

    /** @return las partidas perdidas. */
    public int getPerdidas() {
        return perdidas;
    }

    /** @return las partidas empatadas. */
    public int getEmpatadas() {
        return empatadas;
    }

    /** @return la puntuación Elo. */
    public int getElo() {
        return elo;
    }

    /**
     * @return el porcentaje de victorias, de 0 a 100; 0 si aún no ha jugado nada.
     */
    public double getPorcentajeVictorias() {
        int partidas = getPartidas();
        // The zero check avoids dividing by zero for a player with no games. For example, 3 wins
        // out of 4 games gives 75.0.
        return partidas == 0 ? 0 : 100.0 * ganadas / partidas;
    }
}
