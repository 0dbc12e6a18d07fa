package net.lorletix.spawners.storage;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Le tabelle e l'aggiornamento dello schema.
 *
 * Ogni statement e' scritto per due motori: H2 in modalita' MySQL accetta lo
 * stesso dialetto di MySQL/MariaDB, quindi non esistono due serie di tabelle
 * che possano divergere col tempo.
 */
public final class Schema {

    /** Versione dello schema attesa da questa build. */
    public static final int VERSION = 1;

    private Schema() { }

    /** Uno statement per tabella, eseguiti uno alla volta. */
    public static List<String> statements(Database db) {
        List<String> sql = new ArrayList<>();

        // The tables use only IF NOT EXISTS statements, so running them on every start leaves
        // existing data untouched.
        sql.add("""
            CREATE TABLE IF NOT EXISTS %s (
                world       VARCHAR(36)  NOT NULL,
                x           INT          NOT NULL,
                y           INT          NOT NULL,
                z           INT          NOT NULL,
                -- Il tipo e' testo e non un numero: un giorno qui dentro ci sara'
                -- "custom:qualcosa" di ShadowCustomizer, e cambiare tipo a una colonna
                -- con dentro i dati di qualcuno e' una migrazione che nessuno vuole.
                mob_type    VARCHAR(32)  NOT NULL,
                owner       VARCHAR(36),
                stack_size  INT          NOT NULL DEFAULT 1,
                placed_at   BIGINT       NOT NULL DEFAULT 0,
                PRIMARY KEY (world, x, y, z)
            )""".formatted(db.tSpawners));

        sql.add("""
            CREATE TABLE IF NOT EXISTS %s (
                world       VARCHAR(36)  NOT NULL,
                x           INT          NOT NULL,
                y           INT          NOT NULL,
                z           INT          NOT NULL,
                kind        VARCHAR(16)  NOT NULL,
                level       INT          NOT NULL DEFAULT 0,
                PRIMARY KEY (world, x, y, z, kind)
            )""".formatted(db.tUpgrades));

        // Contatori del mercato, una riga per tipo di mob.
        sql.add("""
            CREATE TABLE IF NOT EXISTS %s (
                mob_type    VARCHAR(32)  NOT NULL,
                sold        BIGINT       NOT NULL DEFAULT 0,
                bought      BIGINT       NOT NULL DEFAULT 0,
                updated_at  BIGINT       NOT NULL DEFAULT 0,
                PRIMARY KEY (mob_type)
            )""".formatted(db.tMarket));

        sql.add("""
            CREATE TABLE IF NOT EXISTS %s (
                mkey        VARCHAR(64)  NOT NULL,
                mvalue      VARCHAR(255),
                PRIMARY KEY (mkey)
            )""".formatted(db.tMeta));

        return sql;
    }

    /**
     * Indici sulla tabella degli spawner. Si creano a parte perche' MySQL
     * non ha {@code IF NOT EXISTS} sugli indici.
     */
    public static void createIndexes(Database db, Statement statement) {
        // Index names are fixed and not prefixed, so two installations with different prefixes in
        // one MySQL schema still do not clash, since index names are scoped to their table.
        String[] indexes = {
            "CREATE INDEX idx_ssp_owner ON " + db.tSpawners + " (owner)",
            "CREATE INDEX idx_ssp_type ON " + db.tSpawners + " (mob_type)",
            "CREATE INDEX idx_ssp_world ON " + db.tSpawners + " (world)"
        };
        // Solo su H2 si usa IF NOT EXISTS; su MySQL/MariaDB l'errore di un
        // indice gia' esistente viene ignorato.
        boolean ifNotExists = indexIfNotExists(statement);
        for (String sql : indexes) {
            try {
                // Each index gets its own try, so one failure does not stop the rest.
                statement.executeUpdate(ifMissing(sql, ifNotExists));
            } catch (SQLException ignored) {
                // L'indice e' solo un acceleratore: senza di lui le query
                // restano corrette, solo piu' lente.
            }
        }
    }

    /** True se il database e' H2, che accetta IF NOT EXISTS sugli indici. */
    private static boolean indexIfNotExists(Statement statement) {
        try {
            String engine = statement.getConnection().getMetaData().getDatabaseProductName();
            // This is a prefix test on the product name reported by the driver.
            return engine != null && engine.startsWith("H2");
        } catch (SQLException unknown) {
            return false;
        }
    }

    private static String ifMissing(String sql, boolean supported) {
        if (!supported) return sql;
        // The UNIQUE form is tested first, because it does not start with "CREATE INDEX " anyway;
        // unmatched SQL is returned unchanged.
        if (sql.startsWith("CREATE UNIQUE INDEX ")) {
            return "CREATE UNIQUE INDEX IF NOT EXISTS " + sql.substring("CREATE UNIQUE INDEX ".length());
        }
        if (sql.startsWith("CREATE INDEX ")) {
            return "CREATE INDEX IF NOT EXISTS " + sql.substring("CREATE INDEX ".length());
        }
        return sql;
    }

    // =========================================================================
    //  Migrazioni: ognuna sceglie se agire o no da sola, basta accodarne altre
    // =========================================================================

    public static void migrate(Database db, Connection connection) throws SQLException {
        int from = readVersion(db, connection);
        // A stored version newer than this build is overwritten with VERSION, not rejected.
        if (from >= VERSION) {
            writeVersion(db, connection, VERSION);
            return;
        }
        // Versione 1 e' la fotografia iniziale: niente da aggiornare.
        writeVersion(db, connection, VERSION);
    }

    private static int readVersion(Database db, Connection connection) {
        try (PreparedStatement statement = connection.prepareStatement(
            "SELECT mvalue FROM " + db.tMeta + " WHERE mkey = ?")) {
            statement.setString(1, "schema_version");
            try (ResultSet rows = statement.executeQuery()) {
                // A non-numeric value throws, is caught below, and counts as version 0.
                if (rows.next()) return Integer.parseInt(rows.getString(1));
            }
        } catch (Exception ignored) {
            // Versione assente o illeggibile: si parte da zero.
        }
        return 0;
    }

    /**
     * A delete followed by an insert gives the same result on both engines without relying on
     * upsert syntax. It is not atomic if the connection auto-commits.
     */
    private static void writeVersion(Database db, Connection connection, int version) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
            "DELETE FROM " + db.tMeta + " WHERE mkey = ?")) {
            statement.setString(1, "schema_version");
            statement.executeUpdate();
        }
        try (PreparedStatement statement = connection.prepareStatement(
            "INSERT INTO " + db.tMeta + " (mkey, mvalue) VALUES (?, ?)")) {
            statement.setString(1, "schema_version");
            statement.setString(2, String.valueOf(version));
            statement.executeUpdate();
        }
    }

    /** True se la colonna esiste, cercandola anche col nome in maiuscolo. */
    private static boolean hasColumn(Connection connection, String table, String column) {
        try {
            DatabaseMetaData meta = connection.getMetaData();
            // Lookups try the exact name first, then upper case, because the metadata lookup
            // matches names by pattern and the stored case can differ by engine.
            try (ResultSet rows = meta.getColumns(null, null, table, column)) {
                if (rows.next()) return true;
            }
            try (ResultSet rows = meta.getColumns(null, null, table.toUpperCase(Locale.ROOT),
                    column.toUpperCase(Locale.ROOT))) {
                return rows.next();
            }
        } catch (SQLException unreadable) {
            return false;
        }
    }
}
