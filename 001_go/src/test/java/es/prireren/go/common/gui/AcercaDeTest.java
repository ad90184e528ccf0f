package es.prireren.go.common.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import es.prireren.go.common.protocol.VersionPrograma;

import java.awt.Component;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class AcercaDeTest {

    @Test
    void muestraNombreVersionYCopyright() throws Exception {
        // The dialog may block its caller until closed, so it is opened later and found by
        // polling.
        SwingUtilities.invokeLater(() -> AcercaDe.mostrar(null));
        JDialog d = DialogoTest.esperarDialogo();
        AtomicReference<String> textos = new AtomicReference<>("");
        // Labels are read on the Swing thread; disposing the dialog also lets mostrar return.
        SwingUtilities.invokeAndWait(() -> {
            for (Component c : DialogoTest.componentes(d.getContentPane())) {
                if (c instanceof JLabel l) {
                    textos.set(textos.get() + l.getText() + "\n");
                }
            }
            d.dispose();
        });
        // The collected text is the failure message, so a mismatch shows what the labels held.
        assertTrue(textos.get().contains(VersionPrograma.NOMBRE), textos.get());
        assertTrue(textos.get().contains(VersionPrograma.get()), textos.get());
        assertTrue(textos.get().contains(VersionPrograma.COPYRIGHT), textos.get());
    }
}
