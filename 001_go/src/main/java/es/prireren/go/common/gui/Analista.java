package es.prireren.go.common.gui;

import es.prireren.go.common.ia.Analisis;
import es.prireren.go.common.model.GameState;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.SwingWorker;

/**
 * Analiza posiciones con el motor fuera del hilo de Swing, para la partida sin conexión.
 *
 * <p>Cada análisis va en un {@code SwingWorker}; solo hay uno a la vez y pedir otro
 * {@linkplain #cancelar cancela} el anterior. El resultado se entrega en el hilo de Swing,
 * y nunca después de cancelar.</p>
 */
public final class Analista {

    private final long tiempoMs;
    /**
     * The running worker, or null; done() compares itself against it to tell whether it has been
     * replaced or cancelled.
     */
    private SwingWorker<Analisis, Void> tarea;

    /** @param tiempoMs tiempo que piensa el motor en cada análisis */
    public Analista(long tiempoMs) {
        this.tiempoMs = tiempoMs;
    }

    /**
     * Analiza la posición dada.
     *
     * @param copia      una copia del estado de la partida, que nadie más toca
     * @param alAnalizar recibe el análisis, en el hilo de Swing
     */
    public void analizar(GameState copia, Consumer<Analisis> alAnalizar) {
        // Only one search: the previous one is cancelled before the new one is registered.
        cancelar();
        // The worker only reads copia, which the caller hands over and does not touch again.
        tarea = new SwingWorker<>() {
            @Override
            protected Analisis doInBackground() {
                return Analisis.analizar(copia, tiempoMs);
            }

            @Override
            protected void done() {
                // Solo cuenta la tarea actual, y si no se canceló.
                if (tarea != this || isCancelled()) {
                    return;
                }
                // Cleared before delivering, so the callback can ask for another analysis.
                tarea = null;
                try {
                    // get() does not block here: done() runs once the background work has ended.
                    alAnalizar.accept(get());
                } catch (CancellationException | InterruptedException cancelada) {
                    // Cancelada: no hay nada que entregar.
                } catch (ExecutionException e) {
                    // A failure in the engine is thrown again on the Swing thread, keeping its
                    // original cause.
                    throw new IllegalStateException("El análisis ha fallado", e.getCause());
                }
            }
        };
        tarea.execute();
    }

    /** Cancela el análisis en curso, si lo hay; su resultado ya no se entrega. */
    public void cancelar() {
        if (tarea != null) {
            // cancel(true) interrupts the search, which stops early; done() then delivers nothing.
            tarea.cancel(true);
            // Cleared at once, so a late done() from this worker no longer matches and delivers
            // nothing.
            tarea = null;
        }
    }
}
