package es.prireren.go.client.gui;

import static es.prireren.go.server.ServidorDePrueba.nombreNuevo;
import static es.prireren.go.server.ServidorDePrueba.puertoLibre;
import static org.junit.jupiter.api.Assertions.assertEquals;

import es.prireren.go.common.gui.BoardPanel;
import es.prireren.go.common.gui.GraficaElo;
import es.prireren.go.common.gui.HistorialDialog;
import es.prireren.go.common.gui.Preferencias;
import es.prireren.go.common.gui.RepeticionDialog;
import es.prireren.go.common.gui.Ventanas;
import es.prireren.go.common.model.GameState;
import es.prireren.go.server.ServidorDePrueba;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * El cliente por sus ventanas, como las abre el programa, contra un servidor de verdad
 * ({@link ServidorDePrueba}): la entrada, la sala, la partida en red y el historial.
 */
class ClienteEnRedTest {

    /**
     * Every user shares this password. Names stay unique through nombreNuevo.
     */
    private static final String CLAVE = "clave secreta";

    @TempDir
    static Path carpeta;

    /**
     * Stop actions for every server started, run once after all tests. The restarted server in the
     * reconnect test is added here too.
     */
    private static final List<Runnable> alCerrar = new ArrayList<>();
    private static int puerto;

    /** Las salas abiertas en la prueba, de las que se sale al terminar. */
    private final List<SalaFrame> salas = new ArrayList<>();

    @BeforeAll
    static void arrancarServidor() throws IOException {
        puerto = puertoLibre();
        ServidorDePrueba.arrancar(carpeta.resolve("almacen.p12"), alCerrar, puerto);
    }

    @AfterAll
    static void pararServidor() {
        alCerrar.forEach(Runnable::run);
    }

    @BeforeEach
    void usarPreferenciasDePrueba() {
        // entrar writes server, port and name into the preferences, so each test uses this test
        // set.
        Ventanas.preferenciasDePrueba("cliente-en-red");
    }

    @AfterEach
    void salir() throws Exception {
        // "Salir" closes the connection as the user does, so no client tries to reconnect later.
        for (SalaFrame sala : salas) {
            Ventanas.pulsar(sala, "Salir");
        }
        // Every window is closed so the next test finds only its own lobbies and games.
        Ventanas.cerrarTodas();
    }

    @Test
    void entrarConUnNombreNuevoAbreLaSala() throws Exception {
        String nombre = nombreNuevo();
        SalaFrame sala = entrar(nombre);
        Ventanas.componente(sala, JLabel.class, "Hola, " + nombre);
        // The list of connected players comes from the server.
        JList<?> conectados = Ventanas.componente(sala, JList.class, null);
        // The user's own row is marked "  (tú)".
        Ventanas.esperar(() -> fila(conectados, nombre + "  (tú)") >= 0, nombre + " entre los conectados");
    }

    @Test
    void partidaEnRedEntreDosClientesHastaElFinal() throws Exception {
        String anfitrion = nombreNuevo();
        List<PartidaRedFrame> partidas = jugarPartida(entrar(anfitrion), anfitrion, entrar(nombreNuevo()));
        // One stone each and the komi: white wins.
        Ventanas.componente(partidas.get(0), JLabel.class, "Has perdido.");
        Ventanas.componente(partidas.get(1), JLabel.class, "¡Has ganado!");
    }

    @Test
    void historialConLaGraficaDeEloEligeLaPartidaPulsada() throws Exception {
        String nombre = nombreNuevo();
        SalaFrame sala = entrar(nombre);
        SalaFrame rival = entrar(nombreNuevo());
        // Two games give the history two rows and the graph two points.
        for (int i = 0; i < 2; i++) {
            for (PartidaRedFrame partida : jugarPartida(sala, nombre, rival)) {
                Ventanas.pulsar(partida, "Volver a la sala");
            }
        }
        Ventanas.pulsar(sala, "Mis partidas");
        HistorialDialog historial = Ventanas.ventana(HistorialDialog.class, "Historial de " + nombre);
        JTable tabla = Ventanas.componente(historial, JTable.class, null);
        GraficaElo grafica = Ventanas.componente(historial, GraficaElo.class, null);
        assertEquals(2, (int) Ventanas.enEdt(tabla::getRowCount));

        // The graph runs from the oldest game on the left; the table lists the newest first.
        pulsar(grafica, 0, grafica.getHeight() / 2);
        assertEquals(1, (int) Ventanas.enEdt(tabla::getSelectedRow));

        // Enter on the table opens the chosen game, as the button does.
        Ventanas.enEdt(() -> {
            tabla.dispatchEvent(new KeyEvent(tabla, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                    KeyEvent.VK_ENTER, '\n'));
            return null;
        });
        Ventanas.ventana(RepeticionDialog.class, null);
    }

