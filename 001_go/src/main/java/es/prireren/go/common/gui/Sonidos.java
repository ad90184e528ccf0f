package es.prireren.go.common.gui;

import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Los sonidos de la partida, sintetizados al momento: no hay ficheros de sonido.
 *
 * <p>Solo suenan con la preferencia «Sonido» activa, nunca hacen esperar a quien
 * los pide y, en un equipo sin salida de audio, no suenan.</p>
 */
public final class Sonidos {

    /** Lo que puede sonar. */
    public enum Efecto { PIEDRA, CAPTURA, PASE, FIN, TICTAC }

    private static final float MUESTREO = 22050f;
    /**
     * 16-bit signed mono samples, little-endian (last argument false), at 22050 per second;
     * sintetizar writes its bytes in this order.
     */
    private static final AudioFormat FORMATO = new AudioFormat(MUESTREO, 16, 1, true, false);

    /** One daemon thread plays the sounds in turn, so callers never wait and never overlap. */
    private static final ExecutorService ALTAVOZ = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "sonidos");
        // A daemon thread, so a queued sound never keeps the program running at exit.
        t.setDaemon(true);
        return t;
    });

    private Sonidos() {
    }

    /** Hace sonar {@code efecto} si el jugador tiene el sonido activo; vuelve enseguida. */
    public static void sonar(Efecto efecto) {
        if (Preferencias.get().isSonido()) {
            // The synthesis also runs on the speaker thread, so the caller only queues the task.
            ALTAVOZ.execute(() -> reproducir(sintetizar(efecto)));
        }
    }

    private static void reproducir(byte[] datos) {
        // Each sound opens and closes its own line; drain() blocks until it has played, so the
        // next queued sound starts after it.
        try (SourceDataLine linea = AudioSystem.getSourceDataLine(FORMATO)) {
            linea.open(FORMATO);
            linea.start();
            linea.write(datos, 0, datos.length);
            linea.drain();
        } catch (LineUnavailableException | IllegalArgumentException | SecurityException e) {
            // no audio device: the game goes on in silence
        }
    }

    /** Las muestras de un efecto, en 16 bits con signo, little-endian. */
    private static byte[] sintetizar(Efecto efecto) {
        double[] onda = switch (efecto) {
            // A wooden click: a short burst of noise over a low, fast-dying tone.
            case PIEDRA -> golpe(new double[(int) (MUESTREO * 0.09)], 0, 0.8);
            // The click, then the captured stones rattling a little later.
            case CAPTURA -> golpe(golpe(new double[(int) (MUESTREO * 0.25)], 0, 0.8),
                    (int) (MUESTREO * 0.08), 0.5);
            // 22050 × 0.18 gives 3969 samples of a 440 Hz tone.
            case PASE -> tono(new double[(int) (MUESTREO * 0.18)], 0, 440, 0.4);
            // Two rising notes.
            case FIN -> tono(tono(new double[(int) (MUESTREO * 0.6)], 0, 660, 0.4),
                    (int) (MUESTREO * 0.18), 880, 0.4);
            case TICTAC -> tono(new double[(int) (MUESTREO * 0.03)], 0, 1500, 0.3);
        };
        byte[] datos = new byte[onda.length * 2];
        for (int i = 0; i < onda.length; i++) {
            // Clamped to [-1, 1] before the cast: summed waves, such as CAPTURA's two clicks, can
            // pass 1 and would wrap around as a short.
            short v = (short) (Math.max(-1, Math.min(1, onda[i])) * Short.MAX_VALUE);
            // Low byte first, then the high one, as FORMATO expects.
            datos[2 * i] = (byte) v;
            datos[2 * i + 1] = (byte) (v >> 8);
        }
        return datos;
    }

    /** Suma a {@code onda}, desde {@code inicio}, un tono que se apaga. */
    private static double[] tono(double[] onda, int inicio, double frecuencia, double volumen) {
        for (int i = inicio; i < onda.length; i++) {
            // Time counts from inicio, so a sound added later starts at full volume and at phase
            // zero.
            double t = (i - inicio) / MUESTREO;
            // exp(-12t) falls to about 1/e every 83 ms; at the end of PASE, 0.18 s in, it is near
            // 0.12.
            onda[i] += volumen * Math.exp(-t * 12) * Math.sin(2 * Math.PI * frecuencia * t);
        }
        return onda;
    }

    /** Suma a {@code onda}, desde {@code inicio}, el golpe seco de una piedra. */
    private static double[] golpe(double[] onda, int inicio, double volumen) {
        // A fixed seed: the same click every time.
        Random ruido = new Random(7);
        for (int i = inicio; i < onda.length; i++) {
            double t = (i - inicio) / MUESTREO;
            onda[i] += volumen * (0.5 * Math.exp(-t * 200) * (ruido.nextDouble() * 2 - 1)
                    + 0.6 * Math.exp(-t * 60) * Math.sin(2 * Math.PI * 190 * t));
        }
        return onda;
    }
}
