package es.prireren.go.client.gui;

import es.prireren.go.client.Conexion;
import es.prireren.go.client.ConexionListener;
import es.prireren.go.common.protocol.Mensaje;
import es.prireren.go.common.protocol.Protocol.Comando;

import java.io.IOException;

import javax.swing.SwingUtilities;

/**
 * Quien comunica con el servidor: recibe sus mensajes y los pasa a la
 * {@link PantallaCliente} en el hilo de Swing.
 *
 * <h2>De la reconexión</h2>
 * <p>Si la conexión se cae <em>después de haber entrado</em> ({@code dentro == true})
 * y se conoce la contraseña, un hilo aparte intenta volver a conectar durante un
 * plazo, con esperas que se duplican hasta un máximo. En cada intento abre una
 * conexión nueva y manda {@code LOGIN}:</p>
 * <ul>
 *   <li>{@code LOGIN_OK}: se ha vuelto a entrar y se sigue.</li>
 *   <li>{@code LOGIN_ERROR} o {@code ERROR}: el intento falla.</li>
 * </ul>
 * <p>Si se agota el plazo sin conseguirlo, se avisa a la pantalla de que se ha
 * perdido la conexión.</p>
 */
public final class ClienteGo implements ConexionListener {

    /** Plazo total para reconectar, en ms. */
    private static final long PLAZO_MS = 90000L;

    /** Primera espera antes de intentar reconectar. */
    private static final long ESPERA_INICIAL_MS = 500L;
    /** La espera se duplica en cada intento hasta este máximo. */
    private static final long ESPERA_MAXIMA_MS = 8000L;

    /**
     * Lo que se espera la respuesta al {@code LOGIN} de un intento de reconexión.
     */
    private static final long ESPERA_RESPUESTA_MS = 5000;

    /** {@code volatile}, porque el hilo de reconexión la sustituye. */
    private volatile Conexion conexion;

    /** Nombre con el que se entró. */
    private final String nombre;
    /** Contraseña para volver a entrar al reconectar, o {@code null} si no se reconecta. */
    private final String contrasena;
    private final String servidor;
    private final int puerto;

    /**
     * La pantalla que recibe los mensajes y los avisos de la conexión.
     */
    private PantallaCliente pantalla;

    /**
     * En qué punto está el {@code LOGIN} de un intento de reconexión.
     * <ul>
     *   <li>{@code NINGUNO}: no se espera respuesta a ningún {@code LOGIN}.</li>
     *   <li>{@code PENDIENTE}: se ha mandado y se espera respuesta.</li>
     *   <li>{@code DENTRO}: el servidor contestó {@code LOGIN_OK}.</li>
     *   <li>{@code FALLIDO}: contestó con error o se cayó la conexión mientras se
     *       esperaba.</li>
     * </ul>
     */
    private enum Intento { NINGUNO, PENDIENTE, DENTRO, FALLIDO }

    /**
     * Protege el estado de la reconexión; el hilo de reconexión espera en él la
     * respuesta al {@code LOGIN}.
     */
    private final Object cerrojo = new Object();
    /** {@code true} si se ha entrado con {@code LOGIN_OK}. */
    private boolean dentro;
    /** {@code true} una vez llamado {@link #cerrar}. */
    private boolean cerrado;
    /** El hilo que está reconectando, o {@code null}. */
    private Thread reconector;
    /**
     * Qué contestó el último {@code LOGIN} de reconexión.
     */
    private Intento intento = Intento.NINGUNO;
    /** La conexión nueva se cayó justo tras el {@code LOGIN_OK}. */
    private boolean cortadaAlVolver;
    /**
     * Tiempos de la reconexión; se pueden cambiar con {@link #setTiemposReconexion}.
     */
    private long plazoMs = PLAZO_MS;
    /**
     * Both are read by the reconnection thread, which is why they are changed under the lock.
     */
    private long esperaInicialMs = ESPERA_INICIAL_MS;

    /**
     * Sin contraseña: si se cae la conexión, no se reconecta.
     */
    public ClienteGo(Conexion conexion, String nombre, String servidor, int puerto, PantallaCliente primera) {
        this(conexion, nombre, null, servidor, puerto, primera);
    }

