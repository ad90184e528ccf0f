package es.prireren.go.client;

import es.prireren.go.common.protocol.Mensaje;
import es.prireren.go.common.protocol.Protocol;
import es.prireren.go.common.protocol.Tls;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/**
 * Conexión con el servidor, <strong>con latido</strong> y, si se da un almacén de
 * huellas, <strong>cifrada</strong> con TLS 1.3.
 *
 * <h2>Dos hilos y un latido</h2>
 * <ul>
 *   <li>El <strong>hilo lector</strong> bloquea leyendo y pasa cada mensaje al
 *       {@link ConexionListener}.</li>
 *   <li>{@link HiloLatido} manda un {@code PING} cada cierto tiempo mientras la
 *       conexión siga abierta.</li>
 * </ul>
 * <p>Cuando el lector acaba sin que se haya cerrado la conexión desde aquí, avisa con
 * {@link ConexionListener#conexionPerdida}.</p>
 */
public final class Conexion {

    /**
     * Lo que se espera al conectar y al negociar el cifrado.
     */
    private static final int TIEMPO_MAXIMO_CONEXION_MS = 5000;

    private final Socket socket;
    private final BufferedReader entrada;
    private final PrintWriter salida;
    private final int intervaloPingMs;
    /**
     * Dónde se apuntan los servidores conocidos, o {@code null} si se conecta sin
     * cifrar.
     */
    private final AlmacenHuellas huellas;
    /** La huella de su certificado tal y como se vio. */
    private final String huella;

    /** {@code true} una vez que la hemos cerrado nosotros con {@link #cerrar}. */
    private volatile boolean cerradaPorNosotros;
    /** {@code true} una vez que la conexión se ha dado por terminada. */
    private volatile boolean terminada;
    private HiloLatido latido;

