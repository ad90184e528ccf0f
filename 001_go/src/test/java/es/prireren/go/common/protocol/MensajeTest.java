/*
 * Tests the text line protocol, a command and fields joined by "|". It covers round trips with
 * empty fields, a free-text tail that may hold bars, and rejection of bad lines, fields and typed
 * reads. It also covers lists nested with ";" and ",", and a Repeticion carried in one line.
 */
package es.prireren.go.common.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import es.prireren.go.common.model.Movimiento;
import es.prireren.go.common.model.Piedra;
import es.prireren.go.common.model.Point;
import es.prireren.go.common.model.Score;

import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

class MensajeTest {

    @Test
    void lineaLeidaYEscritaEsLaMismaConCamposVacios() {
        // The trailing bar yields an empty second field, and writing the message gives back the
        // exact line.
        Mensaje m = Mensaje.parsear("LOGIN|ana|");
        assertEquals(Protocol.Comando.LOGIN, m.getComando());
        assertEquals(List.of("ana", ""), List.of(m.getCampo(0), m.getCampo(1)));
        assertEquals("LOGIN|ana|", m.toLinea());
        assertEquals(0, Mensaje.parsear("PING").getNumeroCampos());
        assertEquals(7, Mensaje.parsear("MOVE|7|3").getEntero(0));
    }

    @Test
    void chatConservaLasBarrasDeSuTexto() {
        String linea = new Mensaje(Protocol.Comando.CHAT, "ana", "a|b").toLinea();
        assertEquals("CHAT|ana|a|b", linea);
        // getResto joins the fields from the given index again, so bars inside the chat text
        // survive.
        assertEquals("a|b", Mensaje.parsear(linea).getResto(1));
    }

    @Test
    void mensajeMalFormadoSeRechaza() {
        // Lowercase or unknown commands, a leading space and an empty line are all rejected.
        for (String linea : new String[] {"login|ana", " PING", "", "NADA|1"}) {
            assertThrows(IllegalArgumentException.class, () -> Mensaje.parsear(linea));
        }
        // A bar is accepted in the text that ends a CHAT line but rejected in its first field.
        // Newlines and null fields are rejected too.
        assertThrows(IllegalArgumentException.class, () -> new Mensaje(Protocol.Comando.CHAT, "a|b", "c"));
        assertThrows(IllegalArgumentException.class, () -> new Mensaje(Protocol.Comando.INFO, "a\nb"));
        assertThrows(IllegalArgumentException.class, () -> new Mensaje(Protocol.Comando.INFO, (String) null));
        // "x" isn't an integer, the empty second field isn't a decimal, and index 2 is past the
        // two fields.
        Mensaje m = Mensaje.parsear("MOVE|x|");
        assertThrows(IllegalArgumentException.class, () -> m.getEntero(0));
        assertThrows(IllegalArgumentException.class, () -> m.getDecimal(1));
        assertThrows(IllegalArgumentException.class, () -> m.getCampo(2));
    }

    @Test
    void listaSeUneYSeSeparaConservandoDatosVacios() {
        // Rows are joined by ";" and their fields by ",", with empty fields kept in place. A comma
        // inside a field or an empty row can't be written.
        List<List<String>> lista = List.of(List.of("NEGRA", "PASE", "", "", "0", "10"), List.of("a", "b"));
        String texto = Protocol.unirLista(lista);
        assertEquals("NEGRA,PASE,,,0,10;a,b", texto);
        assertEquals(lista, Mensaje.parsear("HISTORY|" + texto).getLista(0));
        assertEquals(List.of(), Protocol.separarLista(""));
        assertThrows(IllegalArgumentException.class, () -> Protocol.unirLista(List.of(List.of("a,b"))));
        assertThrows(IllegalArgumentException.class, () -> Protocol.unirLista(List.of(List.of())));
    }

    @Test
    void repeticionViajaEnUnReplay() {
        Repeticion r = new Repeticion(3, LocalDateTime.of(2024, 5, 1, 18, 30, 15), 13, 0.5, "ana", "luis",
            Piedra.NEGRA, "PUNTOS", new Score(80, 70.5), List.of(
                Movimiento.colocar(1, Piedra.BLANCA, new Point(3, 4), 0, 1200),
                Movimiento.pase(2, Piedra.NEGRA, 30)), 2);
        Repeticion leida = Repeticion.desdeMensaje(Mensaje.parsear(r.aMensaje().toLinea()));
        assertEquals(r.getFecha(), leida.getFecha());
        assertEquals(2, leida.getHandicap());
        assertEquals(70.5, leida.getPuntos().orElseThrow().getBlancas());
        assertEquals(r.getMovimientos().toString(), leida.getMovimientos().toString());
        // A REPLAY line with only two fields can't be turned into a Repeticion.
        assertThrows(IllegalArgumentException.class,
            () -> Repeticion.desdeMensaje(Mensaje.parsear("REPLAY|1|2")));
    }
}