    /**
     * @param conexion   la conexión ya abierta; aquí se empieza a leer de ella.
     * @param nombre     nombre con el que se entra.
     * @param contrasena contraseña para reconectar, o {@code null} para no reconectar.
     * @param servidor   a qué servidor.
     * @param puerto     a qué puerto.
     * @param primera    la pantalla que recibe los mensajes al principio.
     */
    public ClienteGo(Conexion conexion, String nombre, String contrasena,
                     String servidor, int puerto, PantallaCliente primera) {
        this.conexion = conexion;
        this.nombre = nombre;
        this.contrasena = contrasena;
        this.servidor = servidor;
        this.puerto = puerto;
        this.pantalla = primera;
        conexion.empezarALeer(this);
    }

    // -------------------------------------------------------------------------
    //  Recepciones del servidor (hilo lector)
    // -------------------------------------------------------------------------

    /**
     * Recibe un mensaje del servidor.
     *
     * <p>La respuesta a un {@code LOGIN} de reconexión la gestiona aquí mismo; el resto
     * se pasa a la pantalla con {@code invokeLater}.</p>
     */
    @Override
    public void mensajeRecibido(Mensaje mensaje) {

        // El saludo del servidor no se muestra.
        if (mensaje.getComando() == Comando.HELLO) {
            return;
        }

        boolean gestionada = false;
        synchronized (cerrojo) {
            // While a LOGIN is pending, any message except HELLO is consumed here and does not
            // reach the screen.
            if (intento == Intento.PENDIENTE) {
                gestionada = true;
                if (mensaje.getComando() == Comando.LOGIN_OK) {
                    intento = Intento.DENTRO;
                    SwingUtilities.invokeLater(() -> pantalla.reconectado());
                } else if (mensaje.getComando() == Comando.LOGIN_ERROR
                           || mensaje.getComando() == Comando.ERROR) {
                    intento = Intento.FALLIDO;
                }
                // Notified even if the message was neither OK nor an error; the waiter sees
                // PENDIENTE and keeps waiting until the deadline.
                cerrojo.notifyAll();
            } else if (mensaje.getComando() == Comando.LOGIN_OK) {
                // Only a LOGIN_OK outside of reconnection opens a session; without it a dropped
                // connection does not reconnect.
                dentro = true;
            }
        }
        if (!gestionada) {
            // Outside the lock, so the screen work does not hold the lock.
            SwingUtilities.invokeLater(() -> pantalla.recibir(mensaje));
        }
    }

    /**
     * Se ha caído la conexión.
     *
     * <p>Se decide con el {@code cerrojo} cogido, para que el estado de la reconexión
     * no cambie mientras tanto.</p>
     */
    @Override
    public void conexionPerdida() {
        synchronized (cerrojo) {
            if (cerrado) {
                return;
            }

            // Ya se está reconectando: es la conexión de un intento la que se ha caído.
            if (reconector != null) {
                if (intento == Intento.PENDIENTE) {
                    // Se cayó esperando la respuesta al LOGIN: el intento ha fallado.
                    intento = Intento.FALLIDO;
                    cerrojo.notifyAll();
                } else if (intento == Intento.DENTRO) {
                    // Se cayó justo después del LOGIN_OK: el reconector lo tendrá en cuenta.
                    cortadaAlVolver = true;
                }
                return;
            }

            // With no session or no password it falls through the synchronized block and warns
            // outside the lock.
            if (!dentro || contrasena == null) {
                // Sin sesión o sin contraseña no se puede volver a entrar: se avisa abajo.
            } else {
                reconector = new Thread(this::reconectar,
                        "Reconectando con el servidor");
                reconector.setDaemon(true);
                reconector.start();
                return;
            }
        }
        // Only reached when there is no reconnection; otherwise it has already returned.
        SwingUtilities.invokeLater(() -> pantalla.conexionPerdida());
    }

    /**
     * Intenta reconectar hasta conseguirlo o agotar el plazo.
     *
     * <p>Empieza esperando {@link #ESPERA_INICIAL_MS} y duplica la espera en cada intento
     * hasta {@link #ESPERA_MAXIMA_MS}. Si no lo consigue, avisa a la pantalla.</p>
     */
    private void reconectar() {
        SwingUtilities.invokeLater(() -> pantalla.reconectando());

        // The deadline is checked before each attempt; an attempt started near the end can exceed
        // it by its own wait.
        long limite = System.currentTimeMillis() + plazoMs;
        long espera = esperaInicialMs;
        boolean conseguido = false;

        try {
            while (!conseguido && System.currentTimeMillis() < limite) {
                Thread.sleep(espera);
                // Doubles up to 8000 ms: 500, 1000, 2000, 4000, 8000, 8000…
                espera = Math.min(espera * 2, ESPERA_MAXIMA_MS);

                conseguido = intentarEntrar();

                synchronized (cerrojo) {
                    // A drop right after LOGIN_OK invalidates the success; the loop keeps going
                    // while the deadline lasts.
                    if (conseguido && cortadaAlVolver) {
                        // Se cayó justo al entrar: se sigue intentando.
                        conseguido = false;
                        SwingUtilities.invokeLater(() -> pantalla.reconectando());
                    }
                    cortadaAlVolver = false;

                    if (conseguido) {
                        // Clearing reconector lets a later drop start a new reconnection.
                        reconector = null;
                        intento = Intento.NINGUNO;
                    }
                }
            }
        } catch (InterruptedException ok) {
            // cerrar() interrumpe la reconexión.
        }

        boolean avisar;
        synchronized (cerrojo) {
            if (!conseguido) {
                reconector = null;
                intento = Intento.NINGUNO;
            }
            // No warning if it was closed on purpose, even when it did not manage to get back in.
            avisar = !conseguido && !cerrado;
        }
        if (avisar) {
            SwingUtilities.invokeLater(() -> pantalla.conexionPerdida());
        }
    }

