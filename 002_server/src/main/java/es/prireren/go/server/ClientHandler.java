package es.prireren.go.server;

import es.prireren.go.common.protocol.Mensaje;
import es.prireren.go.common.protocol.Protocol;
import es.prireren.go.common.protocol.Protocol.Comando;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stub asíncrono de un cliente conectado.
 *
 * <h2>Un hilo de escritura por conexión</h2>
 *
 * Las líneas para el cliente se dejan en una cola acotada con
 * {@code offer}, sin esperar, y un único hilo escritor las saca en orden
 * y las escribe en el socket. Otro hilo lee y procesa lo que manda el
 * cliente.
 *
 * <h2>Despedir</h2>
 *
 * Cuando se rechaza a un cliente, el motivo tiene que llegarle antes de
 * cerrar el socket. Por eso hay un testigo: tras el motivo se pone en la
 * cola, y el escritor, al leerlo, vacía la salida y cierra.
 *
 * <h2>Qué hacer con un cliente lento</h2>
 *
 * Cuando la cola se llena, el cliente no lee lo suficiente para el tráfico
 * que le llega, y se le desconecta: se cierra el socket, el lector sale
 * con error, y su {@code finally} le hace salir de la sala como a un
 * cliente caído.
 */
public final class ClientHandler implements Participante
{
    private static final Logger LOG = LoggerFactory.getLogger(ClientHandler.class);

    /** Cuántas líneas pendientes se toleran por cliente antes de desconectarlo. */
    static final int CAPACIDAD_COLA = 4096;

    /** Longitud máxima de una línea recibida. */
    static final int LONGITUD_MAXIMA_LINEA = 4096;

    /** Marca de fin de la cola; se compara por identidad, así que ninguna otra línea la imita. */
    private static final String FIN_DE_COLA = new String("FIN");

    private static final long ESPERA_DESPEDIDA_MS = 1000L;

    private final Socket socket;
    private final LectorLineas entrada;
    private final BufferedWriter salida;
    private final Sala sala;
    private final BlockingQueue<String> cola;
    private final String direccion;

    private volatile String nombre;
    private volatile Thread escritor;
    private volatile Thread lector;
    private volatile boolean cerrado;
    /** El cliente se ha despedido con {@code BYE}. */
    private boolean despedido;
    /** Su versión ya se ha declarado compatible. */
    private boolean saludado;
    private volatile boolean terminado;
    /** ¿Lo cortó el servidor porque no leía? */
    private volatile boolean expulsadoPorLento;

    /**
     * @param socket El socket con el cliente.
     * @param sala   La sala del servidor.
     */
    public ClientHandler(Socket socket, Sala sala) throws IOException
    {
        this(socket, socket.getInputStream(), sala, CAPACIDAD_COLA);
    }

    /**
     * Para una conexión cuya entrada se lee de otro flujo.
     *
     * @param socket  Canal subyacente.
     * @param entrada Flujo decodificado.
     * @param sala    La sala.
     */
    public ClientHandler(Socket socket, InputStream entrada, Sala sala) throws IOException
    {
        this(socket, entrada, sala, CAPACIDAD_COLA);
    }

    /**
     * Con una cola de otra capacidad.
     *
     * @param socket         El socket con el cliente.
     * @param sala           La sala del servidor.
     * @param capacidadCola  Mensajes que caben antes de declararlo lento.
     */
    ClientHandler(Socket socket, Sala sala, int capacidadCola) throws IOException
    {
        this(socket, socket.getInputStream(), sala, capacidadCola);
    }

