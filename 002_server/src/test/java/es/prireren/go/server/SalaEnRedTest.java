/*
 * Drives one shared server through the lobby and game flows with real logged-in clients. The
 * server and its keystore are set up once for the class, and alCerrar holds the shutdown steps
 * that run after all tests. Each test logs in clients with fresh names through entrar, which
 * records them in clientes so they log out after that test. Clients wait by command and skip any
 * other message, so each assertion names the command it expects. empezar bundles the usual
 * challenge-and-accept start, and jugada checks a move on every watcher.
 */
package es.prireren.go.server;

import static es.prireren.go.server.ServidorDePrueba.CLAVE;
import static es.prireren.go.server.ServidorDePrueba.nombreNuevo;
import static es.prireren.go.server.ServidorDePrueba.puertoLibre;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.prireren.go.common.protocol.Mensaje;
import es.prireren.go.common.protocol.Protocol.Comando;
import es.prireren.go.server.ServidorDePrueba.Cliente;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * La sala y las partidas en red con clientes de verdad ({@link ServidorDePrueba}): partida
 * rápida, retos, espectadores, chat, deshacer, reconexión, límites de frecuencia y jugadas
 * rechazadas.
 */
class SalaEnRedTest {

    @TempDir
    static Path carpeta;

    /**
     * ServidorDePrueba.arrancar puts each server's stop at the front of this list and its database
     * close at the end. Running the list in order therefore stops every server, including one
     * started inside a test, before the connections close.
     */
    private static final List<Runnable> alCerrar = new ArrayList<>();
    private static GoServer servidor;

    /** Los clientes de la prueba, que se despiden al terminar. */
    private final List<Cliente> clientes = new ArrayList<>();

    @BeforeAll
    static void arrancarServidor() throws IOException {
        // The static temporary folder lasts for the whole class, so the keystore is created once
        // for every test.
        servidor = ServidorDePrueba.arrancar(carpeta.resolve("almacen.p12"), alCerrar, puertoLibre());
    }

    @AfterAll
    static void pararServidores() {
        alCerrar.forEach(Runnable::run);
    }

    @AfterEach
    void salir() throws InterruptedException {
        // salir closes each client, then waits up to 100 × 50 ms = 5 s for its name to leave the
        // lobby list.
        for (Cliente c : clientes) {
            c.salir();
        }
    }

    @Test
    void partidaRapidaEmparejaAQuienesPidenLoMismoYCancelarSacaDeLaCola() throws Exception {
        Cliente a = entrar();
        Cliente b = entrar();
        a.enviar(Comando.QUICK, "9");
        // Queuing alone only yields an INFO; cancelling then takes a out of the queue before b
        // asks.
        assertTrue(a.esperar(Comando.INFO).getCampo(0).startsWith("Buscando rival"));
        a.enviar(Comando.QUICK_CANCEL);
        assertEquals("Has dejado de buscar partida rápida.", a.esperar(Comando.INFO).getCampo(0));

        // The PING is answered only after the QUICK is handled, so a pairing would come first.
        b.enviar(Comando.QUICK, "9");
        b.enviar(Comando.PING);
        // esperar returns whichever of START or PONG comes first; PONG means b found no partner,
        // because a has left the queue.
        assertEquals(Comando.PONG, b.esperar(Comando.START, Comando.PONG).getComando());
        a.enviar(Comando.QUICK, "13");
        a.enviar(Comando.PING);
        // A request for size 13 does not pair with b's pending size 9, so again PONG comes first.
        assertEquals(Comando.PONG, a.esperar(Comando.START, Comando.PONG).getComando());

        a.enviar(Comando.QUICK, "9");
        // Field 5 of START is each receiver's colour; the set check demands one black and one
        // white without fixing who gets which.
        Set<String> colores = Set.of(a.esperar(Comando.START).getCampo(5), b.esperar(Comando.START).getCampo(5));
        assertEquals(Set.of("NEGRA", "BLANCA"), colores);
    }