    /**
     * Un intento de reconexión: abre una conexión nueva, manda {@code LOGIN} y espera
     * la respuesta.
     *
     * @return {@code true} si el servidor contestó {@code LOGIN_OK}.
     * @throws InterruptedException si se interrumpe la espera.
     */
    private boolean intentarEntrar() throws InterruptedException {
        Conexion nueva;
        try {
            // It reuses the same fingerprint store, so a reconnection also rejects a changed
            // certificate.
            nueva = Conexion.abrir(servidor, puerto, conexion.getHuellas());
        } catch (IOException sigueCaido) {
            return false; // El servidor sigue sin responder.
        }

        synchronized (cerrojo) {
            // Checked under the lock: if cerrar() has arrived, the new connection is not
            // published.
            if (cerrado) {
                nueva.cerrar();
                return false;
            }
            // Published before reading, so enviar() and cerrar() already act on the new
            // connection.
            conexion = nueva;
            // Marked before empezarALeer, so the server's first response cannot slip past as a
            // normal message.
            intento = Intento.PENDIENTE;
        }
        nueva.empezarALeer(this);
        nueva.enviar(new Mensaje(Comando.LOGIN, nombre, contrasena));

        synchronized (cerrojo) {
            long limite = System.currentTimeMillis() + ESPERA_RESPUESTA_MS;
            while (intento == Intento.PENDIENTE
                   && System.currentTimeMillis() < limite) {
                // Wait bounded and at least 1 ms, since wait(0) would wait with no limit.
                cerrojo.wait(Math.max(1, limite - System.currentTimeMillis()));
            }
            if (intento == Intento.DENTRO) {
                return true; // se ha vuelto a entrar.
            }
            // Sin respuesta a tiempo o con error: se descarta este intento.
            intento = Intento.NINGUNO;
        }
        // Closed via cerrar(), which marks it as ours: its reader does not report the drop as
        // lost.
        nueva.cerrar();
        return false;
    }

    // -------------------------------------------------------------------------
    //  Enviar
    // -------------------------------------------------------------------------

    /**
     * Envía un mensaje por la conexión actual.
     */
    public void enviar(Mensaje mensaje) {
        conexion.enviar(mensaje);
    }

    public void cerrar() {
        synchronized (cerrojo) {
            cerrado = true;
            if (reconector != null) {
                reconector.interrupt();
            }
        }
        // Outside the lock; it closes whichever connection is current, even if the reconnector has
        // just replaced it.
        conexion.cerrar();
    }

    // -------------------------------------------------------------------------
    //  Plumbing
    // -------------------------------------------------------------------------

    /**
     * Cambia la pantalla que recibe los mensajes.
     */
    public void setPantalla(PantallaCliente pantalla) {
        // Not synchronized and not volatile; the lambdas read it later in the Swing thread.
        this.pantalla = pantalla;
    }

    /**
     * Cambia los tiempos de la reconexión.
     *
     * @param plazoMs         plazo total para reconectar.
     * @param esperaInicialMs primera espera antes de intentarlo.
     */
    void setTiemposReconexion(long plazoMs, long esperaInicialMs) {
        synchronized (cerrojo) {
            this.plazoMs = plazoMs;
            this.esperaInicialMs = esperaInicialMs;
        }
    }

    public String getNombre() {
        return nombre;
    }

    public String getServidor() {
        return servidor;
    }

    public int getPuerto() {
        return puerto;
    }

    /** @return la conexión actual, que cambia al reconectar. */
    Conexion getConexion() {
        return conexion;
    }
}
