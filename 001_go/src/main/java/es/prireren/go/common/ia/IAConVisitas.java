/*
 * A JugadorIA that also exposes visit counts at the search root as an int array.
 */
package es.prireren.go.common.ia;

public interface IAConVisitas extends JugadorIA {

    int[] getVisitasRaiz();
}
