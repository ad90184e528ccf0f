/*
 * Keeps a square grid of stones indexed as [x][y], all empty at first, and a 64-bit hash that is
 * the XOR of Zobrist.valor for every occupied cell. The hash is updated step by step inside set,
 * which is package-private, so the cells and the hash can only change together. copia gives an
 * independent grid with the same hash. grupo flood-fills from one stone, collecting its connected
 * same-colour stones and their empty neighbours as liberties, using vecinos to stay on the board.
 */
package es.prireren.go.common.model;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Board {
    private final int tamano;
    private final Piedra[][] casillas;
    private long hash;

    public Board(int tamano) {
        // Only sizes 2 to 19 are accepted; for example 9 passes and 20 throws.
        if (tamano < 2 || tamano > 19) {
            throw new IllegalArgumentException("Tamaño de tablero no válido: " + tamano);
        }
        this.tamano = tamano;
        this.casillas = new Piedra[tamano][tamano];
        for (Piedra[] columna : casillas) {
            Arrays.fill(columna, Piedra.VACIA);
        }
        // An empty board hashes to 0 because only occupied cells add a value to the XOR.
        this.hash = 0;
    }

    private Board(Board otro) {
        this.tamano = otro.tamano;
        this.casillas = new Piedra[tamano][];
        for (int x = 0; x < tamano; x++) {
            // Each column is cloned, so a stone placed on the copy leaves this board unchanged.
            this.casillas[x] = otro.casillas[x].clone();
        }
        this.hash = otro.hash;
    }

    public Board copia() {
        return new Board(this);
    }

    public boolean dentro(Point p) {
        return p.getX() >= 0 && p.getX() < tamano && p.getY() >= 0 && p.getY() < tamano;
    }

    public Piedra get(Point p) {
        // There is no bounds check here, so a point off the board throws
        // ArrayIndexOutOfBoundsException; callers use dentro first.
        return casillas[p.getX()][p.getY()];
    }

    public Piedra get(int x, int y) {
        return casillas[x][y];
    }

    void set(Point p, Piedra nueva) {
        Piedra anterior = casillas[p.getX()][p.getY()];
        // The old stone's value is XORed out before the new one is XORed in. Setting a cell to the
        // colour it already has therefore leaves the hash unchanged.
        if (anterior != Piedra.VACIA) {
            hash ^= Zobrist.valor(p.getX(), p.getY(), anterior);
        }
        if (nueva != Piedra.VACIA) {
            hash ^= Zobrist.valor(p.getX(), p.getY(), nueva);
        }
        casillas[p.getX()][p.getY()] = nueva;
    }

    /**
     * Returns only points on the board: 2 for a corner, 3 on an edge and 4 inside.
     */
    public List<Point> vecinos(Point p) {
        List<Point> v = new ArrayList<>(4);
        int x = p.getX();
        int y = p.getY();
        if (x > 0) {
            v.add(new Point(x - 1, y));
        }
        if (x < tamano - 1) {
            v.add(new Point(x + 1, y));
        }
        if (y > 0) {
            v.add(new Point(x, y - 1));
        }
        if (y < tamano - 1) {
            v.add(new Point(x, y + 1));
        }
        return v;
    }

    public Group grupo(Point inicio) {
        Piedra color = get(inicio);
        if (color == Piedra.VACIA) {
            throw new IllegalArgumentException("No hay ninguna piedra en " + inicio);
        }
        Set<Point> piedras = new HashSet<>();
        Set<Point> libertades = new HashSet<>();
        Deque<Point> pendientes = new ArrayDeque<>();
        piedras.add(inicio);
        pendientes.add(inicio);
        while (!pendientes.isEmpty()) {
            Point actual = pendientes.poll();
            for (Point v : vecinos(actual)) {
                Piedra c = get(v);
                if (c == Piedra.VACIA) {
                    libertades.add(v);
                } else if (c == color && piedras.add(v)) {
                    pendientes.add(v);
                }
            }
        }
        return new Group(color, piedras, libertades);
    }

    /** El tablero como diagrama de texto. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The outer loop runs over y, so each printed line is one row with x growing to the right.
        for (int y = 0; y < tamano; y++) {
            for (int x = 0; x < tamano; x++) {
                sb.append(switch (casillas[x][y]) {
                    case NEGRA -> 'X';
                    case BLANCA -> 'O';
                    case VACIA -> '.';
                });
                if (x < tamano - 1) {
                    sb.append(' ');
                }
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    public int getTamano() {
        return tamano;
    }

    public long getHash() {
        return hash;
    }
}
