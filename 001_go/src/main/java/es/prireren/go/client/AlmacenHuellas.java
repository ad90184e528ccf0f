package es.prireren.go.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Dónde se apuntan las <strong>huellas</strong> de los servidores ya conocidos.
 *
 * <p>Es la mitad del modelo "confianza en el primer uso" (<em>TOFU</em>, como en
 * {@code ssh}). Cada vez que el cliente se conecta, el servidor presenta su
 * certificado y se compara su huella con la que se tenía apuntada:</p>
 *
 * <pre>
 *   huella(servidor) == null           servidor desconocido      --&gt; se acepta y se guarda
 *   huella(servidor) == la de ahora    servidor conocido         --&gt; se acepta
 *   huella(servidor) &ne; la de ahora  el certificado cambió     --&gt; se rechaza
 * </pre>
 */
public interface AlmacenHuellas {

    /**
     * La huella que se apuntó la primera vez que se habló con {@code servidor}, o
     * {@code null} si es la primera vez.
     *
     * @param servidor {@code "servidor:puerto"}
     * @return la huella, o {@code null} si se desconoce al servidor
     */
    String huella(String servidor);

    /**
     * Apunta la huella de un servidor. Solo se hace al conocerlo, no en cada conexión.
     *
     * @param servidor {@code "servidor:puerto"}
     * @param huella   la huella del certificado
     */
    void guardar(String servidor, String huella);

    /**
     * Un almacén que vive en la memoria y se olvida al cerrar.
     */
    static AlmacenHuellas enMemoria() {
        // ConcurrentHashMap, because the verifier writes during the TLS handshake of one
        // connection while another thread may read.
        Map<String, String> huellas = new ConcurrentHashMap<>();
        return new AlmacenHuellas() {
            @Override
            public String huella(String servidor) {
                return huellas.get(servidor);
            }

            @Override
            public void guardar(String servidor, String huella) {
                // Overwrites without checking; it is the verifier that only calls this when no
                // fingerprint was stored.
                huellas.put(servidor, huella);
            }
        };
    }
}
