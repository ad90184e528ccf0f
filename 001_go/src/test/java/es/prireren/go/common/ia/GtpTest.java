package es.prireren.go.common.ia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class GtpTest {

    @Test
    void respondeUnaSesionGtp() throws Exception {
        // Only the first command has an id, so only its answer is "=1 ".
        String sesion = "1 boardsize 9\nclear_board\nplay b E5\ngenmove w\nfinal_score\nfrobnicate\nquit\n";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Gtp(200, 1).atender(new StringReader(sesion), new PrintStream(bytes, true, StandardCharsets.UTF_8));

        // GTP ends each response with a blank line, so splitting on it gives one response per
        // command.
        String[] respuestas = bytes.toString(StandardCharsets.UTF_8).split("\n\n");
        assertEquals(7, respuestas.length);
        assertEquals("=1 ", respuestas[0]);
        assertEquals("= ", respuestas[1]);
        assertEquals("= ", respuestas[2]);
        // Columns skip I, as GTP does; E5 is taken by the black stone, so it cannot be the answer.
        assertTrue(respuestas[3].matches("= ([A-HJ][1-9]|pass)") && !respuestas[3].equals("= E5"), respuestas[3]);
        assertTrue(respuestas[4].matches("= ([BW]\\+\\d+\\.\\d|0)"), respuestas[4]);
        // The unknown command gets a failure, and the session goes on to quit.
        assertEquals("? unknown command", respuestas[5]);
        assertEquals("= ", respuestas[6]);
    }
}
