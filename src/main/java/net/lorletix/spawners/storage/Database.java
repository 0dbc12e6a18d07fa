package net.lorletix.spawners.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.lorletix.spawners.core.config.ConfigFile;
import net.lorletix.spawners.core.util.Ids;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import org.h2.api.ErrorCode;
import org.mariadb.jdbc.Driver;

import org.bukkit.plugin.Plugin;

/**
 * La connessione al database, su un pool Hikari.
 *
 * Comincia sempre su un H2 locale in {@code data/}. MySQL compare solo se
 * {@code storage.mysql.enabled: true}, e anche allora, se il server non
 * risponde, si torna al file locale invece di lasciare il plugin spento.
 */
public final class Database {

    /** Un risultato di WHERE/SELECT trasformato in un oggetto. */
    @FunctionalInterface
    public interface RowReader<T> { T read(ResultSet row) throws SQLException; }

    /** Nomi delle tabelle, gia' col prefisso applicato in costruzione. */
    public final String tSpawners;
    /**
     * Each name is the sanitized prefix plus a fixed suffix, so with the default "ssp_", which
     * Ids.tablePrefix keeps unchanged, these become ssp_spawners, ssp_upgrades, ssp_market and
     * ssp_meta.
     */
    public final String tUpgrades;
    public final String tMarket;
    public final String tMeta;

    private final Plugin      plugin;
    private final HikariDataSource dataSource;
    private final boolean    usingLocalFile;
    private final String     description;
    private final boolean    logSql;

    public Database(Plugin plugin, ConfigFile cfg, boolean mysqlAllowed) {
        this.plugin = plugin;
        // A null config still produces a working database, with "ssp_" as the prefix and every
        // other setting at its default.
        String prefix = Ids.tablePrefix(cfg == null ? "ssp_" : cfg.getString("storage.table-prefix", "ssp_"));
        this.logSql   = cfg != null && cfg.getBool("storage.log-queries", false);
        this.tSpawners = prefix + "spawners";
        this.tUpgrades = prefix + "upgrades";
        this.tMarket   = prefix + "market";
        this.tMeta     = prefix + "meta";

        boolean wantMysql = cfg != null && cfg.getBool("storage.mysql.enabled", false);
        // A refused MySQL request is downgraded to the local file rather than treated as an error,
        // so the plugin keeps starting.
        if (wantMysql && !mysqlAllowed) {
            // MySQL non e' permesso: non si spegne niente, si resta sul file
            // H2 locale e si spiega il motivo.
            wantMysql = false;
            plugin.getLogger().info("Storage: il MySQL condiviso fa parte della versione Premium. "
                + "Questo server continua sul database locale, con tutti i suoi spawner.");
        }
        // Fallback defaults to true, and a null config also allows it.
        boolean allowFallback = cfg == null || cfg.getBool("storage.fallback-to-local", true);

        HikariDataSource made = null;
        boolean local = false;
        String label = "";
        if (wantMysql) {
            try {
                made = openMySql(cfg);
                label = "MySQL/MariaDB " + cfg.getString("storage.mysql.host", "127.0.0.1")
                    + ":" + cfg.getInt("storage.mysql.port", 3306)
                    + "/" + cfg.getString("storage.mysql.database", "shadowspawners");
                plugin.getLogger().info("Storage: collegato a " + label + ".");
            } catch (Exception exception) {
                // With fallback disabled the constructor throws, so the plugin never runs against
                // a file the admin did not ask for.
                if (!allowFallback) {
                    throw new IllegalStateException(
                        "MySQL non risponde e storage.fallback-to-local e' false: il plugin non puo' partire", exception);
                }
                plugin.getLogger().warning("Storage: MySQL non raggiungibile (" + describe(exception)
                    + "); si riparte sul database locale.");
            }
        }
        // Reached when MySQL was not wanted, was not allowed, or failed with fallback enabled.
        if (made == null) {
            made  = openLocalOrRecover(cfg);
            local = true;
            label = "H2 file locale (data/spawners.mv.db)";
            plugin.getLogger().info("Storage: database H2 locale in plugins/" + plugin.getName()
                + "/data/ (compatibile MySQL). Metti storage.mysql.enabled: true in config.yml per usare un MySQL vero.");
        }

        this.dataSource     = made;
        this.usingLocalFile = local;
        this.description    = label;
        // The schema is created only after every field is assigned, because Schema reads the table
        // names and the pool through this instance. If it fails the pool is closed here, since no
        // caller can reach it.
        try {
            createSchema();
        } catch (RuntimeException failure) {
            made.close();
            throw failure;
        }
    }

    // =========================================================================
    //  Apertura dei database
    // =========================================================================

