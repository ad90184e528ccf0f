package es.prireren.go.client;

import es.prireren.go.common.protocol.Mensaje;

/**
 * Quién quiere saber lo que llega por la {@link Conexion}.
 *
 * <h2>Llega al hilo lector, no al de Swing</h2>
 * <p>Estos métodos se llaman desde el hilo lector de la conexión. Para tocar la
 * interfaz hay que pasar por {@code SwingUtilities.invokeLater}.</p>
 */
public interface ConexionListener {

    /**
     * Ha llegado este mensaje del servidor.
     *
     * @param mensaje ya interpretado.
     */
    void mensajeRecibido(Mensaje mensaje);

    /**
     * Se ha perdido la conexión sin que la cerráramos nosotros (la {@link Conexion} no lo
     * llama si se cerró con {@link Conexion#cerrar}).
     */
    void conexionPerdida();
}
