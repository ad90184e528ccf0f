package es.prireren.go.server;

import es.prireren.go.common.protocol.Tls;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * La identidad TLS del servidor: el certificado que presenta y con el que
 * demuestra ser él.
 *
 * <h2>Autofirmado</h2>
 *
 * El certificado no lo firma ninguna autoridad certificadora: si no
 * existe, se crea con {@code keytool} y se guarda en un almacén PKCS12.
 * Al servidor se le reconoce por la huella SHA-256 de su certificado,
 * que se escribe en el registro al arrancar.
 */
public final class CertificadoServidor
{
    private static final Logger LOG = LoggerFactory.getLogger(CertificadoServidor.class);

    /** Donde se guarda por defecto el certificado del servidor. */
    public static final String ALMACEN_POR_DEFECTO = "go-servidor.p12";

    /** Contraseña por defecto del almacén. */
    public static final String CONTRASENA_POR_DEFECTO = "go-en-red";

    private static final String ALIAS = "go";
    private static final String NOMBRE_CERTIFICADO = "CN=Go en red, O=UCLM";
    private static final int DIAS_VALIDEZ = 3650;
    private static final long ESPERA_KEYTOOL_S = 60;

    private final Path           almacen;
    private final SSLContext     contexto;
    private final String         huella;
    private final boolean        recienCreado;

    private CertificadoServidor(Path          almacen,
                                SSLContext    contexto,
                                String        huella,
                                boolean       recienCreado)
    {
        this.almacen      = almacen;
        this.contexto     = contexto;
        this.huella       = huella;
        this.recienCreado = recienCreado;
    }

    /**
     * Carga el almacen del servidor y, si no existe, lo crea con
     * {@code keytool}.
     *
     * @param almacen    El archivo del almacen.
     * @param contrasena La contraseña.
     * @return El certificado, cargado y listo para servir.
     * @throws IOException Si no hay almacen ni se ha podido crear, o si esta
     *                     equivocada la contraseña.
     */
    public static CertificadoServidor cargarOCrear(Path   almacen,
                                                   String contrasena) throws IOException
    {
        // Decided before crear, so the flag shows whether the store was made during this start.
        boolean recienCreado = !Files.exists(almacen);
        if (recienCreado) crear(almacen, contrasena);

        KeyStore ks;
        try (InputStream entrada = Files.newInputStream(almacen))
        {
            ks = KeyStore.getInstance("PKCS12");
            // A wrong password fails here, which is why the error message suggests it.
            ks.load(entrada, contrasena.toCharArray());
        }
        catch (GeneralSecurityException | IOException e)
        {
            throw new IOException("No se puede leer " + almacen
                    + " (¿contraseña equivocada?): " + e.getMessage(), e);
        }

        try
        {
            Certificate certificado = ks.getCertificate(ALIAS);
            // A store that loads but has no entry under ALIAS is refused with its own message.
            if (certificado == null)
                throw new IOException(almacen + " no tiene el certificado \"" + ALIAS + "\".");

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(
                    KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, contrasena.toCharArray());

            // Only TLS 1.3 is used. No trust managers are given, because the server only presents
            // its certificate.
            SSLContext contexto = SSLContext.getInstance(Tls.PROTOCOLO);
            contexto.init(kmf.getKeyManagers(), null, null);

            return new CertificadoServidor(almacen, contexto,
                    Tls.huella(certificado), recienCreado);
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException("No se puede usar el certificado de "
                                  + almacen + ": " + e.getMessage(), e);
        }
    }

