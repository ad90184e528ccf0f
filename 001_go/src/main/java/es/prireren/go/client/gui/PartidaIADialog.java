/*
 * Modal dialog that asks for board size, player colour and AI level before a local game. pedir
 * builds it, and setVisible blocks until Empezar, Cancelar, Escape or the close button disposes
 * it. cerrar records in aceptado whether Empezar was used, and only then does getOpciones turn the
 * three combo selections into an Opciones. Closing with the title-bar button leaves aceptado
 * false, so it counts as cancelling.
 */
package es.prireren.go.client.gui;

import es.prireren.go.client.NivelIA;
import es.prireren.go.common.gui.IconoPiedra;
import es.prireren.go.common.gui.Tema;
import es.prireren.go.common.model.Piedra;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.Optional;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Pide con qué opciones empezar una partida contra la IA: tablero, color y nivel.
 *
 * <p>Con «Al azar» el color del jugador se sortea al aceptar el diálogo.
 */
public final class PartidaIADialog extends JDialog {

    /**
     * Indexed by the board combo's selected index, so it must stay in the same order as its
     * labels: index 1 gives 13.
     */
    private static final int[] TAMANOS = {9, 13, 19};
    private static final int ICONO = 28;

    private final JComboBox<String> cmbTablero = Tema.combo(
            new JComboBox<>(new String[]{"9 x 9", "13 x 13", "19 x 19"}));
    /**
     * getOpciones depends on this order: index 0 draws the colour at random, 1 is black, 2 is
     * white.
     */
    private final JComboBox<String> cmbColor = Tema.combo(
            new JComboBox<>(new String[]{"Al azar", "Negras", "Blancas"}));
    private final JComboBox<NivelIA> cmbNivel = Tema.combo(new JComboBox<>(NivelIA.values()));
    /**
     * Stays false unless cerrar(true) runs.
     */
    private boolean aceptado;

    PartidaIADialog(Window padre) {
        // Application modality is what makes setVisible in pedir wait for the user.
        super(padre, "Jugar contra la IA", Dialog.ModalityType.APPLICATION_MODAL);
        cmbNivel.setSelectedItem(NivelIA.NORMAL);

        JLabel titulo = Tema.texto("Jugar contra la IA", Tema.TITULO.deriveFont(17f));
        titulo.setIcon(new IconoPiedra(Piedra.NEGRA, ICONO));
        titulo.setIconTextGap(12);

        JLabel nota = Tema.texto("<html><div style='width:250px'>En este ordenador, sin servidor. La partida"
                + " no se guarda en la base de datos.</div></html>", Tema.NORMAL.deriveFont(12f));
        nota.setForeground(Tema.TEXTO_SUAVE);

        // Two columns: each label is added followed by its combo, making one row.
        JPanel campos = new JPanel(new GridLayout(0, 2, 12, 10));
        campos.setOpaque(false);
        campos.add(etiqueta("Tablero"));  campos.add(cmbTablero);
        campos.add(etiqueta("Juegas con")); campos.add(cmbColor);
        campos.add(etiqueta("Nivel de la IA")); campos.add(cmbNivel);

        JPanel centro = new JPanel(new BorderLayout(0, 12));
        centro.setOpaque(false);
        centro.add(campos, BorderLayout.CENTER);
        centro.add(nota, BorderLayout.SOUTH);

        JButton btnEmpezar = Tema.boton("Empezar", Tema.BOTON_VERDE);
        JButton btnCancelar = Tema.boton("Cancelar", Tema.BOTON);
        btnEmpezar.addActionListener(e -> cerrar(true));
        btnCancelar.addActionListener(e -> cerrar(false));

        JPanel botones = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        botones.setOpaque(false);
        botones.add(btnCancelar);
        botones.add(btnEmpezar);

        JPanel raiz = new JPanel(new BorderLayout(0, 16));
        raiz.setBackground(Tema.FONDO);
        raiz.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Tema.BORDE),
                new EmptyBorder(18, 20, 16, 20)));
        raiz.add(titulo, BorderLayout.NORTH);
        raiz.add(centro, BorderLayout.CENTER);
        raiz.add(botones, BorderLayout.SOUTH);
        setContentPane(raiz);

        getRootPane().setDefaultButton(btnEmpezar);
        // Escape cancels, just like the Cancelar button.
        getRootPane().registerKeyboardAction(e -> cerrar(false),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setResizable(false);
        pack();
        // Set after pack, so the height is the packed one and only the width is raised to at least
        // 380.
        setMinimumSize(new Dimension(380, getHeight()));
        setLocationRelativeTo(padre);
    }

    /** @return las opciones elegidas, o vacío si se cancela. */
    public static Optional<Opciones> pedir(Component padre) {
        // A null or window parent is used as it is; any other component is replaced by the window
        // that contains it.
        Window ventana = padre == null || padre instanceof Window
                ? (Window) padre
                : SwingUtilities.getWindowAncestor(padre);
        PartidaIADialog d = new PartidaIADialog(ventana);
        d.setVisible(true);
        // The random draw happens only here, after acceptance, so a cancelled dialog never draws.
        return d.aceptado ? Optional.of(d.getOpciones(new Random())) : Optional.empty();
    }

    Opciones getOpciones(Random azar) {
        // Example: with "Al azar" selected, nextBoolean true gives black and false gives white.
        Piedra colorJugador = cmbColor.getSelectedIndex() == 1 ? Piedra.NEGRA
                : cmbColor.getSelectedIndex() == 2 ? Piedra.BLANCA
                : (azar.nextBoolean() ? Piedra.NEGRA : Piedra.BLANCA);
        return new Opciones(
                TAMANOS[cmbTablero.getSelectedIndex()],
                colorJugador,
                (NivelIA) cmbNivel.getSelectedItem());
    }

    private void cerrar(boolean respuesta) {
        // Stored before dispose so pedir reads the final answer once setVisible returns.
        aceptado = respuesta;
        dispose();
    }

    private static JLabel etiqueta(String texto) {
        JLabel l = Tema.texto(texto, Tema.NORMAL);
        l.setForeground(Tema.TEXTO_SUAVE);
        return l;
    }

    /** Lo que eligió el usuario. */
    public static final class Opciones {
        /**
         * Set only in the constructor; no setters, so each instance holds one fixed choice.
         */
        private final int tamano;
        private final Piedra colorJugador;
        private final NivelIA nivel;

        Opciones(int tamano, Piedra colorJugador, NivelIA nivel) {
            this.tamano = tamano;
            this.colorJugador = colorJugador;
            this.nivel = nivel;
        }

        public int getTamano()          { return tamano; }
        public Piedra getColorJugador() { return colorJugador; }
        public NivelIA getNivel()       { return nivel; }
    }
}
