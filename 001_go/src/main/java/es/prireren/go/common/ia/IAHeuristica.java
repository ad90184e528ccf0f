/*
 * Picks a move by one-ply scoring on a TableroRapido copy of the state, played for the side to
 * move. Each legal point that is not its own eye is valued for captures, saving groups in atari,
 * self-atari, giving atari, enclosed areas, opening line and contact, plus random noise. The
 * highest value that GoRules also accepts is played. The player passes when the rival has just
 * passed and the signed score favours it, or when no candidate reaches UMBRAL_PASAR. Zonas, built
 * once per decision, supplies the opening flag and which small empty regions a single color
 * encloses.
 */
package es.prireren.go.common.ia;

import es.prireren.go.common.model.GameState;
import es.prireren.go.common.model.GoRules;
import es.prireren.go.common.model.Point;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Random;

public final class IAHeuristica implements JugadorIA {

    /**
     * CAPTURA, SALVAR, AUTOATARI and DAR_ATARI are multiplied by stone counts in valorar.
     */
    private static final double CAPTURA = 10.0;
    private static final double SALVAR = 8.0;
    private static final double AUTOATARI = -12.0;
    private static final double DAR_ATARI = 3.0;
    private static final double ZONA_PROPIA = -3.0;
    private static final double ZONA_RIVAL = -4.0;
    private static final double CONTACTO = 0.3;
    /**
     * Each candidate gets up to 0.5 of uniform noise, which breaks ties and varies play.
     */
    private static final double RUIDO = 0.5;
    /**
     * A candidate valued below this is never played, so if the best one falls short the player
     * passes.
     */
    private static final double UMBRAL_PASAR = -0.5;

    private final Random azar;

    public IAHeuristica() {
        this(new Random());
    }

    public IAHeuristica(Random azar) {
        this.azar = azar;
    }

    @Override
    public Optional<Point> decidir(GameState estado, long tiempoMs) {
        TableroRapido t = TableroRapido.desde(estado);
        int yo = t.getTurno();

        // Si el rival acaba de pasar y vamos ganando, pasar cierra la partida.
        double ventaja = yo == TableroRapido.NEGRA ? t.resultado() : -t.resultado();
        if (estado.getPasesConsecutivos() == 1 && ventaja > 0) {
            return Optional.empty();
        }

        Zonas zonas = new Zonas(t);
        List<Candidata> candidatas = new ArrayList<>();
        for (int c = 0; c < t.getCasillas(); c++) {
            if (t.esLegal(c) && !t.esOjo(c, yo)) {
                // Noise is added once here, so both the sort and the threshold see the noisy
                // value.
                candidatas.add(new Candidata(c, valorar(t, c, yo, zonas) + azar.nextDouble() * RUIDO));
            }
        }
        candidatas.sort(Comparator.comparingDouble(Candidata::getValor).reversed());
        // Values only decrease along the list, so reaching the threshold ends the search; the
        // first GoRules-legal point wins.
        for (Candidata cand : candidatas) {
            if (cand.getValor() < UMBRAL_PASAR) {
                break;
            }
            Point p = t.punto(cand.getCasilla());
            if (GoRules.esLegal(estado, estado.getTurno(), p)) {
                return Optional.of(p);
            }
        }
        return Optional.empty();
    }

    /**
     * Simulates c on a copy, so t itself is never changed.
     */
    double valorar(TableroRapido t, int c, int yo, Zonas zonas) {
        int rival = TableroRapido.opuesto(yo);
        double valor = 0;

        // Piedras propias vecinas que están en atari antes de jugar
        int enPeligro = 0;
        // A group touching c on two sides is counted twice.
        for (int v : t.getVecinos(c)) {
            if (t.get(v) == yo && t.libertades(v, 2) == 1) {
                enPeligro += t.tamanoDe(v);
            }
        }

        TableroRapido despues = t.copiar();
        despues.jugar(c);
        int capturadas = despues.getCapturadasUltima();
        int libertades = despues.libertades(c, 3);
        valor += CAPTURA * capturadas;
        // Saving only counts when the resulting group keeps at least two liberties.
        if (enPeligro > 0 && libertades >= 2) {
            valor += SALVAR * enPeligro;
        }
        // A resulting group with one liberty costs 12 per stone, so a 3-stone self-atari scores
        // -36; if the move captured, the cost is only -1.
        if (libertades == 1) {
            valor += capturadas > 0 ? -1.0 : AUTOATARI * despues.tamanoDe(c);
        } else {
            // Only moves not left in atari earn the atari bonus, and a rival group touched twice
            // earns it twice.
            for (int v : despues.getVecinos(c)) {
                if (despues.get(v) == rival && despues.libertades(v, 2) == 1) {
                    valor += DAR_ATARI * despues.tamanoDe(v);
                }
            }
        }

        // Playing inside an enclosed area is penalised, more inside the rival's than inside one's
        // own.
        int dueno = zonas.getDuenoCerrado(c);
        if (dueno == yo) {
            valor += ZONA_PROPIA;
        } else if (dueno == rival) {
            valor += ZONA_RIVAL;
        }
        if (zonas.esApertura()) {
            valor += valorApertura(t, c);
        }
        // Contact is counted on the board before the move, adding 0.3 per occupied neighbour of
        // either color.
        for (int v : t.getVecinos(c)) {
            if (t.get(v) != TableroRapido.VACIA) {
                valor += CONTACTO;
            }
        }
        return valor;
    }

