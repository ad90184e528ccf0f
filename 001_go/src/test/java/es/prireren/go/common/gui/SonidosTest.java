package es.prireren.go.common.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.jupiter.api.Test;

class SonidosTest {

    /** Lo que llega a la salida de audio de la prueba, un sonido por elemento. */
    static final BlockingQueue<byte[]> OIDO = new LinkedBlockingQueue<>();

    @Test
    void sonarSigueLaPreferenciaDeSonido() throws Exception {
        // AudioSystem reads this property to pick the default SourceDataLine, so sounds go to
        // Altavoz instead of a real device.
        System.setProperty(SourceDataLine.class.getName(), Altavoz.class.getName());
        // A test node of its own: the player's real preferences are left alone.
        Preferencias preferencias = Preferencias.deprueba("sonidos");
        try {
            preferencias.setSonido(true);
            Sonidos.sonar(Sonidos.Efecto.PASE);
            preferencias.setSonido(false);
            Sonidos.sonar(Sonidos.Efecto.CAPTURA);
            preferencias.setSonido(true);
            Sonidos.sonar(Sonidos.Efecto.PASE);
            // The sounds play in turn, so a capture heard in between would come second.
            byte[] primero = OIDO.poll(10, TimeUnit.SECONDS);
            byte[] segundo = OIDO.poll(10, TimeUnit.SECONDS);
            assertNotNull(segundo);
            // Both sounds must be the pass: a capture played while sound was off would arrive
            // second and differ.
            assertArrayEquals(primero, segundo);
        } finally {
            preferencias.borrar();
            // Cleared so later tests get the usual audio defaults.
            System.clearProperty(SourceDataLine.class.getName());
        }
    }

    /** Una salida de audio de prueba que guarda lo que se le escribe. */
    public static final class Altavoz extends MixerProvider {

        /**
         * Anonymous subclass, since the Mixer.Info constructor is protected.
         */
        private static final Mixer.Info INFO = new Mixer.Info("prueba", "", "", "") { };

        @Override
        public Mixer.Info[] getMixerInfo() {
            return new Mixer.Info[] {INFO};
        }

        @Override
        public Mixer getMixer(Mixer.Info info) {
            // The fake mixer accepts any line and sets no limit on how many.
            return falso(Mixer.class, (metodo, args) -> switch (metodo) {
                case "getMixerInfo" -> INFO;
                case "isLineSupported" -> true;
                case "getMaxLines" -> AudioSystem.NOT_SPECIFIED;
                case "getLine" -> falso(SourceDataLine.class, (m, a) -> {
                    if (m.equals("write")) {
                        // write(buffer, offset, length): only the written range is kept, one queue
                        // entry per call.
                        int desde = (Integer) a[1];
                        OIDO.add(Arrays.copyOfRange((byte[]) a[0], desde, desde + (Integer) a[2]));
                        // Reports every byte as written, so the player never waits to write the
                        // rest.
                        return a[2];
                    }
                    return null;
                });
                default -> null;
            });
        }

        /** Un objeto de la interfaz {@code tipo}: responde {@code respuesta}, o el valor por defecto. */
        private static <T> T falso(Class<T> tipo, java.util.function.BiFunction<String, Object[], Object> respuesta) {
            return tipo.cast(Proxy.newProxyInstance(tipo.getClassLoader(), new Class<?>[] {tipo}, (p, m, a) -> {
                Object r = respuesta.apply(m.getName(), a);
                // Null suits objects and void; a primitive return would fail when unboxed, so it
                // gets a zero value instead.
                if (r != null || !m.getReturnType().isPrimitive() || m.getReturnType() == void.class) {
                    return r;
                }
                // false for boolean, 0L for long, 0f for float and int 0 for the rest.
                return m.getReturnType() == boolean.class ? false : m.getReturnType() == long.class ? 0L
                        : m.getReturnType() == float.class ? 0f : 0;
            }));
        }
    }
}
