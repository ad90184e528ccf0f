package es.prireren.go.common.gui;

import es.prireren.go.common.ia.Analisis;
import es.prireren.go.common.model.Movimiento;
import es.prireren.go.common.model.Piedra;
import es.prireren.go.common.model.ReproductorPartida;

import java.util.List;
import java.util.function.BiConsumer;

import javax.swing.SwingWorker;

/**
 * Repasa una partida entera con el motor: analiza las posiciones de la 0 al total, en orden
 * y fuera del hilo de Swing, y entrega cada análisis con su número en el hilo de Swing.
 *
 * <p>Solo hay un repaso a la vez; tras {@linkplain #cancelar cancelar} no se entrega
 * nada más.</p>
 */
public final class RevisorPartida {

    /**
     * Parte de la probabilidad de ganar que tiene que perder quien mueve para que la jugada
     * cuente como error grave.
     */
    static final double UMBRAL_ERROR = 0.25;

    private final ReproductorPartida reproductor;
    private final long tiempoMs;
    private Repaso tarea;

    /** @param tiempoMs tiempo que piensa el motor en cada posición */
    public RevisorPartida(ReproductorPartida reproductor, long tiempoMs) {
        this.reproductor = reproductor;
        this.tiempoMs = tiempoMs;
    }

    /**
     * Si el movimiento es un error grave: quien lo hizo pierde al menos {@link #UMBRAL_ERROR}
     * de su probabilidad de ganar.
     *
     * @param probNegrasAntes   probabilidad de las negras en la posición anterior al movimiento
     * @param probNegrasDespues probabilidad de las negras en la posición que deja
     */
    public static boolean esError(Movimiento m, double probNegrasAntes, double probNegrasDespues) {
        // The loss is measured from the mover's side: the black probability rising is a white
        // loss. Black at 0.70 then 0.40 after a black move is a loss of 0.30, an error; a white
        // move from 0.40 to 0.60 loses 0.20, not an error.
        double perdida = m.getColor() == Piedra.NEGRA
                ? probNegrasAntes - probNegrasDespues
                : probNegrasDespues - probNegrasAntes;
        return perdida >= UMBRAL_ERROR;
    }

    /**
     * Empieza el repaso; si ya había uno, lo cancela.
     *
     * @param alAnalizar recibe cada posición con su análisis, en el hilo de Swing
     * @param alTerminar se llama cuando la última posición está analizada
     */
    public void empezar(BiConsumer<Integer, Analisis> alAnalizar, Runnable alTerminar) {
        // Cancelling first drops every late result of the old review: its process() and done()
        // find tarea != this.
        cancelar();
        tarea = new Repaso(alAnalizar, alTerminar);
        tarea.execute();
    }

    /** {@code true} mientras hay un repaso en curso. */
    public boolean isAnalizando() {
        return tarea != null;
    }

    /** Cancela el repaso en curso, si lo hay; ya no se entrega nada suyo. */
    public void cancelar() {
        if (tarea != null) {
            // cancel(true) also interrupts the worker thread; the loop stops at its next
            // isCancelled() check.
            tarea.cancel(true);
            // Cleared so isAnalizando() reports false at once, before the cancelled worker ends.
            tarea = null;
        }
    }

    /** Un repaso: publica cada análisis según sale. */
    private final class Repaso extends SwingWorker<Void, Object[]> {

        private final BiConsumer<Integer, Analisis> alAnalizar;
        private final Runnable alTerminar;

        Repaso(BiConsumer<Integer, Analisis> alAnalizar, Runnable alTerminar) {
            this.alAnalizar = alAnalizar;
            this.alTerminar = alTerminar;
        }

        @Override
        protected Void doInBackground() {
            // The bound is inclusive and getTotal() is read on each pass, so a game of total moves
            // gives total + 1 analyses.
            for (int n = 0; n <= reproductor.getTotal() && !isCancelled(); n++) {
                // One array carries the number and its analysis, since publish() takes a single
                // type.
                publish(new Object[] {n, Analisis.analizar(reproductor.estadoEn(n), tiempoMs)});
            }
            return null;
        }

        @Override
        protected void process(List<Object[]> resultados) {
            for (Object[] r : resultados) {
                // Checked for each one, so the callback itself may cancel the rest.
                if (tarea != this || isCancelled()) {
                    return;
                }
                alAnalizar.accept((Integer) r[0], (Analisis) r[1]);
            }
        }

        @Override
        protected void done() {
            // SwingWorker runs done() after the last process(), so every result is already in.
            if (tarea != this || isCancelled()) {
                return;
            }
            // Cleared before the callback, so isAnalizando() is false inside alTerminar and it may
            // start a new review.
            tarea = null;
            alTerminar.run();
        }
    }
}
