package es.prireren.go.client;

import es.prireren.go.common.protocol.Tls;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Quien <strong>calcula la huella</strong> del certificado del servidor al cifrar la
 * conexión y decide si se sigue con él o no.
 *
 * <p>Implementa {@link X509TrustManager}, pero la decisión se toma por la <em>huella</em>,
 * no por la cadena de certificados.</p>
 *
 * <pre>
 *   AlmacenHuellas.huella(servidor)
 *     == null           →  se acepta, y se guarda  (TOFU: el primer uso)
 *     == la recibida    →  se acepta
 *     != la recibida    →  se rechaza: el certificado ha cambiado
 * </pre>
 */
final class VerificadorHuella implements X509TrustManager {

    private final String servidor;
    private final AlmacenHuellas almacen;

    /** La huella del certificado que ha presentado el servidor. */
    private volatile String huella;

    /**
     * Rellenada solo si el almacén recordaba otra huella para este servidor. Separa
     * un certificado <em>desconocido</em> (que se acepta) de uno <em>cambiado</em> (que se
     * rechaza y se avisa).
     */
    private volatile String huellaAnterior;

    /**
     * @param servidor {@code "servidor:puerto"}, como en el almacén
     * @param almacen  dónde se guardan las huellas ya conocidas
     */
    VerificadorHuella(String servidor, AlmacenHuellas almacen) {
        this.servidor = servidor;
        this.almacen = almacen;
    }

    // -------------------------------------------------------------------------
    //  X509TrustManager
    // -------------------------------------------------------------------------

    /**
     * Calcula la huella del certificado del servidor y la compara con la recordada.
     *
     * @param cadena la cadena; solo interesa el primero, que es el certificado del servidor.
     * @param tipo   el tipo de intercambio de claves; no se usa.
     * @throws CertificateException si el servidor no ha mandado certificado o no es el mismo.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] cadena, String tipo) throws CertificateException {
        // With no certificate there is no fingerprint; rejecting also stops an empty chain from
        // being trusted.
        if (cadena == null || cadena.length == 0) {
            throw new CertificateException("El servidor no ha enviado su certificado.");
        }

        // Only the first certificate (the server's) is fingerprinted; the rest of the chain plays
        // no part.
        this.huella = Tls.huella(cadena[0]);

        // Reading and then saving are not atomic: two simultaneous first connections may both
        // save, and the last one wins.
        String recordada = almacen.huella(servidor);
        if (recordada == null) {
            // First use: it is accepted with no check at all and becomes the reference for later
            // times.
            almacen.guardar(servidor, huella); // primera vez: se apunta.
        } else if (!recordada.equals(huella)) {
            // Stored before throwing, because the handshake only passes on a generic error and
            // Conexion needs this value to raise HuellaCambiadaException.
            this.huellaAnterior = recordada; // para avisar del cambio.
            throw new CertificateException("La huella del certificado de " + servidor + " ha cambiado.");
        }
    }

    /**
     * El cliente no acepta certificados de clientes.
     * @throws CertificateException siempre.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] cadena, String tipo) throws CertificateException {
        throw new CertificateException("El cliente no comprueba certificados de clientes.");
    }

    /**
     * Ninguna autoridad: se decide por la huella.
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // An empty list: no authority is announced, since acceptance depends only on the
        // fingerprint.
        return new X509Certificate[0];
    }

    // -------------------------------------------------------------------------
    //  Estado, para quien abre la conexión
    // -------------------------------------------------------------------------

    /**
     * @return la huella del certificado del servidor tal como se ha visto, o {@code null}
     *         si aún no se ha comprobado.
     */
    String getHuella() {
        return huella;
    }

    /**
     * La huella que se recordaba de este servidor. Solo se rellena si el certificado
     * ha cambiado.
     *
     * @return la huella conocida si el certificado cambió, o {@code null}.
     */
    String getHuellaAnterior() {
        return huellaAnterior;
    }
}
