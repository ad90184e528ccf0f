package es.prireren.go.client;

import java.io.IOException;

/**
 * El certificado de un servidor ya conocido <strong>no es el mismo</strong>.
 *
 * <p>Puede ser un ataque o un cambio de certificado en el servidor. Lleva las dos
 * huellas para poder compararlas.</p>
 */
public final class HuellaCambiadaException extends IOException {

    private final String servidor;
    private final String anterior;
    private final String nueva;

    /**
     * @param servidor servidor en el que se iba a entrar ({@code servidor:puerto}).
     * @param anterior la huella que se conocía antes.
     * @param nueva    la que ha presentado ahora.
     */
    public HuellaCambiadaException(String servidor, String anterior, String nueva) {
        // The message only names the server; both fingerprints are kept aside for showing or
        // comparing.
        super("El certificado de " + servidor + " ha cambiado.");
        this.servidor = servidor;
        this.anterior = anterior;
        this.nueva = nueva;
    }

    /** El servidor en el que se iba a entrar. */
    public String getServidor() {
        return servidor;
    }

    /** La huella de antes. */
    public String getAnterior() {
        return anterior;
    }

    /** La huella de ahora. */
    public String getNueva() {
        return nueva;
    }
}