    @Test
    void retarAQuienYaNoEstaNoRetaAlQueSigueElegido() throws Exception {
        SalaFrame sala = entrar(nombreNuevo());
        String otro = nombreNuevo();
        entrar(otro);
        JList<?> conectados = Ventanas.componente(sala, JList.class, null);
        // The row for the other user starts with the name and two spaces. That keeps it from
        // matching a longer name with the same start.
        Ventanas.esperar(() -> fila(conectados, otro + "  ") >= 0, otro + " entre los conectados");
        Ventanas.enEdt(() -> {
            conectados.setSelectedIndex(fila(conectados, otro + "  "));
            // Challenging a name that is no longer listed must clear the selection, so no
            // challenge falls on the user still selected.
            sala.retarA("quien-se-ha-ido");
            return null;
        });
        assertEquals(-1, (int) Ventanas.enEdt(conectados::getSelectedIndex));
    }

    @Test
    void unErrorDelServidorAcabaTambienLaBusquedaRapida() throws Exception {
        SalaFrame sala = entrar(nombreNuevo());
        String anfitrion = nombreNuevo();
        Ventanas.pulsar(sala, "Partida rápida");
        // The search has to be under way before the server error arrives, or the notice has
        // nothing to end.
        esperarAviso(sala, "Buscando rival");
        Ventanas.pulsar(entrar(anfitrion), "Crear partida");
        // A game still waiting for its rival cannot be watched: the server answers with an error.
        elegirPartida(sala, anfitrion);
        Ventanas.pulsar(sala, "Mirar partida");
        esperarAviso(sala, "Has dejado de buscar partida rápida.");
    }

    @Test
    void alReconectarLaSalaYaNoSigueBuscando() throws Exception {
        // A server of its own, stopped and started again on the same port: the lobby reconnects
        // by itself to a server that knows of no search.
        int suPuerto = puertoLibre();
        List<Runnable> parar = new ArrayList<>();
        // Its own stop list lets this server be stopped alone, mid-test.
        ServidorDePrueba.arrancar(carpeta.resolve("propio.p12"), parar, suPuerto);
        SalaFrame sala = entrar(nombreNuevo(), suPuerto);
        Ventanas.pulsar(sala, "Partida rápida");
        // The same button is read again after reconnecting, so its label shows whether the search
        // was dropped.
        AbstractButton rapida = Ventanas.componente(sala, AbstractButton.class, "Cancelar búsqueda");
        parar.forEach(Runnable::run);
        // Same store file and port. Its stop action joins the class list so it is stopped at the
        // end.
        ServidorDePrueba.arrancar(carpeta.resolve("propio.p12"), alCerrar, suPuerto);
        esperarAviso(sala, "Conexión recuperada.");
        assertEquals("Partida rápida", Ventanas.enEdt(rapida::getText));
    }

    /** Espera a que el chat de la sala muestre el aviso. */
    private static void esperarAviso(SalaFrame sala, String aviso) throws Exception {
        JTextArea chat = Ventanas.componente(sala, JTextArea.class, null);
        Ventanas.esperar(() -> chat.getText().contains(aviso), "el aviso «" + aviso + "»");
    }

    /** La fila de la lista que empieza por {@code texto}, o -1. */
    private static int fila(JList<?> lista, String texto) {
        for (int i = 0; i < lista.getModel().getSize(); i++) {
            if (lista.getModel().getElementAt(i).toString().startsWith(texto)) {
                return i;
            }
        }
        return -1;
    }

    /** Entra como el usuario: servidor, puerto y nombre recordados, su contraseña y «Entrar». */
    private SalaFrame entrar(String nombre) throws Exception {
        return entrar(nombre, puerto);
    }

    private SalaFrame entrar(String nombre, int suPuerto) throws Exception {
        // These are read by LoginFrame as the remembered values.
        Preferencias.get().setServidor("localhost");
        Preferencias.get().setPuerto(suPuerto);
        Preferencias.get().setNombre(nombre);
        // Swing windows are created and shown on the event thread.
        LoginFrame login = Ventanas.enEdt(() -> {
            LoginFrame nuevo = new LoginFrame();
            nuevo.setVisible(true);
            return nuevo;
        });
        JPasswordField contrasena = Ventanas.componente(login, JPasswordField.class, null);
        Ventanas.enEdt(() -> {
            contrasena.setText(CLAVE);
            return null;
        });
        Ventanas.pulsar(login, "Entrar");
        // On LOGIN_OK the login window shows the lobby and goes away.
        Ventanas.esperar(() -> !login.isDisplayable(), "la sala de " + nombre);
        SalaFrame sala = Ventanas.enEdt(() -> {
            // The new lobby is the shown SalaFrame not yet in salas, which assumes each login
            // opens exactly one.
            for (Window w : Window.getWindows()) {
                if (w instanceof SalaFrame nueva && w.isShowing() && !salas.contains(nueva)) {
                    return nueva;
                }
            }
            return null;
        });
        // Kept so salir leaves this lobby after the test.
        salas.add(sala);
        return sala;
    }

