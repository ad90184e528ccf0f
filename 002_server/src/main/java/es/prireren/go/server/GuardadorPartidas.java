package es.prireren.go.server;

import es.prireren.go.server.datos.ErrorBaseDatos;
import es.prireren.go.server.datos.PartidaTerminada;
import es.prireren.go.server.datos.RepositorioJugadores;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guarda las partidas acabadas, una a una y según se cierran, en un hilo
 * propio o en el del llamador.
 *
 * <p>Reintenta con una espera fija entre intentos, para que un fallo
 * momentáneo de la base de datos no cueste una partida entera.</p>
 */
public final class GuardadorPartidas {

    private static final Logger LOG =
            LoggerFactory.getLogger(GuardadorPartidas.class);

    private static final int INTENTOS = 3;
    private static final long ESPERA_ENTRE_INTENTOS_MS = 2_000;
    private static final long ESPERA_AL_CERRAR_S = 10;

    private final RepositorioJugadores repositorio;
    private final ExecutorService hilo;               // null → en el hilo que lo pide
    private final int intentos;
    private final long esperaMs;

    private GuardadorPartidas(RepositorioJugadores repositorio,
                              ExecutorService hilo, int intentos, long esperaMs) {
        this.repositorio = repositorio;
        this.hilo = hilo;
        this.intentos = intentos;
        this.esperaMs = esperaMs;
    }

    /** Guarda en el mismo hilo que lo pide, con un solo intento. */
    public static GuardadorPartidas inmediato(RepositorioJugadores repositorio) {
        return new GuardadorPartidas(repositorio, null, 1, 0);
    }

    /** Guarda en un hilo propio, con los intentos y la espera por defecto. */
    public static GuardadorPartidas enSegundoPlano(RepositorioJugadores repositorio) {
        return enSegundoPlano(repositorio, INTENTOS, ESPERA_ENTRE_INTENTOS_MS);
    }

    /** Lo de {@link #enSegundoPlano(RepositorioJugadores)}, pero eligiendo intentos y espera. */
    static GuardadorPartidas enSegundoPlano(RepositorioJugadores repositorio,
                                            int intentos, long esperaMs) {
        ExecutorService hilo = Executors.newSingleThreadExecutor(tarea -> {
            Thread t = new Thread(tarea, "Guardador de partidas");
            t.setDaemon(true); // no impide que termine la JVM
            return t;
        });
        return new GuardadorPartidas(repositorio, hilo, intentos, esperaMs);
    }

    /**
     * Encarga guardar una partida. En segundo plano vuelve enseguida; cuando se
     * sepa si ha entrado, se avisa por el resultado.
     */
    public void guardar(PartidaTerminada partida, Resultado resultado) {
        if (hilo == null) {
            intentar(partida, resultado);
            return;
        }
        try {
            // Saves run one at a time on the single thread, in the order they were requested.
            hilo.execute(() -> intentar(partida, resultado));
        } catch (RejectedExecutionException cerrado) {
            // El guardador ya está cerrado: se avisa de que no se ha guardado.
            resultado.noGuardada("El servidor se está cerrando.");
        }
    }

    private void intentar(PartidaTerminada partida, Resultado resultado) {
        String detalle = "";
        // With the defaults that is up to 3 tries and two 2-second waits, so a save that keeps
        // failing reports after about 4 seconds plus the time of the tries.
        for (int i = 1; i <= intentos; i++) {
            try {
                repositorio.registrarPartida(partida);
                resultado.guardada();
                return;
            } catch (RuntimeException e) {
                // Only RuntimeException is retried; an Error gets past this catch and the result
                // callback is never called.
                detalle = e instanceof ErrorBaseDatos bd ? bd.getDetalle() : e.toString();
                LOG.warn("Intento {} de {} de guardar la partida {}: {}",
                        i, intentos, partida, detalle);
                // There is no wait after the last try; an interrupt stops the retries early and
                // the last error is reported.
                if (i < intentos && !esperar()) {
                    break; // interrumpido: no tiene sentido seguir
                }
            }
        }
        // Each save ends in exactly one callback: guardada() on success or noGuardada() with the
        // last error text.
        resultado.noGuardada(detalle);
    }

    /** Espera entre intentos; devuelve {@code false} si le han interrumpido. */
    private boolean esperar() {
        try {
            Thread.sleep(esperaMs);
            return true;
        } catch (InterruptedException interrumpido) {
            // The interrupt flag is set again so that shutdownNow() in cerrar() can still end the
            // thread.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Espera a que se vacíe la cola y se apaga. Lo que falte a los diez
     * segundos se descarta.
     */
    public void cerrar() {
        if (hilo == null) {
            return;
        }
        // shutdown() refuses new work, which guardar() turns into a noGuardada() call, but lets
        // the queued saves finish.
        hilo.shutdown();
        try {
            if (!hilo.awaitTermination(ESPERA_AL_CERRAR_S, TimeUnit.SECONDS)) {
                hilo.shutdownNow();
            }
        } catch (InterruptedException interrumpido) {
            hilo.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    public boolean isEnSegundoPlano() {
        return hilo != null;
    }

    /**
     * Aviso de si la partida se ha guardado. Se llama desde el hilo que guarda:
     * quien lo implemente tiene que tomar sus cerrojos por su cuenta si los
     * necesita.
     */
    public interface Resultado {
        void guardada();

        /** @param motivo qué ha pasado */
        void noGuardada(String motivo);
    }
}
