package es.prireren.go.server.datos;

import java.time.LocalDateTime;
import java.util.Optional;

/**
 * Lo que el perfil lee de un jugador: sus números ({@link Estadisticas}), cuándo se registró y
 * cuándo accedió por última vez.
 *
 * <p>La fecha del último acceso viene en un {@code Optional} porque puede no estar apuntada.
 */
public final class FichaJugador {

    private final Estadisticas estadisticas;
    private final LocalDateTime fechaRegistro;
    /**
     * This is the only field that may be null. The getter wraps it in an Optional instead of
     * exposing the null.
     */
    private final LocalDateTime ultimoAcceso; // null si no está apuntado

    /**
     * @param estadisticas  los números del jugador.
     * @param fechaRegistro cuándo se registró.
     * @param ultimoAcceso  la última vez que accedió, o {@code null} si no se sabe.
     * @exception IllegalArgumentException si faltan las estadísticas o la fecha de registro.
     */
    public FichaJugador(Estadisticas estadisticas, LocalDateTime fechaRegistro,
            LocalDateTime ultimoAcceso) {
        // Only the statistics and the registration date are required. ultimoAcceso is accepted as
        // null.
        if (estadisticas == null || fechaRegistro == null) {
            throw new IllegalArgumentException("Faltan las estadísticas o la fecha de registro.");
        }
        this.estadisticas = estadisticas;
        this.fechaRegistro = fechaRegistro;
        this.ultimoAcceso = ultimoAcceso;
    }

    public Estadisticas getEstadisticas() {
        return estadisticas;
    }

    /** @return cuándo se registró. */
    public LocalDateTime getFechaRegistro() {
        return fechaRegistro;
    }

    /**
     * @return la última vez que accedió, si se sabe.
     */
    public Optional<LocalDateTime> getUltimoAcceso() {
        return Optional.ofNullable(ultimoAcceso);
    }
}
