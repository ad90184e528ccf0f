package es.prireren.go.server;

import es.prireren.go.common.protocol.Mensaje;
import es.prireren.go.common.protocol.Protocol;
import es.prireren.go.common.protocol.Tls;
import es.prireren.go.server.datos.RepositorioJugadores;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servidor de Go por TCP: un hilo aceptador más uno por cliente.
 * El estado vive en una {@link Sala} compartida.
 *
 * <p>Tiene un número máximo de conexiones
 * ({@value #MAXIMO_CONEXIONES} por defecto): por encima se rechaza a quien
 * llega con un mensaje de error.</p>
 *
 * <p>Puede atender conexiones cifradas con TLS. Se lee el primer byte y, si es
 * un «hola» TLS, el servidor cifra el socket; si no, según el modo, se atiende
 * en claro o se rechaza. Cada saludo se atiende en su propio hilo virtual para
 * no retrasar al aceptador.</p>
 */
public final class GoServer {

    /**
     * Postura ante las conexiones en claro.
     *
     * <ul>
     *   <li>{@link #NO} — todo en claro.</li>
     *   <li>{@link #ADMITIDO} — un solo puerto que acepta cifradas y en claro:
     *       el cliente elige.</li>
     *   <li>{@link #OBLIGATORIO} — un solo puerto que solo habla TLS: las
     *       conexiones en claro se rechazan en el «hola».</li>
     * </ul>
     */
    public enum ModoTls { NO, ADMITIDO, OBLIGATORIO }

    private static final Logger LOG =
            LoggerFactory.getLogger(GoServer.class);

    /** Tiempo que se espera a que un cliente cierre al pedirle que se vaya. */
    private static final long ESPERA_FIN_CLIENTE_MS = 1000;

    /** Valor por defecto del tope de conexiones. */
    public static final int MAXIMO_CONEXIONES = 500;

    /** Cuánto se espera entre dos lecturas antes de dar la conexión por muerta. */
    private final int tiempoSinNoticiasMs;

    /**
     * Límite separado para leer el primer byte: sin él, quien abre una conexión
     * y no dice nada deja el hilo esperando.
     */
    static final int ESPERA_SALUDO_MS = 10000;

    private final int puerto;
    private final Sala sala;
    private final GuardadorPartidas guardador;
    private final List<ClientHandler> clientes = new ArrayList<>();
    private final List<BotResidente> bots = new ArrayList<>();

    private ServerSocket servidor;
    private volatile boolean activo;
    private int maximoConexiones = MAXIMO_CONEXIONES;

    private ModoTls modoTls = ModoTls.NO;
    private CertificadoServidor certificado;

    public GoServer(int puerto, RepositorioJugadores repositorio) {
        this(puerto, repositorio, 30_000);
    }

    /**
     * @param tiempoSinNoticiasMs tiempo máximo del cliente en silencio antes de
     *                            que la conexión se dé por muerta
     */
    public GoServer(int puerto, RepositorioJugadores repositorio,
                    int tiempoSinNoticiasMs) {
        this.puerto = puerto;
        this.tiempoSinNoticiasMs = tiempoSinNoticiasMs;
        // Las partidas terminadas se guardan en segundo plano.
        this.guardador = GuardadorPartidas.enSegundoPlano(repositorio);
        this.sala = new Sala(repositorio, guardador);
    }

    public void iniciar() throws IOException {
        if (activo) {
            throw new IllegalStateException("El servidor ya está iniciado.");
        }
        servidor = new ServerSocket(puerto);
        activo = true;
        Thread aceptador = new Thread(this::aceptarConexiones, "Aceptador de conexiones");
        aceptador.setDaemon(true); // no impide cerrar la JVM
        aceptador.start();
        LOG.info("Servidor iniciado en el puerto {}", getPuerto());
    }

    private void aceptarConexiones() {
        while (activo) {
            try {
                Socket socket = servidor.accept();
                // The read timeout is set before anything else so that a silent client cannot hold
                // a connection forever; with TLS on, it is replaced by the shorter greeting limit.
                socket.setSoTimeout(tiempoSinNoticiasMs);
                socket.setTcpNoDelay(true);
                // Without TLS the client is registered right on the acceptor thread, so
                // registration must stay quick: it only takes the list lock and starts the
                // handler.
                if (modoTls == ModoTls.NO) {
                    try {
                        atender(socket, socket.getInputStream());
                    } catch (IOException e) {
                        // A connection that fails before it is served is closed, so its
                        // descriptor does not leak.
                        socket.close();
                        throw e;
                    }
                } else {
                    // Un hilo virtual: esperar el «hola» no debe frenar al aceptador.
                    Thread.ofVirtual()
                            .name("Saludo " + socket.getRemoteSocketAddress())
                            .start(() -> distinguirTls(socket));
                }
            } catch (IOException e) {
                // Closing the server socket in detener() makes accept() throw; with activo already
                // false, that exception is the normal way out of the loop and is not logged.
                if (activo) { // si no estábamos parando, es un problema real
                    LOG.warn("No se pudo atender una conexión nueva: {}",
                            e.toString());
                }
            }
        }
    }

    /**
     * Da de alta al cliente y le deja un hilo propio, o lo rechaza si el
     * servidor está lleno o parando.
     */
    private void atender(Socket socket, InputStream entrada) throws IOException {
        // The handler is built before the lock is taken, so a rejected or late connection still
        // gets a handler that is closed rather than left open.
        ClientHandler cliente = new ClientHandler(socket, entrada, sala);
        synchronized (clientes) {
            // This check runs under the same lock that detener() uses to clear the list, so a
            // client can never slip in after the list has been emptied.
            if (!activo) { // se pidió parar justo ahora
                cliente.cerrar();
                return;
            }
            // Dead handlers are pruned on every arrival, so only live connections count towards
            // the limit.
            clientes.removeIf(c -> !c.estaVivo());
            // With a limit of 500, connection 501 is turned away unless an earlier one has died; a
            // limit of 0 or less turns away everyone.
            if (clientes.size() >= maximoConexiones) {
                LOG.warn("Servidor lleno ({} clientes): se rechaza a {}",
                        clientes.size(), socket.getRemoteSocketAddress());
                // Un mensaje de error, no un EOF mudo: el jugador sabe por qué no entra.
                rechazar(socket, "El servidor está lleno. Inténtalo más tarde.");
                return;
            }
            clientes.add(cliente);
        }
        // The handler is started outside the lock so that its own thread never runs while the
        // acceptor holds the list.
        cliente.iniciar();
    }

    /**
     * Lee el primer byte y, si es el «hola» TLS, cifra el socket; si no, lo da
     * por conexión en claro. Corre en su propio hilo.
     */
    private void distinguirTls(Socket socket) {
        try {
            // Only the first byte is bound by the greeting limit; the normal silence limit is
            // restored on every path that goes on to serve the client.
            socket.setSoTimeout(ESPERA_SALUDO_MS);
            InputStream entrada = socket.getInputStream();
            int primero = entrada.read();
            if (primero < 0) { // se fue sin decir nada
                socket.close();
                return;
            }
            // Lo leído hay que volver a dárselo a quien conteste: o al
            // handshake de TLS, o al hilo de lectura si es en claro.
            InputStream leido = new ByteArrayInputStream(new byte[]{(byte) primero});

            // Any first byte other than 0x16 is treated as plain text, even in OBLIGATORIO mode,
            // where it is then rejected.
            if (primero == Tls.PRIMER_BYTE_TLS) { // 0x16 es el «handshake» de TLS
                SSLSocket cifrado = (SSLSocket) certificado.getContexto()
                        .getSocketFactory()
                        .createSocket(socket, leido, true); // leerá el hola
                cifrado.setUseClientMode(false);            // hace de servidor en el handshake
                // Solo TLS 1.3.
                cifrado.setEnabledProtocols(new String[]{Tls.PROTOCOLO});
                // The handshake runs here, inside the greeting thread and still under the greeting
                // limit, so a failed or stalled handshake never reaches the client list.
                cifrado.startHandshake();
                cifrado.setSoTimeout(tiempoSinNoticiasMs);
                atender(cifrado, cifrado.getInputStream());
            } else if (modoTls == ModoTls.OBLIGATORIO) {
                // La conexión no empieza por un «hola» TLS y el servidor solo
                // admite cifradas: se explica por qué y se cierra.
                LOG.info("Conexión en claro rechazada (el servidor exige TLS): {}",
                        socket.getRemoteSocketAddress());
                rechazar(socket, "Este servidor solo admite conexiones cifradas: "
                        + "marca «Conexión cifrada» al entrar.");
            } else {
                // En claro, volviendo a poner por delante el byte ya leído.
                socket.setSoTimeout(tiempoSinNoticiasMs);
                atender(socket, new SequenceInputStream(leido, entrada));
            }
        } catch (IOException e) {
            // Un saludo que no llega a tiempo o un handshake fallido acaba aquí:
            // se corta la conexión y el servidor sigue a lo suyo.
            LOG.debug("Conexión descartada antes de empezar ({}): {}",
                    socket.getRemoteSocketAddress(), e.toString());
            // Whatever failed, the raw socket is closed so it does not leak; a failure while
            // closing is ignored.
            try { socket.close(); } catch (IOException ignorada) { }
        }
    }

    /** Manda un mensaje de error por la conexión y la cierra. */
    private static void rechazar(Socket socket, String motivo) {
        // The socket is closed on leaving the try block even if the write fails, so a rejected
        // client never stays connected.
        try (Socket conexion = socket) {
            // The protocol is line based, so the newline is what lets the client read the error as
            // a full message.
            String linea = new Mensaje(Protocol.Comando.ERROR, motivo).toLinea() + "\n";
            socket.getOutputStream().write(linea.getBytes(StandardCharsets.UTF_8));
        } catch (IOException demasiadoTarde) {
            // La conexión ya se había ido: nada.
        }
    }

    /**
     * Crea y arranca los bots residentes (uno por nivel).
     *
     * @return cuántos han conseguido entrar
     */
    public int anadirBots() {
        int dentro = 0;
        for (BotResidente.Nivel nivel : BotResidente.Nivel.values()) {
            BotResidente bot = new BotResidente(nivel, sala);
            // A bot that fails to start is never added, so detener() only closes bots that did get
            // in.
            if (bot.iniciar()) {
                synchronized (bots) {
                    bots.add(bot);
                }
                dentro++;
            }
        }
        LOG.info("{} bots residentes en la sala", dentro);
        return dentro;
    }

    /** Cambia el tope de conexiones. */
    public void setMaximoConexiones(int maximo) {
        // The new limit only affects later arrivals; clients already connected are not cut off.
        this.maximoConexiones = maximo;
    }

    /**
     * Activa TLS con el certificado dado.
     *
     * <p>Admitido y obligatorio usan el mismo puerto y el mismo código: la
     * diferencia es solo qué hacer con quien no pide TLS.</p>
     */
    public void setTls(CertificadoServidor certificado, ModoTls modo) {
        // With NO mode the certificate may be null; any other mode needs one, because
        // distinguirTls() dereferences it as soon as a 0x16 arrives.
        if (modo != ModoTls.NO && certificado == null) {
            throw new IllegalArgumentException(
                    "Para usar TLS hace falta un certificado.");
        }
        this.certificado = certificado;
        this.modoTls = modo;
    }

    public void detener() {
        if (!activo) {
            return; // ya detenido
        }
        List<ClientHandler> cerrados;
        synchronized (clientes) {
            // Clearing the flag under the lock pairs with the check in atender(): any registration
            // after this point sees it and closes its client.
            activo = false; // antes del cierre: ya no se admite a nadie más
            for (ClientHandler c : clientes) {
                c.cerrar();
            }
            cerrados = new ArrayList<>(clientes);
            clientes.clear();
        }
        // Se espera a que se vayan antes de cerrar la sala y el guardador.
        for (ClientHandler c : cerrados) {
            c.esperarFin(ESPERA_FIN_CLIENTE_MS);
        }
        // The room is closed before the saver so that games ending during shutdown can still be
        // queued for saving.
        sala.cerrar();
        synchronized (bots) {
            bots.forEach(BotResidente::cerrar);
        }
        // Se da un momento a que terminen de guardarse las partidas pendientes.
        guardador.cerrar();
        // The server socket is closed last; until then the acceptor may still accept, but
        // atender() turns everyone away once activo is false.
        try { servidor.close(); } catch (IOException ignorada) { }
        LOG.info("Servidor detenido");
    }

    public int getPuerto() {
        // Before iniciar() this returns the configured port; once bound it returns the real one,
        // which differs when the configured port is 0.
        return servidor == null ? puerto : servidor.getLocalPort();
    }

    public Sala getSala() {
        return sala;
    }

    /** Qué se admite en el puerto. */
    public ModoTls getModoTls() {
        return modoTls;
    }

    /** Huella del certificado, o cadena vacía si no hay certificado. */
    public String getHuella() {
        return certificado == null ? "" : certificado.getHuella();
    }

    public boolean estaActivo() {
        return activo;
    }
}