    private HikariDataSource openMySql(ConfigFile cfg) throws SQLException {
        String host     = cfg.getString("storage.mysql.host", "127.0.0.1");
        int    port     = cfg.getInt("storage.mysql.port", 3306);
        String database = cfg.getString("storage.mysql.database", "shadowspawners");
        String options  = cfg.getString("storage.mysql.parameters",
            "useSSL=false&allowPublicKeyRetrieval=true&serverTimezone=UTC&characterEncoding=utf8");

        HikariConfig hc = pool(cfg);
        hc.setJdbcUrl("jdbc:mysql://" + host + ":" + port + "/" + database + "?" + options);
        hc.setDriverClassName(Driver.class.getName());
        hc.setUsername(cfg.getString("storage.mysql.username", "root"));
        hc.setPassword(cfg.getString("storage.mysql.password", ""));

        HikariDataSource source = new HikariDataSource(hc);
        // Hikari may open connections lazily, so a single real connection is borrowed here to
        // prove the server answers before it is accepted.
        try (Connection probe = source.getConnection()) {
            probe.getMetaData();
        } catch (SQLException exception) {
            // On failure the pool is closed before rethrowing, so no half-open pool outlives a
            // fallback to H2.
            source.close();
            throw exception;
        }
        return source;
    }

    private HikariDataSource openLocalOrRecover(ConfigFile cfg) {
        try {
            return openLocal(cfg);
        } catch (Exception failure) {
            File file = new File(new File(plugin.getDataFolder(), "data"), "spawners.mv.db");
            // A file held by another process or instance is not corrupt.
            boolean inUse = false;
            for (Throwable t = failure; t != null; t = t.getCause()) {
                inUse |= t instanceof SQLException sql && sql.getErrorCode() == ErrorCode.DATABASE_ALREADY_OPEN_1;
            }
            // With no database file on disk, or with the file in use, the failure cannot come from
            // a corrupt file, so it is rethrown unchanged; checked exceptions are wrapped.
            if (!file.isFile() || inUse) {
                throw (failure instanceof RuntimeException recovered) ? recovered : new IllegalStateException(failure);
            }
            File aside = new File(file.getParentFile(), "spawners.illeggibile.mv.db");
            // The unreadable file is never overwritten: the first free name wins, in the order
            // spawners.illeggibile.mv.db, then -2, -3 and so on.
            for (int i = 2; aside.exists(); i++) {
                aside = new File(file.getParentFile(), "spawners.illeggibile-" + i + ".mv.db");
            }
            // If the rename fails the constructor throws, so a new database never replaces a file
            // that is still in the way.
            if (!file.renameTo(aside)) {
                throw new IllegalStateException("Il database locale e' illeggibile (" + describe(failure)
                    + ") e non si puo' spostare: " + file.getAbsolutePath(), failure);
            }
            plugin.getLogger().warning("Il database locale era illeggibile (" + describe(failure)
                + "). E' stato messo da parte come '" + aside.getName() + "' e ne e' stato creato uno nuovo: "
                + "il server parte lo stesso.");
            // This second attempt is not guarded, so if the fresh file also fails to open, the
            // exception propagates.
            return openLocal(cfg);
        }
    }

    private HikariDataSource openLocal(ConfigFile cfg) {
        File dataDir = new File(plugin.getDataFolder(), "data");
        if (!dataDir.exists() && !dataDir.mkdirs()) {
            throw new IllegalStateException("Non si e' potuta creare la cartella " + dataDir.getAbsolutePath());
        }
        // Backslashes are turned into forward slashes so a Windows path stays valid inside the
        // JDBC URL.
        String base = new File(dataDir, "spawners").getAbsolutePath().replace('\\', '/');

        StringBuilder url = new StringBuilder("jdbc:h2:file:").append(base)
            // MODE=MySQL: le stesse query scritte per MySQL funzionano anche qui.
            .append(";MODE=MySQL")
            // Identificatori senza distinzione tra maiuscole e minuscole.
            .append(";DATABASE_TO_LOWER=TRUE")
            .append(";CASE_INSENSITIVE_IDENTIFIERS=TRUE")
            .append(";DB_CLOSE_ON_EXIT=FALSE");
        // AUTO_SERVER resta spento, a meno che non lo si chieda in config.
        if (cfg != null && cfg.getBool("storage.h2.automatic-server", false)) {
            url.append(";AUTO_SERVER=TRUE");
        }

        HikariConfig hc = pool(cfg);
        hc.setJdbcUrl(url.toString());
        hc.setDriverClassName(org.h2.Driver.class.getName());
        hc.setUsername("sa");
        hc.setPassword("");
        return new HikariDataSource(hc);
    }

