package es.prireren.go.server;

import ch.qos.logback.classic.AsyncAppender;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.util.FileSize;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.slf4j.LoggerFactory;

/**
 * Lleva el registro del servidor también a un fichero.
 *
 * <p>El fichero rota cada día, con un tope de días y de tamaño total.</p>
 */
public final class RegistroServidor {

    /** Carpeta por defecto. */
    public static final String CARPETA_POR_DEFECTO = "logs";

    /** Nombre del fichero en el que se escribe; los rotados llevan fecha. */
    public static final String FICHERO = "go-servidor.log";

    private static final String NOMBRE_APPENDER = "FICHERO";

    /** Una línea por hecho, con su hora, su nivel y el registrador del que viene. */
    private static final String FORMATO_LINEA =
            "%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level [%thread] %logger{0} - %msg%n";

    /** Cuántos días atrás se conservan los ficheros rotados. */
    private static final int DIAS_QUE_SE_CONSERVAN = 14;

    /** Tamaño máximo de todos los ficheros juntos. */
    private static final String TAMANO_MAXIMO_TOTAL = "50MB";

    /**
     * Tamaño de la cola del {@code AsyncAppender}, en líneas.
     *
     * <p>Si la cola se llena, logback descarta eventos; una cola holgada
     * aguanta las ráfagas de líneas.</p>
     */
    private static final int LINEAS_EN_COLA = 2048;

    /** Cuánto se espera, al parar, a que se vacíe la cola. */
    private static final int ESPERA_AL_PARAR_MS = 2000;

    private RegistroServidor() {
    }

    /**
     * Manda el registro también a un fichero, dentro de {@code carpeta}.
     *
     * <p>Añade un destino más, no quita los que ya hubiera. Si ya se enviaba a
     * un fichero, se quita el anterior antes de poner el nuevo.</p>
     */
    public static synchronized void activarFichero(Path carpeta) {
        // The old file output is removed first, so two calls never write each line twice.
        desactivarFichero();

        LoggerContext contexto = (LoggerContext) LoggerFactory.getILoggerFactory();

        PatternLayoutEncoder formato = new PatternLayoutEncoder();
        formato.setContext(contexto);
        formato.setPattern(FORMATO_LINEA);
        formato.setCharset(StandardCharsets.UTF_8);
        // Every part must be started before it is used; otherwise logback ignores it and writes
        // nothing.
        formato.start();

        RollingFileAppender<ILoggingEvent> fichero = new RollingFileAppender<>();
        fichero.setContext(contexto);
        fichero.setFile(carpeta.resolve(FICHERO).toString());
        fichero.setEncoder(formato);

        TimeBasedRollingPolicy<ILoggingEvent> rotacion = new TimeBasedRollingPolicy<>();
        rotacion.setContext(contexto);
        // The rolling policy needs its parent to know which file it manages.
        rotacion.setParent(fichero);
        // Un fichero por día.
        rotacion.setFileNamePattern(carpeta.resolve("go-servidor.%d{yyyy-MM-dd}.log").toString());
        rotacion.setMaxHistory(DIAS_QUE_SE_CONSERVAN);
        // When the files add up to more than 50 MB, the oldest ones are deleted even within the 14
        // days.
        rotacion.setTotalSizeCap(FileSize.valueOf(TAMANO_MAXIMO_TOTAL));
        rotacion.start();

        fichero.setRollingPolicy(rotacion);
        fichero.start();

        // Asíncrono: escribir en el fichero no frena a quien registra.
        AsyncAppender enSegundoPlano = new AsyncAppender();
        enSegundoPlano.setContext(contexto);
        // The name is what desactivarFichero() looks for, so it must stay the same in both places.
        enSegundoPlano.setName(NOMBRE_APPENDER);
        enSegundoPlano.setQueueSize(LINEAS_EN_COLA);
        // Mejor descartar alguna línea suelta que frenar al servidor por ella.
        enSegundoPlano.setNeverBlock(true);
        // Al parar, se da un momento a escribir lo que quede antes de cortar.
        enSegundoPlano.setMaxFlushTime(ESPERA_AL_PARAR_MS);
        enSegundoPlano.addAppender(fichero);
        enSegundoPlano.start();

        // Attached to the root logger, so every logger in the program also writes to the file.
        contexto.getLogger(Logger.ROOT_LOGGER_NAME).addAppender(enSegundoPlano);
    }

    /** Deja de mandar nada al fichero. Si no había ninguno, no cambia nada. */
    public static synchronized void desactivarFichero() {
        LoggerContext contexto = (LoggerContext) LoggerFactory.getILoggerFactory();
        Logger raiz = contexto.getLogger(Logger.ROOT_LOGGER_NAME);
        Appender<ILoggingEvent> anterior = raiz.getAppender(NOMBRE_APPENDER);
        if (anterior != null) {
            raiz.detachAppender(anterior);
            // Stopping the async output flushes what is queued, for at most two seconds.
            anterior.stop();
        }
    }
}