    /**
     * Una partida de 9x9 por las ventanas: {@code crea} la publica con lo que trae su sala,
     * {@code seUne} la elige y se une; negras juega en el centro y blancas a su derecha, los dos
     * pasan y los dos aceptan el recuento.
     *
     * @return las ventanas de la partida, la de negras primero, ya terminada
     */
    private static List<PartidaRedFrame> jugarPartida(SalaFrame crea, String nombre, SalaFrame seUne)
            throws Exception {
        Ventanas.pulsar(crea, "Crear partida");
        elegirPartida(seUne, nombre);
        Ventanas.pulsar(seUne, "Unirse");

        List<PartidaRedFrame> partidas = new ArrayList<>();
        Ventanas.esperar(() -> {
            // Cleared on each retry so earlier attempts are not counted twice. Exactly two game
            // windows must be showing.
            partidas.clear();
            for (Window w : Window.getWindows()) {
                if (w instanceof PartidaRedFrame p && p.isShowing()) {
                    partidas.add(p);
                }
            }
            return partidas.size() == 2;
        }, "las ventanas de la partida");
        // The colours are drawn by the server.
        partidas.sort(Comparator.comparing(PartidaRedFrame::getMiColor));

        pulsarCasilla(partidas.get(0), 0);
        // Both windows must see each move before the next click, or white would click before its
        // turn arrives.
        esperar(partidas, p -> p.getNumeroJugada() == 1);
        pulsarCasilla(partidas.get(1), 1);
        esperar(partidas, p -> p.getNumeroJugada() == 2);
        // A pass also counts as a move, taking the number to 3.
        Ventanas.pulsar(partidas.get(0), "Pasar");
        esperar(partidas, p -> p.getNumeroJugada() == 3);
        Ventanas.pulsar(partidas.get(1), "Pasar");
        esperar(partidas, p -> p.getFase() == GameState.Fase.RECUENTO);
        // The game ends only when both players accept the count.
        Ventanas.pulsar(partidas.get(0), "Aceptar");
        Ventanas.pulsar(partidas.get(1), "Aceptar");
        esperar(partidas, p -> p.getFase() == GameState.Fase.TERMINADA);
        return partidas;
    }

    /** Marca en la tabla de {@code sala} la partida que {@code nombre} ha abierto y espera rival. */
    private static void elegirPartida(SalaFrame sala, String nombre) throws Exception {
        JTable mesas = Ventanas.componente(sala, JTable.class, null);
        Ventanas.esperar(() -> {
            for (int fila = 0; fila < mesas.getRowCount(); fila++) {
                // Columns 1 and 2 hold the players, and the creator's column depends on colour.
                // Column 5 holds the state, and only a game still waiting for a rival is chosen.
                if ((nombre.equals(mesas.getValueAt(fila, 1)) || nombre.equals(mesas.getValueAt(fila, 2)))
                        && "Esperando rival".equals(mesas.getValueAt(fila, 5))) {
                    mesas.setRowSelectionInterval(fila, fila);
                    return true;
                }
            }
            return false;
        }, "la partida de " + nombre);
    }

    /** Espera a que la partida, vista desde las dos ventanas, cumpla la condición. */
    private static void esperar(List<PartidaRedFrame> partidas, Predicate<GameState> condicion)
            throws Exception {
        Ventanas.esperar(() -> partidas.stream().allMatch(p -> condicion.test(p.getEstado())), "la jugada");
    }

    /** Pulsa en el tablero el punto del centro, o el que está {@code aLaDerecha} puntos a su derecha. */
    private static void pulsarCasilla(PartidaRedFrame partida, int aLaDerecha) throws Exception {
        BoardPanel tablero = Ventanas.componente(partida, BoardPanel.class, null);
        // A tenth of the side is about one step on 9x9, with or without the coordinates.
        int paso = Math.min(tablero.getWidth(), tablero.getHeight()) / 10;
        // The x is rounded down to whole pixels, so it may land a little off the exact
        // intersection.
        pulsar(tablero, tablero.getWidth() / 2 + aLaDerecha * paso, tablero.getHeight() / 2);
    }

    private static void pulsar(Component c, int x, int y) throws Exception {
        Ventanas.enEdt(() -> {
            // Only a press is sent, with no release or click, so this works only for components
            // that act on press.
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
            return null;
        });
    }
}