    /**
     * @param socket               el socket ya conectado (y cifrado, si procede)
     * @param intervaloPingMs      cada cuánto se manda un {@code PING}
     * @param tiempoSinNoticiasMs  cuánto se espera leyendo sin recibir nada
     * @param huellas              dónde se apuntan los servidores ya conocidos, o {@code null}
     *                             si no va cifrada
     * @param huella               la huella que ha mostrado su certificado
     */
    private Conexion(Socket socket, int intervaloPingMs,
                     int tiempoSinNoticiasMs, AlmacenHuellas huellas, String huella) throws IOException {
        this.socket = socket;
        this.intervaloPingMs = intervaloPingMs;
        this.huellas = huellas;
        this.huella = huella;
        // Si no llega nada en ese tiempo, la lectura falla y la conexión se da por perdida.
        socket.setSoTimeout(tiempoSinNoticiasMs);
        this.entrada = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        this.salida = new PrintWriter(
                new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
    }

    /**
     * Abre una conexión sin cifrar con los tiempos habituales.
     *
     * @param servidor por dónde se accede
     * @param puerto   a qué puerto
     * @return la conexión, lista para usarse
     * @throws IOException si el servidor no responde
     */
    public static Conexion abrir(String servidor, int puerto) throws IOException {
        return abrir(servidor, puerto, null);
    }

    /**
     * Abre una conexión con el servidor con TLS 1.3, comprobando que el certificado no haya
     * cambiado. Si {@code huellas} es {@code null}, la conexión va sin cifrar.
     *
     * @param servidor por dónde se accede
     * @param puerto   a qué puerto
     * @param huellas  dónde se apuntan los servidores ya conocidos
     * @return la conexión, lista para usarse
     * @throws HuellaCambiadaException si el certificado ya no es el que se conoció
     * @throws SSLException            si Java no puede cifrar
     * @throws IOException            si el servidor no responde o no cifra
     */
    public static Conexion abrir(String servidor, int puerto, AlmacenHuellas huellas) throws IOException {
        return abrir(servidor, puerto, huellas, Protocol.INTERVALO_PING_MS, Protocol.TIEMPO_SIN_NOTICIAS_MS);
    }

    /**
     * Se conecta sin cifrar, con tiempos a medida.
     */
    static Conexion abrir(String servidor, int puerto,
                          int intervaloPingMs, int tiempoSinNoticiasMs) throws IOException {
        return abrir(servidor, puerto, null, intervaloPingMs, tiempoSinNoticiasMs);
    }

    private static Conexion abrir(String servidor, int puerto, AlmacenHuellas huellas,
                                  int intervaloPingMs, int tiempoSinNoticiasMs) throws IOException {
        var socket = new Socket();
        try {
            // The connect is bounded to five seconds so that an unreachable server fails instead
            // of hanging.
            socket.connect(new InetSocketAddress(servidor, puerto), TIEMPO_MAXIMO_CONEXION_MS);
            socket.setTcpNoDelay(true); // mandamos mensajes cortos; no esperar a juntarlos.
            if (huellas == null) {
                // Sin cifrar ni comprobar nada.
                return new Conexion(socket, intervaloPingMs, tiempoSinNoticiasMs, null, "");
            }
            // The key is "servidor:puerto", so the same host on another port counts as a different
            // server.
            var verificador = new VerificadorHuella(servidor + ":" + puerto, huellas);
            // The plain socket is wrapped; with autoClose, closing the TLS socket also closes the
            // plain one.
            var cifrado = cifrar(socket, servidor, puerto, verificador);
            // The fingerprint is read after the handshake, when checkServerTrusted has already
            // filled it in.
            return new Conexion(cifrado, intervaloPingMs, tiempoSinNoticiasMs,
                    huellas, verificador.getHuella());
        } catch (IOException e) {
            // Any failure (connect, handshake, changed fingerprint) closes the socket before
            // rethrowing, so none is left open.
            socket.close();
            throw e;
        }
    }

    // -------------------------------------------------------------------------
    //  Cifrado
    // -------------------------------------------------------------------------

    /**
     * Monta TLS 1.3 por encima del {@code socket} (en modo cliente) y hace la
     * negociación.
     */
    private static SSLSocket cifrar(Socket socket, String servidor, int puerto, VerificadorHuella verificador) throws IOException {
        SSLSocket cifrado;
        try {
            var contexto = SSLContext.getInstance(Tls.PROTOCOLO);
            // El verificador decide por la huella si se confía en el servidor.
            contexto.init(null, new TrustManager[]{ verificador }, null);
            cifrado = (SSLSocket) contexto.getSocketFactory()
                    .createSocket(socket, servidor, puerto, /* autoClose */ true);
        } catch (GeneralSecurityException e) {
            throw new SSLException("Java no puede cifrar la conexión: " + e.getMessage(), e);
        }
        cifrado.setEnabledProtocols(new String[]{ Tls.PROTOCOLO });
        // This timeout only bounds the handshake; the constructor then replaces it with
        // tiempoSinNoticiasMs.
        cifrado.setSoTimeout(TIEMPO_MAXIMO_CONEXION_MS);
        try {
            // La negociación; si el verificador rechaza el certificado, falla aquí.
            cifrado.startHandshake();
            return cifrado;
        } catch (IOException e) {
            // Closing here also closes the plain socket, and the caller closing it again does no
            // harm.
            cifrado.close();

            // Only a changed fingerprint sets huellaAnterior, which separates it from any other
            // TLS failure.
            if (verificador.getHuellaAnterior() != null) {
                // No es que no se conozca al servidor: es que su certificado ha cambiado. Se avisa.
                throw new HuellaCambiadaException(servidor + ":" + puerto,
                        verificador.getHuellaAnterior(), verificador.getHuella());
            }

            // Cualquier otro fallo: el servidor no cifra o no es de Go.
            throw new SSLException("El servidor " + servidor + ":" + puerto
                    + " no admite conexiones cifradas (o no es un servidor de Go).", e);
        }
    }

    // -------------------------------------------------------------------------
    //  Uso normal
    // -------------------------------------------------------------------------

    /**
     * Arranca el hilo lector y el de latido, y saluda al servidor.
     *
     * @param oyente a quién hay que informar.
     */
    public void empezarALeer(ConexionListener oyente) {
        // The heartbeat is created before the reader starts, so that if the reader ends at once,
        // terminar() finds it and interrupts it.
        this.latido = new HiloLatido(this, intervaloPingMs);
        new HiloLector(this, entrada, oyente).start();

        // Saludo al servidor.
        enviar(new Mensaje(Protocol.Comando.HELLO, String.valueOf(Protocol.VERSION)));

        // The heartbeat starts after HELLO, so the first message the server sees is always the
        // greeting.
        latido.start();
    }

    /**
     * Manda un mensaje. {@code synchronized} porque pueden escribir a la vez el resto
     * del programa y el latido.
     *
     * <p>La línea y su salto van en un solo {@code print} para que no se mezclen dos
     * mensajes.</p>
     */
    public synchronized void enviar(Mensaje mensaje) {
        // Line and newline are written together, inside the synchronized method, so two threads
        // cannot interleave them.
        salida.print(mensaje.toLinea() + "\n");
        salida.flush();
    }

    /**
     * Se despide y cierra. Se hace una vez; las siguientes llamadas no hacen nada.
     */
    public void cerrar() {
        // With no lock, two simultaneous calls could both send BYE; the flag only stops repeats in
        // sequence.
        if (cerradaPorNosotros) {
            return;
        }
        cerradaPorNosotros = true;
        // BYE is sent before closing; if the socket is already closed PrintWriter swallows the
        // error and the close still happens.
        enviar(new Mensaje(Protocol.Comando.BYE));
        terminar();
    }

    /**
     * Da esta conexión por terminada y libera sus recursos. No se despide del servidor.
     */
    public void terminar() {
        // Set before closing so that the heartbeat, on waking, sees it and sends nothing more.
        terminada = true;
        if (latido != null) {
            // If empezarALeer was never called there is no heartbeat, hence the null check.
            latido.interrupt();
        }
        try {
            // Closing the socket unblocks the reader's readLine, which ends with an IOException.
            socket.close();
        } catch (IOException ignorado) {
            // No hay nada más que hacer.
        }
    }

    // -------------------------------------------------------------------------
    //  Huella del certificado
    // -------------------------------------------------------------------------

    /**
     * {@code true} si la conexión va cifrada, es decir, si se abrió con un almacén de
     * huellas.
     */
    public boolean isCifrada() {
        return huellas != null;
    }

    /** La huella del certificado del servidor, o cadena vacía si no va cifrada. */
    public String getHuella() {
        return huella;
    }

    /** Dónde se apunta la huella de los servidores ya conocidos, o {@code null} si no va cifrada. */
    public AlmacenHuellas getHuellas() {
        return huellas;
    }

    // -------------------------------------------------------------------------
    //  Estado, para los hilos
    // -------------------------------------------------------------------------

    /** @return {@code true} si la hemos cerrado nosotros. */
    boolean isCerradaPorNosotros() {
        return cerradaPorNosotros;
    }

    /** @return {@code true} si la conexión ya se ha terminado. */
    boolean isTerminada() {
        return terminada;
    }
}
