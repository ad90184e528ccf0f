package es.prireren.go.server;

import es.prireren.go.common.protocol.Mensaje;

/**
 * Algo que está en la sala: un jugador conectado o un bot residente.
 */
public interface Participante {

    /** Le manda un mensaje. */
    void enviar(Mensaje mensaje);

    String getNombre();

    /** Dirección de conexión. */
    String getDireccion();
}
