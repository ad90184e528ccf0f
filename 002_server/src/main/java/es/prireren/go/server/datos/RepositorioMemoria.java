/*
 * Keeps players, statistics, registration and access times, and finished games in in-memory maps
 * and a list, with every public method synchronized on the instance so they share one lock. login
 * registers a name the first time it is seen and checks the password on later calls.
 * registrarPartida computes new Elo ratings only when both players are registered, appends the
 * game with those ratings, then updates each player's counts. A game's id is its list position
 * plus one, which historial and getRepeticion both rely on; eliminar blanks the player's name in
 * stored games instead of removing them, so ids stay stable.
 */
package es.prireren.go.server.datos;

import es.prireren.go.common.model.Piedra;
import es.prireren.go.common.protocol.PartidaHistorial;
import es.prireren.go.common.protocol.Repeticion;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Version en memoria.
 */
public final class RepositorioMemoria implements RepositorioJugadores {

    /**
     * The keys of this map decide who is registered; the other three maps are filled in login and
     * cleared in eliminar together with it.
     */
    private final Map<String, String> contrasenas = new HashMap<>();
    private final Map<String, Estadisticas> estadisticas = new HashMap<>();
    private final Map<String, LocalDateTime> fechasRegistro = new HashMap<>();
    private final Map<String, LocalDateTime> ultimosAccesos = new HashMap<>();
    /**
     * Games in the order they were recorded; entries are appended or replaced in place, never
     * removed, so index i always holds id i + 1.
     */
    private final List<PartidaGuardada> partidas = new ArrayList<>();

    @Override
    public synchronized ResultadoLogin login(String nombre, String contrasena) {
        String guardada = contrasenas.get(nombre);
        // An unknown name is registered with the given password, new statistics and both
        // timestamps set to now.
        if (guardada == null) {
            contrasenas.put(nombre, contrasena);
            estadisticas.put(nombre, Estadisticas.nuevas(nombre));
            fechasRegistro.put(nombre, LocalDateTime.now());
            ultimosAccesos.put(nombre, LocalDateTime.now());
            return ResultadoLogin.REGISTRADO;
        }
        // A known name with a different password changes nothing, not even the last access time.
        if (!guardada.equals(contrasena)) {
            return ResultadoLogin.CONTRASENA_INCORRECTA;
        }
        ultimosAccesos.put(nombre, LocalDateTime.now());
        return ResultadoLogin.CORRECTO;
    }

    @Override
    public synchronized Optional<Estadisticas> getEstadisticas(String nombre) {
        return Optional.ofNullable(estadisticas.get(nombre));
    }

    @Override
    public synchronized void registrarPartida(PartidaTerminada partida) {
        Piedra ganador = partida.getGanador();

        // A player who is not registered is stored in the game as an empty name.
        String negras = contrasenas.containsKey(partida.getNegras()) ? partida.getNegras() : "";
        String blancas = contrasenas.containsKey(partida.getBlancas()) ? partida.getBlancas() : "";

        Integer eloNegras = null;
        Integer eloBlancas = null;
        // Elo is rated only when both sides are registered; otherwise both values stay null and a
        // registered player's counts change but not their Elo.
        if (!negras.isEmpty() && !blancas.isEmpty()) {
            int antesNegras = estadisticas.get(negras).getElo();
            int antesBlancas = estadisticas.get(blancas).getElo();
            eloNegras = Elo.nuevo(antesNegras, antesBlancas, Elo.puntuacion(ganador, Piedra.NEGRA));
            eloBlancas = Elo.nuevo(antesBlancas, antesNegras, Elo.puntuacion(ganador, Piedra.BLANCA));
        }

        // cambio must run before apuntar stores the new Elo, since it subtracts the rating still
        // saved; for example 1500 before and 1516 after gives a change of 16.
        partidas.add(new PartidaGuardada(partida, negras, blancas,
                cambio(eloNegras, negras), eloNegras,
                cambio(eloBlancas, blancas), eloBlancas));

        // The names from the game are passed as they were, and apuntar skips any of them with no
        // statistics; a draw is a winner of VACIA.
        apuntar(partida.getNegras(), ganador == Piedra.NEGRA, ganador == Piedra.VACIA, eloNegras);
        apuntar(partida.getBlancas(), ganador == Piedra.BLANCA, ganador == Piedra.VACIA, eloBlancas);
    }

    /**
     * Null when no new rating was computed for this game.
     */
    private Integer cambio(Integer nuevoElo, String nombre) {
        return nuevoElo == null ? null : nuevoElo - estadisticas.get(nombre).getElo();
    }

    private void apuntar(String nombre, boolean gana, boolean empate, Integer nuevoElo) {
        Estadisticas actuales = estadisticas.get(nombre);
        if (actuales == null) {
            return;
        }
        // A draw is checked first, so the gana flag only matters when the game was not drawn.
        Estadisticas nuevas = empate ? actuales.conEmpate()
                : (gana ? actuales.conVictoria() : actuales.conDerrota());
        if (nuevoElo != null) {
            // Rebuilds the record so the new Elo is stored alongside the counts just updated.
            nuevas = new Estadisticas(nombre, nuevas.getGanadas(), nuevas.getPerdidas(),
                    nuevas.getEmpatadas(), nuevoElo);
        }
        estadisticas.put(nombre, nuevas);
    }

    @Override
    public synchronized Optional<FichaJugador> getFicha(String nombre) {
        Estadisticas e = estadisticas.get(nombre);
        if (e == null) {
            return Optional.empty();
        }
        // Both timestamps are set in login whenever statistics are created, so a player with
        // statistics also has them.
        return Optional.of(new FichaJugador(e, fechasRegistro.get(nombre), ultimosAccesos.get(nombre)));
    }

