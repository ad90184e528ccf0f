package es.prireren.go.server.datos;

import es.prireren.go.common.model.ControlTiempo;
import es.prireren.go.common.model.Handicap;
import es.prireren.go.common.model.Movimiento;
import es.prireren.go.common.model.Piedra;
import es.prireren.go.common.model.Score;
import es.prireren.go.common.protocol.Protocol;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Todo lo de una partida ya acabada: quién jugó con cada color, quién ganó y por qué, el tablero,
 * el komi, el marcador, las fechas, los movimientos, el reloj y el hándicap.
 *
 * <p>El constructor comprueba que los datos cuadran entre sí (motivo, tamaño, puntos y ganador,
 * fechas) antes de aceptarlos.
 */
public final class PartidaTerminada {

    /** Las maneras válidas de que acabe una partida. */
    private static final Set<String> MOTIVOS = Set.of(Protocol.MOTIVO_PUNTOS,
            Protocol.MOTIVO_ABANDONO, Protocol.MOTIVO_TIEMPO, Protocol.MOTIVO_DESCONEXION);

    private final String negras; // el nick de las negras
    private final String blancas; // el nick de las blancas
    private final Piedra ganador; // NEGRAS o BLANCAS, o VACIA si hubo empate
    private final String motivo; // uno de MOTIVOS
    private final int tamano; // lado del tablero: 9, 13 o 19
    private final double komi;
    private final Score puntos; // el marcador final, o null si no se llegó a contar
    private final LocalDateTime inicio;
    private final LocalDateTime fin;
    private final List<Movimiento> movimientos; // en orden
    private final ControlTiempo tiempo; // el control de tiempo con el que se jugó
    private final int handicap; // número de piedras de hándicap

    /**
     * Versión sin control de tiempo ni hándicap.
     */
    public PartidaTerminada(String negras, String blancas, Piedra ganador, String motivo, int tamano,
            double komi, Score puntos, LocalDateTime inicio, LocalDateTime fin, List<Movimiento> movimientos) {
        // Delegates with ControlTiempo.SIN_LIMITE, which then receives handicap 0 from the next
        // constructor.
        this(negras, blancas, ganador, motivo, tamano, komi, puntos, inicio, fin, movimientos,
                ControlTiempo.SIN_LIMITE);
    }

    /**
     * Versión sin hándicap.
     */
    public PartidaTerminada(String negras, String blancas, Piedra ganador, String motivo, int tamano,
            double komi, Score puntos, LocalDateTime inicio, LocalDateTime fin, List<Movimiento> movimientos,
            ControlTiempo tiempo) {
        this(negras, blancas, ganador, motivo, tamano, komi, puntos, inicio, fin, movimientos, tiempo,
                0);
    }

