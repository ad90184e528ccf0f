/*
 * Tests Reloj against a fake time source: the lambda reads the ahora field on every call, so each
 * test moves time by assigning that field. The cases are main time running into byoyomi periods
 * until the player falls, a period restored in full by moving within it, state taken over through
 * sincronizar, controls with no byoyomi or no limit, and rejection of bad input.
 */
package es.prireren.go.common.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RelojTest {

    /** Hora falsa en milisegundos que mueve cada test. */
    private long ahora;

    /** 10 s de principal y 2 periodos de 5 s. */
    private Reloj reloj() {
        return new Reloj(new ControlTiempo(10, 5, 2), () -> ahora);
    }

    @Test
    void agotadoElPrincipalSeGastanPeriodosHastaCaer() {
        Reloj r = reloj();
        r.arrancar(Piedra.NEGRA);
        // Main time ends at 10000 ms. At 12000 black is 2000 ms into the first period, which still
        // counts, so 3000 ms remain. Falling takes those 3000 plus one more 5000 ms period, 8000
        // in all.
        ahora = 9_000;
        assertEquals(1_000, r.getRestanteMs(Piedra.NEGRA));
        assertFalse(r.estaEnByoyomi(Piedra.NEGRA));
        ahora = 12_000;
        assertTrue(r.estaEnByoyomi(Piedra.NEGRA));
        assertEquals(2, r.getPeriodos(Piedra.NEGRA));
        assertEquals(3_000, r.getRestanteMs(Piedra.NEGRA));
        assertEquals(8_000, r.msHastaCaer());
        // The first period ran out at 15000, so one period remains with 4000 ms left. White's
        // clock never ran.
        ahora = 16_000;
        assertEquals(1, r.getPeriodos(Piedra.NEGRA));
        assertEquals(4_000, r.getRestanteMs(Piedra.NEGRA));
        assertEquals(10_000, r.getRestanteMs(Piedra.BLANCA));
        ahora = 20_000;
        assertTrue(r.haCaido(Piedra.NEGRA));
        assertEquals(0, r.msHastaCaer());
        assertFalse(r.pulsar());
        assertEquals(Piedra.VACIA, r.getEnMarcha());
    }

    @Test
    void jugarDentroDelPeriodoLoDejaEnteroYArrancaAlRival() {
        Reloj r = reloj();
        r.arrancar(Piedra.NEGRA);
        // Black moves three seconds into a period, which keeps both periods and a full 5000 ms for
        // black.
        ahora = 13_000;
        assertTrue(r.pulsar());
        assertEquals(Piedra.BLANCA, r.getEnMarcha());
        // White has run since 13000, so 6000 ms of main time are left. It falls after those plus
        // two 5000 ms periods: 16000.
        ahora = 17_000;
        assertEquals(2, r.getPeriodos(Piedra.NEGRA));
        assertEquals(5_000, r.getRestanteMs(Piedra.NEGRA));
        assertEquals(6_000, r.getRestanteMs(Piedra.BLANCA));
        assertEquals(16_000, r.msHastaCaer());
    }

    @Test
    void sincronizarRetomaElPeriodoEnCurso() {
        Reloj r = reloj();
        ahora = 50_000;
        // Each array holds main ms, periods and ms left in the current period, black's first, with
        // black to move. Four seconds later black has used its 3000 ms and is 1000 ms into its
        // last period.
        r.sincronizar(Piedra.NEGRA, new long[] {0, 2, 3_000}, new long[] {7_000, 2, 5_000});
        assertEquals(3_000, r.getRestanteMs(Piedra.NEGRA));
        ahora = 54_000;
        assertEquals(1, r.getPeriodos(Piedra.NEGRA));
        assertEquals(4_000, r.getRestanteMs(Piedra.NEGRA));
        assertEquals(7_000, r.getPrincipalMs(Piedra.BLANCA));
        // Syncing black's clock to all zeros makes it report a fall.
        r.sincronizar(Piedra.BLANCA, new long[] {0, 0, 0}, new long[] {7_000, 2, 5_000});
        assertTrue(r.haCaido(Piedra.NEGRA));
    }

    @Test
    void sinByoyomiCaeAlAcabarElPrincipalYSinLimiteNunca() {
        // Without byoyomi the fall comes exactly when the 10 s of main time are used up.
        Reloj r = new Reloj(new ControlTiempo(10, 0, 0), () -> ahora);
        r.arrancar(Piedra.BLANCA);
        ahora = 10_000;
        assertTrue(r.haCaido(Piedra.BLANCA));
        Reloj libre = new Reloj(ControlTiempo.SIN_LIMITE, () -> ahora);
        libre.arrancar(Piedra.NEGRA);
        ahora = 1_000_000_000;
        assertFalse(libre.haCaido(Piedra.NEGRA));
        assertEquals(-1, libre.msHastaCaer());
        assertTrue(libre.pulsar());
    }

    @Test
    void controlYRelojRechazanLoMalFormado() {
        assertThrows(IllegalArgumentException.class, () -> new ControlTiempo(60, 30, 0));
        assertThrows(IllegalArgumentException.class, () -> new ControlTiempo(60, 0, 3));
        assertThrows(IllegalArgumentException.class, () -> new ControlTiempo(-1, 0, 0));
        Reloj r = reloj();
        assertThrows(IllegalStateException.class, r::pulsar);
        assertThrows(IllegalArgumentException.class, () -> r.arrancar(Piedra.VACIA));
    }
}
