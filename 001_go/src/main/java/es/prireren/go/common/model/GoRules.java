package es.prireren.go.common.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Motor de reglas del Go: capturas, suicidio y ko.
 *
 * <p>Es <b>sin estado</b> (solo métodos {@code static}): toda la partida vive en el
 * {@link GameState}; esta clase solo decide qué está permitido, aplica cada jugada legal
 * y cierra la partida. Una jugada ilegal no lanza: se devuelve como rechazo en un
 * {@link ResultadoJugada}, y el estado queda sin tocar.</p>
 *
 * <p><b>Libertades:</b> las libertades son las casillas vacías adyacentes al grupo. Tras
 * colocar una piedra se resuelven primero las capturas de los grupos rivales vecinos y,
 * después, el suicidio: si el grupo de la piedra recién colocada sigue sin libertades, la
 * jugada no está permitida. El orden importa, porque capturar puede dar libertades a la
 * piedra recién colocada.</p>
 *
 * <p><b>Repetición (ko):</b> el tablero de la jugada candidata se compara con las posiciones
 * anteriores ({@link GameState#posicionRepetida}); si coincide, la jugada queda rechazada.
 * <b>Turnos:</b> cada jugada recibe el color de quien mueve y lo contrasta con
 * {@link GameState#getTurno()}, de modo que nadie mueve fuera de turno.</p>
 */
public final class GoRules {

    private GoRules() {
        // Utilidad sin estado: no se instancia.
    }

    /**
     * Intenta jugar una piedra del color indicado en la casilla pedida. Si la jugada es
     * legal, <b>muta</b> el {@code estado} (cambia el tablero, registra el turno y levanta
     * las piedras capturadas) y devuelve un resultado
     * {@link ResultadoJugada.Tipo#OK} con las capturas. Si no, no modifica el {@code estado}
     * y devuelve el motivo del rechazo.
     *
     * @param estado la partida a la que se añade la jugada
     * @param color el color del jugador que mueve
     * @param p la casilla donde coloca la piedra
     * @return {@link ResultadoJugada.Tipo#OK} con las capturas si la jugada es legal; si no, el motivo del rechazo
     */
    public static ResultadoJugada jugar(GameState estado, Piedra color, Point p) {
        // simular never touches the state, so every rejection leaves the game exactly as it was;
        // only the line below mutates it.
        Simulacion s = simular(estado, color, p);
        if (s.tipo != ResultadoJugada.Tipo.OK) {
            return ResultadoJugada.error(s.tipo);
        }
        // The board stored is the simulated copy, which already has the captured stones removed,
        // so the state does not need to remove them again.
        estado.registrarJugada(s.tablero, p, s.capturadas.size());
        return ResultadoJugada.ok(s.capturadas);
    }

    /**
     * Indica si la jugada del color pedido en esa casilla sería legal, sin modificar el
     * estado.
     *
     * @param estado la partida sobre la que se simula la jugada
     * @param color el color del jugador que mueve
     * @param p la casilla propuesta
     * @return {@code true} si la jugada no viola ninguna regla
     */
    public static boolean esLegal(GameState estado, Piedra color, Point p) {
        // This runs the same full simulation as jugar, including the ko check, so it costs as much
        // as a real move.
        return simular(estado, color, p).tipo == ResultadoJugada.Tipo.OK;
    }

    /**
     * Pasa el turno de {@code color} sin colocar nada. Solo puede pasar quien está en turno,
     * y solo con la partida en juego.
     *
     * @param estado la partida en curso
     * @param color el color del jugador que pasa
     * @return {@link ResultadoJugada.Tipo#OK} si el pase es válido, {@link ResultadoJugada.Tipo#PARTIDA_NO_EN_JUEGO}
     *     si la partida no está en juego, {@link ResultadoJugada.Tipo#NO_ES_TU_TURNO} fuera de turno
     */
    public static ResultadoJugada pasar(GameState estado, Piedra color) {
        if (estado.getFase() != GameState.Fase.JUGANDO) {
            return ResultadoJugada.error(ResultadoJugada.Tipo.PARTIDA_NO_EN_JUEGO);
        }
        // Passing with VACIA also lands here, since VACIA is never the turn of a game in play.
        if (color != estado.getTurno()) {
            return ResultadoJugada.error(ResultadoJugada.Tipo.NO_ES_TU_TURNO);
        }
        estado.registrarPase();
        return ResultadoJugada.ok(List.of());
    }

    /**
     * El jugador indicado abandona y da por ganador al <u>otro</u>, sin contar territorio.
     * No exige turno (se puede abandonar también en el del rival), pero sí que la partida
     * no haya terminado.
     *
     * @param estado la partida en curso
     * @param color el color del jugador que abandona
     * @return {@link ResultadoJugada.Tipo#OK} si el abandono se aplicó, {@link ResultadoJugada.Tipo#PARTIDA_NO_EN_JUEGO}
     *     si la partida ya acabó, {@link ResultadoJugada.Tipo#NO_ES_TU_TURNO} si el color es vacío
     */
    public static ResultadoJugada abandonar(GameState estado, Piedra color) {
        // Unlike pasar, this accepts both JUGANDO and RECUENTO, so a player can resign during
        // counting.
        if (estado.getFase() == GameState.Fase.TERMINADA) {
            return ResultadoJugada.error(ResultadoJugada.Tipo.PARTIDA_NO_EN_JUEGO);
        }
        if (color == Piedra.VACIA) {
            return ResultadoJugada.error(ResultadoJugada.Tipo.NO_ES_TU_TURNO);
        }
        // The winner is the opposite colour of the one that resigns, which is why VACIA is
        // rejected just above.
        estado.terminar(color.opuesta());
        return ResultadoJugada.ok(List.of());
    }

    /**
     * Cierra una partida en recuento: quita las piedras {@code muertas}, puntúa y declara
     * al ganador.
     *
     * <p>No es una jugada: no pasa por la validación de turno.</p>
     *
     * @param estado la partida, en fase {@link GameState.Fase#RECUENTO}
     * @param muertas las piedras que se han acordado como muertas
     * @return la puntuación con la que se cerró; su {@link Score#getGanador()}
     *     quedó registrado en el estado
     * @throws IllegalStateException si la partida no está en fase de recuento
     */
    public static Score finalizarRecuento(GameState estado, Set<Point> muertas) {
        if (estado.getFase() != GameState.Fase.RECUENTO) {
            throw new IllegalStateException("La partida no está en fase de recuento");
        }
        // The score is computed on a copy of the board, so the dead stones stay on the stored
        // board even after the game ends.
        Score puntuacion = ScoreCalculator.calcular(estado.getTablero(), muertas, estado.getKomi());
        // On a tie the winner passed on is VACIA.
        estado.terminar(puntuacion.getGanador());
        return puntuacion;
    }

    /**
     * Devuelve una partida en recuento a la fase de juego.
     *
     * @param estado la partida en recuento
     * @return {@link ResultadoJugada.Tipo#OK} si se reanudó; {@link ResultadoJugada.Tipo#PARTIDA_NO_EN_JUEGO}
     *     si no estaba en recuento
     */
    public static ResultadoJugada reanudar(GameState estado) {
        if (estado.getFase() != GameState.Fase.RECUENTO) {
            return ResultadoJugada.error(ResultadoJugada.Tipo.PARTIDA_NO_EN_JUEGO);
        }
        estado.reanudar();
        return ResultadoJugada.ok(List.of());
    }

    /**
     * Evalúa la jugada sobre una <b>copia</b> del tablero, sin tocar el estado: coloca la
     * piedra y resuelve las capturas; el resultado solo se aplica cuando {@code jugar}
     * lo confirma. Las comprobaciones van de barato a caro: la partida debe estar en juego,
     * debe mover quien toca, la casilla tiene que existir y estar libre; solo entonces se
     * comprueban las capturas, el suicidio y el ko.
     *
     * <p>En el tablero resultante se resuelven primero las capturas y después el suicidio;
     * luego se comprueba el ko contra el hash de la posición.</p>
     *
     * @param estado la partida sobre la que se simula
     * @param color el color del jugador que mueve
     * @param p la casilla de la jugada
     * @return el resultado con el tablero nuevo y las capturas si {@link ResultadoJugada.Tipo#OK}
     */
    private static Simulacion simular(GameState estado, Piedra color, Point p) {
        // Phase and turn come before reading the board, so a move out of turn reports
        // NO_ES_TU_TURNO even if the square is also off the board or occupied.
        if (estado.getFase() != GameState.Fase.JUGANDO) {
            return Simulacion.fallo(ResultadoJugada.Tipo.PARTIDA_NO_EN_JUEGO);
        }
        if (color != estado.getTurno()) {
            return Simulacion.fallo(ResultadoJugada.Tipo.NO_ES_TU_TURNO);
        }
        Board actual = estado.getTablero();
        if (!actual.dentro(p)) {
            return Simulacion.fallo(ResultadoJugada.Tipo.FUERA_DEL_TABLERO);
        }
        if (actual.get(p) != Piedra.VACIA) {
            return Simulacion.fallo(ResultadoJugada.Tipo.CASILLA_OCUPADA);
        }

        // Working on a copy means a suicide or ko rejection needs no undo.
        Board nuevo = actual.copia();
        nuevo.set(p, color);

        // Capturar antes de comprobar el suicidio.
        List<Point> capturadas = new ArrayList<>();
        // Two neighbours can belong to the same rival group; the second time it is found its
        // stones are already empty, so it is not counted twice.
        for (Point vecino : nuevo.vecinos(p)) {
            if (nuevo.get(vecino) == color.opuesta()) {
                Group g = nuevo.grupo(vecino);
                if (g.estaCapturado()) {
                    for (Point q : g.getPiedras()) {
                        nuevo.set(q, Piedra.VACIA);
                        capturadas.add(q);
                    }
                }
            }
        }

        // This runs after removing captures, so a move that looks suicidal but captures something
        // is still allowed.
        if (nuevo.grupo(p).estaCapturado()) {
            return Simulacion.fallo(ResultadoJugada.Tipo.SUICIDIO);
        }

        // The hash covers the position after the captures, and any earlier position repeated
        // counts, not just the one before.
        if (estado.posicionRepetida(nuevo.getHash())) {
            return Simulacion.fallo(ResultadoJugada.Tipo.KO);
        }

        return new Simulacion(ResultadoJugada.Tipo.OK, nuevo, capturadas);
    }

    /** Resultado interno de la simulación: si fue bien, el tablero nuevo. */
    private static final class Simulacion {
        private final ResultadoJugada.Tipo tipo;
        private final Board tablero;
        private final List<Point> capturadas;

        private Simulacion(ResultadoJugada.Tipo tipo, Board tablero, List<Point> capturadas) {
            this.tipo = tipo;
            this.tablero = tablero;
            // The capture list is copied so that later changes to the caller's list do not affect
            // the result.
            this.capturadas = List.copyOf(capturadas);
        }

        private static Simulacion fallo(ResultadoJugada.Tipo tipo) {
            // A failure has no board; only the OK branch may read tablero.
            return new Simulacion(tipo, null, List.of());
        }

        private ResultadoJugada.Tipo getTipo() {
            return tipo;
        }

        private Board getTablero() {
            return tablero;
        }

        private List<Point> getCapturadas() {
            return capturadas;
        }
    }
}
