package es.prireren.go.common.ia;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Red neuronal convolucional del bot, con su motor de inferencia escrito a
 * mano (sin dependencias).
 *
 * <p>Es una <em>resnet</em> con dos cabezas:
 * <ul>
 *   <li><b>política</b>: un valor por casilla, más uno para pasar, sin
 *       normalizar;</li>
 *   <li><b>valor</b>: una estimación, entre -1 y 1, del resultado de la
 *       partida.</li>
 * </ul>
 * Esta clase solo <em>infiere</em>; la red se carga de un fichero binario
 * cuyo formato se describe en el orden de lectura del constructor.
 */
public final class RedNeuronal {

    /** Cabecera del fichero. Va primero, por si alguien apunta al archivo equivocado. */
    public static final String MAGICO = "GORED001";

    /** Nombre del recurso con la red ya entrenada, que va en el classpath. */
    public static final String RECURSO = "/ia/red9.bin";

    /** Canales de la convolución 1×1 de la cabeza de política. */
    private static final int CANALES_POLITICA = 2;

    /**
     * Upper bound on the side length read from the header; the same limit as TableroRapido, so
     * 25×25 = 625 squares at most.
     */
    private static final int MAXIMO_TAMANO = 25;
    /**
     * Upper bound on both body channels and hidden units, so one 3×3 block weight matrix stays at
     * most 9·1024 rows of 1024 floats.
     */
    private static final int MAXIMO_CANALES = 1024;
    /**
     * Upper bound on the residual blocks, far beyond any network this program plays with; it keeps
     * {@code 2 * bloques} from overflowing and the block arrays from exhausting memory.
     */
    private static final int MAXIMO_BLOQUES = 256;

    // --- Dimensiones, tal y como las declara la cabecera ---
    private final int planos;
    private final int tamano;
    private final int casillas;
    private final int bloques;
    private final int canales;
    private final int ocultas;

    // --- Los pesos ---

    /** Vecindades: para cada casilla, las que mira la convolución (-1, fuera del tablero). */
    private final int[][] alrededor;

    /** Convolución de entrada: peso [tap][canal de entrada][canal de salida]. */
    private final float[][] entradaPesos;
    private final float[] entradaSesgo;

    /** Bloques residuales: [2 * bloque], después [2 * bloque + 1]. */
    private final float[][][] bloquePesos;
    private final float[][] bloqueSesgos;

    private final float[] politicaConv, politicaConvSesgo;
    /** Un vector por cada salida (casillas, más el paso). */
    private final float[] politicaLineal;
    private final float[] politicaLinealSesgo;

    private final float[] valorConv, valorConvSesgo;
    private final float[] valorOculta, valorOcultaSesgo;
    private final float[] valorSalida;
    private final float[] valorSalidaSesgo;

    /**
     * The read order below is the file format: magic, five big-endian ints, then big-endian floats
     * in exactly this sequence. Reordering any read breaks every existing network file.
     */
    private RedNeuronal(DataInputStream in) throws IOException {
        byte[] magico = new byte[MAGICO.length()];
        in.readFully(magico);
        if (!MAGICO.equals(new String(magico, StandardCharsets.US_ASCII))) {
            throw new IOException("No es un fichero de red neuronal (falta " + MAGICO + ")");
        }
        planos = in.readInt();
        tamano = in.readInt();
        bloques = in.readInt();
        canales = in.readInt();
        ocultas = in.readInt();

        // Los límites existen porque el fichero manda sobre el espacio que
        // se le reserva: sin ellos, una cabecera podrida pediría
        // megacasillas o canales sin fin, y las matrices que cuelgan de
        // aquí son cuadráticas.
        if (planos != EntradaRed.PLANOS
                || tamano < 2 || tamano > MAXIMO_TAMANO
                || bloques < 0 || bloques > MAXIMO_BLOQUES
                || canales < 1 || canales > MAXIMO_CANALES
                || ocultas < 1 || ocultas > MAXIMO_CANALES) {
            throw new IOException("Cabecera de red no válida: planos " + planos
                + ", tamaño " + tamano + ", bloques " + bloques + ", canales " + canales
                + ", ocultas " + ocultas);
        }
        casillas = tamano * tamano;
        alrededor = calcularAlrededor(tamano);

        // Rows are indexed tap * planos + input plane, 9 taps per input plane, one column per
        // output channel. For example, 10 planes and 64 channels give 90 rows of 64.
        entradaPesos = leerFilas(in, 9 * planos, canales);
        entradaSesgo = leer(in, canales);

        // Each block has two convolutions, so bloques = 0 is valid and gives a network with no
        // residual body.
        bloquePesos = new float[2 * bloques][][];
        bloqueSesgos = new float[2 * bloques][];
        for (int i = 0; i < 2 * bloques; i++) {
            bloquePesos[i] = leerFilas(in, 9 * canales, canales);
            bloqueSesgos[i] = leer(in, canales);
        }

        // Laid out as [input channel][policy channel], the order convolucion1x1 reads with ci *
        // salidas + o.
        politicaConv = leer(in, canales * CANALES_POLITICA);
        politicaConvSesgo = leer(in, CANALES_POLITICA);
        // One row per output (casillas + 1, the last being pass) over the flattened
        // [channel][square] input. On 9×9 this is 82 rows of 162 floats.
        politicaLineal = leer(in, (casillas + 1) * CANALES_POLITICA * casillas);
        politicaLinealSesgo = leer(in, casillas + 1);

        valorConv = leer(in, canales);
        valorConvSesgo = leer(in, 1);
        // Hidden layer rows: ocultas rows, each as long as casillas, because the value convolution
        // has a single output channel.
        valorOculta = leer(in, ocultas * casillas);
        valorOcultaSesgo = leer(in, ocultas);
        valorSalida = leer(in, ocultas);
        valorSalidaSesgo = leer(in, 1);

        // El contrato dice que acaba aquí. Si sobra algo, no es nuestra red
        // (o no se ha escrito entera) y lo mejor es decirlo ahora.
        if (in.read() != -1) {
            throw new IOException("El fichero de la red tiene datos de más");
        }
    }

