package es.prireren.go.client;

import es.prireren.go.common.protocol.Mensaje;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Hilo de escucha.
 *
 * <p>Lee línea a línea lo que manda el servidor y pasa cada mensaje al
 * {@code ConexionListener}. Cuando la lectura acaba, termina la conexión y, si no la
 * cerramos nosotros, avisa de que se ha perdido.</p>
 */
final class HiloLector extends Thread {

    private final Conexion conexion;
    private final BufferedReader entrada;
    private final ConexionListener oyente;

    /**
     * @param conexion la conexión que se está leyendo.
     * @param entrada  el flujo de recepción.
     * @param oyente   quién quiere enterarse.
     */
    HiloLector(Conexion conexion, BufferedReader entrada, ConexionListener oyente) {
        super("Lector del servidor");
        setDaemon(true); // que no impida salir al cliente.
        this.conexion = conexion;
        this.entrada = entrada;
        this.oyente = oyente;
    }

    @Override
    public void run() {
        try {
            String linea;
            // A null line means the server closed the stream; a timeout or closed socket arrives
            // as an IOException.
            while ((linea = entrada.readLine()) != null) {
                try {
                    // Listener exceptions other than IllegalArgumentException are not caught here
                    // and would end the thread without terminar().
                    oyente.mensajeRecibido(Mensaje.parsear(linea));
                } catch (IllegalArgumentException e) {
                    // Línea que no sigue el protocolo: se anota y se sigue leyendo.
                    System.err.println("Mensaje del servidor no válido: " + linea);
                }
            }
        } catch (IOException caida) {
            // Se ha cortado la lectura: la conexión se termina abajo.
        }

        // Always runs, so the heartbeat and socket are released whatever the reason the reading
        // ended.
        conexion.terminar();

        // Si la cerramos nosotros, no hay nada que avisar.
        if (!conexion.isCerradaPorNosotros()) {
            oyente.conexionPerdida();
        }
    }
}
