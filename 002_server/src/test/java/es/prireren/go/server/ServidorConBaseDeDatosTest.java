/*
 * Runs the server on the MySQL repository with real clients over loopback and checks what ends up
 * in the database. One server is started for the whole class, and its repository is cast to
 * RepositorioMySQL so tests can query it directly. The TLS test starts further servers through
 * arrancar, and alCerrar stops them all after the class. jugarPartida plays one fixed game to the
 * end and returns only once both players have their new statistics, so the repository reads that
 * follow already see that game.
 */
package es.prireren.go.server;

import static es.prireren.go.server.ServidorDePrueba.CLAVE;
import static es.prireren.go.server.ServidorDePrueba.nombreNuevo;
import static es.prireren.go.server.ServidorDePrueba.puertoLibre;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.prireren.go.client.AlmacenHuellas;
import es.prireren.go.client.Conexion;
import es.prireren.go.client.HuellaCambiadaException;
import es.prireren.go.common.model.Movimiento;
import es.prireren.go.common.model.Piedra;
import es.prireren.go.common.protocol.Mensaje;
import es.prireren.go.common.protocol.PartidaHistorial;
import es.prireren.go.common.protocol.Protocol.Comando;
import es.prireren.go.common.protocol.Repeticion;
import es.prireren.go.server.ServidorDePrueba.Cliente;
import es.prireren.go.server.datos.RepositorioMySQL;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * El servidor montado como lo monta {@link ServidorSinVentana} (ConexionBD, RepositorioMySQL,
 * GoServer y su Sala) sobre la base de datos de {@code sql/juego_go.sql}, con clientes de verdad
 * por loopback: la {@link Conexion} y el {@link ClienteGo} del propio cliente.
 */
class ServidorConBaseDeDatosTest {

    @TempDir
    static Path carpeta;

    private static final List<Runnable> alCerrar = new ArrayList<>();
    private static GoServer servidor;
    private static RepositorioMySQL repositorio;

    @BeforeAll
    static void arrancarServidor() throws IOException {
        servidor = arrancar(puertoLibre(), "almacen.p12");
        // The cast holds because ServidorDePrueba.arrancar builds every server on a
        // RepositorioMySQL.
        repositorio = (RepositorioMySQL) servidor.getSala().getRepositorio();
    }

    @AfterAll
    static void pararServidores() {
        alCerrar.forEach(Runnable::run);
    }

    private static GoServer arrancar(int puerto, String almacen, String... opciones) throws IOException {
        // Keystores live in the shared temporary folder, so each name gives its own certificate;
        // the extra options go after --sin-bots and the port.
        return ServidorDePrueba.arrancar(carpeta.resolve(almacen), alCerrar, puerto, opciones);
    }

    @Test
    void entrarRegistraAlNuevoYRechazaLaContrasenaEquivocada() throws Exception {
        String nombre = nombreNuevo();
        // The first login under an unused name registers it, and the welcome INFO says so.
        Cliente primera = Cliente.entrar(servidor, nombre, CLAVE);
        // Waiting for either reply makes a rejection fail on the command check at once, rather
        // than after the 10 s timeout.
        assertEquals(Comando.LOGIN_OK, primera.esperar(Comando.LOGIN_OK, Comando.LOGIN_ERROR).getComando());
        assertTrue(primera.esperar(Comando.INFO).getCampo(0).contains("registrado"));
        // salir waits up to 5 s for the name to leave the lobby before the same name logs in
        // again.
        primera.salir();

        Cliente otra = Cliente.entrar(servidor, nombre, CLAVE);
        assertEquals(Comando.LOGIN_OK, otra.esperar(Comando.LOGIN_OK, Comando.LOGIN_ERROR).getComando());
        otra.salir();

        // The name now exists, so a different password is refused rather than registering a new
        // player.
        Cliente mala = Cliente.entrar(servidor, nombre, "otra clave");
        Mensaje rechazo = mala.esperar(Comando.LOGIN_OK, Comando.LOGIN_ERROR);
        assertEquals(Comando.LOGIN_ERROR, rechazo.getComando());
        assertEquals("La contraseña no es correcta.", rechazo.getCampo(0));
        mala.salir();
    }

