package es.prireren.go.common.ia;

import es.prireren.go.common.model.Board;
import es.prireren.go.common.model.GameState;
import es.prireren.go.common.model.Piedra;
import es.prireren.go.common.model.Point;

import java.util.Arrays;

/**
 * Tablero compacto pensado para buscar y simular.
 *
 * <p>Las casillas son índices {@code y * tamano + x} y los colores enteros
 * ({@link #VACIA}, {@link #NEGRA}, {@link #BLANCA}). Cada cadena es una
 * lista circular ({@code siguiente}) con una raíz que guarda su tamaño y
 * sus pseudolibertades, lo que hace baratas las comprobaciones de
 * legalidad y de captura. Se puede crear a partir de un {@link GameState}.
 */
public final class TableroRapido {

    public static final int VACIA = 0;
    public static final int NEGRA = 1;
    public static final int BLANCA = 2;
    public static final int NINGUNA = -1;

    private final int tamano;
    private final double komi;

    /** Vecindades ortogonales, calculadas una vez por tamaño. */
    private final int[][] vecinos;
    private final int[][] diagonales;

    private final int[] color;
    /** Raíz de la cadena de cada piedra (solo significa si el punto no está vacío). */
    private final int[] raiz;
    /** Lista circular con las piedras de cada cadena. */
    private final int[] siguiente;
    /** Tamaño de la cadena, en la piedra raíz. */
    private final int[] tamanoGrupo;
    /** Pseudolibertades de la cadena, en la piedra raíz. */
    private final int[] pseudo;
    /** Marcas por generación, para no vaciar arrays entre consultas. */
    private final int[] marca;
    private int generacion;

    private int turno = NEGRA;
    private int ko = NINGUNA;
    private int ultima = NINGUNA;
    private int pasesConsecutivos;
    private int capturadasUltima;
    /** Piedras capturadas por cada color (índices VACIA, NEGRA, BLANCA). */
    private final int[] capturas = new int[3];

