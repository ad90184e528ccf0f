package es.prireren.go.server;

import es.prireren.go.common.model.GameState;
import es.prireren.go.common.model.Piedra;

/**
 * Una fila de la lista de partidas de la sala: los dos nombres y en qué va la
 * partida, y opcionalmente una copia de la posición.
 */
public final class ResumenPartida {

    private final int id;
    private final String negras;
    private final String blancas;
    private final int tamano;
    private final int jugada;
    private final String estado;
    private final Piedra turno;
    /** Copia de la posición; {@code null} donde no se pide. */
    private final GameState posicion;

    public ResumenPartida(int id, String negras, String blancas, int tamano,
                          int jugada, String estado, Piedra turno) {
        this(id, negras, blancas, tamano, jugada, estado, turno, null);
    }

    public ResumenPartida(int id, String negras, String blancas, int tamano,
                          int jugada, String estado, Piedra turno,
                          GameState posicion) {
        // The position is stored as given; ResumenPartida.de() passes a copy, so later moves do
        // not change the row.
        this.posicion = posicion;
        this.id = id;
        this.negras = negras;
        this.blancas = blancas;
        this.tamano = tamano;
        this.jugada = jugada;
        this.estado = estado;
        this.turno = turno;
    }

    /** La fila de una partida, sin la posición. */
    static ResumenPartida de(GameSession g) {
        return de(g, false);
    }

    /** La fila de una partida, con una copia de la posición si se pide. */
    static ResumenPartida de(GameSession g, boolean conPosicion) {
        return new ResumenPartida(
                g.getId(), g.getNombreNegras(), g.getNombreBlancas(),
                g.getTamano(), g.getEstado().getNumeroJugada(),
                g.getEstadoTexto(), g.getEstado().getTurno(),
                conPosicion ? g.getEstado().copiar() : null);
    }

    /** @return la copia de la posición, o {@code null} */
    public GameState getPosicion() {
        return posicion;
    }

    /** @return el id de la partida */
    public int getId() {
        return id;
    }

    public String getNegras() {
        return negras;
    }

    public String getBlancas() {
        return blancas;
    }

    public int getTamano() {
        return tamano;
    }

    public int getJugada() {
        return jugada;
    }

    public String getEstado() {
        return estado;
    }

    public Piedra getTurno() {
        return turno;
    }
}