    /** Lee una red de un flujo en el formato binario descrito arriba. */
    public static RedNeuronal leer(InputStream origen) throws IOException {
        // The stream is not closed here; the caller owns it.
        return new RedNeuronal(new DataInputStream(new BufferedInputStream(origen)));
    }

    /**
     * Reads a network from a file; the file is closed even when reading fails.
     */
    public static RedNeuronal leer(Path fichero) throws IOException {
        try (InputStream in = Files.newInputStream(fichero)) {
            return leer(in);
        }
    }

    /** La red entrenada que acompaña al bot, leída de {@link #RECURSO}. */
    public static RedNeuronal incluida() {
        // The first call loads the resource, and an error then surfaces as UncheckedIOException.
        // Loading is not retried after a failed class initialisation.
        return Incluida.RED;
    }

    /**
     * Guarda la red en su propia clase, y no en un campo estático de esta:
     * así el fichero solo se lee la primera vez que se pide.
     */
    private static final class Incluida {
        /**
         * JVM class initialisation runs this once and thread-safely, on first access to RED.
         */
        private static final RedNeuronal RED = cargar();

        private static RedNeuronal cargar() {
            try (InputStream in = RedNeuronal.class.getResourceAsStream(RECURSO)) {
                if (in == null) {
                    throw new IOException("No está el recurso " + RECURSO);
                }
                return leer(in);
            } catch (IOException e) {
                throw new UncheckedIOException(
                    "No se ha podido cargar la red del nivel Experta", e);
            }
        }
    }

    /**
     * Reads cuantos big-endian floats. A truncated stream ends in EOFException from readFloat.
     */
    private static float[] leer(DataInputStream in, int cuantos) throws IOException {
        float[] datos = new float[cuantos];
        for (int i = 0; i < cuantos; i++) {
            datos[i] = in.readFloat();
        }
        return datos;
    }

    private static float[][] leerFilas(DataInputStream in, int filas, int columnas) throws IOException {
        float[][] datos = new float[filas][];
        for (int f = 0; f < filas; f++) {
            datos[f] = leer(in, columnas);
        }
        return datos;
    }

    /**
     * Para cada casilla, las 9 casillas que mira su convolución, con
     * {@code -1} donde cae fuera del tablero (cero relleno). El índice es
     * {@code (dy + 1) * 3 + (dx + 1)}.
     */
    private static int[][] calcularAlrededor(int tamano) {
        int[][] tabla = new int[tamano * tamano][9];
        for (int y = 0; y < tamano; y++) {
            for (int x = 0; x < tamano; x++) {
                for (int k = 0; k < 9; k++) {
                    // k % 3 - 1 is dx and k / 3 - 1 is dy. For example, k = 0 is the up-left
                    // neighbour and k = 4 is the square itself.
                    int nx = x + k % 3 - 1;
                    int ny = y + k / 3 - 1;
                    boolean dentro = nx >= 0 && ny >= 0 && nx < tamano && ny < tamano;
                    tabla[y * tamano + x][k] = dentro ? ny * tamano + nx : -1;
                }
            }
        }
        return tabla;
    }

    /**
     * Resultado de una evaluación: la política sin máscara ni normalizar, y
     * el valor entre -1 y 1.
     */
    public record Evaluacion(float[] politica, float valor) {
    }

