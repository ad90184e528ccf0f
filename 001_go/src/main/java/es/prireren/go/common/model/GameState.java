/*
 * Holds the changing state of one game: the board, turn, phase, captures per colour, consecutive
 * passes, move count, last move, winner and the hashes of every position seen. Only
 * package-private methods change it, so the rules code in this package drives every transition.
 * The phase goes from JUGANDO to RECUENTO after two passes in a row, then back to play through
 * reanudar or on to TERMINADA through terminar. The hash set lets posicionRepetida detect a board
 * that has already occurred.
 */
package es.prireren.go.common.model;

import java.util.HashSet;
import java.util.Set;

public final class GameState {
    public enum Fase {
        JUGANDO, RECUENTO, TERMINADA
    }

    /**
     * Not final: each move replaces the board with the one already computed for it.
     */
    private Board tablero;
    private final double komi;
    private Piedra turno;
    private Fase fase;
    private int capturasNegras;
    private int capturasBlancas;
    private int pasesConsecutivos;
    private int numeroJugada;
    private Point ultimaJugada;
    private Piedra ganador;

    /** Piedras negras de hándicap puestas al empezar. 0 es la partida normal, en la que empieza el negro. */
    private final int handicap;
    /** Hashes de las posiciones ya vistas. */
    private final Set<Long> historial = new HashSet<>();

    public GameState(int tamano, double komi) {
        this(tamano, komi, 0);
    }

    public GameState(int tamano, double komi, int handicap) {
        this.tablero = new Board(tamano);
        this.komi = komi;
        this.handicap = handicap;
        // Handicap stones go through set, so their values are in the hash before the starting
        // position is recorded.
        for (Point p : Handicap.casillas(tamano, handicap)) {
            tablero.set(p, Piedra.NEGRA);
        }
        // With any handicap, white moves first.
        this.turno = handicap == 0 ? Piedra.NEGRA : Piedra.BLANCA;
        this.fase = Fase.JUGANDO;
        // The starting position is recorded, so a move that recreates it counts as a repetition.
        historial.add(tablero.getHash());
    }

    private GameState(GameState otro) {
        // The board and the hash history are duplicated, so the copy can keep playing without
        // changing this game.
        this.tablero = otro.tablero.copia();
        this.komi = otro.komi;
        this.handicap = otro.handicap;
        this.turno = otro.turno;
        this.fase = otro.fase;
        this.capturasNegras = otro.capturasNegras;
        this.capturasBlancas = otro.capturasBlancas;
        this.pasesConsecutivos = otro.pasesConsecutivos;
        this.numeroJugada = otro.numeroJugada;
        this.ultimaJugada = otro.ultimaJugada;
        this.ganador = otro.ganador;
        this.historial.addAll(otro.historial);
    }

    public GameState copiar() {
        return new GameState(this);
    }

    boolean posicionRepetida(long hash) {
        return historial.contains(hash);
    }

    /** Avanza la partida un turno con el tablero ya resultante de la jugada. */
    void registrarJugada(Board nuevo, Point p, int capturadas) {
        this.tablero = nuevo;
        // Captures go to the side whose turn it still is, which is the player who moved, before
        // the turn changes.
        if (turno == Piedra.NEGRA) {
            capturasNegras += capturadas;
        } else {
            capturasBlancas += capturadas;
        }
        historial.add(nuevo.getHash());
        ultimaJugada = p;
        // Any move resets the count, so only two passes in a row reach RECUENTO.
        pasesConsecutivos = 0;
        numeroJugada++;
        turno = turno.opuesta();
    }

    void registrarPase() {
        pasesConsecutivos++;
        numeroJugada++;
        ultimaJugada = null;
        turno = turno.opuesta();
        // For example, black passes (1) and white passes (2), so counting starts; a third pass
        // keeps the phase at RECUENTO.
        if (pasesConsecutivos >= 2) {
            fase = Fase.RECUENTO;
        }
    }

    void reanudar() {
        fase = Fase.JUGANDO;
        // With the count reset, two new passes in a row are needed to return to counting.
        pasesConsecutivos = 0;
    }

    void terminar(Piedra ganador) {
        this.fase = Fase.TERMINADA;
        this.ganador = ganador;
    }

    public Board getTablero() {
        return tablero;
    }

    public double getKomi() {
        return komi;
    }

    /** Piedras negras de hándicap puestas al empezar. 0 en la partida normal. */
    public int getHandicap() {
        return handicap;
    }

    public Piedra getTurno() {
        return turno;
    }

    public Fase getFase() {
        return fase;
    }

    public int getCapturas(Piedra color) {
        // Any colour other than NEGRA, including VACIA, gets white's captures.
        return color == Piedra.NEGRA ? capturasNegras : capturasBlancas;
    }

    public int getPasesConsecutivos() {
        return pasesConsecutivos;
    }

    public int getNumeroJugada() {
        return numeroJugada;
    }

    public Point getUltimaJugada() {
        return ultimaJugada;
    }

    public Piedra getGanador() {
        return ganador;
    }
}