    @Test
    void retoRechazadoOConElRetadoYaOcupadoAvisaAlRetador() throws Exception {
        Cliente retador = entrar();
        Cliente retado = entrar();
        retador.enviar(Comando.CHALLENGE, retado.nombre, "9", "6.5", "AZAR");
        retado.esperar(Comando.CHALLENGE);
        retado.enviar(Comando.CHALLENGE_DECLINE, retador.nombre);
        assertEquals(retado.nombre, retador.esperar(Comando.CHALLENGE_DECLINE).getCampo(0));
        // Once declined, the challenge is gone, so a late accept only earns an error.
        retado.enviar(Comando.CHALLENGE_ACCEPT, retador.nombre);
        assertEquals("Ese reto ya no está disponible.", retado.esperar(Comando.ERROR).getCampo(0));

        // Opening a game of one's own drops the challenges one has received.
        retador.enviar(Comando.CHALLENGE, retado.nombre, "9", "6.5", "AZAR");
        retado.esperar(Comando.CHALLENGE);
        retado.enviar(Comando.CREATE, "9", "6.5", "NEGRA");
        assertEquals(retado.nombre, retador.esperar(Comando.CHALLENGE_DECLINE).getCampo(0));
    }

    @Test
    void espectadorRecibeLaPartidaYSusJugadasPeroNoJuega() throws Exception {
        Cliente negras = entrar();
        Cliente blancas = entrar();
        Cliente mira = entrar();
        String id = empezar(negras, blancas);
        jugada(negras, "2", "2", negras, blancas);

        mira.enviar(Comando.WATCH, id);
        // A late spectator gets a START with role ESPECTADOR, then the moves already played, here
        // black's at 2,2.
        assertEquals("ESPECTADOR", mira.esperar(Comando.START).getCampo(5));
        assertEquals("MOVED|NEGRA|2|2", mira.esperar(Comando.MOVED).toLinea());
        // Passing mira among the watchers checks that later moves also reach it live.
        jugada(blancas, "6", "6", negras, blancas, mira);
        mira.enviar(Comando.MOVE, "4", "4");
        assertEquals("Los espectadores no pueden jugar.", mira.esperar(Comando.ERROR).getCampo(0));
    }

    @Test
    void elChatDeLaSalaYElDeLaPartidaNoSeMezclan() throws Exception {
        Cliente negras = entrar();
        Cliente blancas = entrar();
        Cliente mira = entrar();
        Cliente enLaSala = entrar();
        Cliente esperando = entrar();
        mira.enviar(Comando.WATCH, empezar(negras, blancas));
        // Waiting for START makes sure mira is in the game before any chat is sent.
        mira.esperar(Comando.START);
        // Until a rival comes, whoever opened a game is still in the lobby.
        esperando.enviar(Comando.CREATE, "9", "6.5", "NEGRA");

        esperando.enviar(Comando.CHAT, "hola|sala");
        // The sender's name comes first, and the pipe inside the text is kept, so the line reads
        // as four fields.
        assertEquals("CHAT|" + esperando.nombre + "|hola|sala", enLaSala.esperar(Comando.CHAT).toLinea());
        // Each one's first CHAT is the game's: the lobby line never reached them.
        negras.enviar(Comando.CHAT, "en la partida");
        for (Cliente c : List.of(negras, blancas, mira)) {
            assertEquals("en la partida", c.esperar(Comando.CHAT).getResto(1));
        }
        esperando.enviar(Comando.CHAT, "otra");
        // enLaSala's next CHAT is this one, which shows that the game's message never reached the
        // lobby.
        assertEquals("otra", enLaSala.esperar(Comando.CHAT).getResto(1));
    }

