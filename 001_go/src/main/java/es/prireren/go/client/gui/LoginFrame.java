/*
 * Login window of the client. It reads server, port, name and password from fields prefilled from
 * Preferencias and checks them with validar. It then opens the connection on a background thread
 * and, back on the Swing event thread, wraps it in a ClienteGo and sends LOGIN. Replies come back
 * through recibir, because this frame is the client's screen: LOGIN_OK saves the settings and
 * hands the client to a SalaFrame, while LOGIN_ERROR or ERROR closes it and shows the reason. A
 * changed server certificate is handled in huellaCambiada, which can restart the entry, and a
 * second button starts a local game against the engine.
 */
package es.prireren.go.client.gui;

import es.prireren.go.client.AlmacenHuellas;
import es.prireren.go.client.Conexion;
import es.prireren.go.client.HuellaCambiadaException;
import es.prireren.go.common.gui.AcercaDe;
import es.prireren.go.common.gui.Dialogo;
import es.prireren.go.common.gui.IconoPiedra;
import es.prireren.go.common.gui.IconoPrograma;
import es.prireren.go.common.gui.Preferencias;
import es.prireren.go.common.gui.Tarjeta;
import es.prireren.go.common.gui.Tema;
import es.prireren.go.common.model.Piedra;
import es.prireren.go.common.protocol.Mensaje;
import es.prireren.go.common.protocol.Protocol;
import es.prireren.go.common.protocol.VersionPrograma;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.IOException;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/** Pantalla de entrada: el usuario indica servidor, puerto, nombre y contraseña. */
public final class LoginFrame extends JFrame implements PantallaCliente {

    /**
     * Passed to Preferencias as the fallback server for the first field.
     */
    private static final String SERVIDOR_POR_DEFECTO = "localhost";
    /**
     * Upper bound checked by getPuerto; the lower bound 1 is written there inline.
     */
    private static final int PUERTO_MAXIMO = 65535;
    /**
     * Komi given to every local game against the AI, whatever board size is chosen.
     */
    private static final double KOMI_IA = 7.5;

    /** Repositorio real de huellas sobre las preferencias, compartido por todas las pantallas. */
    static final AlmacenHuellas HUELLAS = new AlmacenHuellas() {
        // Saved hashes are keyed by the server text alone, so two ports on the same host share one
        // entry.
        @Override public String huella(String servidor) { return Preferencias.get().getHuella(servidor); }
        @Override public void guardar(String servidor, String huella) { Preferencias.get().setHuella(servidor, huella); }
    };

    /**
     * Four of these fields start from Preferencias; recibir writes those four back after a good
     * login, but the password field always starts empty and is never stored.
     */
    private final JTextField txtServidor = Tema.campo(new JTextField(Preferencias.get().getServidor(SERVIDOR_POR_DEFECTO)));
    private final JTextField txtPuerto = Tema.campo(new JTextField(String.valueOf(Preferencias.get().getPuerto(Protocol.PUERTO_POR_DEFECTO)), 5));
    private final JTextField txtNombre = Tema.campo(new JTextField(Preferencias.get().getNombre()));
    private final JPasswordField txtContrasena = Tema.campo(new JPasswordField());
    private final JCheckBox chkCifrada = Tema.casilla(new JCheckBox("Conexión cifrada (TLS)", Preferencias.get().isCifrada()));
    /**
     * A single space, not an empty text, so the label keeps one line of height and the layout does
     * not jump when an error appears.
     */
    private final JLabel lblError = Tema.texto(" ", Tema.NORMAL);
    private final JButton btnEntrar = Tema.boton("Entrar", Tema.BOTON_VERDE);
    private final JButton btnContraIA = Tema.boton("Jugar contra la IA (sin servidor)", Tema.BOTON);
    private final JButton btnAcercaDe = Tema.enlace("Versión " + VersionPrograma.get() + "  ·  Acerca de");

    /**
     * Set in conectado and read by recibir and conexionPerdida; null before connecting and after a
     * refused login or a lost connection.
     */
    private ClienteGo cliente;

    public LoginFrame() {
        super("Go en red - Entrar");
        IconoPrograma.ponerEn(this);
        setContentPane(crearContenido());
        btnEntrar.addActionListener(e -> entrar());
        btnContraIA.addActionListener(e -> jugarContraIA());
        btnAcercaDe.addActionListener(e -> AcercaDe.mostrar(this));
        // Enter anywhere in the window runs entrar.
        getRootPane().setDefaultButton(btnEntrar);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        // Fixed size: the vertical glue in crearContenido takes up whatever height the components
        // leave free.
        setSize(420, 660);
        setResizable(false);
        setLocationRelativeTo(null);
    }