    /**
     * Evalúa una posición. La entrada va por planos: [plano][casilla].
     */
    public Evaluacion evaluar(float[] entrada) {
        // The input must be planes by squares: 10 × 81 = 810 values on 9×9.
        if (entrada.length != planos * casillas) {
            throw new IllegalArgumentException("La entrada debe tener "
                + (planos * casillas) + " valores");
        }
        // El cuerpo trabaja en [casilla][canal], para que el bucle interior
        // de la convolución recorra memoria seguida.
        float[] x = new float[casillas * planos];
        for (int p = 0; p < planos; p++) {
            for (int c = 0; c < casillas; c++) {
                x[c * planos + p] = entrada[p * casillas + c];
            }
        }

        float[] a = new float[casillas * canales];
        convolucion(x, planos, entradaPesos, entradaSesgo, a);
        relu(a);

        float[] b = new float[casillas * canales];
        // b and s are reused by every block to avoid allocating per block. convolucion overwrites
        // every output square, so no clearing is needed.
        float[] s = new float[casillas * canales];
        for (int i = 0; i < bloques; i++) {
            convolucion(a, canales, bloquePesos[2 * i], bloqueSesgos[2 * i], b);
            relu(b);
            convolucion(b, canales, bloquePesos[2 * i + 1], bloqueSesgos[2 * i + 1], s);
            for (int j = 0; j < s.length; j++) {
                // Residual skip followed by ReLU, written in place over a. This is only safe
                // because s was computed from b and not from a.
                a[j] = Math.max(0f, s[j] + a[j]);
            }
        }
        return new Evaluacion(politica(a), valor(a));
    }

    /**
     * Convolución 3×3 con relleno de ceros, sin activación. Las casillas de
     * fuera y las entradas nulas se saltan. El bucle interior recorre los
     * canales de salida, que van seguidos en memoria.
     */
    private void convolucion(float[] entrada, int canalesEntrada, float[][] pesos, float[] sesgo, float[] salida) {
        // Sized by canales, so the output always has canales channels per square whatever the
        // input width.
        float[] acumulador = new float[canales];
        for (int c = 0; c < casillas; c++) {
            System.arraycopy(sesgo, 0, acumulador, 0, canales);
            for (int k = 0; k < 9; k++) {
                int q = alrededor[c][k];
                if (q < 0) {
                    continue;
                }
                int origen = q * canalesEntrada;
                for (int ci = 0; ci < canalesEntrada; ci++) {
                    float v = entrada[origen + ci];
                    // Skipping zeros does not change the sum. It saves work on sparse inputs and
                    // on values already cleared by ReLU.
                    if (v == 0f) {
                        continue;
                    }
                    float[] fila = pesos[k * canalesEntrada + ci];
                    // fila.length equals canales for every weight matrix the constructor reads.
                    for (int co = 0; co < fila.length; co++) {
                        acumulador[co] += v * fila[co];
                    }
                }
            }
            System.arraycopy(acumulador, 0, salida, c * canales, canales);
        }
    }

    private static void relu(float[] datos) {
        for (int i = 0; i < datos.length; i++) {
            if (datos[i] < 0f) {
                datos[i] = 0f;
            }
        }
    }

    /**
     * Convolución 1×1 con ReLU. Devuelve la salida en orden
     * [canal][casilla] para que la capa densa siguiente la lea seguida.
     */
    private float[] convolucion1x1(float[] a, float[] pesos, float[] sesgo, int salidas) {
        float[] r = new float[salidas * casillas];
        for (int c = 0; c < casillas; c++) {
            for (int o = 0; o < salidas; o++) {
                float suma = sesgo[o];
                for (int ci = 0; ci < canales; ci++) {
                    suma += a[c * canales + ci] * pesos[ci * salidas + o];
                }
                // Transposing to [channel][square] matches the row layout of politicaLineal and
                // valorOculta.
                r[o * casillas + c] = Math.max(0f, suma);
            }
        }
        return r;
    }

    /**
     * Dense layer with no activation. Weights are row-major per output, and the output size comes
     * from the bias length.
     */
    private static float[] lineal(float[] entrada, float[] pesos, float[] sesgo) {
        int salidas = sesgo.length;
        float[] r = new float[salidas];
        for (int o = 0; o < salidas; o++) {
            float suma = sesgo[o];
            int fila = o * entrada.length;
            for (int i = 0; i < entrada.length; i++) {
                suma += pesos[fila + i] * entrada[i];
            }
            r[o] = suma;
        }
        return r;
    }

    private float[] politica(float[] a) {
        float[] c = convolucion1x1(a, politicaConv, politicaConvSesgo, CANALES_POLITICA);
        // Raw logits: casillas + 1 values with no mask and no softmax. The last one is pass.
        return lineal(c, politicaLineal, politicaLinealSesgo);
    }

    private float valor(float[] a) {
        float[] c = convolucion1x1(a, valorConv, valorConvSesgo, 1);
        float[] oculta = lineal(c, valorOculta, valorOcultaSesgo);
        relu(oculta);
        // tanh bounds the value to (-1, 1).
        return (float) Math.tanh(lineal(oculta, valorSalida, valorSalidaSesgo)[0]);
    }

    // ---------------------------------------------------------------
    // Acceso a la forma
    // ---------------------------------------------------------------

    public int getTamano() {
        return tamano;
    }

    public int getBloques() {
        return bloques;
    }

    public int getCanales() {
        return canales;
    }
}
