package es.prireren.go.common.model;

import java.util.function.LongSupplier;

/**
 * El cronometraje de una partida con tiempo principal y byoyomi. Hay un reloj por color,
 * y solo corre el del color que está en marcha.
 *
 * <p>El tiempo se lleva internamente en milisegundos, aunque el control se pacta en segundos.
 * La fuente del tiempo se inyecta, de modo que el reloj es determinista bajo test.</p>
 *
 * <p><b>Byoyomi.</b> Cuando se agota el principal, cada turno cuenta contra un periodo; si se
 * gasta un periodo entero, se pierde y empieza el siguiente, hasta agotar los {@code periodos}
 * del control. Sin periodos restantes, el color cae por tiempo.</p>
 *
 * <p>Cada {@link #pulsar()} para el reloj del que juega y arranca el del rival; devuelve
 * {@code false} si quien jugaba ha caído por tiempo. Es quien llama quien decide qué hacer
 * entonces.</p>
 *
 * <p><b>Restauración.</b> {@link #sincronizar} reconstruye el estado del reloj a partir de los
 * datos recibidos, por ejemplo al reconectar.</p>
 */
public final class Reloj {

    private final ControlTiempo control;
    private final LongSupplier ahoraMs;

    // Tiempo principal restante por color (índice 0 = NEGRA, 1 = BLANCA) y periodos de byoyomi.
    private final long[] principalMs = new long[2];
    private final int[] periodos = new int[2];
    // Si cada color ha perdido por tiempo.
    private final boolean[] caido = new boolean[2];

    // Quién tiene el turno y cuándo empezó: lo gastado se calcula en el momento.
    private Piedra enMarcha = Piedra.VACIA;
    private long inicioTurnoMs;

    public Reloj(ControlTiempo control) {
        // nanoTime is monotonic, so a change to the wall clock does not alter the time spent.
        this(control, () -> System.nanoTime() / 1_000_000L);
    }

    /** Con fuente de tiempo explícita, para tests deterministas. */
    public Reloj(ControlTiempo control, LongSupplier ahoraMs) {
        this.control = control;
        this.ahoraMs = ahoraMs;
        for (int i = 0; i < 2; i++) {
            this.principalMs[i] = control.getPrincipalS() * 1000L;
            this.periodos[i] = control.getPeriodos();
        }
    }

    /** Pone a correr el reloj de {@code color}, parando el que estuviera en marcha. */
    public void arrancar(Piedra color) {
        // This throws for VACIA before the running clock is stopped, so a rejected call changes
        // nothing.
        indice(color); // valida el color
        parar();
        this.enMarcha = color;
        this.inicioTurnoMs = ahoraMs.getAsLong();
    }

    /**
     * Pasa el turno: para el reloj del que juega y, si no ha caído, arranca el del rival.
     *
     * @return {@code true} si se ha pasado el turno;
     *     {@code false} si quien jugaba ha perdido por tiempo
     * @throws IllegalStateException si el reloj está parado
     */
    public boolean pulsar() {
        if (enMarcha == Piedra.VACIA) {
            throw new IllegalStateException("El reloj está parado.");
        }
        // Se guarda quién jugaba, porque parar() deja el reloj sin color en marcha.
        Piedra quien = enMarcha;
        parar();
        // The fall is checked after stopping the clock, so a fallen player does not pass the turn
        // and nobody's clock is left running.
        if (caido[indice(quien)]) {
            return false;
        }
        arrancar(quien.opuesta());
        return true;
    }

    /** Para el reloj descontando el tiempo gastado desde el último arranque. */
    public void parar() {
        if (enMarcha == Piedra.VACIA) {
            return;
        }
        int i = indice(enMarcha);
        long[] estado = estadoAhora(enMarcha);
        principalMs[i] = estado[0];
        // Stored periods can only go down. Any time left over in the current period is discarded;
        // the next turn starts with a full period.
        periodos[i] = (int) estado[1];
        caido[i] = estado[3] == 1;
        enMarcha = Piedra.VACIA;
    }