    public TableroRapido(int tamano, double komi) {
        if (tamano < 2 || tamano > 25) {
            throw new IllegalArgumentException("Tamaño no válido: " + tamano);
        }
        this.tamano = tamano;
        this.komi = komi;
        int n = tamano * tamano;
        this.vecinos = new int[n][];
        this.diagonales = new int[n][];
        for (int c = 0; c < n; c++) {
            this.vecinos[c] = alrededor(c, new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}});
            this.diagonales[c] = alrededor(c, new int[][]{{1, 1}, {1, -1}, {-1, 1}, {-1, -1}});
        }
        this.color = new int[n];
        this.raiz = new int[n];
        this.siguiente = new int[n];
        this.tamanoGrupo = new int[n];
        this.pseudo = new int[n];
        this.marca = new int[n];
    }

    /** Copia completa del estado para una simulación (las vecindades se comparten, son inmutables). */
    private TableroRapido(TableroRapido otro) {
        this.tamano = otro.tamano;
        this.komi = otro.komi;
        this.vecinos = otro.vecinos;
        this.diagonales = otro.diagonales;
        this.color = otro.color.clone();
        this.raiz = otro.raiz.clone();
        this.siguiente = otro.siguiente.clone();
        this.tamanoGrupo = otro.tamanoGrupo.clone();
        this.pseudo = otro.pseudo.clone();
        // Marks are per-copy scratch, so a new zeroed array is enough.
        this.marca = new int[otro.marca.length];
        this.turno = otro.turno;
        this.ko = otro.ko;
        this.ultima = otro.ultima;
        this.pasesConsecutivos = otro.pasesConsecutivos;
        this.capturadasUltima = otro.capturadasUltima;
        System.arraycopy(otro.capturas, 0, this.capturas, 0, 3);
    }

    /**
     * Crea un tablero con las piedras, el komi, el turno, los pases
     * consecutivos y las capturas de una partida.
     */
    public static TableroRapido desde(GameState estado) {
        Board b = estado.getTablero();
        TableroRapido t = new TableroRapido(b.getTamano(), estado.getKomi());
        for (int y = 0; y < b.getTamano(); y++) {
            for (int x = 0; x < b.getTamano(); x++) {
                int c = codigo(b.get(x, y));
                if (c != VACIA) {
                    t.colocar(t.casilla(x, y), c);
                }
            }
        }
        // The ko point is not carried over from GameState, so the ko restriction is lost in the
        // copy.
        t.turno = codigo(estado.getTurno());
        t.pasesConsecutivos = estado.getPasesConsecutivos();
        t.capturas[NEGRA] = estado.getCapturas(Piedra.NEGRA);
        t.capturas[BLANCA] = estado.getCapturas(Piedra.BLANCA);
        return t;
    }

    public TableroRapido copiar() {
        return new TableroRapido(this);
    }

    // =================================================================
    // Reglas
    // =================================================================

    /**
     * ¿Puede el jugador con el turno poner piedra en {@code c}? Ha de estar
     * vacía, no ser el punto de ko y no ser suicidio.
     */
    public boolean esLegal(int c) {
        return esLegal(c, turno);
    }

    public boolean esLegal(int c, int quien) {
        if (color[c] != VACIA) return false;
        // Ko only forbids the player to move. For the other colour the square is not restricted.
        if (c == ko && quien == turno) return false;

        boolean libertadPropia = false;
        for (int v : vecinos[c]) {
            if (color[v] == VACIA) {
                libertadPropia = true;
                break;
            }
        }
        if (libertadPropia) return true;

        // Todo adyacente de color ocupado: o se come a un rival de una sola
        // libertad, o se une a una amiga que sí la tiene, o es suicidio.
        for (int v : vecinos[c]) {
            int r = raiz[v];
            // The new stone takes one pseudo-liberty from this chain per contact. For example,
            // pseudo 2 with 2 contacts means the chain would run out.
            int contactosGrupo = contactos(c, r);
            int libertadesGrupo = pseudo[r];
            if (color[v] == quien) {
                // A friendly chain keeps at least one liberty after joining, so the move is not
                // suicide.
                if (libertadesGrupo > contactosGrupo) return true;
            } else {
                // An enemy chain runs out of liberties, so it is captured and the move frees its
                // own liberty.
                if (libertadesGrupo == contactosGrupo) return true;
            }
        }
        return false;
    }

    /** Cuántas veces toca el grupo {@code r} con la piedra que va a poner en {@code c}. */
    private int contactos(int c, int r) {
        int n = 0;
        for (int v : vecinos[c]) {
            if (color[v] != VACIA && raiz[v] == r) n++;
        }
        return n;
    }

    /**
     * Juega. Devuelve {@code false} si no era legal (el tablero queda
     * intacto y nada cambia).
     */
    public boolean jugar(int c) {
        if (!esLegal(c)) return false;

        int quien = turno;
        int rival = opuesto(quien);
        // Captures come after placing: enemy chains reach pseudo 0 only once this stone has taken
        // their last liberty.
        colocar(c, quien);

        int capturadas = 0;
        int ultimaCapturada = NINGUNA;
        for (int v : vecinos[c]) {
            // pseudo 0 means no empty neighbour at all, because pseudo-liberties count every
            // stone–empty contact.
            if (color[v] == rival && pseudo[raiz[v]] == 0) {
                ultimaCapturada = v;
                capturadas += quitarGrupo(raiz[v]);
            }
        }

        int r = raiz[c];    // la unión con cadenas amigas pudo cambiarla
        // Ko: se ha capturado una sola piedra y la nueva queda sola con una libertad.
        ko = (capturadas == 1 && tamanoGrupo[r] == 1 && pseudo[r] == 1) ? ultimaCapturada : NINGUNA;

        capturas[quien] += capturadas;
        capturadasUltima = capturadas;
        ultima = c;
        pasesConsecutivos = 0;
        turno = rival;
        return true;
    }

    public void pasar() {
        ko = NINGUNA;
        ultima = NINGUNA;
        capturadasUltima = 0;
        pasesConsecutivos++;
        turno = opuesto(turno);
    }

    /**
     * Pone la piedra sin capturar: cuenta sus pseudolibertades, quita una a
     * cada cadena vecina y la une con las amigas.
     */
    private void colocar(int c, int quien) {
        color[c] = quien;
        raiz[c] = c;
        siguiente[c] = c;
        tamanoGrupo[c] = 1;
        pseudo[c] = 0;
        for (int v : vecinos[c]) {
            if (color[v] == VACIA) {
                pseudo[c]++;
            } else {
                // Every adjacent chain, friend or enemy, loses this contact. Duplicate chains lose
                // one per contact.
                pseudo[raiz[v]]--;
            }
        }
        for (int v : vecinos[c]) {
            if (color[v] == quien && raiz[v] != raiz[c]) {
                unir(raiz[c], raiz[v]);
            }
        }
    }

    /** Une cadena {@code b} sobre {@code a} (el grande absorbe). Ambas raíces. */
    private void unir(int a, int b) {
        if (tamanoGrupo[a] < tamanoGrupo[b]) {
            // The smaller chain is relabelled, so a stone changes root O(log n) times.
            int t = a; a = b; b = t;
        }
        // Enlazar las listas circulares.
        int s = b;
        do {
            raiz[s] = a;
            s = siguiente[s];
        } while (s != b);
        int t = siguiente[a];
        // Swapping the successors of a and b splices two cycles into one.
        siguiente[a] = siguiente[b];
        siguiente[b] = t;

        tamanoGrupo[a] += tamanoGrupo[b];
        // Son pseudolibertades: un vacío que toca varias piedras cuenta varias veces.
        pseudo[a] += pseudo[b];
    }

    /** Quita la cadena entera y devuelve a las vecinas sus pseudolibertades. Devuelve el tamaño. */
    private int quitarGrupo(int r) {
        int n = 0;
        int s = r;
        do {
            color[s] = VACIA;
            n++;
            s = siguiente[s];
        } while (s != r);
        // The second pass starts with every stone already empty. Each captured stone gives a
        // liberty back to the chains touching it, once per contact, including chains that are not
        // neighbours of c.
        do {
            for (int v : vecinos[s]) {
                if (color[v] != VACIA) {
                    pseudo[raiz[v]]++;
                }
            }
            s = siguiente[s];
        } while (s != r);
        return n;
    }

    // =================================================================
    // Consultas
    // =================================================================

    /**
     * Libertades reales de la cadena de {@code c}, contadas hasta
     * {@code maximo} (0 si la casilla está vacía).
     */
    public int libertades(int c, int maximo) {
        if (color[c] == VACIA) return 0;
        generacion++;
        int n = 0;
        int r = raiz[c];
        int s = r;
        do {
            for (int v : vecinos[s]) {
                if (color[v] == VACIA && marca[v] != generacion) {
                    marca[v] = generacion;
                    n++;
                    // Stops early at maximo, so the result is min(real, maximo).
                    if (n >= maximo) return n;
                }
            }
            s = siguiente[s];
        } while (s != r);
        return n;
    }

    /** Una libertad cualquiera de la cadena de {@code c}, o {@link #NINGUNA} si no tiene o está vacía. */
    public int libertadDe(int c) {
        if (color[c] == VACIA) return NINGUNA;
        int r = raiz[c];
        int s = r;
        do {
            for (int v : vecinos[s]) {
                if (color[v] == VACIA) return v;
            }
            s = siguiente[s];
        } while (s != r);
        return NINGUNA;
    }

    /**
     * ¿Es el punto un ojo de {@code quien}? Todos los vecinos son suyos y,
     * de las diagonales, ninguna es rival en el borde, o como mucho una en
     * el interior.
     */
    public boolean esOjo(int c, int quien) {
        if (color[c] != VACIA) return false;
        for (int v : vecinos[c]) {
            if (color[v] != quien) return false;
        }
        int falsas = 0;
        int total = diagonales[c].length;
        for (int d : diagonales[c]) {
            if (color[d] == opuesto(quien)) falsas++;
        }
        // Squares with fewer than four diagonals are on the edge or in a corner, where one enemy
        // diagonal already makes the eye false.
        return total < 4 ? falsas == 0 : falsas <= 1;
    }

    /**
     * Asigna a cada casilla su propietario: las piedras, su color; cada
     * región vacía, el color que la rodea, o {@link #VACIA} si toca a ambos
     * o a ninguno.
     */
    public void propietarios(int[] destino) {
        generacion++;
        // A FIFO queue: a BFS over each empty region.
        int[] cola = new int[color.length];
        for (int c = 0; c < color.length; c++) {
            if (color[c] != VACIA) {
                destino[c] = color[c];
                continue;
            }
            if (marca[c] == generacion) continue;
            // Visitar toda la región vacía y de paso saber qué colores toca
            // su frontera.
            int inicio = 0, fin = 0;
            boolean tocaNegra = false, tocaBlanca = false;
            cola[fin++] = c;
            marca[c] = generacion;
            while (inicio < fin) {
                int actual = cola[inicio++];
                for (int v : vecinos[actual]) {
                    if (color[v] == VACIA) {
                        if (marca[v] != generacion) {
                            marca[v] = generacion;
                            cola[fin++] = v;
                        }
                    } else if (color[v] == NEGRA) {
                        tocaNegra = true;
                    } else {
                        tocaBlanca = true;
                    }
                }
            }
            // Touching both colours, or none (an empty board), gives no owner.
            int dueno = (tocaNegra == tocaBlanca) ? VACIA : (tocaNegra ? NEGRA : BLANCA);
            for (int i = 0; i < fin; i++) {
                destino[cola[i]] = dueno;
            }
        }
    }

    /** Puntos de área de un color: sus piedras más su territorio. */
    public int area(int quien) {
        int[] dueno = new int[color.length];
        propietarios(dueno);
        int puntos = 0;
        for (int d : dueno) {
            if (d == quien) puntos++;
        }
        return puntos;
    }

    /** Marcador desde el punto de vista de negras (positivo, gana negra). */
    public double resultado() {
        return area(NEGRA) - area(BLANCA) - komi;
    }

    // =================================================================
    // Utilidades
    // =================================================================

    private int[] alrededor(int c, int[][] desplazamientos) {
        int x = c % tamano;
        int y = c / tamano;
        int[] lista = new int[4];
        int n = 0;
        for (int[] d : desplazamientos) {
            int nx = x + d[0];
            int ny = y + d[1];
            if (nx >= 0 && ny >= 0 && nx < tamano && ny < tamano) {
                lista[n++] = casilla(nx, ny);
            }
        }
        return Arrays.copyOf(lista, n);
    }

    public int casilla(int x, int y) {
        return y * tamano + x;
    }

    public Point punto(int c) {
        return new Point(c % tamano, c / tamano);
    }

    public static int codigo(Piedra p) {
        return switch (p) {
            case NEGRA -> NEGRA;
            case BLANCA -> BLANCA;
            case VACIA -> VACIA;
        };
    }

    public static Piedra piedra(int codigo) {
        return switch (codigo) {
            case NEGRA -> Piedra.NEGRA;
            case BLANCA -> Piedra.BLANCA;
            default -> Piedra.VACIA;
        };
    }

    public static int opuesto(int quien) {
        // Swaps NEGRA (1) and BLANCA (2). Applied to VACIA (0) it gives 3, which is not a valid
        // colour.
        return 3 - quien;
    }

    // =================================================================
    // Accesores
    // =================================================================

    public int getTamano() {
        return tamano;
    }

    public int getCasillas() {
        return color.length;
    }

    public double getKomi() {
        return komi;
    }

    public int get(int c) {
        return color[c];
    }

    public int getTurno() {
        return turno;
    }

    public int getKo() {
        return ko;
    }

    public int getUltima() {
        return ultima;
    }

    public int getPasesConsecutivos() {
        return pasesConsecutivos;
    }

    public int getCapturadasUltima() {
        return capturadasUltima;
    }

    public int getCapturas(int quien) {
        return capturas[quien];
    }

    /** Tamaño de la cadena a la que pertenece el punto (0 si está vacío). */
    public int tamanoDe(int c) {
        return color[c] == VACIA ? 0 : tamanoGrupo[raiz[c]];
    }

    /** Vecinos ortogonales de la casilla, ya en forma de índices de casilla. */
    public int[] getVecinos(int c) {
        return vecinos[c];
    }

    /** Vecinos diagonales de la casilla. */
    public int[] getDiagonales(int c) {
        return diagonales[c];
    }
}
