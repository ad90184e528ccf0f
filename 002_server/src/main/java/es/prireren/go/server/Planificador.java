package es.prireren.go.server;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Corre tareas programadas en un solo hilo, cada una con el cerrojo de estado
 * tomado.
 */
public final class Planificador {

    private static final Logger LOG =
            LoggerFactory.getLogger(Planificador.class);

    private final Object cerrojo;

    /** Se crea al primer uso. */
    private ScheduledThreadPoolExecutor hilo;
    private boolean cerrado;

    /** @param cerrojo cerrojo de estado; lo toma cada tarea */
    public Planificador(Object cerrojo) {
        this.cerrojo = cerrojo;
    }

    /**
     * Encarga una tarea que correrá una sola vez, en {@code esperaMs} milisegundos.
     *
     * @throws IllegalStateException si el planificador ya se ha cerrado
     */
    public ScheduledFuture<?> programar(long esperaMs, Runnable tarea) {
        try {
            return getHilo().schedule(
                    conCerrojo(tarea), Math.max(0, esperaMs), TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            throw new IllegalStateException("El planificador ya está cerrado.", e);
        }
    }

    /**
     * Encarga una tarea repetitiva: el siguiente turno se cuenta desde que
     * termina el anterior.
     *
     * @throws IllegalStateException si el planificador ya se ha cerrado
     */
    public ScheduledFuture<?> repetir(long cadaMs, Runnable tarea) {
        if (cadaMs <= 0) {
            throw new IllegalArgumentException("El intervalo debe ser mayor que 0.");
        }
        try {
            return getHilo().scheduleWithFixedDelay(
                    conCerrojo(tarea), cadaMs, cadaMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            throw new IllegalStateException("El planificador ya está cerrado.", e);
        }
    }

    /** Coge el cerrojo y se traga los fallos (de no hacerlo, se cancelaría la repetición). */
    private Runnable conCerrojo(Runnable tarea) {
        return () -> {
            try {
                // Every task holds the state lock while it runs, so a task and the code that
                // shares that lock never run at the same time.
                synchronized (cerrojo) {
                    tarea.run();
                }
            } catch (RuntimeException e) {
                LOG.error("Ha fallado una tarea programada", e);
            }
        };
    }

    private synchronized ScheduledThreadPoolExecutor getHilo() {
        if (cerrado) {
            throw new RejectedExecutionException();
        }
        if (hilo == null) {
            // One thread keeps the tasks in order and never overlapping, since each one holds the
            // same lock.
            hilo = new ScheduledThreadPoolExecutor(1, tarea -> {
                Thread t = new Thread(tarea, "Planificador");
                t.setDaemon(true); // no impide cerrar la JVM
                return t;
            });
            // Las tareas canceladas salen de la cola en vez de esperar a su hora.
            hilo.setRemoveOnCancelPolicy(true);
        }
        return hilo;
    }

    /** Se apaga para siempre, sin esperar a las tareas pendientes. */
    public synchronized void cerrar() {
        cerrado = true;
        if (hilo != null) {
            // Queued tasks are dropped and the running one is interrupted; later calls get
            // IllegalStateException.
            hilo.shutdownNow();
        }
    }

    /** Tareas esperando su hora. */
    public synchronized int getPendientes() {
        return hilo == null ? 0 : hilo.getQueue().size();
    }

    public synchronized boolean estaCerrado() {
        return cerrado;
    }
}
