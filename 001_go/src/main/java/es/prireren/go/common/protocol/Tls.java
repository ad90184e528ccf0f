package es.prireren.go.common.protocol;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.HexFormat;

/**
 * Constantes y utilidades de la capa segura (TLS 1.3 de Java), incluido el
 * cálculo de la huella SHA-256 de un certificado.
 */
public final class Tls {

    /** Versión del protocolo TLS. */
    public static final String PROTOCOLO = "TLSv1.3";

    /** Primer byte de un registro de saludo (handshake) TLS. */
    public static final int PRIMER_BYTE_TLS = 0x16;

    private Tls() {
    }

    /** Huella SHA-256 de un certificado, en formato AA:BB:CC… */
    public static String huella(Certificate certificado) {
        try {
            return huella(certificado.getEncoded());
        } catch (CertificateEncodingException e) {
            throw new IllegalArgumentException("Certificado no válido: " + e.getMessage(), e);
        }
    }

    public static String huella(byte[] datos) {
        try {
            byte[] resumen = MessageDigest.getInstance("SHA-256").digest(datos);
            // Each byte is two upper case hex digits joined by ":", so a SHA-256 print is 95
            // characters.
            return HexFormat.ofDelimiter(":").withUpperCase().formatHex(resumen);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Java no tiene SHA-256", e);
        }
    }

    /** Primeros bytes de la huella, legibles en un vistazo. */
    public static String huellaCorta(String huella) {
        // Eleven characters are the first four bytes with their separators. For example,
        // "AB:CD:EF:01:23…" becomes "AB:CD:EF:01".
        return huella.length() <= 11 ? huella : huella.substring(0, 11);
    }
}
