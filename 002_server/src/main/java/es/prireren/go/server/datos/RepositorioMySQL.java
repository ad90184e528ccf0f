/*
 * Keeps Go players and finished games in a MySQL database through JDBC, and serves the server's
 * login, player card, history, replay, ranking and admin queries from it. Every public method
 * opens its own connection from bd and closes it before returning, except getEstadisticas, which
 * delegates to getFicha. SQLException is wrapped in ErrorBaseDatos. Login either checks a PBKDF2
 * hash or registers the unknown name with that password. registrarPartida writes a game row, its
 * moves and both new Elo ratings inside one transaction. The read queries share SQL text blocks
 * kept as constants at the end of the class.
 */
package es.prireren.go.server.datos;

import es.prireren.go.common.model.Movimiento;
import es.prireren.go.common.model.Piedra;
import es.prireren.go.common.model.Point;
import es.prireren.go.common.model.Score;
import es.prireren.go.common.protocol.PartidaHistorial;
import es.prireren.go.common.protocol.Repeticion;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** Repositorio de jugadores sobre MySQL. */
public final class RepositorioMySQL implements RepositorioJugadores {

    /**
     * Only the salt and the hash are stored per player, not these parameters, so changing the
     * algorithm, iteration count or hash length makes every existing stored hash fail the
     * comparison in comprobar.
     */
    private static final String ALGORITMO = "PBKDF2WithHmacSHA256";
    private static final int ITERACIONES = 210000;
    /**
     * 16 salt bytes become 32 hex characters in the salt column, and 256 hash bits (32 bytes)
     * become 64 hex characters in password_hash.
     */
    private static final int BYTES_SAL = 16;
    private static final int BITS_HASH = 256;
    /**
     * Writes lowercase hex with no separators; parseHex reads the same format back when a password
     * is checked.
     */
    private static final HexFormat HEX = HexFormat.of();

    private final ConexionBD bd;
    /**
     * Only registrar draws from this generator, to make a fresh salt for each new player.
     */
    private final SecureRandom azar = new SecureRandom();

    public RepositorioMySQL(ConexionBD bd) {
        this.bd = bd;
    }

    @Override
    public ResultadoLogin login(String nombre, String contrasena) {
        try (Connection c = bd.abrir()) {
            Optional<ResultadoLogin> existente = comprobarSiExiste(c, nombre, contrasena);
            if (existente.isPresent()) {
                return existente.get();
            }
            // Between the lookup and the insert another login may register the same name. The
            // retry relies on a duplicate name surfacing as
            // SQLIntegrityConstraintViolationException.
            try {
                registrar(c, nombre, contrasena);
                return ResultadoLogin.REGISTRADO;
            } catch (SQLIntegrityConstraintViolationException carrera) {
                /*
                 * Otra conexión registró el mismo nombre a la vez: se comprueba la
                 * contraseña contra esa fila y, si no aparece, se propaga el error.
                 */
                return comprobarSiExiste(c, nombre, contrasena).orElseThrow(() -> carrera);
            }
        } catch (SQLException e) {
            // Only SQLException is wrapped here. The IllegalStateException from hash is unchecked
            // and passes through unchanged.
            throw new ErrorBaseDatos("No se pudo comprobar el login de " + nombre + ".", e);
        }
    }