    private ClientHandler(Socket socket, InputStream crudo, Sala sala, int capacidadCola)
            throws IOException
    {
        this.socket = socket;
        this.sala = sala;
        this.direccion = socket.getInetAddress().getHostAddress();
        this.cola = new ArrayBlockingQueue<>(capacidadCola);
        this.entrada = new LectorLineas(
                new InputStreamReader(crudo, StandardCharsets.UTF_8), LONGITUD_MAXIMA_LINEA);
        this.salida = new BufferedWriter(
                new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
    }

    /** Arranca los dos hilos de la conexión. */
    public void iniciar()
    {
        String origen = String.valueOf(socket.getRemoteSocketAddress());
        escritor = Thread.ofVirtual().name("Escritor " + origen).start(this::escribir);
        lector   = Thread.ofVirtual().name("Lector " + origen).start(this::leer);
    }

    private void leer()
    {
        try
        {
            boolean seguir = true;
            // Stops at end of stream or when procesarLinea returns false, after BYE or a refused
            // greeting.
            for (String linea; seguir && (linea = entrada.leerLinea()) != null; )
                seguir = procesarLinea(linea);
        }
        catch (IOException e)
        {
            // El cliente ha caído: abajo se le saca de la sala.
        }
        finally
        {
            // A client that said BYE is told apart from one that dropped; neither call is made if
            // it never logged in.
            if (nombre != null && despedido) sala.despedir(this);
            else if (nombre != null)         sala.salir(this);
            cerrar();
            terminado = true;
        }
    }

    private void escribir()
    {
        try
        {
            while (!cerrado)
            {
                String linea = cola.take();
                // Compared by reference on purpose; see FIN_DE_COLA.
                if (linea == FIN_DE_COLA)
                {
                    salida.flush();
                    return;
                }
                salida.write(linea);
                salida.write('\n');
                // Flushing only when the queue is empty sends a burst of lines in one write.
                if (cola.isEmpty()) salida.flush();
            }
        }
        catch (IOException | InterruptedException e)
        {
            // Se cierra y acaba.
        }
        finally
        {
            cerrar();
        }
    }

    /** @return {@code false} si la conexión debe cerrarse. */
    private boolean procesarLinea(String linea)
    {
        try
        {
            Mensaje m = Mensaje.parsear(linea);
            // BYE is honoured in any state, even before the greeting.
            if (m.getComando() == Comando.BYE)
            {
                despedido = true;
                return false;
            }
            if (!saludado) return procesarSaludo(m);
            if (m.getComando() == Comando.HELLO)
            {
                enviar(new Mensaje(Comando.ERROR, "Ya has enviado el saludo."));
                return true;
            }
            if (nombre == null && m.getComando() == Comando.LOGIN)
            {
                // El nombre va en el primer campo y la contraseña es el resto.
                String candidato = m.getCampo(0);
                // The name is set only if the room accepts the entry; until then every message
                // goes to procesarSinEntrar.
                if (sala.entrar(this, candidato, m.getResto(1))) nombre = candidato;
                return true;
            }
            if (nombre == null) procesarSinEntrar(m);
            else                sala.procesar(this, m);
        }
        catch (IllegalArgumentException e)
        {
            enviar(new Mensaje(Comando.ERROR,
                    "Mensaje no válido: " + e.getMessage().replaceAll("[\\r\\n]", " ")));
        }
        return true;
    }

    /**
     * Compatibilidad de versión como condición de entrada: el primer
     * mensaje tiene que ser un {@code HELLO} con la versión del protocolo
     * del servidor.
     *
     * @param m El primer mensaje.
     * @return {@code true} si puede seguir; {@code false} si se despide.
     */
    private boolean procesarSaludo(Mensaje m)
    {
        // El PING se contesta aun sin saludo.
        if (m.getComando() == Comando.PING)
        {
            enviar(new Mensaje(Comando.PONG));
            return true;
        }
        if (m.getComando() != Comando.HELLO)
        {
            // Quien no saluda habla una versión anterior del protocolo.
            Comando respuesta = m.getComando() == Comando.LOGIN
                    ? Comando.LOGIN_ERROR : Comando.ERROR;
            despedir(new Mensaje(respuesta,
                    "Tu programa es de una versión anterior a la del servidor. "
                  + "Descarga la versión nueva para poder entrar."));
            return false;
        }
        int version;
        try
        {
            version = m.getEntero(0);
        }
        catch (IllegalArgumentException e)
        {
            despedir(new Mensaje(Comando.ERROR, "El saludo debe indicar la versión del protocolo."));
            return false;
        }
        if (version != Protocol.VERSION)
        {
            despedir(new Mensaje(Comando.ERROR,
                    "El servidor usa la versión " + Protocol.VERSION
                  + " del protocolo y tu programa la " + version + ". "
                  + (version < Protocol.VERSION
                     ? "Descarga la versión nueva del juego."
                     : "El servidor está sin actualizar.")));
            return false;
        }
        saludado = true;
        enviar(new Mensaje(Comando.HELLO, String.valueOf(Protocol.VERSION),
                String.join(",", Protocol.CAPACIDADES)));
        return true;
    }

    /**
     * Rechaza al cliente: le manda el motivo, pone detrás el testigo para
     * que el escritor cierre tras mandarlo, y espera un poco a que lo haga.
     *
     * @param motivo El error.
     */
    private void despedir(Mensaje motivo)
    {
        LOG.info("Se rechaza a {}: {}", direccion, motivo.getResto(0));
        enviar(motivo);
        Thread hilo = escritor;
        // If the token does not fit, enviar has already closed the connection as slow, so there is
        // no writer to wait for.
        if (hilo == null || !cola.offer(FIN_DE_COLA)) return;
        try
        {
            // Waits at most one second for the writer to send the reason and finish.
            hilo.join(ESPERA_DESPEDIDA_MS);
        }
        catch (InterruptedException ie)
        {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Antes de entrar con su nombre, al cliente solo se le contesta el
     * {@code PING}.
     */
    private void procesarSinEntrar(Mensaje m)
    {
        if (m.getComando() == Comando.PING) enviar(new Mensaje(Comando.PONG));
        else enviar(new Mensaje(Comando.ERROR, "Primero tienes que entrar con tu nombre y contraseña."));
    }

    @Override
    public void enviar(Mensaje mensaje)
    {
        if (cerrado) return;
        // offer never blocks, so a room thread sending to a slow client does not stall. A full
        // queue means the client is disconnected.
        if (!cola.offer(mensaje.toLinea()))
        {
            // Logs only once, although several senders may find the queue full.
            if (!expulsadoPorLento)
                LOG.warn("{} ({}) no lee lo que se le envía: se le desconecta", nombre, direccion);
            expulsadoPorLento = true;
            cerrar();
        }
    }

    /** Cierra esta conexión. */
    public void cerrar()
    {
        cerrado = true;
        try
        {
            // Closing the socket also unblocks the reader, whose finally takes the client out of
            // the room.
            socket.close();
        }
        catch (IOException e)
        {
            // ya estaba cerrada
        }
        // Despierta al escritor si está esperando en la cola.
        Thread hilo = escritor;
        if (hilo != null) hilo.interrupt();
    }

    /**
     * Espera a que el lector haya gestionado los posibles mensajes que vengan
     * al desconectar al cliente.
     *
     * @param ms Las milis a esperar como MÁXIMO.
     */
    public void esperarFin(long ms)
    {
        Thread hilo = lector;
        if (hilo == null) return;
        try
        {
            hilo.join(ms);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public String getNombre()
    {
        return nombre;
    }

    @Override
    public String getDireccion()
    {
        return direccion;
    }

    /**
     * @return {@code true} si el lector de la conexión no ha terminado.
     */
    public boolean estaVivo()
    {
        return !terminado;
    }

    /**
     * ¿Lo cortó el servidor porque no leía?
     *
     * @return Si lo cortó el servidor porque no leía.
     */
    public boolean isExpulsadoPorLento()
    {
        return expulsadoPorLento;
    }
}