    @Override
    public synchronized List<PartidaHistorial> historial(String nombre, int maximo) {
        List<PartidaHistorial> lista = new ArrayList<>();
        // Walks from newest to oldest and stops once maximo games are collected; a maximo of zero
        // or less gives an empty list.
        for (int i = partidas.size() - 1; i >= 0 && lista.size() < maximo; i--) {
            PartidaGuardada g = partidas.get(i);
            boolean conNegras = g.getNegras().equals(nombre);
            if (!conNegras && !g.getBlancas().equals(nombre)) {
                continue;
            }
            PartidaTerminada p = g.getPartida();
            // The id is i + 1 so it can be passed to getRepeticion; colour, opponent, Elo and
            // change are taken from the side this player played.
            lista.add(new PartidaHistorial(i + 1, p.getFin(), p.getTamano(),
                    conNegras ? Piedra.NEGRA : Piedra.BLANCA,
                    conNegras ? g.getBlancas() : g.getNegras(),
                    p.getGanador(), p.getMotivo(), p.getPuntos().orElse(null),
                    p.getMovimientos().size(),
                    conNegras ? g.getEloNegras() : g.getEloBlancas(),
                    conNegras ? g.getCambioNegras() : g.getCambioBlancas()));
        }
        return lista;
    }

    @Override
    public synchronized Optional<Repeticion> getRepeticion(int id) {
        // Valid ids run from 1 to the number of stored games.
        if (id < 1 || id > partidas.size()) {
            return Optional.empty();
        }
        PartidaGuardada g = partidas.get(id - 1);
        PartidaTerminada p = g.getPartida();
        return Optional.of(new Repeticion(id, p.getFin(), p.getTamano(), p.getKomi(),
                g.getNegras(), g.getBlancas(), p.getGanador(), p.getMotivo(),
                p.getPuntos().orElse(null), p.getMovimientos(), p.getHandicap()));
    }

    @Override
    public synchronized List<Estadisticas> ranking() {
        List<Estadisticas> lista = new ArrayList<>();
        for (Estadisticas e : estadisticas.values()) {
            // Only players with at least MINIMO_PARTIDAS_RANKING games enter the ranking.
            if (e.getPartidas() >= MINIMO_PARTIDAS_RANKING) {
                lista.add(e);
            }
        }
        // Sorts by highest win percentage, then by more wins, then by name ignoring case.
        lista.sort(Comparator.comparingDouble(Estadisticas::getPorcentajeVictorias).reversed()
                .thenComparing(Comparator.comparingInt(Estadisticas::getGanadas).reversed())
                .thenComparing(Estadisticas::getNombre, String.CASE_INSENSITIVE_ORDER));
        return lista;
    }

    @Override
    public synchronized List<String> getNombres() {
        // A copy of the names, so sorting or changing it leaves the map untouched.
        List<String> nombres = new ArrayList<>(contrasenas.keySet());
        nombres.sort(String.CASE_INSENSITIVE_ORDER);
        return nombres;
    }

    @Override
    public synchronized boolean eliminar(String nombre) {
        // An unknown name returns false without touching anything.
        if (contrasenas.remove(nombre) == null) {
            return false;
        }
        estadisticas.remove(nombre);
        fechasRegistro.remove(nombre);
        ultimosAccesos.remove(nombre);
        // Stored games are kept, with this name replaced by an empty name, so ids and recorded Elo
        // values do not shift.
        for (int i = 0; i < partidas.size(); i++) {
            partidas.set(i, partidas.get(i).sinJugador(nombre));
        }
        return true;
    }

    /** Partidas guardadas. */
    public synchronized List<PartidaTerminada> getPartidas() {
        List<PartidaTerminada> lista = new ArrayList<>();
        for (PartidaGuardada g : partidas) {
            lista.add(g.getPartida());
        }
        return lista;
    }

    /** Una partida junto con sus jugadores, el Elo de cada uno tras ella y su cambio. */
    private static final class PartidaGuardada {

        private final PartidaTerminada partida;
        private final String negras;
        private final String blancas;
        /**
         * The Elo and change fields are null for games where either player was not registered.
         */
        private final Integer cambioNegras;
        private final Integer eloNegras;
        private final Integer cambioBlancas;
        private final Integer eloBlancas;

        private PartidaGuardada(PartidaTerminada partida, String negras, String blancas,
                Integer cambioNegras, Integer eloNegras, Integer cambioBlancas, Integer eloBlancas) {
            this.partida = partida;
            this.negras = negras;
            this.blancas = blancas;
            this.cambioNegras = cambioNegras;
            this.eloNegras = eloNegras;
            this.cambioBlancas = cambioBlancas;
            this.eloBlancas = eloBlancas;
        }

        /**
         * Fields are final, so a copy is built with the matching name blanked and everything else
         * kept.
         */
        private PartidaGuardada sinJugador(String nombre) {
            return new PartidaGuardada(partida,
                    negras.equals(nombre) ? "" : negras,
                    blancas.equals(nombre) ? "" : blancas,
                    cambioNegras, eloNegras, cambioBlancas, eloBlancas);
        }

        private PartidaTerminada getPartida() {
            return partida;
        }

        private String getNegras() {
            return negras;
        }

        private String getBlancas() {
            return blancas;
        }

        private Integer getEloNegras() {
            return eloNegras;
        }

        private Integer getEloBlancas() {
            return eloBlancas;
        }

        private Integer getCambioNegras() {
            return cambioNegras;
        }

        private Integer getCambioBlancas() {
            return cambioBlancas;
        }
    }
}
