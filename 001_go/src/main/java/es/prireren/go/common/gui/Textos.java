package es.prireren.go.common.gui;

import es.prireren.go.common.model.Piedra;
import es.prireren.go.common.model.Score;
import es.prireren.go.common.protocol.PartidaHistorial;
import es.prireren.go.common.protocol.Protocol;

/**
 * Los textos que ven los jugadores para los datos de una partida: nombres,
 * colores, motivos, puntos, resultados y tiempos.
 */
public final class Textos {

    private Textos() {
    }

    /** El nombre de un jugador; uno eliminado, o sin nombre en un SGF, llega vacío. */
    public static String nombre(String nombre) {
        // Only an empty name is replaced; any other text is shown as it is.
        return nombre.isEmpty() ? "Sin nombre" : nombre;
    }

    /** «Negras» o «Blancas»: quien sigue la frase lo hace en plural. */
    public static String color(Piedra color) {
        return switch (color) {
            case NEGRA -> "Negras";
            case BLANCA -> "Blancas";
            // VACIA, the colour passed for a draw, reads «Nadie».
            case VACIA -> "Nadie";
        };
    }

    /** Cómo se decidió la partida, para el motivo que guarda el servidor. */
    public static String motivo(String motivo) {
        return switch (motivo) {
            case Protocol.MOTIVO_PUNTOS -> "Por puntos";
            case Protocol.MOTIVO_ABANDONO -> "Por abandono";
            case Protocol.MOTIVO_TIEMPO -> "Por tiempo";
            // Any unknown reason is shown as a disconnection, as the windows do.
            default -> "Por desconexión";
        };
    }

    /** Los puntos de cada color en una línea, con un decimal por el komi. */
    public static String puntos(Score puntos) {
        return "N " + Protocol.formatearDecimal(puntos.getNegras())
                + "  ·  B " + Protocol.formatearDecimal(puntos.getBlancas());
    }

    /** Cómo acabó una partida del historial para quien la mira. */
    public static String resultado(PartidaHistorial.Resultado resultado) {
        return switch (resultado) {
            case GANADA -> "Ganada";
            case PERDIDA -> "Perdida";
            case EMPATADA -> "Empatada";
        };
    }

    /**
     * El resultado de una partida: quién gana, cómo y, si se contó, con qué puntos.
     *
     * @param ganador el color que gana, o {@link Piedra#VACIA} si hay empate
     * @param nombre  el nombre de quien gana
     * @param motivo  el motivo que guarda el servidor
     * @param puntos  los puntos del recuento, o {@code null} si no lo hubo
     */
    public static String resultado(Piedra ganador, String nombre, String motivo, Score puntos) {
        // A draw reads «Empate por abandono»; a win reads «Ganan las blancas (name) por tiempo».
        String texto = ganador == Piedra.VACIA ? "Empate"
                : "Ganan las " + color(ganador).toLowerCase() + " (" + nombre + ")";
        texto += " " + motivo(motivo).toLowerCase();
        // <br> breaks the line only where the text is shown as HTML.
        return puntos == null ? texto : texto + "<br>" + puntos(puntos);
    }

    /** El Elo tras la partida y cuánto cambió, o un guion si no lo hubo. */
    public static String elo(PartidaHistorial partida) {
        if (partida.getElo().isEmpty()) {
            return "—";
        }
        String texto = String.valueOf(partida.getElo().getAsInt());
        // %+d always shows the sign: +12, -8, +0.
        return partida.getCambioElo().isEmpty() ? texto
                : texto + String.format(" (%+d)", partida.getCambioElo().getAsInt());
    }

    /** Lo que tardó una jugada: segundos (con un decimal por debajo de diez), o minutos y segundos. */
    public static String tiempo(long ms) {
        // Below ten seconds there is one decimal: 9500 ms keeps its half second.
        if (ms < 10_000) {
            return Protocol.formatearDecimal(ms / 1000.0) + " s";
        }
        // Rounded to whole seconds, so 59 600 ms becomes 60 and reads «1 min 0 s».
        long segundos = Math.round(ms / 1000.0);
        return segundos < 60 ? segundos + " s" : segundos / 60 + " min " + segundos % 60 + " s";
    }

    /** Un reloj: {@code m:ss}, o {@code h:mm:ss} desde una hora. */
    public static String reloj(long ms) {
        // Rounded up, so the clock reads 0:00 only once the time is over.
        long segundos = Math.max(0, (ms + 999) / 1000);
        // 3 661 000 ms gives 1:01:01; under an hour the minutes are not padded, so 65 s reads
        // 1:05.
        long h = segundos / 3600;
        long m = segundos / 60 % 60;
        long s = segundos % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%d:%02d", m, s);
    }
}