    @Test
    void deshacerRechazadoDejaLaJugadaYAceptadoLaQuita() throws Exception {
        Cliente negras = entrar();
        Cliente blancas = entrar();
        empezar(negras, blancas);
        blancas.enviar(Comando.UNDO);
        // Before any move there is nothing of white's to undo.
        assertTrue(blancas.esperar(Comando.ERROR).getCampo(0).startsWith("Solo puedes pedir deshacer tu última"));
        jugada(negras, "2", "2", negras, blancas);

        negras.enviar(Comando.UNDO);
        // UNDO carries the asking colour in field 0.
        assertEquals("NEGRA", blancas.esperar(Comando.UNDO).getCampo(0));
        blancas.enviar(Comando.UNDO_DECLINE);
        negras.esperar(Comando.UNDO_DECLINE);

        // A rejected move leaves nothing to undo; the rival's UNDO grants the request.
        negras.enviar(Comando.UNDO);
        blancas.esperar(Comando.UNDO);
        blancas.enviar(Comando.MOVE, "2", "2");
        // 2,2 is still taken by black's stone, so the move is refused with CASILLA_OCUPADA.
        assertEquals("INVALID|CASILLA_OCUPADA", blancas.esperar(Comando.INVALID).toLinea());
        blancas.enviar(Comando.UNDO);
        // UNDONE names the colour whose move was taken back. Black then replays 2,2, which is free
        // again, and it is black's turn again.
        assertEquals("NEGRA", negras.esperar(Comando.UNDONE).getCampo(0));
        jugada(negras, "2", "2", negras, blancas);

        // Playing on instead of answering declines too.
        jugada(blancas, "6", "6", negras, blancas);
        blancas.enviar(Comando.UNDO);
        negras.esperar(Comando.UNDO);
        negras.enviar(Comando.MOVE, "3", "3");
        // White, who asked, receives the decline as soon as black plays on.
        blancas.esperar(Comando.UNDO_DECLINE);

        // Saved: three moves and the resignation, the undone move gone.
        blancas.enviar(Comando.RESIGN);
        negras.esperar(Comando.GAME_OVER);
        negras.esperar(Comando.STATS);
        // Waiting for STATS first ensures the game is saved; the first entry of historial is taken
        // as this game.
        assertEquals(4, servidor.getSala().getRepositorio().historial(negras.nombre, 1).get(0).getMovimientos());
    }

    @Test
    void quienPierdeLaConexionVuelveASuPartidaAlReconectar() throws Exception {
        Cliente negras = entrar();
        Cliente blancas = entrar();
        empezar(negras, blancas);
        jugada(negras, "2", "2", negras, blancas);

        negras.cortar();
        // The opponent is told at once which colour is away; the line is expected exactly as
        // written.
        assertEquals("AWAY|NEGRA|60", blancas.esperar(Comando.AWAY).toLinea());
        // ClienteGo logs in again by itself and the game is given back, move by move.
        assertEquals("NEGRA", negras.esperar(Comando.START).getCampo(5));
        assertEquals("MOVED|NEGRA|2|2", negras.esperar(Comando.MOVED).toLinea());
        // After the replay, white hears BACK for black, and play goes on with white's turn as it
        // was before the cut.
        assertEquals("NEGRA", blancas.esperar(Comando.BACK).getCampo(0));
        jugada(blancas, "6", "6", negras, blancas);
        jugada(negras, "3", "3", negras, blancas);
    }

    @Test
    void unaRafagaDeChatODeContrasenasMalasSeCorta() throws Exception {
        Cliente charlatan = entrar();
        // The loop runs CHAT_MAXIMO + 1 times, one message over the limit.
        for (int i = 0; i <= Sala.CHAT_MAXIMO; i++) {
            charlatan.enviar(Comando.CHAT, "eco " + i);
        }
        for (int i = 0; i < Sala.CHAT_MAXIMO; i++) {
            // Each allowed message is echoed back to the sender. Accepting ERROR here makes an
            // early cut fail on the text check instead of after the 10 s wait.
            assertEquals("eco " + i, charlatan.esperar(Comando.CHAT, Comando.ERROR).getResto(1));
        }
        assertEquals("Estás escribiendo demasiado rápido. Espera un momento.",
                charlatan.esperar(Comando.ERROR).getCampo(0));

        // Another server, as the block holds for the whole address: the right password is refused too.
        GoServer otro = ServidorDePrueba.arrancar(carpeta.resolve("otro.p12"), alCerrar, puertoLibre());
        // The constructor already sends one LOGIN with the wrong password, so with the loop below
        // INTENTOS_MAXIMOS wrong attempts go out before the right one.
        Cliente intruso = Cliente.entrar(otro, charlatan.nombre, "mala");
        clientes.add(intruso);
        for (int i = 1; i < Sala.INTENTOS_MAXIMOS; i++) {
            intruso.enviar(Comando.LOGIN, charlatan.nombre, "mala");
        }
        intruso.enviar(Comando.LOGIN, charlatan.nombre, CLAVE);
        for (int i = 0; i < Sala.INTENTOS_MAXIMOS; i++) {
            // Each wrong attempt is answered as a plain wrong password; only the next one meets
            // the block, even though it is correct.
            assertEquals("La contraseña no es correcta.", intruso.esperar(Comando.LOGIN_ERROR).getCampo(0));
        }
        assertEquals("Demasiadas contraseñas incorrectas. Espera un minuto.",
                intruso.esperar(Comando.LOGIN_ERROR, Comando.LOGIN_OK).getCampo(0));
    }