    private HikariConfig pool(ConfigFile cfg) {
        HikariConfig hc = new HikariConfig();
        hc.setPoolName("ShadowSpawners-Pool");
        // The maximum is bounded to 1..100 and the minimum idle to 0..100 by the two extra getInt
        // arguments.
        int maximum = cfg == null ? 10 : cfg.getInt("storage.pool.maximum", 10, 1, 100);
        int minimum = cfg == null ? 2  : cfg.getInt("storage.pool.minimum-idle", 2, 0, 100);
        hc.setMaximumPoolSize(maximum);
        // The idle minimum is capped at the pool size, so maximum 5 with minimum 8 gives 5 idle
        // connections.
        hc.setMinimumIdle(Math.min(minimum, maximum));
        hc.setConnectionTimeout(cfg == null ? 10000L : cfg.getLong("storage.pool.connection-timeout-ms", 10000L));
        hc.setIdleTimeout(cfg == null ? 600000L : cfg.getLong("storage.pool.maximum-idle-ms", 600000L));
        hc.setMaxLifetime(cfg == null ? 1800000L : cfg.getLong("storage.pool.maximum-lifetime-ms", 1800000L));
        // Pool start-up waits as long as a normal checkout, 10000 ms by default, before failing.
        hc.setInitializationFailTimeout(hc.getConnectionTimeout());
        return hc;
    }

    private static String describe(Exception exception) {
        String message = exception.getMessage();
        // A missing or blank message falls back to the simple class name, so log lines never read
        // "(null)".
        return message == null || message.isBlank() ? exception.getClass().getSimpleName() : message;
    }

    private void createSchema() {
        try (Connection connection = dataSource.getConnection();
             Statement statement = connection.createStatement()) {
            // Tables come first because the indexes and the version row written by migrate depend
            // on them.
            for (String sql : Schema.statements(this)) statement.executeUpdate(sql);
            Schema.createIndexes(this, statement);
            Schema.migrate(this, connection);
        } catch (SQLException exception) {
            throw new IllegalStateException("Non si e' potuto creare lo schema: " + exception.getMessage(), exception);
        }
    }

    // =========================================================================
    //  Lavoro con le query: statement preparati, transazioni
    // =========================================================================

    /** Una connessione dal pool. Va chiusa da chi la prende. */
    public Connection connection() throws SQLException {
        return dataSource.getConnection();
    }

    /** INSERT, UPDATE o DELETE con parametri. Ritorna le righe toccate, -1 se fallita. */
    public int update(String sql, Object... params) {
        if (logSql) plugin.getLogger().info("[sql] " + sql);
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, params);
            return statement.executeUpdate();
        } catch (SQLException exception) {
            plugin.getLogger().warning("SQL fallito (" + exception.getMessage() + "): " + sql);
            return -1;
        }
    }

    /** SELECT che trasforma ogni riga in un oggetto T. */
    public <T> List<T> query(String sql, RowReader<T> reader, Object... params) {
        if (logSql) plugin.getLogger().info("[sql] " + sql);
        List<T> out = new ArrayList<>();
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, params);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    T value = reader.read(rows);
                    // A reader may return null to skip a row, or to use the callback only for its
                    // side effects.
                    if (value != null) out.add(value);
                }
            }
        } catch (SQLException exception) {
            plugin.getLogger().warning("SQL fallito (" + exception.getMessage() + "): " + sql);
        }
        return out;
    }

    /** Come {@link #query} ma torna la prima riga, o null se non ce n'e' una. */
    public <T> T first(String sql, RowReader<T> reader, Object... params) {
        List<T> rows = query(sql, reader, params);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Esegue piu' operazioni in un'unica transazione. */
    public boolean transaction(Consumer<Connection> work) {
        try (Connection connection = dataSource.getConnection()) {
            boolean previousAutoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try {
                work.accept(connection);
                connection.commit();
                return true;
            } catch (Exception failure) {
                // If the rollback itself throws, the outer catch logs it and returns false.
                connection.rollback();
                plugin.getLogger().warning("Transazione annullata: " + failure.getMessage());
                return false;
            } finally {
                // The previous auto-commit mode is restored before the connection goes back to the
                // pool, so the next borrower does not inherit manual commits.
                connection.setAutoCommit(previousAutoCommit);
            }
        } catch (SQLException exception) {
            plugin.getLogger().warning("Non si e' potuta aprire una transazione: " + exception.getMessage());
            return false;
        }
    }

    /** Mette i parametri in posizione, nell'ordine in cui appaiono. */
    public static void bind(PreparedStatement statement, Object... params) throws SQLException {
        if (params == null) return;
        // JDBC parameters are 1-based, so params[0] binds to placeholder 1.
        for (int i = 0; i < params.length; i++) statement.setObject(i + 1, params[i]);
    }

    // =========================================================================
    //  Stato e chiusura
    // =========================================================================

    /** True se si sta scrivendo su un file locale, non su un MySQL condiviso. */
    public boolean usingLocalFile() { return usingLocalFile; }

    /** Descrizione leggibile del database in uso. */
    public String description() { return description; }

    /** Chiude il pool e rilascia il file del database. */
    public void close() {
        // Safe to call twice, and safe to call after a failed construction left the pool closed.
        if (dataSource != null && !dataSource.isClosed()) dataSource.close();
    }
}
