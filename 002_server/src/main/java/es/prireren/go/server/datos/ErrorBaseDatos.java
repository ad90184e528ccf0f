package es.prireren.go.server.datos;

/**
 * Ha habido fallo al tratar con la base: al conectar, al leer o al guardar.
 *
 * <p>Es un {@link RuntimeException} a propósito: el contrato del repositorio no declara
 * excepciones de BBDD. El {@link java.sql.SQLException} se captura donde ocurre y se envuelve en
 * esto.
 */
public final class ErrorBaseDatos extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param mensaje qué estábamos intentando hacer contra la base.
     * @param causa   la excepción real, por si hay que ir a buscar.
     */
    public ErrorBaseDatos(String mensaje, Throwable causa) {
        super(mensaje, causa);
    }

    /**
     * Lo de {@link #getMessage()} más la primera línea del mensaje de la causa técnica, si la hay.
     *
     * @return un mensaje del estilo "Error guardando la partida (Access denied for user 'x'@'y')".
     */
    public String getDetalle() {
        // Without a cause, or with a cause that has no message, only this exception's own message
        // is returned.
        Throwable causa = getCause();
        if (causa == null || causa.getMessage() == null) {
            return getMessage();
        }
        // Only the first line of the cause's message is kept, because driver messages can span
        // several lines.
        String primera = causa.getMessage().lines().findFirst().orElse("").trim();
        return getMessage() + " (" + primera + ")";
    }
}