    @Test
    void partidaConCapturaYRecuentoSeGuardaConSusMovimientosYElElo() throws Exception {
        Cliente negras = Cliente.entrarBien(servidor, nombreNuevo());
        Cliente blancas = Cliente.entrarBien(servidor, nombreNuevo());

        Mensaje fin = jugarPartida(negras, blancas);
        // Black takes one stone, and white's centre stone is later marked dead; black is expected
        // to win, with PUNTOS in field 1.
        assertEquals(List.of("NEGRA", "PUNTOS"), List.of(fin.getCampo(0), fin.getCampo(1)));

        PartidaHistorial deNegras = repositorio.historial(negras.nombre, 1).get(0);
        PartidaHistorial deBlancas = repositorio.historial(blancas.nombre, 1).get(0);
        // Both histories point at the same saved game id.
        assertEquals(deNegras.getId(), deBlancas.getId());
        // Six moves: four stones and two passes.
        assertEquals(6, deNegras.getMovimientos());
        assertTrue(deNegras.getCambioElo().getAsInt() > 0);
        assertTrue(deBlancas.getCambioElo().getAsInt() < 0);
        // For a first game, the stored Elo is 1200 plus the change, and the player's statistics
        // hold the same value.
        assertEquals(1200 + deNegras.getCambioElo().getAsInt(), deNegras.getElo().getAsInt());
        assertEquals(deNegras.getElo().getAsInt(), repositorio.getEstadisticas(negras.nombre).orElseThrow().getElo());
        assertEquals(deBlancas.getElo().getAsInt(), repositorio.getEstadisticas(blancas.nombre).orElseThrow().getElo());
        Repeticion guardada = repositorio.getRepeticion(deNegras.getId()).orElseThrow();
        // Index 2 is black's 0,1, which closes the last liberty of white's corner stone at 0,0;
        // index 5 is white's pass.
        assertEquals(1, guardada.getMovimientos().get(2).getCapturas());
        assertEquals(Movimiento.Tipo.PASE, guardada.getMovimientos().get(5).getTipo());
        negras.salir();
        blancas.salir();
    }

    @Test
    void estadisticasHistorialRepeticionYRankingSalenDeLaBaseDeDatos() throws Exception {
        Cliente negras = Cliente.entrarBien(servidor, nombreNuevo());
        Cliente blancas = Cliente.entrarBien(servidor, nombreNuevo());
        // The ranking only lists players with at least five games.
        for (int i = 0; i < 5; i++) {
            jugarPartida(negras, blancas);
        }

        negras.enviar(Comando.STATS);
        Mensaje stats = negras.esperar(Comando.STATS);
        // Black won all five games, so the first four STATS fields are expected to read 5, 5, 0,
        // 0.
        assertEquals(List.of("5", "5", "0", "0"), List.of(stats.getCampo(0), stats.getCampo(1),
                stats.getCampo(2), stats.getCampo(3)));

        negras.enviar(Comando.HISTORY);
        List<List<String>> historial = negras.esperar(Comando.HISTORY).getLista(0);
        assertEquals(5, historial.size());
        // The first history entry is taken as the latest game.
        PartidaHistorial ultima = PartidaHistorial.desdeElemento(historial.get(0));
        assertEquals(blancas.nombre, ultima.getRival());
        assertEquals(Piedra.NEGRA, ultima.getGanador());

        negras.enviar(Comando.REPLAY, String.valueOf(ultima.getId()));
        // The replay is fetched by id over the protocol and parsed back, with names and moves as
        // they were saved.
        Repeticion repeticion = Repeticion.desdeMensaje(negras.esperar(Comando.REPLAY));
        assertEquals(List.of(negras.nombre, blancas.nombre), List.of(repeticion.getNegras(), repeticion.getBlancas()));
        assertEquals(6, repeticion.getMovimientos().size());
        assertEquals(1, repeticion.getMovimientos().get(2).getCapturas());

        blancas.enviar(Comando.RANKING);
        // Only the row with black's name is kept; its columns 1 to 3 must match 5, 5 and STATS
        // field 4.
        List<String> fila = blancas.esperar(Comando.RANKING).getLista(0).stream()
                .filter(f -> f.get(0).equals(negras.nombre)).findFirst().orElseThrow();
        assertEquals(List.of("5", "5", String.valueOf(stats.getEntero(4))), fila.subList(1, 4));
        negras.salir();
        blancas.salir();
    }

