package es.prireren.go.server;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.LongSupplier;

/**
 * Cuenta, por clave, cuántos avisos se han hecho en una ventana de tiempo
 * deslizante, y deja pasar como mucho un máximo.
 *
 * <p>Por clave y no por jugador: el llamador decide qué pinta en la clave.</p>
 */
final class LimiteDeFrecuencia {

    /**
     * A partir de este número de claves, al apuntar se echan las que ya no
     * tienen avisos recientes, para que el mapa no crezca sin fin.
     */
    private static final int CLAVES_ANTES_DE_LIMPIAR = 1000;

    private final int maximo;
    private final long ventanaMs;
    private final LongSupplier reloj;

    /** Los momentos en que cada clave ha avisado, del más viejo al más nuevo. */
    private final Map<String, Deque<Long>> momentos = new HashMap<>();

    /** @param maximo avisos que se dejan pasar dentro de la ventana
     *  @param ventanaMs cuántos milisegundos mide la ventana */
    LimiteDeFrecuencia(int maximo, long ventanaMs) {
        // Uses wall-clock time, so a change of the system clock shifts the window.
        this(maximo, ventanaMs, System::currentTimeMillis);
    }

    /** Igual, pero con un reloj a elegir. */
    LimiteDeFrecuencia(int maximo, long ventanaMs, LongSupplier reloj) {
        this.maximo = maximo;
        this.ventanaMs = ventanaMs;
        this.reloj = reloj;
    }

    /** ¿Puede hacer un aviso más? No gasta el cupo: solo mira. */
    synchronized boolean permitido(String clave) {
        Deque<Long> suyos = momentos.get(clave);
        if (suyos == null) {
            return true;
        }
        olvidarAntiguos(suyos);
        if (suyos.isEmpty()) {
            // Keys with nothing left in the window are removed as they are checked, so idle keys
            // do not stay in the map.
            momentos.remove(clave);
            return true;
        }
        // With maximo 3, a fourth notice within the window is refused until the oldest one falls
        // out of it.
        return suyos.size() < maximo;
    }

    /** Apunta un aviso suyo, quede cupo o no. */
    synchronized void apuntar(String clave) {
        // The cleanup runs only on insertion and only once there are 1000 keys, so its cost is
        // spread over many calls.
        if (momentos.size() >= CLAVES_ANTES_DE_LIMPIAR) {
            limpiar();
        }
        Deque<Long> suyos = momentos.computeIfAbsent(clave, c -> new ArrayDeque<>());
        olvidarAntiguos(suyos);
        suyos.addLast(reloj.getAsLong());
    }

    /**
     * ¿Puede avisar? Si sí, apunta el aviso; si no, lo deja como estaba.
     *
     * @return si se le deja hacerlo
     */
    synchronized boolean intentar(String clave) {
        // Both calls are made under this method's lock, so no other thread can take the last slot
        // between the check and the record.
        if (!permitido(clave)) {
            return false;
        }
        apuntar(clave);
        return true;
    }

    /** Olvida la cuenta de una clave. */
    synchronized void olvidar(String clave) {
        momentos.remove(clave);
    }

    private void olvidarAntiguos(Deque<Long> suyos) {
        long limite = reloj.getAsLong() - ventanaMs;
        // A notice exactly ventanaMs old counts as already outside the window.
        while (!suyos.isEmpty() && suyos.peekFirst() <= limite) {
            suyos.removeFirst();
        }
    }

    /** Echa las claves que ya no tienen avisos dentro de la ventana. */
    private void limpiar() {
        momentos.values().forEach(this::olvidarAntiguos);
        momentos.values().removeIf(Collection::isEmpty);
    }

    /** Claves que se llevan ahora mismo. */
    synchronized int getClaves() {
        return momentos.size();
    }
}
