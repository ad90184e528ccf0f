package es.prireren.go.client.gui;

import es.prireren.go.client.NivelIA;
import es.prireren.go.common.ia.EstimadorMuertas;
import es.prireren.go.common.ia.JugadorIA;
import es.prireren.go.common.model.GameState;
import es.prireren.go.common.model.Point;

import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.SwingWorker;

/**
 * Pone a trabajar al {@code JugadorIA} fuera del hilo de Swing.
 *
 * <p>Cada tarea va en un {@code SwingWorker}; solo hay una a la vez y empezar otra
 * {@linkplain #cancelar cancela} la anterior. El resultado se entrega en el hilo de
 * Swing, y nunca antes de la pausa mínima.</p>
 */
public final class JugadorAutomatico {

    /** Pausa mínima habitual de cada tarea, en ms. */
    public static final long PAUSA_MS = 600;

    /**
     * Simulaciones para estimar las piedras muertas.
     */
    private static final int SIMULACIONES_MUERTAS = 1000;

    private final long pausaMs;
    private final Consumer<String> alFallar;

    private NivelIA nivel;
    private JugadorIA ia;
    private SwingWorker<?, ?> tarea;

    /**
     * @param nivel    nivel de la IA.
     * @param pausaMs  tiempo mínimo que tarda cada tarea.
     * @param alFallar a quién se avisa, con un texto, si la IA falla.
     */
    public JugadorAutomatico(NivelIA nivel, long pausaMs, Consumer<String> alFallar) {
        this.nivel = nivel;
        this.ia = nivel.crearIA();
        this.pausaMs = pausaMs;
        this.alFallar = alFallar;
    }

    /**
     * Piensa una jugada sobre el estado dado.
     *
     * @param copia     una copia del estado de la partida.
     * @param alDecidir recibe la jugada elegida, o {@code Optional.empty()}.
     */
    public void pensar(GameState copia, Consumer<Optional<Point>> alDecidir) {
        // Copied before starting, so a setNivel during the task does not change which AI or what
        // time it uses.
        JugadorIA quien = ia;
        long tiempo = nivel.getTiempoMs();

        empezar(new Tarea<>(alDecidir) {
            @Override
            protected Optional<Point> doInBackground() throws InterruptedException {
                long inicio = System.currentTimeMillis();
                Optional<Point> jugada = quien.decidir(copia, tiempo);
                // Waiting out the minimum pause keeps a quick answer from being delivered
                // instantly.
                esperarResto(inicio);
                return jugada;
            }
        });
    }

    /**
     * Estima qué piedras están muertas.
     *
     * @param copia     una copia del estado de la partida.
     * @param alEstimar recibe las piedras que se dan por muertas.
     */
    public void estimarMuertas(GameState copia, Consumer<Set<Point>> alEstimar) {
        empezar(new Tarea<>(alEstimar) {
            @Override
            protected Set<Point> doInBackground() throws InterruptedException {
                long inicio = System.currentTimeMillis();
                Set<Point> muertas = EstimadorMuertas.estimar(
                        copia, SIMULACIONES_MUERTAS, new Random());
                esperarResto(inicio);
                return muertas;
            }
        });
    }

    /**
     * Cancela la tarea en curso, si la hay; su resultado ya no se entrega.
     */
    public void cancelar() {
        if (tarea != null) {
            // cancel(true) interrupts the thread; done() then sees isCancelled and delivers
            // nothing.
            tarea.cancel(true);
            tarea = null;
        }
    }

    private void empezar(SwingWorker<?, ?> nueva) {
        // Only one task: the previous one is cancelled before the new one is registered.
        cancelar();
        tarea = nueva;
        nueva.execute();
    }

    /** Espera lo que falte hasta la pausa mínima desde {@code inicio}. */
    private void esperarResto(long inicio) throws InterruptedException {
        long resto = pausaMs - (System.currentTimeMillis() - inicio);
        if (resto > 0) {
            Thread.sleep(resto);
        }
        // sleep clears the interrupt flag by throwing, but if resto ≤ 0 this check is what detects
        // the cancellation.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
    }

    // -------------------------------------------------------------------------
    //  Estado
    // -------------------------------------------------------------------------

    /** {@code true} si hay una tarea en curso. */
    public boolean isPensando() {
        return tarea != null;
    }

    public NivelIA getNivel() {
        return nivel;
    }

    /**
     * Cambia el nivel: cancela la tarea en curso y crea una IA nueva.
     */
    public void setNivel(NivelIA nivel) {
        if (nivel != this.nivel) {
            cancelar();
            this.nivel = nivel;
            this.ia = nivel.crearIA();
        }
    }

    // -------------------------------------------------------------------------
    //  Tareas
    // -------------------------------------------------------------------------

    /**
     * Una tarea que entrega su resultado al acabar, si sigue siendo la actual.
     *
     * @param <T> lo que devuelve la tarea.
     */
    private abstract class Tarea<T> extends SwingWorker<T, Void> {

        private final Consumer<T> alAcabar;

        Tarea(Consumer<T> alAcabar) {
            this.alAcabar = alAcabar;
        }

        @Override
        protected void done() {
            // Solo cuenta la tarea actual, y si no se canceló.
            if (tarea != this || isCancelled()) {
                return;
            }
            // Cleared before delivering, so the callback can start another task without cancelling
            // it.
            tarea = null;
            try {
                alAcabar.accept(get());
            } catch (CancellationException | InterruptedException cancelada) {
                // Cancelada: no hay nada que entregar.
            } catch (ExecutionException e) {
                alFallar.accept("La IA ha fallado: " + e.getCause());
            }
        }
    }
}
