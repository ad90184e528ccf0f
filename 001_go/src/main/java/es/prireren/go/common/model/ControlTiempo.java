/*
 * An immutable time control: main time in seconds plus optional byo-yomi given as seconds per
 * period and a number of periods. The constructor checks it, equals and hashCode compare the three
 * fields, and toString gives a short label.
 */
package es.prireren.go.common.model;

public final class ControlTiempo {

    /** Partidas sin límite de tiempo. */
    public static final ControlTiempo SIN_LIMITE = new ControlTiempo(0, 0, 0);

    /** Segundos de tiempo principal. 0 para ninguno. */
    private final int principalS;
    /** Segundos de cada periodo de byo-yomi. */
    private final int byoyomiS;
    /** Número de periodos de byo-yomi. */
    private final int periodos;

    public ControlTiempo(int principalS, int byoyomiS, int periodos) {
        if (principalS < 0 || byoyomiS < 0 || periodos < 0) {
            throw new IllegalArgumentException("Los tiempos no pueden ser negativos.");
        }
        // Seconds and periods must both be zero or both be positive; for example (600, 30, 0)
        // throws.
        if ((byoyomiS == 0) != (periodos == 0)) {
            throw new IllegalArgumentException(
                    "El byo-yomi necesita segundos y número de periodos.");
        }
        this.principalS = principalS;
        this.byoyomiS = byoyomiS;
        this.periodos = periodos;
    }

    public boolean tieneLimite() {
        // After the constructor's checks, (0, 0, 0) is the only combination with no limit.
        return principalS > 0 || periodos > 0;
    }

    @Override
    public boolean equals(Object otro) {
        return otro instanceof ControlTiempo c
                && c.principalS == principalS && c.byoyomiS == byoyomiS && c.periodos == periodos;
    }

    @Override
    public int hashCode() {
        return (principalS * 31 + byoyomiS) * 31 + periodos;
    }

    @Override
    public String toString() {
        if (!tieneLimite()) {
            return "Sin límite";
        }
        // Main time is shown in minutes when it divides evenly. For example (600, 30, 5) gives "10
        // min + 5x30 s", (90, 0, 0) gives "90 s" and (0, 30, 5) gives "5x30 s".
        String principal = principalS % 60 == 0 ? principalS / 60 + " min" : principalS + " s";
        String byoyomi = periodos + "x" + byoyomiS + " s";
        if (periodos == 0) {
            return principal;
        }
        return principalS == 0 ? byoyomi : principal + " + " + byoyomi;
    }

    public int getPrincipalS() {
        return principalS;
    }

    public int getByoyomiS() {
        return byoyomiS;
    }

    public int getPeriodos() {
        return periodos;
    }
}