    /** Premia las líneas tercera y cuarta durante la apertura. */
    private static double valorApertura(TableroRapido t, int c) {
        int n = t.getTamano();
        Point p = t.punto(c);
        // linea is the distance to the nearest edge, so on 19x19 the point (3,10) has linea 3, the
        // fourth line, and gets 2.0.
        int linea = Math.min(Math.min(p.getX(), p.getY()), Math.min(n - 1 - p.getX(), n - 1 - p.getY()));
        return switch (linea) {
            case 0 -> -4.0;
            case 1 -> -1.0;
            case 2, 3 -> 2.0;
            default -> 1.0;
        };
    }

    @Override
    public String getNombre() {
        return "F\u00e1cil";
    }

    /**
     * A cell index paired with its noisy value, used only for sorting.
     */
    private static final class Candidata {
        private final int casilla;
        private final double valor;

        private Candidata(int casilla, double valor) {
            this.casilla = casilla;
            this.valor = valor;
        }

        private int getCasilla() {
            return casilla;
        }

        private double getValor() {
            return valor;
        }
    }

    /**
     * Computed from the position before any candidate move.
     */
    static final class Zonas {
        private final int[] dueno;
        private final boolean apertura;

        Zonas(TableroRapido t) {
            int casillas = t.getCasillas();
            int piedras = 0;
            for (int c = 0; c < casillas; c++) {
                if (t.get(c) != TableroRapido.VACIA) {
                    piedras++;
                }
            }
            // With integer division, 19x19 counts as the opening while fewer than 72 stones are on
            // the board.
            this.apertura = piedras < casillas / 5;
            this.dueno = new int[casillas];
            // Enclosure is only assigned from a third of the cells onward, which is 120 stones on
            // 19x19.
            boolean avanzada = piedras >= casillas / 3;
            boolean[] visto = new boolean[casillas];
            // A stack the size of the board suffices because visto lets each empty cell be pushed
            // at most once.
            int[] pila = new int[casillas];
            for (int c = 0; c < casillas; c++) {
                if (t.get(c) == TableroRapido.VACIA && !visto[c]) {
                    List<Integer> hueco = new ArrayList<>();
                    boolean tocaNegra = false;
                    boolean tocaBlanca = false;
                    int cima = 0;
                    pila[cima++] = c;
                    visto[c] = true;
                    while (cima > 0) {
                        int h = pila[--cima];
                        hueco.add(h);
                        for (int v : t.getVecinos(h)) {
                            int col = t.get(v);
                            if (col == TableroRapido.VACIA && !visto[v]) {
                                visto[v] = true;
                                pila[cima++] = v;
                            } else if (col == TableroRapido.NEGRA) {
                                tocaNegra = true;
                            } else if (col == TableroRapido.BLANCA) {
                                tocaBlanca = true;
                            }
                        }
                    }
                    // Un hueco pequeño que solo toca un color cuenta como cerrado por ese color
                    int color = TableroRapido.VACIA;
                    // Integer limits allow up to 36 cells on 19x19 and 8 on 9x9; regions touching
                    // both colors or neither stay VACIA.
                    if (avanzada && hueco.size() <= casillas / 10
                            && tocaNegra != tocaBlanca) {
                        color = tocaNegra ? TableroRapido.NEGRA : TableroRapido.BLANCA;
                    }
                    for (int h : hueco) {
                        dueno[h] = color;
                    }
                }
            }
        }

        int getDuenoCerrado(int c) {
            return dueno[c];
        }

        boolean esApertura() {
            return apertura;
        }
    }
}
