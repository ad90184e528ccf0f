package es.prireren.go.client.gui;

import es.prireren.go.common.protocol.Mensaje;

/**
 * Lo que necesita una ventana para que {@link ClienteGo} le pueda pasar lo que llega del servidor.
 */
public interface PantallaCliente {

    /** Ha llegado un mensaje del servidor que le toca a esta ventana. */
    void recibir(Mensaje mensaje);

    /** El hilo de recepción se ha caído y no vuelve. */
    void conexionPerdida();

    /** La conexión se ha caído pero se está reabriendo. */
    default void reconectando() { }

    /** La conexión se ha reabierto. */
    default void reconectado() { }
}