    /**
     * Empty means no player row has that exact name, which login treats as "register". A present
     * result already holds the outcome of the password check.
     */
    private static Optional<ResultadoLogin> comprobarSiExiste(
            Connection c, String nombre, String contrasena) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT id, password_hash, salt FROM jugador WHERE nombre = ?")) {
            ps.setString(1, nombre);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return Optional.empty();
                }
                return Optional.of(comprobar(c, rs.getInt("id"), contrasena,
                        rs.getString("password_hash"), rs.getString("salt")));
            }
        }
    }

    /**
     * Rehashes the typed password with the row's own salt and compares it with the stored bytes.
     * MessageDigest.isEqual compares the whole arrays, not stopping at the first differing byte.
     * ultimo_acceso is touched only on success, so a wrong password leaves the last-access time as
     * it was.
     */
    private static ResultadoLogin comprobar(Connection c, int id, String contrasena,
            String hashGuardado, String salHex) throws SQLException {
        byte[] calculado = hash(contrasena, HEX.parseHex(salHex));
        if (!MessageDigest.isEqual(calculado, HEX.parseHex(hashGuardado))) {
            return ResultadoLogin.CONTRASENA_INCORRECTA;
        }
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE jugador SET ultimo_acceso = NOW() WHERE id = ?")) {
            ps.setInt(1, id);
            ps.executeUpdate();
        }
        return ResultadoLogin.CORRECTO;
    }

    /**
     * Each registration gets new random salt, so two players with the same password store
     * different hashes. The hash is computed before the INSERT, so a failed insert still costs one
     * full PBKDF2 run.
     */
    private void registrar(Connection c, String nombre, String contrasena) throws SQLException {
        byte[] sal = new byte[BYTES_SAL];
        azar.nextBytes(sal);
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO jugador (nombre, password_hash, salt, ultimo_acceso)"
                        + " VALUES (?, ?, ?, NOW())")) {
            ps.setString(1, nombre);
            ps.setString(2, HEX.formatHex(hash(contrasena, sal)));
            ps.setString(3, HEX.formatHex(sal));
            ps.executeUpdate();
        }
    }

    /** Derivación PBKDF2. Nunca se guarda ni se registra la contraseña en claro. */
    private static byte[] hash(String contrasena, byte[] sal) {
        // Each call runs 210000 HMAC-SHA256 iterations and returns 32 bytes. toCharArray gives the
        // spec its own char array, which clearPassword blanks in the finally block on both the
        // success and failure paths.
        PBEKeySpec especificacion = new PBEKeySpec(contrasena.toCharArray(), sal, ITERACIONES, BITS_HASH);
        try {
            return SecretKeyFactory.getInstance(ALGORITMO).generateSecret(especificacion).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("El JDK no tiene " + ALGORITMO + ".", e);
        } finally {
            especificacion.clearPassword();
        }
    }

    @Override
    public Optional<Estadisticas> getEstadisticas(String nombre) {
        // Same query as getFicha; the two dates are read and then dropped.
        return getFicha(nombre).map(FichaJugador::getEstadisticas);
    }

    @Override
    public Optional<FichaJugador> getFicha(String nombre) {
        // The LEFT JOIN yields one row per game the player took part in, and GROUP BY j.id folds
        // them into one. A player with no games still gets one row, with 0 wins, losses and draws
        // thanks to COALESCE.
        String sql = SELECT_ESTADISTICAS + " WHERE j.nombre = ? GROUP BY j.id";
        try (Connection c = bd.abrir();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, nombre);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return Optional.empty();
                }
                return Optional.of(new FichaJugador(leerEstadisticas(rs),
                        rs.getObject("fecha_registro", LocalDateTime.class),
                        rs.getObject("ultimo_acceso", LocalDateTime.class)));
            }
        } catch (SQLException e) {
            throw new ErrorBaseDatos("No se pudo leer la ficha de " + nombre + ".", e);
        }
    }

    @Override
    public List<PartidaHistorial> historial(String nombre, int maximo) {
        try (Connection c = bd.abrir();
             PreparedStatement ps = c.prepareStatement(SELECT_HISTORIAL)) {
            ps.setString(1, nombre);
            ps.setInt(2, maximo);
            List<PartidaHistorial> lista = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // con_negras is the SQL comparison p.negro_id = j.id, so it reads as true when
                    // this player was black.
                    boolean conNegras = rs.getBoolean("con_negras");
                    lista.add(new PartidaHistorial(
                            rs.getInt("id"),
                            rs.getObject("fecha_fin", LocalDateTime.class),
                            rs.getInt("tamano"),
                            conNegras ? Piedra.NEGRA : Piedra.BLANCA,
                            nombreOVacio(rs, conNegras ? "blancas" : "negras"),
                            leerGanador(rs),
                            rs.getString("motivo_fin"),
                            leerPuntos(rs),
                            rs.getInt("movimientos"),
                            rs.getObject(conNegras ? "elo_negro" : "elo_blanco", Integer.class),
                            rs.getObject(conNegras ? "cambio_negro" : "cambio_blanco", Integer.class)));
                }
            }
            return lista;
        } catch (SQLException e) {
            throw new ErrorBaseDatos("No se pudo leer el historial de " + nombre + ".", e);
        }
    }

    @Override
    public Optional<Repeticion> getRepeticion(int id) {
        try (Connection c = bd.abrir();
             PreparedStatement ps = c.prepareStatement(SELECT_PARTIDA)) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return Optional.empty();
                }
                return Optional.of(new Repeticion(id,
                        rs.getObject("fecha_fin", LocalDateTime.class),
                        rs.getInt("tamano"),
                        rs.getDouble("komi"),
                        nombreOVacio(rs, "negras"),
                        nombreOVacio(rs, "blancas"),
                        leerGanador(rs),
                        rs.getString("motivo_fin"),
                        leerPuntos(rs),
                        leerMovimientos(c, id),
                        rs.getInt("handicap")));
            }
        } catch (SQLException e) {
            throw new ErrorBaseDatos("No se pudo leer la partida " + id + ".", e);
        }
    }

    /**
     * The moves come back in stored order but are renumbered. Example: stored numbers 1, 2, 4 come
     * back as 1, 2, 3.
     */
    private static List<Movimiento> leerMovimientos(Connection c, int idPartida) throws SQLException {
        /* Los movimientos se renumeran desde 1 en el orden de la columna numero. */
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT color, tipo, x, y, capturas, tiempo_ms FROM movimiento"
                        + " WHERE partida_id = ? ORDER BY numero")) {
            ps.setInt(1, idPartida);
            List<Movimiento> lista = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int numero = lista.size() + 1;
                    // color and tipo must hold exact enum constant names; these are the same names
                    // insertarMovimientos writes with name().
                    Piedra color = Piedra.valueOf(rs.getString("color"));
                    long tiempo = rs.getLong("tiempo_ms");
                    // The switch expression covers each Tipo. x, y and capturas are read only for
                    // JUGADA, since passes and resignations store null coordinates.
                    lista.add(switch (Movimiento.Tipo.valueOf(rs.getString("tipo"))) {
                        case JUGADA -> Movimiento.colocar(numero, color,
                                new Point(rs.getInt("x"), rs.getInt("y")),
                                rs.getInt("capturas"), tiempo);
                        case PASE -> Movimiento.pase(numero, color, tiempo);
                        case ABANDONO -> Movimiento.abandono(numero, color, tiempo);
                    });
                }
            }
            return lista;
        }
    }

    /**
     * Turns SQL NULL into an empty string so callers always get a non-null name.
     */
    private static String nombreOVacio(ResultSet rs, String columna) throws SQLException {
        String nombre = rs.getString(columna);
        return nombre == null ? "" : nombre;
    }

    /**
     * Reverses the encoding in insertarPartida: the stored text EMPATE means a draw and maps to
     * VACIA, and any other text must be a Piedra constant name.
     */
    private static Piedra leerGanador(ResultSet rs) throws SQLException {
        String resultado = rs.getString("resultado");
        return resultado.equals("EMPATE") ? Piedra.VACIA : Piedra.valueOf(resultado);
    }

    /**
     * getDouble returns 0.0 for NULL, so only wasNull tells a real score of 0 from a game saved
     * without points. Only the black column is checked, because insertarPartida writes both
     * columns null or both set.
     */
    private static Score leerPuntos(ResultSet rs) throws SQLException {
        double negras = rs.getDouble("puntos_negro");
        /* Sin puntos guardados no hay Score; el wasNull va justo después del primer get. */
        if (rs.wasNull()) {
            return null;
        }
        return new Score(negras, rs.getDouble("puntos_blanco"));
    }

    @Override
    public List<Estadisticas> ranking() {
        /* Solo entran los jugadores con un mínimo de partidas, ordenados por porcentaje de victorias. */
        // MariaDB refuses the aggregate aliases inside an ORDER BY expression, so the grouped rows
        // are ordered from a derived table.
        String sql = "SELECT * FROM (" + SELECT_ESTADISTICAS + """
                 GROUP BY j.id
                 HAVING ganadas + perdidas + empatadas >= ?
                ) r ORDER BY ganadas / (ganadas + perdidas + empatadas) DESC, ganadas DESC, LOWER(nombre)
                """;
        try (Connection c = bd.abrir();
             PreparedStatement ps = c.prepareStatement(sql)) {
            // This is the only placeholder; it is the minimum number of games tested by the HAVING
            // clause.
            ps.setInt(1, MINIMO_PARTIDAS_RANKING);
            List<Estadisticas> lista = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    lista.add(leerEstadisticas(rs));
                }
            }
            return lista;
        } catch (SQLException e) {
            throw new ErrorBaseDatos("No se pudo leer el ranking.", e);
        }
    }

    /**
     * Needs the nombre, elo, ganadas, perdidas and empatadas columns that SELECT_ESTADISTICAS
     * produces; getFicha and ranking both call it.
     */
    private static Estadisticas leerEstadisticas(ResultSet rs) throws SQLException {
        return new Estadisticas(rs.getString("nombre"),
                rs.getInt("ganadas"), rs.getInt("perdidas"), rs.getInt("empatadas"),
                rs.getInt("elo"));
    }

    @Override
    public void registrarPartida(PartidaTerminada partida) {
        /* Todo o nada: la partida, sus movimientos y el Elo van en una sola transacción. */
        try (Connection c = bd.abrir()) {
            // With auto-commit off, the game insert, move batch and Elo updates become visible
            // together at commit.
            c.setAutoCommit(false);
            try {
                // The ratings are read inside the transaction, so the Elo change starts from each
                // player's current value.
                Optional<FilaJugador> negras = buscar(c, partida.getNegras());
                Optional<FilaJugador> blancas = buscar(c, partida.getBlancas());
                Optional<NuevoElo> elo = Optional.empty();
                if (negras.isPresent() && blancas.isPresent()) {
                    elo = Optional.of(calcularElo(negras.get(), blancas.get(), partida.getGanador()));
                }
                // The game row must go in first, because its generated id is the partida_id of
                // every move row.
                int idPartida = insertarPartida(c, partida, negras, blancas, elo);
                insertarMovimientos(c, idPartida, partida.getMovimientos());
                if (elo.isPresent()) {
                    guardarElo(c, negras.get(), blancas.get(), elo.get());
                }
                c.commit();
            } catch (SQLException e) {
                // Undoes any rows already written before the error is rethrown and wrapped by the
                // outer catch.
                c.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new ErrorBaseDatos("No se pudo guardar la partida " + partida + ".", e);
        }
    }

    /**
     * Empty when the name is not registered; that makes registrarPartida skip the Elo update.
     */
    private static Optional<FilaJugador> buscar(Connection c, String nombre) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT id, elo FROM jugador WHERE nombre = ?")) {
            ps.setString(1, nombre);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next()
                        ? Optional.of(new FilaJugador(rs.getInt("id"), rs.getInt("elo")))
                        : Optional.empty();
            }
        }
    }

    private static int insertarPartida(Connection c, PartidaTerminada partida,
            Optional<FilaJugador> negras, Optional<FilaJugador> blancas,
            Optional<NuevoElo> elo) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(INSERT_PARTIDA,
                Statement.RETURN_GENERATED_KEYS)) {
            ponerId(ps, 1, negras);
            ponerId(ps, 2, blancas);
            // A draw is stored as the text EMPATE, which leerGanador maps back to VACIA.
            ps.setString(3, partida.getGanador() == Piedra.VACIA
                    ? "EMPATE" : partida.getGanador().name());
            ps.setString(4, partida.getMotivo());
            ps.setInt(5, partida.getTamano());
            ps.setDouble(6, partida.getKomi());
            Optional<Score> puntos = partida.getPuntos();
            if (puntos.isPresent()) {
                ps.setDouble(7, puntos.get().getNegras());
                ps.setDouble(8, puntos.get().getBlancas());
            } else {
                ps.setNull(7, Types.DECIMAL);
                ps.setNull(8, Types.DECIMAL);
            }
            if (elo.isPresent()) {
                ps.setInt(9, elo.get().getNegras());
                ps.setInt(10, elo.get().getBlancas());
                // The stored change is new rating minus old. Example: old 1500, new 1516 gives 16.
                // orElseThrow cannot fail here, because elo is present only when both players were
                // found.
                ps.setInt(11, elo.get().getNegras() - negras.orElseThrow().getElo());
                ps.setInt(12, elo.get().getBlancas() - blancas.orElseThrow().getElo());
            } else {
                // Columns 9 to 12 are the two new ratings and the two changes, all null together
                // when no Elo was computed.
                for (int columna = 9; columna <= 12; columna++) {
                    ps.setNull(columna, Types.INTEGER);
                }
            }
            ps.setObject(13, partida.getInicio());
            ps.setObject(14, partida.getFin());
            ps.setInt(15, partida.getTiempo().getPrincipalS());
            ps.setInt(16, partida.getTiempo().getByoyomiS());
            ps.setInt(17, partida.getTiempo().getPeriodos());
            ps.setInt(18, partida.getHandicap());
            ps.executeUpdate();
            try (ResultSet claves = ps.getGeneratedKeys()) {
                if (!claves.next()) {
                    throw new SQLException("MySQL no ha devuelto el id de la partida.");
                }
                return claves.getInt(1);
            }
        }
    }

    /**
     * An unregistered player's column gets SQL NULL.
     */
    private static void ponerId(PreparedStatement ps, int indice, Optional<FilaJugador> jugador)
            throws SQLException {
        if (jugador.isPresent()) {
            ps.setInt(indice, jugador.get().getId());
        } else {
            ps.setNull(indice, Types.INTEGER);
        }
    }

    private static void insertarMovimientos(Connection c, int idPartida,
            List<Movimiento> movimientos) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(INSERT_MOVIMIENTO)) {
            for (Movimiento m : movimientos) {
                ps.setInt(1, idPartida);
                ps.setInt(2, m.getNumero());
                ps.setString(3, m.getColor().name());
                ps.setString(4, m.getTipo().name());
                Optional<Point> casilla = m.getCasilla();
                if (casilla.isPresent()) {
                    ps.setInt(5, casilla.get().getX());
                    ps.setInt(6, casilla.get().getY());
                } else {
                    // Passes and resignations have no point, so x and y are stored as NULL;
                    // leerMovimientos never reads them for those types.
                    ps.setNull(5, Types.TINYINT);
                    ps.setNull(6, Types.TINYINT);
                }
                ps.setInt(7, m.getCapturas());
                ps.setLong(8, m.getTiempoMs());
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /**
     * Both results come from the two old ratings, so black's new value never feeds into white's.
     */
    private static NuevoElo calcularElo(FilaJugador negras, FilaJugador blancas, Piedra ganador) {
        return new NuevoElo(
                Elo.nuevo(negras.getElo(), blancas.getElo(), Elo.puntuacion(ganador, Piedra.NEGRA)),
                Elo.nuevo(blancas.getElo(), negras.getElo(), Elo.puntuacion(ganador, Piedra.BLANCA)));
    }

    /**
     * Both UPDATEs run in one batch on the transaction's connection, so they commit or roll back
     * with the game row.
     */
    private static void guardarElo(Connection c, FilaJugador negras, FilaJugador blancas,
            NuevoElo elo) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE jugador SET elo = ? WHERE id = ?")) {
            ps.setInt(1, elo.getNegras());
            ps.setInt(2, negras.getId());
            ps.addBatch();
            ps.setInt(1, elo.getBlancas());
            ps.setInt(2, blancas.getId());
            ps.addBatch();
            ps.executeBatch();
        }
    }

    @Override
    public List<String> getNombres() {
        try (Connection c = bd.abrir();
             PreparedStatement ps = c.prepareStatement(
                     "SELECT nombre FROM jugador ORDER BY LOWER(nombre), nombre");
             ResultSet rs = ps.executeQuery()) {
            List<String> nombres = new ArrayList<>();
            while (rs.next()) {
                nombres.add(rs.getString("nombre"));
            }
            return nombres;
        } catch (SQLException e) {
            throw new ErrorBaseDatos("No se pudo leer la lista de jugadores.", e);
        }
    }

    @Override
    public boolean eliminar(String nombre) {
        try (Connection c = bd.abrir();
             PreparedStatement ps = c.prepareStatement("DELETE FROM jugador WHERE nombre = ?")) {
            ps.setString(1, nombre);
            return ps.executeUpdate() == 1;
        } catch (SQLException e) {
            throw new ErrorBaseDatos("No se pudo eliminar a " + nombre + ".", e);
        }
    }

    /** Estadísticas por jugador; quien la usa añade el WHERE, GROUP BY y demás. */
    private static final String SELECT_ESTADISTICAS = """
            SELECT j.nombre, j.elo, j.fecha_registro, j.ultimo_acceso,
                   COALESCE(SUM((p.negro_id = j.id AND p.resultado = 'NEGRA')
                             OR (p.blanco_id = j.id AND p.resultado = 'BLANCA')), 0) AS ganadas,
                   COALESCE(SUM((p.negro_id = j.id AND p.resultado = 'BLANCA')
                             OR (p.blanco_id = j.id AND p.resultado = 'NEGRA')), 0) AS perdidas,
                   COALESCE(SUM(p.resultado = 'EMPATE'), 0) AS empatadas
            FROM jugador j
            LEFT JOIN partida p ON p.negro_id = j.id OR p.blanco_id = j.id
            """;

    /**
     * LEFT JOINs keep the game row even when a player id is NULL or its player row is missing;
     * nombreOVacio then supplies an empty name.
     */
    private static final String SELECT_PARTIDA = """
            SELECT p.fecha_fin, p.tamano, p.komi, p.resultado, p.motivo_fin, p.puntos_negro, p.puntos_blanco,
                   p.handicap, jn.nombre AS negras, jb.nombre AS blancas
            FROM partida p
            LEFT JOIN jugador jn ON jn.id = p.negro_id
            LEFT JOIN jugador jb ON jb.id = p.blanco_id
            WHERE p.id = ?
            """;

    /**
     * The inner JOIN on partida keeps only games the named player played. The subquery gives the
     * move count, and ties on fecha_fin fall back to the higher id.
     */
    private static final String SELECT_HISTORIAL = """
            SELECT p.id, p.fecha_fin, p.tamano, p.resultado, p.motivo_fin, p.puntos_negro, p.puntos_blanco,
                   p.elo_negro, p.elo_blanco, p.cambio_negro, p.cambio_blanco,
                   p.negro_id = j.id AS con_negras,
                   jn.nombre AS negras, jb.nombre AS blancas,
                   (SELECT COUNT(*) FROM movimiento m WHERE m.partida_id = p.id) AS movimientos
            FROM jugador j
            JOIN partida p ON p.negro_id = j.id OR p.blanco_id = j.id
            LEFT JOIN jugador jn ON jn.id = p.negro_id
            LEFT JOIN jugador jb ON jb.id = p.blanco_id
            WHERE j.nombre = ?
            ORDER BY p.fecha_fin DESC, p.id DESC
            LIMIT ?
            """;

    /**
     * Eighteen placeholders, bound by position in insertarPartida.
     */
    private static final String INSERT_PARTIDA = """
            INSERT INTO partida (negro_id, blanco_id, resultado, motivo_fin, tamano, komi,
                                 puntos_negro, puntos_blanco, elo_negro, elo_blanco,
                                 cambio_negro, cambio_blanco, fecha_inicio, fecha_fin,
                                 tiempo_principal_s, byoyomi_s, byoyomi_periodos, handicap)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """;

    /**
     * Eight placeholders, bound once per move in insertarMovimientos before addBatch.
     */
    private static final String INSERT_MOVIMIENTO = """
            INSERT INTO movimiento (partida_id, numero, color, tipo, x, y, capturas, tiempo_ms)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?)
            """;

    /** Id y Elo de un jugador registrado. */
    private static final class FilaJugador {
        /**
         * Values as read by buscar inside the saving transaction.
         */
        private final int id;
        private final int elo;

        private FilaJugador(int id, int elo) {
            this.id = id;
            this.elo = elo;
        }

        private int getId() { return id; }
        private int getElo() { return elo; }
    }

    /** El Elo nuevo de negras y blancas tras una partida. */
    private static final class NuevoElo {
        /**
         * These are the ratings after the game, not the changes; insertarPartida subtracts the old
         * Elo to get the changes.
         */
        private final int negras;
        private final int blancas;

        private NuevoElo(int negras, int blancas) {
            this.negras = negras;
            this.blancas = blancas;
        }

        private int getNegras() { return negras; }
        private int getBlancas() { return blancas; }
    }
}
