package es.prireren.go.common.model;

/**
 * Puntuación de una partida terminada: cuántos puntos tiene cada color al contar.
 *
 * <p>El komi no se guarda aparte porque ya viene sumado en {@link #getBlancas()}. Gana el
 * mayor total; a igualdad, el ganador es {@link Piedra#VACIA}.</p>
 */
public final class Score {

    private final double negras;
    private final double blancas;

    public Score(double negras, double blancas) {
        this.negras = negras;
        this.blancas = blancas;
    }

    /** Quien ha ganado, o {@link Piedra#VACIA} en empate. */
    public Piedra getGanador() {
        // A plain comparison of doubles: a half-point komi prevents ties whenever the board counts
        // are whole numbers.
        if (negras > blancas) {
            return Piedra.NEGRA;
        }
        if (blancas > negras) {
            return Piedra.BLANCA;
        }
        return Piedra.VACIA;
    }

    @Override
    public String toString() {
        return "Score[negras=" + negras + ", blancas=" + blancas + "]";
    }

    public double getNegras() {
        return negras;
    }

    public double getBlancas() {
        return blancas;
    }
}
