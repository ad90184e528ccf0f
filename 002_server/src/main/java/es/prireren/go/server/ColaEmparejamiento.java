package es.prireren.go.server;

import es.prireren.go.common.model.ControlTiempo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.LongSupplier;

/**
 * Cola de emparejamiento por nivel (ELO), tamaño y control de tiempo, con margen
 * que se amplía con la espera (cada {@link #PASO_MS}).
 */
final class ColaEmparejamiento {

    static final int MARGEN_INICIAL = 100;
    static final int AUMENTO_POR_PASO = 50;
    static final long PASO_MS = 5000L;

    static final class Espera {
        private final String nombre;
        private final int elo;
        private final int tamano;
        private final ControlTiempo tiempo;
        private final long desdeMs;

        private Espera(String nombre, int elo, int tamano, ControlTiempo tiempo, long desdeMs) {
            this.nombre = nombre;
            this.elo = elo;
            this.tamano = tamano;
            this.tiempo = tiempo;
            this.desdeMs = desdeMs;
        }

        String getNombre() {
            return nombre;
        }

        int getElo() {
            return elo;
        }

        int getTamano() {
            return tamano;
        }

        ControlTiempo getTiempo() {
            return tiempo;
        }
    }

    private final List<Espera> esperando = new ArrayList<>();
    private final LongSupplier ahoraMs;

    ColaEmparejamiento() {
        // A monotonic clock, so waiting times do not jump when the system clock is changed; tests
        // can inject their own.
        this(() -> System.nanoTime() / 1_000_000L);
    }

    ColaEmparejamiento(LongSupplier ahoraMs) {
        this.ahoraMs = ahoraMs;
    }

    /** Apunta (o reapunta) a {@code nombre}: si ya esperaba, vuelve a empezar la cuenta. */
    void apuntar(String nombre, int elo, int tamano, ControlTiempo tiempo) {
        // Removing first avoids duplicates by name and resets the waiting start time.
        quitar(nombre);
        esperando.add(new Espera(nombre, elo, tamano, tiempo, ahoraMs.getAsLong()));
    }

    /** Quita a {@code nombre} de la cola. @return si estaba. */
    boolean quitar(String nombre) {
        return esperando.removeIf(e -> e.nombre.equals(nombre));
    }

    /**
     * Empareja en pasadas: a cada uno, el más afín (tamaño y tiempo iguales, diferencia
     * de nivel dentro de su margen, que crece con la espera). Las parejas salen de la
     * cola; lo que no encaje se queda esperando.
     *
     * @return las parejas formadas, en el orden en que se formaron.
     */
    List<Espera[]> emparejar() {
        List<Espera[]> parejas = new ArrayList<>();
        int i = 0;
        while (i < esperando.size()) {
            Espera a = esperando.get(i);
            Espera mejor = null;
            for (int j = i + 1; j < esperando.size(); j++) {
                Espera b = esperando.get(j);
                // Only requests with the same board size and an equal time control can be paired;
                // the margin used is the one of the player being served, not the candidate's.
                boolean quierenLoMismo = a.tamano == b.tamano && a.tiempo.equals(b.tiempo);
                // Among candidates within the margin, the one with the smallest level difference
                // wins; on a tie the earlier arrival is kept, because the comparison is strict.
                if (quierenLoMismo && Math.abs(a.elo - b.elo) <= getMargen(a)
                        && (mejor == null
                            || Math.abs(a.elo - b.elo) < Math.abs(a.elo - mejor.elo))) {
                    mejor = b;
                }
            }
            if (mejor == null) {
                // Only advance when no pair was found; a player left behind can still be picked
                // later as the candidate of someone earlier in a later call.
                i++;
            } else {
                // Both are removed by identity and i is left as is, so the next arrival slides
                // into position i and is tried in the same pass.
                esperando.remove(mejor);
                esperando.remove(a);
                parejas.add(new Espera[] { a, mejor });
            }
        }
        return parejas;
    }

    /** Copia de los que esperan, en orden de llegada. */
    List<Espera> getEsperando() {
        return new ArrayList<>(esperando);
    }

    /** Tiempo que lleva esperando. */
    long getEsperaMs(Espera e) {
        return Math.max(0, ahoraMs.getAsLong() - e.desdeMs);
    }

    /** Margen de ELO con el que buscará pareja: se amplía cada {@link #PASO_MS}. */
    int getMargen(Espera e) {
        // Example: after 12,000 ms there are 2 whole steps, so the margin is 100 + 2·50 = 200. A
        // clock that goes backwards counts as zero wait.
        long pasos = Math.max(0, ahoraMs.getAsLong() - e.desdeMs) / PASO_MS;
        // The cap keeps the cast from wrapping to a negative margin after a very long wait.
        return (int) Math.min(Integer.MAX_VALUE, MARGEN_INICIAL + pasos * AUMENTO_POR_PASO);
    }

    int getTamano() {
        return esperando.size();
    }

    boolean contiene(String nombre) {
        return esperando.stream().anyMatch(e -> e.nombre.equals(nombre));
    }
}
