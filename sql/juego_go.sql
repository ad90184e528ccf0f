-- Base de datos del servidor de Go en red: jugadores, partidas y movimientos.
-- Se puede ejecutar varias veces: solo crea lo que falta.
--   mariadb -u root < sql/juego_go.sql      (o: mysql -u root -p < sql/juego_go.sql)

-- utf8mb4_bin compara los nombres byte a byte, igual que String.equals en Java.
CREATE DATABASE IF NOT EXISTS juego_go
    CHARACTER SET utf8mb4 COLLATE utf8mb4_bin;

-- El usuario de 002_server/src/main/resources/db.properties, con la contraseña de desarrollo.
CREATE USER IF NOT EXISTS 'juego_go'@'localhost' IDENTIFIED BY '<contrasena-desarrollo>';
GRANT SELECT, INSERT, UPDATE, DELETE ON juego_go.* TO 'juego_go'@'localhost';

USE juego_go;

CREATE TABLE IF NOT EXISTS jugador (
    id             INT          NOT NULL AUTO_INCREMENT PRIMARY KEY,
    nombre         VARCHAR(20)  NOT NULL UNIQUE,
    -- PBKDF2 de 256 bits y sal de 16 bytes, en hexadecimal.
    password_hash  CHAR(64)     NOT NULL,
    salt           CHAR(32)     NOT NULL,
    elo            INT          NOT NULL DEFAULT 1200,
    fecha_registro DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    ultimo_acceso  DATETIME     NULL
) ENGINE = InnoDB;

-- Las partidas de un jugador eliminado se quedan, sin su id.
CREATE TABLE IF NOT EXISTS partida (
    id                 INT           NOT NULL AUTO_INCREMENT PRIMARY KEY,
    negro_id           INT           NULL,
    blanco_id          INT           NULL,
    resultado          ENUM('NEGRA', 'BLANCA', 'EMPATE') NOT NULL,
    motivo_fin         VARCHAR(20)   NOT NULL,
    tamano             TINYINT       NOT NULL,
    komi               DECIMAL(4, 1) NOT NULL,
    puntos_negro       DECIMAL(5, 1) NULL,
    puntos_blanco      DECIMAL(5, 1) NULL,
    elo_negro          INT           NULL,
    elo_blanco         INT           NULL,
    cambio_negro       INT           NULL,
    cambio_blanco      INT           NULL,
    fecha_inicio       DATETIME      NOT NULL,
    fecha_fin          DATETIME      NOT NULL,
    tiempo_principal_s INT           NOT NULL DEFAULT 0,
    byoyomi_s          INT           NOT NULL DEFAULT 0,
    byoyomi_periodos   INT           NOT NULL DEFAULT 0,
    handicap           TINYINT       NOT NULL DEFAULT 0,
    CONSTRAINT fk_partida_negro FOREIGN KEY (negro_id) REFERENCES jugador (id) ON DELETE SET NULL,
    CONSTRAINT fk_partida_blanco FOREIGN KEY (blanco_id) REFERENCES jugador (id) ON DELETE SET NULL
) ENGINE = InnoDB;

-- x e y quedan vacíos en un pase o un abandono.
CREATE TABLE IF NOT EXISTS movimiento (
    partida_id INT                                NOT NULL,
    numero     SMALLINT                           NOT NULL,
    color      ENUM('NEGRA', 'BLANCA')            NOT NULL,
    tipo       ENUM('JUGADA', 'PASE', 'ABANDONO') NOT NULL,
    x          TINYINT                            NULL,
    y          TINYINT                            NULL,
    capturas   SMALLINT                           NOT NULL DEFAULT 0,
    tiempo_ms  BIGINT                             NOT NULL,
    PRIMARY KEY (partida_id, numero),
    CONSTRAINT fk_movimiento_partida FOREIGN KEY (partida_id) REFERENCES partida (id) ON DELETE CASCADE
) ENGINE = InnoDB;