    @Test
    void eliminarAUnJugadorConservaSusPartidas() throws Exception {
        Cliente negras = Cliente.entrarBien(servidor, nombreNuevo());
        Cliente blancas = Cliente.entrarBien(servidor, nombreNuevo());
        jugarPartida(negras, blancas);
        // White logs out before being deleted.
        blancas.salir();

        // eliminarJugador reports success, and the name disappears from the repository's list of
        // names.
        assertTrue(servidor.getSala().eliminarJugador(blancas.nombre));
        assertFalse(repositorio.getNombres().contains(blancas.nombre));

        negras.enviar(Comando.HISTORY);
        PartidaHistorial partida = PartidaHistorial.desdeElemento(negras.esperar(Comando.HISTORY).getLista(0).get(0));
        // The shared game survives, and the deleted player's name shows as empty in both the
        // history and the replay.
        assertEquals("", partida.getRival());
        negras.enviar(Comando.REPLAY, String.valueOf(partida.getId()));
        Repeticion repeticion = Repeticion.desdeMensaje(negras.esperar(Comando.REPLAY));
        assertEquals(List.of(negras.nombre, ""), List.of(repeticion.getNegras(), repeticion.getBlancas()));
        negras.salir();
    }

    @Test
    void losCuatroBotsSeSientanYContestanAUnReto() throws Exception {
        // The four levels, IA·Experta with its network among them.
        assertEquals(4, servidor.anadirBots());
        Cliente negras = Cliente.entrarBien(servidor, nombreNuevo());
        negras.enviar(Comando.CHALLENGE, "IA·Fácil", "9", "6.5", "NEGRA", "0", "0", "0");
        negras.esperar(Comando.START);
        negras.enviar(Comando.MOVE, "4", "4");
        // The first MOVED is the echo of black's own stone.
        negras.esperar(Comando.MOVED);
        // The bot may answer by moving or by passing; either way field 0 must be white.
        assertEquals("BLANCA", negras.esperar(Comando.MOVED, Comando.PASSED).getCampo(0));
        negras.enviar(Comando.RESIGN);
        negras.esperar(Comando.GAME_OVER);
        negras.salir();
    }

    @Test
    void tlsAdmitidoGuardaLaHuellaYObligatorioRechazaEnClaroYAvisaDelCambio() throws Exception {
        // One port serves both servers in turn, so the client's stored fingerprint is keyed the
        // same way both times.
        int puerto = puertoLibre();
        AlmacenHuellas huellas = AlmacenHuellas.enMemoria();
        assertFalse(Files.exists(carpeta.resolve("admitido.p12")));
        GoServer admitido = arrancar(puerto, "admitido.p12", "--tls");
        // Starting with --tls creates the missing keystore.
        assertTrue(Files.exists(carpeta.resolve("admitido.p12")));

        // The connection opened with the store records the server's fingerprint under
        // localhost:port, which is checked below.
        Cliente cifrado = new Cliente(admitido, Conexion.abrir("localhost", puerto, huellas), nombreNuevo(), CLAVE);
        assertEquals(Comando.LOGIN_OK, cifrado.esperar(Comando.LOGIN_OK, Comando.LOGIN_ERROR).getComando());
        assertEquals(admitido.getHuella(), huellas.huella("localhost:" + puerto));
        cifrado.salir();
        // Stopping this server frees the port for the next one.
        admitido.detener();

        // Same address, another certificate, and only encrypted connections.
        GoServer obligatorio = arrancar(puerto, "obligatorio.p12", "--tls=obligatorio");
        // This connection is opened without the store, in the clear.
        Cliente enClaro = new Cliente(obligatorio, Conexion.abrir("localhost", puerto), nombreNuevo(), CLAVE);
        // ERROR is awaited along with the login replies, so an unexpected login fails on the
        // command check.
        Mensaje rechazo = enClaro.esperar(Comando.ERROR, Comando.LOGIN_OK, Comando.LOGIN_ERROR);
        assertEquals(Comando.ERROR, rechazo.getComando());
        assertTrue(rechazo.getCampo(0).contains("solo admite conexiones cifradas"));
        enClaro.salir();

        HuellaCambiadaException cambio = assertThrows(HuellaCambiadaException.class,
                () -> Conexion.abrir("localhost", puerto, huellas));
        assertEquals(admitido.getHuella(), cambio.getAnterior());
        assertEquals(obligatorio.getHuella(), cambio.getNueva());
    }