    /**
     * Carga o crea el certificado, se lo da al servidor y registra la
     * huella que hay que anunciar a quien quiera jugar.
     *
     * @param servidor El servidor.
     * @param config   La configuración.
     * @return El certificado, o {@code null} si el servidor no usa TLS.
     * @throws IOException Si el almacén no carga.
     */
    public static CertificadoServidor prepararTls(GoServer              servidor,
                                                  ConfiguracionServidor config) throws IOException
    {
        // With TLS off, nothing is loaded or created and the caller gets null.
        if (config.getModoTls() == GoServer.ModoTls.NO) return null;

        CertificadoServidor certificado = cargarOCrear(
                Path.of(config.getAlmacenTls()), config.getContrasenaTls());
        servidor.setTls(certificado, config.getModoTls());

        LOG.info("TLS {}: certificado {}{}, huella SHA-256 {}",
                 config.getModoTls() == GoServer.ModoTls.OBLIGATORIO ? "obligatorio" : "admitido",
                 certificado.getAlmacen(),
                 certificado.isRecienCreado() ? " (recién creado)" : "",
                 certificado.getHuella());
        return certificado;
    }

    /**
     * Crea el almacén con {@code keytool} y lo deja solo para su propietario.
     *
     * @param almacen    El archivo del almacen.
     * @param contrasena La contraseña.
     * @throws IOException Si {@code keytool} no ha podido.
     */
    private static void crear(Path almacen, String contrasena) throws IOException
    {
        Path carpeta = almacen.toAbsolutePath().getParent();
        if (carpeta != null) Files.createDirectories(carpeta);

        // keytool is taken from the running JDK's bin folder, not from PATH.
        String ejecutable = System.getProperty("os.name").startsWith("Windows")
                ? "keytool.exe" : "keytool";
        Path keytool = Path.of(System.getProperty("java.home"), "bin", ejecutable);

        // Key and store share one password, since cargarOCrear unlocks both with it.
        List<String> orden = List.of(
                keytool.toString(), "-genkeypair", "-noprompt",
                "-alias", ALIAS,
                "-keyalg", "EC", "-groupname", "secp256r1", "-sigalg", "SHA256withECDSA",
                "-validity", String.valueOf(DIAS_VALIDEZ),
                "-dname", NOMBRE_CERTIFICADO,
                "-storetype", "PKCS12", "-keystore", almacen.toString(),
                "-storepass", contrasena, "-keypass", contrasena);

        LOG.info("Creando el certificado del servidor en {}", almacen);
        Process proceso = new ProcessBuilder(orden).redirectErrorStream(true).start();
        try
        {
            // Output is read to its end before waiting. Otherwise a full pipe could block keytool
            // and it would never exit.
            String salida = new String(proceso.getInputStream().readAllBytes(),
                                       StandardCharsets.UTF_8);
            if (!proceso.waitFor(ESPERA_KEYTOOL_S, TimeUnit.SECONDS))
            {
                proceso.destroyForcibly();
                throw new IOException("keytool no ha terminado a tiempo");
            }
            // The file is checked as well as the exit code before the store is trusted to exist.
            if (proceso.exitValue() != 0 || !Files.exists(almacen))
                throw new IOException("keytool no ha podido crear el certificado: "
                                      + salida.strip());

            soloParaElPropietario(almacen);
        }
        catch (InterruptedException e)
        {
            proceso.destroyForcibly();
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Interrumpido mientras se creaba el certificado", e);
        }
    }

    /** Donde se puede, solo el propietario lee y escribe el almacén con la llave privada. */
    private static void soloParaElPropietario(Path almacen) throws IOException
    {
        // Where the file system has no POSIX permissions, the file keeps its default permissions.
        if (Files.getFileStore(almacen).supportsFileAttributeView("posix"))
            Files.setPosixFilePermissions(almacen,
                    PosixFilePermissions.fromString("rw-------"));
    }

    /**
     * El contexto TLS con el certificado ya metido, para que lo pida el
     * servidor.
     *
     * @return El contexto TLS.
     */
    public SSLContext getContexto()
    {
        return contexto;
    }

    /**
     * La huella SHA-256 del certificado, con la que se reconoce al servidor.
     *
     * @return La huella.
     */
    public String getHuella()
    {
        return huella;
    }

    /**
     * El almacén, para decírselo a quien lo va a usar.
     *
     * @return El almacén.
     */
    public Path getAlmacen()
    {
        return almacen;
    }

    /**
     * Si se ha creado esta arrancada.
     *
     * @return {@code true} si se acaba de crear.
     */
    public boolean isRecienCreado()
    {
        return recienCreado;
    }
}