    /**
     * Lo que tiene ahora el reloj de un color, calculado al vuelo a partir del tiempo
     * transcurrido desde el inicio del turno.
     *
     * @return {@code [milis de principal, periodos, milis del periodo actual, caido (0/1)]}
     */
    private long[] estadoAhora(Piedra color) {
        int i = indice(color);
        long byoyomiMs = control.getByoyomiS() * 1000L;
        // Once a player has fallen, that status is final whatever the control.
        if (caido[i]) {
            return new long[]{0, 0, 0, 1};
        }
        if (!control.tieneLimite()) {
            // With no limit, all fields are zero and the player is never marked as fallen.
            return new long[]{0, 0, 0, 0};
        }
        long gastado = color == enMarcha ? Math.max(0, ahoraMs.getAsLong() - inicioTurnoMs) : 0;
        if (gastado < principalMs[i]) {
            return new long[]{principalMs[i] - gastado, periodos[i], byoyomiMs, 0};
        }
        gastado -= principalMs[i];
        if (periodos[i] == 0) {
            return new long[]{0, 0, 0, 1};
        }
        // Example: 30 s of byoyomi and 70 s spent after the main time gives 2 periods lost and 20
        // s left in the current one.
        long perdidos = gastado / byoyomiMs;
        if (perdidos >= periodos[i]) {
            return new long[]{0, 0, 0, 1};
        }
        return new long[]{0, periodos[i] - perdidos, byoyomiMs - gastado % byoyomiMs, 0};
    }

    /**
     * Restaura el reloj con los datos recibidos. El color en marcha continúa desde ahora, y si
     * está en byoyomi, con lo que le quedaba del periodo actual.
     *
     * @param enMarcha el color que jugaba, o vacía si nadie tenía el reloj en marcha
     * @param negras los datos de negras: {@code [milis de principal, periodos, milis del periodo actual]}
     * @param blancas los datos de blancas, con el mismo formato
     */
    public void sincronizar(Piedra enMarcha, long[] negras, long[] blancas) {
        long ahora = ahoraMs.getAsLong();
        long byoyomiMs = this.control.getByoyomiS() * 1000L;
        long[][] tiempos = {negras, blancas};
        this.enMarcha = enMarcha;
        this.inicioTurnoMs = ahora;
        for (int i = 0; i < 2; i++) {
            // Negative values are clamped to zero, which can immediately mark a player as fallen.
            this.principalMs[i] = Math.max(0, tiempos[i][0]);
            this.periodos[i] = (int) Math.max(0, tiempos[i][1]);
            this.caido[i] = this.control.tieneLimite() && this.principalMs[i] == 0
                && (this.periodos[i] == 0 || tiempos[i][2] <= 0);
            // En byoyomi, el turno en marcha se da por empezado según lo ya gastado del
            // periodo actual.
            if (enMarcha != Piedra.VACIA && indice(enMarcha) == i
                    && this.principalMs[i] == 0 && this.periodos[i] > 0 && !this.caido[i]) {
                // Moving the turn start back makes estadoAhora reproduce the time already spent in
                // the period. Example: 30 s of byoyomi with 10 s left puts the start 20 s earlier.
                this.inicioTurnoMs = ahora - Math.max(0, byoyomiMs - tiempos[i][2]);
            }
        }
    }

    private static int indice(Piedra color) {
        return switch (color) {
            case NEGRA -> 0;
            case BLANCA -> 1;
            case VACIA -> throw new IllegalArgumentException("El reloj es de negras o de blancas.");
        };
    }

    /**
     * Milis que le quedan al color en marcha hasta caer por tiempo. Cero si ya ha caído, y
     * {@code -1} si no hay reloj en marcha o el control no tiene límite.
     */
    public long msHastaCaer() {
        if (enMarcha == Piedra.VACIA || !control.tieneLimite()) {
            return -1;
        }
        long[] estado = estadoAhora(enMarcha);
        if (estado[3] == 1) {
            return 0;
        }
        // With main time left, all periods are still whole. In byoyomi, the current period counts
        // once for its remainder and the others in full.
        return estado[0] > 0
            ? estado[0] + estado[1] * control.getByoyomiS() * 1000L // el principal y sus periodos enteros
            : estado[2] + (estado[1] - 1) * control.getByoyomiS() * 1000L; // el periodo actual y los que le seguirían
    }

    /** Si ese color ha perdido por tiempo. */
    public boolean haCaido(Piedra color) {
        return estadoAhora(color)[3] == 1;
    }

    /** Si ese color ha agotado el principal y sigue en periodos de byoyomi. */
    public boolean estaEnByoyomi(Piedra color) {
        long[] estado = estadoAhora(color);
        return control.tieneLimite() && estado[0] == 0 && estado[3] == 0;
    }

    /**
     * Milis restantes del tiempo de ahora: el principal mientras le quede, luego el periodo.
     */
    public long getRestanteMs(Piedra color) {
        long[] estado = estadoAhora(color);
        // A fallen player and a clock with no limit both return 0.
        return estado[0] > 0 ? estado[0] : estado[2];
    }

    public long getPrincipalMs(Piedra color) {
        return estadoAhora(color)[0];
    }

    public int getPeriodos(Piedra color) {
        return (int) estadoAhora(color)[1];
    }

    public Piedra getEnMarcha() {
        return enMarcha;
    }

    public ControlTiempo getControl() {
        return control;
    }
}
