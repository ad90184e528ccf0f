package es.prireren.go.client;

import es.prireren.go.common.protocol.Mensaje;
import es.prireren.go.common.protocol.Protocol;

/**
 * Hilo que manda un {@code PING} al servidor cada cierto tiempo mientras la conexión
 * siga abierta.
 *
 * <p>{@link Conexion#enviar} es {@code synchronized}, así que el latido puede escribir
 * a la vez que el resto del programa; los mensajes salen uno detrás de otro.</p>
 */
final class HiloLatido extends Thread {

    private final Conexion conexion;
    private final int intervaloMs;

    /**
     * @param conexion     la conexión por la que se manda el latido.
     * @param intervaloMs  cada cuánto se manda el latido.
     */
    HiloLatido(Conexion conexion, int intervaloMs) {
        super("Latido (PING)");
        // Daemon, so it does not keep the JVM alive after the client exits.
        setDaemon(true);
        this.conexion = conexion;
        this.intervaloMs = intervaloMs;
    }

    @Override
    public void run() {
        try {
            while (!conexion.isTerminada()) {
                Thread.sleep(intervaloMs);
                // Checked again after sleeping, because the connection may have ended meanwhile
                // and there is no point writing.
                if (!conexion.isTerminada()) {
                    conexion.enviar(new Mensaje(Protocol.Comando.PING));
                }
            }
        } catch (InterruptedException cerrada) {
            // Al terminar la conexión se interrumpe el latido: se acaba sin más.
        }
    }
}