    /** Quien pierde por tiempo recibe antes del GAME_OVER el reloj final, que lo da por caído. */
    @Test
    void alCaerPorTiempoElUltimoRelojDejaAlPerdedorSinTiempo() throws Exception {
        Cliente negras = Cliente.entrarBien(servidor, nombreNuevo());
        Cliente blancas = Cliente.entrarBien(servidor, nombreNuevo());
        // Nobody moves after this challenge is accepted, so the game ends on time.
        negras.enviar(Comando.CHALLENGE, blancas.nombre, "9", "7.5", "NEGRA", "1", "0", "0", "0");
        blancas.esperar(Comando.CHALLENGE);
        blancas.enviar(Comando.CHALLENGE_ACCEPT, negras.nombre);
        Mensaje reloj = negras.esperar(Comando.CLOCK);
        // The loop keeps the last CLOCK received before GAME_OVER and skips every other message.
        for (Mensaje m; (m = negras.esperar(Comando.CLOCK, Comando.GAME_OVER)).getComando() == Comando.CLOCK; ) {
            reloj = m;
        }
        // That final CLOCK is expected to begin with VACIA and three zeros; the full line is the
        // failure message.
        assertTrue(reloj.toLinea().startsWith("CLOCK|VACIA|0|0|0|"), reloj.toLinea());
        negras.salir();
        blancas.salir();
    }

    /**
     * Negras crea una mesa de 9x9 y blancas se une; negras captura en la esquina, los dos pasan,
     * negras marca muerta la piedra blanca del centro y los dos aceptan.
     *
     * @return el GAME_OVER, cuando la partida ya está guardada
     */
    private static Mensaje jugarPartida(Cliente negras, Cliente blancas) throws InterruptedException {
        // Black opens a 9x9 table, playing black.
        negras.enviar(Comando.CREATE, "9", "0.5", "NEGRA");
        String id = null;
        // GAMES lists may arrive before the new table shows up, so white keeps reading them until
        // one holds a table by black in state ESPERANDO. Columns 0, 1 and 4 are id, creator and
        // state, and the state filter skips black's earlier games.
        while (id == null) {
            for (List<String> mesa : blancas.esperar(Comando.GAMES).getLista(0)) {
                if (mesa.get(1).equals(negras.nombre) && mesa.get(4).equals("ESPERANDO")) {
                    id = mesa.get(0);
                }
            }
        }
        blancas.enviar(Comando.JOIN, id);
        negras.esperar(Comando.START);
        blancas.esperar(Comando.START);

        // Black plays 1,0, white 0,0, black 0,1 capturing the corner stone, then white 5,5,
        // followed by two passes; an empty pair sends PASS.
        String[][] jugadas = {{"1", "0"}, {"0", "0"}, {"0", "1"}, {"5", "5"}, {}, {}};
        for (int i = 0; i < jugadas.length; i++) {
            // Even indexes are black's turns, since black moves first.
            Cliente quien = i % 2 == 0 ? negras : blancas;
            quien.enviar(jugadas[i].length == 0 ? Comando.PASS : Comando.MOVE, jugadas[i]);
            // Both wait for the echo, so the next player moves only once this one is applied.
            for (Cliente c : List.of(negras, blancas)) {
                // INVALID and ERROR are awaited too, so a refused move fails here at once.
                assertTrue(Set.of(Comando.MOVED, Comando.PASSED).contains(
                        c.esperar(Comando.MOVED, Comando.PASSED, Comando.INVALID, Comando.ERROR).getComando()));
            }
        }
        // Two passes in a row bring the scoring phase.
        negras.esperar(Comando.SCORING);
        negras.enviar(Comando.MARK, "5", "5");
        // White is told which stone is marked, given as x,y.
        assertEquals("5,5", blancas.esperar(Comando.DEAD).getCampo(0));
        negras.enviar(Comando.ACCEPT);
        blancas.enviar(Comando.ACCEPT);
        // GAME_OVER follows once both players have accepted.
        Mensaje fin = negras.esperar(Comando.GAME_OVER);
        blancas.esperar(Comando.GAME_OVER);
        // The server sends the new statistics once the game is saved.
        negras.esperar(Comando.STATS);
        blancas.esperar(Comando.STATS);
        return fin;
    }
}