    /**
     * Arranca el cliente. Si le pasan {@code --version} o {@code -v} no abre la ventana: imprime la
     * versión de {@link VersionPrograma} y termina.
     */
    public static void main(String[] args) {
        // The flag is recognised at any position among the arguments.
        if (List.of(args).contains("--version") || List.of(args).contains("-v")) {
            System.out.println(VersionPrograma.descripcion());
            return;
        }
        SwingUtilities.invokeLater(() -> new LoginFrame().setVisible(true));
    }

    public void mostrarError(String texto) {
        lblError.setForeground(Tema.ERROR);
        // Goes through centrado, so a long message wraps inside a 230 px block instead of widening
        // the window.
        lblError.setText(centrado(texto));
    }

    public void limpiarError() {
        lblError.setText(" ");
    }

    private JPanel crearContenido() {
        JPanel raiz = new JPanel();
        raiz.setLayout(new BoxLayout(raiz, BoxLayout.Y_AXIS));
        raiz.setBackground(Tema.FONDO);
        raiz.setBorder(new EmptyBorder(28, 36, 28, 36));

        JPanel logo = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        logo.setOpaque(false);
        JLabel blanca = new JLabel(new IconoPiedra(Piedra.BLANCA, 46));
        blanca.setBorder(new EmptyBorder(0, -12, 0, 0)); //solapada sobre la negra
        logo.add(new JLabel(new IconoPiedra(Piedra.NEGRA, 46)));
        logo.add(blanca);
        // Caps the logo row at 50 px so the vertical BoxLayout does not stretch it.
        logo.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));

        JLabel titulo = Tema.texto("Go en red", Tema.TITULO.deriveFont(30f));
        JLabel subtitulo = Tema.texto("Inicia sesión para jugar", Tema.NORMAL);
        subtitulo.setForeground(Tema.TEXTO_SUAVE);

        JPanel conexion = new JPanel(new BorderLayout(10, 0));
        conexion.setOpaque(false);
        conexion.add(txtServidor, BorderLayout.CENTER);
        conexion.add(txtPuerto, BorderLayout.EAST);

        JLabel nota = Tema.texto("<html><div style='width:230px'>Si el nombre no existe, se crea "
                + "una cuenta nueva con esa contraseña.</div></html>", Tema.NORMAL.deriveFont(12f));
        nota.setForeground(Tema.TEXTO_SUAVE);

        Tarjeta formulario = new Tarjeta();
        formulario.setBorder(new EmptyBorder(16, 18, 18, 18));
        formulario.add(aIzquierda(Tema.encabezado("Servidor y puerto")));
        formulario.add(Box.createVerticalStrut(6));
        formulario.add(aIzquierda(conexion));
        formulario.add(Box.createVerticalStrut(4));
        chkCifrada.setToolTipText("Cifra la contraseña y las jugadas. El servidor tiene que tener el TLS activado.");
        formulario.add(aIzquierda(chkCifrada));
        formulario.add(Box.createVerticalStrut(10));
        formulario.add(aIzquierda(Tema.encabezado("Nombre")));
        formulario.add(Box.createVerticalStrut(6));
        formulario.add(aIzquierda(txtNombre));
        formulario.add(Box.createVerticalStrut(14));
        formulario.add(aIzquierda(Tema.encabezado("Contraseña")));
        formulario.add(Box.createVerticalStrut(6));
        formulario.add(aIzquierda(txtContrasena));
        formulario.add(Box.createVerticalStrut(10));
        formulario.add(aIzquierda(nota));

        //los botones ocupan todo el ancho, pero no crecen en alto
        btnEntrar.setMaximumSize(new Dimension(Integer.MAX_VALUE, btnEntrar.getPreferredSize().height + 4));
        btnContraIA.setMaximumSize(new Dimension(Integer.MAX_VALUE, btnContraIA.getPreferredSize().height));
        // These go straight into raiz, whose vertical BoxLayout lines children up by alignmentX,
        // so all are centred on one axis.
        for (JComponent c : new JComponent[] {logo, titulo, subtitulo, formulario,
                lblError, btnEntrar, btnContraIA, btnAcercaDe}) {
            c.setAlignmentX(Component.CENTER_ALIGNMENT);
        }

        raiz.add(logo);
        raiz.add(Box.createVerticalStrut(10));
        raiz.add(titulo);
        raiz.add(subtitulo);
        raiz.add(Box.createVerticalStrut(22));
        raiz.add(formulario);
        raiz.add(Box.createVerticalStrut(12));
        raiz.add(lblError);
        // Pushes the buttons to the bottom of the fixed-height window.
        raiz.add(Box.createVerticalGlue());
        raiz.add(btnEntrar);
        raiz.add(Box.createVerticalStrut(10));
        raiz.add(btnContraIA);
        raiz.add(Box.createVerticalStrut(8));
        raiz.add(btnAcercaDe);
        return raiz;
    }

    /** Juega una partida local (sin servidor) contra el motor; la IA lleva el color contrario. */
    private void jugarContraIA() {
        // pedir blocks until the dialog closes; when it is cancelled the Optional is empty and
        // nothing is opened.
        PartidaIADialog.pedir(this).ifPresent(o -> {
            // The frame gets the AI's colour: a player who chose black yields white for the
            // engine.
            PartidaLocalFrame partida = new PartidaLocalFrame(
                    o.getTamano(), KOMI_IA, o.getColorJugador().opuesta(), o.getNivel());
            // The login window stays open, so the user can go on to a server afterwards.
            partida.setVisible(true);
        });
    }

    /**
     * Lets a form row grow to any width but never taller than its preferred height, aligned to the
     * left edge.
     */
    private static JComponent aIzquierda(JComponent c) {
        c.setAlignmentX(Component.LEFT_ALIGNMENT);
        c.setMaximumSize(new Dimension(Integer.MAX_VALUE, c.getPreferredSize().height));
        return c;
    }

    private void entrar() {
        // An empty string from validar means every check passed.
        String error = validar();
        if (!error.isEmpty()) {
            mostrarError(error);
            return;
        }
        limpiarError();
        // Disabled before the thread starts, so a second click cannot open a second connection.
        setConectando(true);

        String servidor = getServidor();
        int puerto = getPuerto();
        String nombre = getNombre();
        // The values are read here on the event thread, because the background thread must not
        // touch Swing fields.
        String contrasena = new String(getContrasena());
        //el repositorio de huellas solo se usa cuando se ha pedido cifrado
        AlmacenHuellas huellas = chkCifrada.isSelected() ? HUELLAS : null;
        //la conexión va en un hilo aparte: es red y bloquea
        Thread conector = new Thread(() -> {
            // Every result is passed back with invokeLater, since the frame's components may only
            // be changed on the event thread.
            try {
                Conexion conexion = Conexion.abrir(servidor, puerto, huellas);
                SwingUtilities.invokeLater(() -> conectado(conexion, servidor, puerto, nombre, contrasena));
            } catch (HuellaCambiadaException e) {
                // The server's certificate differs from the saved hash; the user decides in
                // huellaCambiada.
                SwingUtilities.invokeLater(() -> huellaCambiada(e));
            } catch (SSLException e) {
                // SSLException is a subclass of IOException, so this branch must stay above the
                // IOException one, or the TLS hint would never be shown.
                SwingUtilities.invokeLater(() -> {
                    setConectando(false);
                    mostrarError(e.getMessage() + " Desmarca «Conexión cifrada» o activa el TLS en el servidor.");
                });
            } catch (IOException e) {
                // Any other I/O failure gets a generic message naming the server and port.
                SwingUtilities.invokeLater(() -> {
                    setConectando(false);
                    mostrarError("No se puede conectar con " + servidor + ":" + puerto
                            + ". ¿Está el servidor encendido?");
                });
            }
        }, "Conectando con el servidor");
        // A daemon thread does not keep the program alive if the window is closed while a
        // connection attempt still blocks.
        conector.setDaemon(true);
        conector.start();
    }

    /**
     * El servidor presenta otro certificado que el guardado: se pregunta al usuario si confía en el
     * nuevo. Si acepta, se guarda la nueva huella y se vuelve a intentar la entrada.
     */
    private void huellaCambiada(HuellaCambiadaException e) {
        // Re-enabled first, so the button is usable again whichever choice is made.
        setConectando(false);
        boolean fiarse = Dialogo.confirmar(this,
                "El certificado del servidor ha cambiado",
                "El servidor " + e.getServidor() + " presenta un certificado distinto al de otras veces.\n\n"
                        + "Antes:\n" + enDosLineas(e.getAnterior()) + "\nAhora:\n" + enDosLineas(e.getNueva())
                        + "\n\nSi no se ha reinstalado el servidor, alguien podría estar interceptando la conexión. "
                        + "Compara la huella con la que enseña la ventana del servidor.",
                "Confiar en el nuevo",
                "Cancelar");
        if (fiarse) {
            // The new hash is stored before retrying, and entrar reads and validates the fields
            // again and opens a fresh connection with it.
            HUELLAS.guardar(e.getServidor(), e.getNueva());
            //se reintenta con la huella ya aceptada
            entrar();
        } else {
            // Declining stores nothing, so the next attempt against this server raises the same
            // question again.
            mostrarError("No se ha entrado: el certificado del servidor ha cambiado.");
        }
    }

    //las huellas son largas: se parten en el primer ':' a partir de la mitad
    private static String enDosLineas(String huella) {
        // Example: "AA:BB:CC:DD" has length 11, mitad 5, and the ':' at index 5 gives "AA:BB:" and
        // "CC:DD"; with no ':' from the middle on, the hash is returned whole.
        int mitad = huella.length() / 2;
        int corte = huella.indexOf(':', mitad);
        return corte < 0 ? huella : huella.substring(0, corte + 1) + "\n" + huella.substring(corte + 1);
    }

    /** Crea el cliente sobre la conexión abierta, con esta pantalla como receptora, y pide el login. */
    private void conectado(Conexion conexion, String servidor, int puerto, String nombre, String contrasena) {
        // This frame is the receiver, so the server's answer to LOGIN arrives in recibir.
        cliente = new ClienteGo(conexion, nombre, contrasena, servidor, puerto, this);
        //si el usuario no existe, el servidor lo crea con esta misma pareja
        cliente.enviar(new Mensaje(Protocol.Comando.LOGIN, nombre, contrasena));
    }

    @Override
    public void recibir(Mensaje mensaje) {
        // Only the three login outcomes are handled; any other command is ignored while this
        // window is showing.
        if (mensaje.getComando() == Protocol.Comando.LOGIN_OK) {
            //solo se recuerdan los datos de un login que ha funcionado
            Preferencias.get().setServidor(cliente.getServidor());
            Preferencias.get().setPuerto(cliente.getPuerto());
            Preferencias.get().setNombre(cliente.getNombre());
            Preferencias.get().setCifrada(chkCifrada.isSelected());
            // The client's receiver is switched to the room before this frame is disposed.
            SalaFrame sala = new SalaFrame(cliente);
            cliente.setPantalla(sala);
            sala.setVisible(true);
            dispose();
        } else if (mensaje.getComando() == Protocol.Comando.LOGIN_ERROR
                || mensaje.getComando() == Protocol.Comando.ERROR) {
            // The client is closed and dropped first; conexionPerdida then finds it null and does
            // not replace this message.
            cliente.cerrar();
            cliente = null;
            setConectando(false);
            mostrarError(mensaje.getResto(0));
        }
    }

    @Override
    public void conexionPerdida() {
        // A server that refuses the entry sends its reason and closes: recibir has already shown it
        // and dropped the client, so it is not covered up here.
        if (cliente == null) {
            return;
        }
        cliente = null;
        setConectando(false);
        mostrarError("Se ha perdido la conexión con el servidor.");
    }

    /** Bloquea el botón mientras conecta para que no se pueda pulsar dos veces. */
    private void setConectando(boolean conectando) {
        // Also restores the label and colour when conectando is false, since the same button is
        // reused for every attempt.
        btnEntrar.setEnabled(!conectando);
        btnEntrar.setText(conectando ? "Conectando..." : "Entrar");
        btnEntrar.setBackground(conectando ? Tema.BOTON_APAGADO : Tema.BOTON_VERDE);
    }

    /**
     * Comprueba los campos antes de intentar conectar.
     *
     * @return el mensaje de error, o cadena vacía si todo está bien.
     */
    private String validar() {
        // Checks run in this order and the first failure is the one shown.
        if (getServidor().isEmpty())      return "Escribe la dirección del servidor.";
        // getPuerto reports every invalid port as -1.
        if (getPuerto() < 0)              return "El puerto debe ser un número entre 1 y 65535.";
        if (getNombre().isEmpty())        return "Escribe tu nombre de jugador.";
        if (!Protocol.esNombreValido(getNombre()))
            return "El nombre puede tener hasta 20 letras, números o '_' (sin espacios).";
        // A password containing the protocol separator is rejected; an empty one passes this check
        // and is caught by the next.
        if (new String(getContrasena()).contains(Protocol.SEPARADOR))
            return "La contraseña no puede contener el carácter |";
        if (getContrasena().length == 0)  return "Escribe tu contraseña.";
        return "";
    }

    /** Convierte el texto en HTML centrado: así los mensajes largos parten en varias líneas. */
    private static String centrado(String texto) {
        // The text is inserted into the HTML as it is.
        return "<html><div style='text-align:center;width:230px'>" + texto + "</div></html>";
    }

    //--------------------------------------------------------------------------------------
    // Accesores
    //--------------------------------------------------------------------------------------
    public String getServidor() { return txtServidor.getText().trim(); }
    public int getPuerto() {
        try {
            // Example: "8080" gives 8080, while "70000", "0" and "abc" all give -1.
            int puerto = Integer.parseInt(txtPuerto.getText().trim());
            //fuera de rango cuenta como inválido
            return puerto >= 1 && puerto <= PUERTO_MAXIMO ? puerto : -1;
        } catch (NumberFormatException e) { return -1; }
    }
    public String getNombre() { return txtNombre.getText().trim(); }
    public char[] getContrasena() { return txtContrasena.getPassword(); }
}