    /**
     * @param negras      nick de quien jugó NEGRAS.
     * @param blancas     nick de quien jugó BLANCAS.
     * @param ganador     NEGRAS, BLANCAS o VACIA (empate, solo en el recuento).
     * @param motivo      alguno de {@code PUNTOS, ABANDONO, TIEMPO, DESCONEXION}.
     * @param tamano      tamaño del tablero: vale 9, 13 o 19.
     * @param komi        el komi de la partida.
     * @param puntos      el marcador final; solo si el motivo es PUNTOS, si no {@code null}.
     * @param inicio      cuándo empezó.
     * @param fin         cuándo terminó (no antes de {@code inicio}).
     * @param movimientos los movimientos, en orden.
     * @param tiempo      el control de tiempo.
     * @param handicap    número de piedras de hándicap.
     * @exception IllegalArgumentException si el hándicap no es válido, falta algún dato (salvo los
     *                                     puntos), el motivo es desconocido, el tamaño no vale,
     *                                     hay puntos sin haberse contado o al revés, el ganador no
     *                                     cuadra con el marcador, hay empate sin recuento, o la
     *                                     partida termina antes de empezar.
     */
    public PartidaTerminada(String negras, String blancas, Piedra ganador, String motivo, int tamano,
            double komi, Score puntos, LocalDateTime inicio, LocalDateTime fin, List<Movimiento> movimientos,
            ControlTiempo tiempo, int handicap) {
        // The handicap is checked first, before the null checks, so an invalid handicap is
        // reported even if other data is also missing.
        if (!Handicap.esValido(handicap)) {
            throw new IllegalArgumentException("Hándicap no válido: " + handicap);
        }
        if (negras == null || blancas == null || ganador == null || motivo == null || inicio == null
                || fin == null || movimientos == null || tiempo == null) {
            throw new IllegalArgumentException("Faltan datos de la partida (solo puntos puede ser null).");
        }
        // The reason must match one of the four strings exactly, including upper case.
        if (!MOTIVOS.contains(motivo)) {
            throw new IllegalArgumentException("Motivo de fin desconocido: " + motivo);
        }
        if (tamano != 9 && tamano != 13 && tamano != 19) {
            throw new IllegalArgumentException("El tablero debe ser de 9, 13 o 19.");
        }
        boolean porPuntos = motivo.equals(Protocol.MOTIVO_PUNTOS);
        // Puntos must be present if and only if the reason is PUNTOS. For example, ABANDONO with a
        // score is rejected, and so is PUNTOS without one.
        if (porPuntos != (puntos != null)) {
            throw new IllegalArgumentException("Hay puntos si y solo si la partida terminó por PUNTOS.");
        }
        // When there is a score, the winner passed in must be the same as the one the score
        // reports.
        if (puntos != null && puntos.getGanador() != ganador) {
            throw new IllegalArgumentException("El ganador no coincide con los puntos.");
        }
        // A draw (VACIA) is only allowed when the game was decided by counting.
        if (ganador == Piedra.VACIA && !porPuntos) {
            throw new IllegalArgumentException("Solo se puede empatar en el recuento.");
        }
        // An end time equal to the start time is accepted; only an end strictly before the start
        // is rejected.
        if (fin.isBefore(inicio)) {
            throw new IllegalArgumentException("La partida no puede terminar antes de empezar.");
        }

        this.negras = negras;
        this.blancas = blancas;
        this.ganador = ganador;
        this.motivo = motivo;
        this.tamano = tamano;
        this.komi = komi;
        this.puntos = puntos;
        this.inicio = inicio;
        this.fin = fin;
        // The list is copied, so later changes to the caller's list do not affect this object, and
        // the stored list cannot be modified. List.copyOf also rejects null elements.
        this.movimientos = List.copyOf(movimientos);
        this.tiempo = tiempo;
        this.handicap = handicap;
    }

    @Override
    public String toString() {
        return negras + " vs " + blancas + ": gana " + ganador + " por " + motivo + " (" + tamano + "x"
                + tamano + ", " + movimientos.size() + " movimientos)";
    }

    public String getNegras() {
        return negras;
    }

    public String getBlancas() {
        return blancas;
    }

    public Piedra getGanador() {
        return ganador;
    }

    public String getMotivo() {
        return motivo;
    }

    /** @return el tamaño del tablero, que puede ser 9, 13 o 19. */
    public int getTamano() {
        return tamano;
    }

    /** @return el komi de la partida. */
    public double getKomi() {
        return komi;
    }

    /**
     * @return el marcador final, vacío si no se llegó a contar.
     */
    public Optional<Score> getPuntos() {
        // The result is empty exactly when the reason is not PUNTOS, as enforced by the
        // constructor.
        return Optional.ofNullable(puntos);
    }

    public LocalDateTime getInicio() {
        return inicio;
    }

    public LocalDateTime getFin() {
        return fin;
    }

    /** @return los movimientos por si alguien quiere repetir la partida. */
    public List<Movimiento> getMovimientos() {
        return movimientos;
    }

    /** @return el control de tiempo con el que se jugó. */
    public ControlTiempo getTiempo() {
        return tiempo;
    }

    /** @return el número de piedras de hándicap. */
    public int getHandicap() {
        return handicap;
    }
}