    @Test
    void jugadasSinRivalFueraDeTurnoOFueraDelTableroSeRechazan() throws Exception {
        Cliente negras = entrar();
        Cliente blancas = entrar();
        negras.enviar(Comando.CREATE, "9", "6.5", "NEGRA");
        negras.enviar(Comando.MOVE, "4", "4");
        // A created game with no rival yet refuses moves; LEAVE then closes that table before the
        // challenge below.
        assertEquals("Todavía no ha llegado tu rival.", negras.esperar(Comando.ERROR).getCampo(0));
        negras.enviar(Comando.LEAVE);

        empezar(negras, blancas);
        blancas.enviar(Comando.MOVE, "4", "4");
        // Black moves first, so white's move is out of turn.
        assertEquals("INVALID|NO_ES_TU_TURNO", blancas.esperar(Comando.INVALID).toLinea());
        negras.enviar(Comando.MOVE, "9", "0");
        // On a 9x9 board the coordinates run from 0 to 8, so x = 9 is off the board.
        assertEquals("INVALID|FUERA_DEL_TABLERO", negras.esperar(Comando.INVALID).toLinea());
        negras.enviar(Comando.MOVE, "cuatro", "4");
        // A field that is not a number fails as a malformed message, so the reply is an ERROR
        // rather than an INVALID.
        assertTrue(negras.esperar(Comando.ERROR).getCampo(0).startsWith("Mensaje no válido"));
        // Nothing was played: black still has the turn.
        jugada(negras, "4", "4", negras, blancas);
    }

    /** Entra con un nombre nuevo, que se registra, y se salta el saludo de bienvenida. */
    private Cliente entrar() throws Exception {
        // entrarBien already asserts LOGIN_OK. The INFO consumed next is the welcome, which would
        // otherwise be the first INFO a test sees.
        Cliente c = Cliente.entrarBien(servidor, nombreNuevo());
        clientes.add(c);
        c.esperar(Comando.INFO);
        return c;
    }

    /**
     * Negras reta a blancas y blancas acepta: empieza una partida de 9x9 sin tiempo.
     *
     * @return el id de la partida
     */
    private static String empezar(Cliente negras, Cliente blancas) throws InterruptedException {
        negras.enviar(Comando.CHALLENGE, blancas.nombre, "9", "6.5", "NEGRA");
        blancas.esperar(Comando.CHALLENGE);
        blancas.enviar(Comando.CHALLENGE_ACCEPT, negras.nombre);
        // Both STARTs are awaited so that neither client has one left over; field 0 of black's
        // START is the game id.
        blancas.esperar(Comando.START);
        return negras.esperar(Comando.START).getCampo(0);
    }

    /** {@code quien} juega en (x, y) y todos los de {@code ven} reciben la jugada. */
    private static void jugada(Cliente quien, String x, String y, Cliente... ven) throws InterruptedException {
        quien.enviar(Comando.MOVE, x, y);
        for (Cliente c : ven) {
            Mensaje m = c.esperar(Comando.MOVED);
            // x and y are fields 1 and 2 of MOVED, after the colour. The client's name is the
            // failure message, so it tells which watcher missed the move.
            assertEquals(x + "," + y, m.getCampo(1) + "," + m.getCampo(2), c.nombre);
        }
    }
}
