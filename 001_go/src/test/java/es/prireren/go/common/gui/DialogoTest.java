package es.prireren.go.common.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class DialogoTest {

    @Test
    void confirmarRespondeSegunElBotonPulsado() throws Exception {
        // Each call opens a fresh dialog; the answer comes back through the future.
        assertEquals(true, responder(d -> pulsar(d, "Eliminar")));
        assertEquals(false, responder(d -> pulsar(d, "Cancelar")));
        // Closing the window with its X is a no too.
        assertEquals(false, responder(d -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING))));
    }

    /** Pregunta en el hilo de Swing, hace {@code accion} sobre el diálogo y devuelve la respuesta. */
    private static boolean responder(Consumer<JDialog> accion) throws Exception {
        CompletableFuture<Boolean> respuesta = new CompletableFuture<>();
        // confirmar blocks until the dialog closes, so it runs later on the Swing thread while
        // this thread finds the dialog.
        SwingUtilities.invokeLater(() -> respuesta.complete(Dialogo.confirmar(null, "Eliminar jugador",
                "¿Seguro que quieres eliminar a Ana?", "Eliminar", "Cancelar")));
        JDialog d = esperarDialogo();
        SwingUtilities.invokeAndWait(() -> accion.accept(d));
        // Bounded, so a dialog that never closes fails the test instead of hanging it.
        return respuesta.get(10, TimeUnit.SECONDS);
    }

    private static void pulsar(Container c, String texto) {
        for (Component hijo : componentes(c)) {
            if (hijo instanceof AbstractButton b && texto.equals(b.getText())) {
                // Clicks every button with that text, not just the first.
                b.doClick();
            }
        }
    }

    /** El diálogo que está a la vista, en cuanto aparece. */
    static JDialog esperarDialogo() throws InterruptedException {
        // Up to 200 × 50 ms = 10 s for the dialog to show.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog d && d.isShowing()) {
                    return d;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no se ha abierto ningún diálogo");
    }

    /** Todos los componentes de {@code c}, a cualquier profundidad. */
    static List<Component> componentes(Container c) {
        List<Component> todos = new ArrayList<>();
        for (Component hijo : c.getComponents()) {
            todos.add(hijo);
            // Every Swing component is a Container, so this reaches nested panels at any depth.
            if (hijo instanceof Container sub) {
                todos.addAll(componentes(sub));
            }
        }
        return todos;
    }
}
