package es.prireren.go.common.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Ayudas de las pruebas para manejar las ventanas de Swing como el usuario: buscar ventanas y
 * componentes, pulsar botones y esperar a que algo ocurra. Todo lo que toca Swing se hace en su
 * hilo.
 */
public final class Ventanas {

    /** Lo que se espera como mucho a que algo ocurra. */
    private static final long ESPERA_MS = 30_000;

    /** Las preferencias de prueba en uso, o {@code null}. */
    private static Preferencias preferencias;

    private Ventanas() {
    }

    /** Usa unas preferencias de prueba, sin sonido, en lugar de las reales del jugador. */
    public static void preferenciasDePrueba(String nombre) {
        preferencias = Preferencias.deprueba(nombre);
        // Sound off so tests never play through the real speakers.
        preferencias.setSonido(false);
    }

    /** Cierra todas las ventanas y borra las preferencias de prueba, si las hay. */
    public static void cerrarTodas() throws Exception {
        // Disposed on the Swing thread; the preferences are deleted only after every window has
        // closed.
        enEdt(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
            return null;
        });
        if (preferencias != null) {
            preferencias.borrar();
            // Reset so a second call does not delete the same node again.
            preferencias = null;
        }
    }

    /** La ventana visible de ese tipo con ese título ({@code null}: cualquiera), en cuanto aparece. */
    public static <T extends Window> T ventana(Class<T> tipo, String titulo) throws Exception {
        return esperarValor(() -> {
            for (Window w : Window.getWindows()) {
                // Only frames and dialogs have a title; other windows get null and match only when
                // titulo is null.
                String suyo = w instanceof Frame f ? f.getTitle() : w instanceof Dialog d ? d.getTitle() : null;
                // isShowing skips disposed windows that getWindows still lists.
                if (tipo.isInstance(w) && w.isShowing() && (titulo == null || titulo.equals(suyo))) {
                    return tipo.cast(w);
                }
            }
            return null;
        }, "la ventana " + tipo.getSimpleName() + " «" + titulo + "»");
    }

    /**
     * El primer componente de ese tipo dentro de {@code c} cuyo texto (en un combo, sus opciones)
     * o nombre contiene {@code texto} ({@code null}: cualquiera), en cuanto aparece.
     */
    public static <T extends Component> T componente(Container c, Class<T> tipo, String texto) throws Exception {
        // Retried until found or ESPERA_MS runs out; returns the first match in depth-first order.
        return esperarValor(() -> buscar(c, tipo, texto), tipo.getSimpleName() + " «" + texto + "»");
    }

    /** Pulsa el botón con ese texto sin esperar a que acabe, así que puede abrir un diálogo modal. */
    public static void pulsar(Container c, String texto) throws Exception {
        AbstractButton boton = componente(c, AbstractButton.class, texto);
        // Posted, not waited for: a modal dialog opened by the click would block the caller.
        SwingUtilities.invokeLater(boton::doClick);
    }

    /** Espera a que se cumpla la condición, que se mira en el hilo de Swing. */
    public static void esperar(BooleanSupplier condicion, String que) throws Exception {
        // false becomes null so esperarValor keeps trying.
        esperarValor(() -> condicion.getAsBoolean() ? true : null, que);
    }

    /** Hace la acción en el hilo de Swing y devuelve su resultado. */
    public static <T> T enEdt(Callable<T> accion) throws Exception {
        AtomicReference<T> valor = new AtomicReference<>();
        AtomicReference<Exception> fallo = new AtomicReference<>();
        // Checked and runtime exceptions from the action are rethrown on the caller's thread, not
        // lost on the Swing thread.
        SwingUtilities.invokeAndWait(() -> {
            try {
                valor.set(accion.call());
            } catch (Exception e) {
                fallo.set(e);
            }
        });
        if (fallo.get() != null) {
            throw fallo.get();
        }
        return valor.get();
    }

    private static <T> T esperarValor(Callable<T> valor, String que) throws Exception {
        // Each try runs on the Swing thread, 50 ms apart, until the deadline.
        long fin = System.currentTimeMillis() + ESPERA_MS;
        while (System.currentTimeMillis() < fin) {
            T v = enEdt(valor);
            if (v != null) {
                return v;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no ha llegado " + que);
    }

    private static <T extends Component> T buscar(Container c, Class<T> tipo, String texto) {
        for (Component hijo : c.getComponents()) {
            // Buttons and labels match by text, combos by their options joined with newlines,
            // anything else by its name.
            String suyo = hijo instanceof AbstractButton b ? b.getText()
                    : hijo instanceof JLabel l ? l.getText()
                    : hijo instanceof JComboBox<?> combo ? opciones(combo) : hijo.getName();
            // A match on contains, not equals; a container that does not match is still searched
            // inside, parent before children.
            if (tipo.isInstance(hijo) && (texto == null || suyo != null && suyo.contains(texto))) {
                return tipo.cast(hijo);
            }
            if (hijo instanceof Container sub) {
                T dentro = buscar(sub, tipo, texto);
                if (dentro != null) {
                    return dentro;
                }
            }
        }
        return null;
    }

    private static String opciones(JComboBox<?> combo) {
        StringBuilder todas = new StringBuilder();
        for (int i = 0; i < combo.getItemCount(); i++) {
            // A null option is added as the text "null".
            todas.append(combo.getItemAt(i)).append('\n');
        }
        return todas.toString();
    }
}
