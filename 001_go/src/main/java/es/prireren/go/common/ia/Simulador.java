package es.prireren.go.common.ia;

import java.util.Random;

/**
 * Simulaciones ligeras sobre un {@link TableroRapido}.
 *
 * <p>La política de juego es simple a propósito: si la cadena de la última
 * piedra jugada se ha quedado con una sola libertad, se captura; si no, se
 * salva una cadena propia vecina en atari; si no, cualquier jugada legal al
 * azar que no llene un ojo propio.
 */
final class Simulador {

    private final Random azar;
    private final int[] libres;

    Simulador(Random azar, int casillas) {
        this.azar = azar;
        this.libres = new int[casillas];
    }

    /**
     * Juega hasta que pasen los dos (o hasta el doble de casillas en
     * jugadas). Si se le pasa un registro apunta las jugadas, y si se le
     * pasa {@code dueno} deja en él los propietarios. Devuelve el ganador.
     */
    int simular(TableroRapido t, Registro registro, int[] dueno) {
        // A hard cap of twice the squares in moves, so a game that cycles through captures still
        // ends.
        int maximo = t.getCasillas() * 2;
        int pases = 0;
        for (int i = 0; i < maximo && pases < 2; i++) {
            int quien = t.getTurno();
            int c = elegir(t);
            if (c == TableroRapido.NINGUNA) {
                t.pasar();
                pases++;
            } else {
                t.jugar(c);
                pases = 0;
                if (registro != null) {
                    // quien is read before jugar, since jugar flips the turn.
                    registro.anadir(c, quien);
                }
            }
        }
        if (dueno != null) {
            t.propietarios(dueno);
        }
        // The result comes from area scoring with komi. A tie (possible with an integer komi)
        // returns VACIA.
        return ganador(t);
    }

    static int ganador(TableroRapido t) {
        double resultado = t.resultado();
        if (resultado > 0) return TableroRapido.NEGRA;
        return resultado < 0 ? TableroRapido.BLANCA : TableroRapido.VACIA;
    }

    private int elegir(TableroRapido t) {
        int yo = t.getTurno();
        int ultima = t.getUltima();
        if (ultima != TableroRapido.NINGUNA) {
            // Si la última jugada del rival ha dejado su cadena con una
            // sola libertad, la capturamos.
            if (t.libertades(ultima, 2) == 1) {
                int libertad = t.libertadDe(ultima);
                if (t.esLegal(libertad)) return libertad;
            }
            // Si no, salvar una cadena propia vecina que esté en atari
            // (sin llenar un ojo propio).
            for (int v : t.getVecinos(ultima)) {
                // Friendly chains next to the last stone with exactly one liberty; the first legal
                // rescue wins.
                if (t.get(v) != yo || t.libertades(v, 2) != 1) continue;
                int libertad = t.libertadDe(v);
                if (t.esLegal(libertad) && !t.esOjo(libertad, yo)) return libertad;
            }
        }
        // Mezclamos los libres con un Fisher-Yates parcial y tomamos el
        // primero legal que no sea un ojo propio.
        int n = 0;
        for (int c = 0; c < t.getCasillas(); c++) {
            if (t.get(c) == TableroRapido.VACIA) libres[n++] = c;
        }
        while (n > 0) {
            int i = azar.nextInt(n);
            int c = libres[i];
            // Partial Fisher-Yates: the chosen square is replaced by the last one and n shrinks,
            // so each empty square is tried at most once.
            libres[i] = libres[--n];
            if (!t.esOjo(c, yo) && t.esLegal(c)) return c;
        }
        // Only when no empty square is legal and non-eye; the caller treats this as a pass.
        return TableroRapido.NINGUNA;
    }

    /**
     * Registro de la secuencia de una simulación.
     */
    static final class Registro {
        private final int[] casillas;
        private final int[] colores;
        private int tamano;

        Registro(int capacidad) {
            this.casillas = new int[capacidad];
            this.colores = new int[capacidad];
        }

        void anadir(int casilla, int color) {
            // Moves past capacity are silently dropped, so getTamano never exceeds the capacity.
            if (tamano < casillas.length) {
                casillas[tamano] = casilla;
                colores[tamano] = color;
                tamano++;
            }
        }

        void vaciar() {
            tamano = 0;
        }

        int getTamano() {
            return tamano;
        }

        int getCasilla(int i) {
            return casillas[i];
        }

        int getColor(int i) {
            return colores[i];
        }
    }
}
