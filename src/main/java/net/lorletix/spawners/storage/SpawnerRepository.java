/*
 * Reads and writes spawners, their upgrade levels and the market counters through the Database
 * helpers, keeping game objects out of SQL. loadAll reads spawner rows first, indexes them by
 * position and then attaches upgrade rows to those spawners. saveAll, delete and deleteAll each
 * run in a single Database.transaction; SQL errors inside are rethrown unchecked so the
 * transaction rolls back and returns false. recordTrade adds to a counter with an UPDATE and falls
 * back to an INSERT when no row changed.
 */
package net.lorletix.spawners.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.lorletix.spawners.spawner.BlockPos;
import net.lorletix.spawners.spawner.SpawnerData;
import net.lorletix.spawners.spawner.UpgradeKind;

/**
 * Legge e scrive gli spawner e il contatore del mercato.
 *
 * Niente di qui tocca il mondo di Minecraft: il repository riceve e rende
 * {@link SpawnerData} e {@link BlockPos}.
 */
public final class SpawnerRepository {

    private final Database db;

    public SpawnerRepository(Database db) {
        this.db = db;
    }

    // =========================================================================
    //  Lettura
    // =========================================================================

    /**
     * Ricarica ogni spawner, livelli compresi. Le righe con un mondo
     * illeggibile vengono saltate.
     */
    public List<SpawnerData> loadAll() {
        // Positions built from the same world/x/y/z columns let each upgrade row find its spawner.
        Map<BlockPos, SpawnerData> byPos = new HashMap<>();

        List<SpawnerData> all = db.query(
            "SELECT world, x, y, z, mob_type, owner, stack_size, placed_at FROM " + db.tSpawners,
            row -> {
                UUID worldId = parseUuid(row.getString("world"));
                // Returning null drops the row, because Database.query keeps only non-null
                // results. A blank or malformed owner just becomes a null owner instead.
                if (worldId == null) return null;
                BlockPos pos = new BlockPos(worldId, row.getInt("x"), row.getInt("y"), row.getInt("z"));
                return new SpawnerData(pos, row.getString("mob_type"), parseUuid(row.getString("owner")),
                    row.getInt("stack_size"), row.getLong("placed_at"));
            });
        for (SpawnerData spawner : all) byPos.put(spawner.position(), spawner);

        // The reader always returns null, so the result list is discarded; the query runs only to
        // apply levels to the spawners in byPos. Upgrade rows whose spawner was skipped or is
        // absent are ignored.
        db.query("SELECT world, x, y, z, kind, level FROM " + db.tUpgrades, row -> {
            UUID worldId = parseUuid(row.getString("world"));
            if (worldId == null) return null;
            BlockPos pos = new BlockPos(worldId, row.getInt("x"), row.getInt("y"), row.getInt("z"));
            SpawnerData target = byPos.get(pos);
            if (target == null) return null;
            // Unknown kinds are ignored: UpgradeKind.of returns null for them.
            UpgradeKind kind = UpgradeKind.of(row.getString("kind"));
            if (kind != null) target.upgrade(kind, row.getInt("level"));
            return null;
        });

        // Appena caricati non deviano da quello che c'e' gia' nel database.
        for (SpawnerData spawner : all) spawner.dirty(false);
        return all;
    }

    /** Conteggio di vendite (sold) e acquisti (bought) per tipo, dal database. */
    public Map<String, long[]> loadMarket() {
        Map<String, long[]> out = new HashMap<>();
        db.query("SELECT mob_type, sold, bought FROM " + db.tMarket, row -> {
            // Keys are upper-cased to match recordTrade, which always stores types upper-cased.
            // Rows differing only in case would overwrite one another here.
            out.put(row.getString("mob_type").toUpperCase(Locale.ROOT),
                new long[]{row.getLong("sold"), row.getLong("bought")});
            return null;
        });
        return out;
    }

    // =========================================================================
    //  Scrittura
    // =========================================================================

    /**
     * Salva in un colpo solo: una transazione, con gli INSERT messi in lotto.
     */
    public boolean saveAll(Collection<SpawnerData> batch) {
        // An empty batch counts as saved and never takes a connection.
        if (batch.isEmpty()) return true;
        return db.transaction(connection -> {
            // Both statements are prepared once and reused for every spawner through addBatch.
            // Parameter positions must follow the column order in upsertSpawnerSql and
            // upsertUpgradeSql.
            try (PreparedStatement spawners = connection.prepareStatement(upsertSpawnerSql());
                 PreparedStatement upgrades = connection.prepareStatement(upsertUpgradeSql())) {
                for (SpawnerData spawner : batch) {
                    BlockPos pos = spawner.position();
                    spawners.setString(1, pos.world().toString());
                    spawners.setInt(2, pos.x());
                    spawners.setInt(3, pos.y());
                    spawners.setInt(4, pos.z());
                    spawners.setString(5, spawner.type());
                    spawners.setString(6, spawner.owner() == null ? null : spawner.owner().toString());
                    spawners.setInt(7, spawner.stack());
                    spawners.setLong(8, spawner.placedAt());
                    spawners.addBatch();

                    for (Map.Entry<UpgradeKind, Integer> entry : spawner.upgrades().entrySet()) {
                        upgrades.setString(1, pos.world().toString());
                        upgrades.setInt(2, pos.x());
                        upgrades.setInt(3, pos.y());
                        upgrades.setInt(4, pos.z());
                        upgrades.setString(5, entry.getKey().id());
                        upgrades.setInt(6, entry.getValue());
                        upgrades.addBatch();
                    }
                }
                // Both batches run inside the same transaction, so a failure in either rolls back
                // all spawners and upgrades in this call.
                spawners.executeBatch();
                upgrades.executeBatch();
            } catch (SQLException failure) {
                // Consumer cannot throw SQLException, so it is wrapped; Database.transaction
                // catches it, rolls back and returns false.
                throw new IllegalStateException(failure);
            }
        });
    }

    /** Cancella uno spawner e i suoi livelli. */
    public boolean delete(BlockPos pos) {
        // Upgrade rows and the spawner row go in one transaction, so a failure leaves both in
        // place.
        return db.transaction(connection -> {
            deleteFrom(connection, db.tUpgrades, pos);
            deleteFrom(connection, db.tSpawners, pos);
        });
    }

    /** Cancella in blocco piu' spawner e i loro livelli. */
    public boolean deleteAll(Collection<BlockPos> positions) {
        // As in saveAll, an empty collection returns true without opening a transaction.
        if (positions.isEmpty()) return true;
        return db.transaction(connection -> {
            for (BlockPos pos : positions) {
                deleteFrom(connection, db.tUpgrades, pos);
                deleteFrom(connection, db.tSpawners, pos);
            }
        });
    }

    /**
     * Matches on the position columns only, so on the upgrades table every kind at that position
     * is removed.
     */
    private void deleteFrom(Connection connection, String table, BlockPos pos) {
        try (PreparedStatement statement = connection.prepareStatement(
            "DELETE FROM " + table + " WHERE world = ? AND x = ? AND y = ? AND z = ?")) {
            statement.setString(1, pos.world().toString());
            statement.setInt(2, pos.x());
            statement.setInt(3, pos.y());
            statement.setInt(4, pos.z());
            statement.executeUpdate();
        } catch (SQLException failure) {
            throw new IllegalStateException(failure);
        }
    }

    // =========================================================================
    //  Contatore del mercato
    // =========================================================================

    /**
     * Somma vendite e acquisti al contatore di un tipo; se la riga non
     * esiste ancora, la crea.
     */
    public void recordTrade(String type, long sold, long bought) {
        String upper = type.toUpperCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        // Database.update returns 0 when no row matched and -1 when the statement failed; both
        // lead to the INSERT. Example: a first trade of "zombie" with sold 3 finds no row, so the
        // INSERT creates ZOMBIE with 3 sold and 0 bought; a later trade with sold 2 updates it to
        // 5.
        int touched = db.update(
            "UPDATE " + db.tMarket + " SET sold = sold + ?, bought = bought + ?, updated_at = ? WHERE mob_type = ?",
            sold, bought, now, upper);
        if (touched <= 0) {
            db.update(
                "INSERT INTO " + db.tMarket + " (mob_type, sold, bought, updated_at) VALUES (?, ?, ?, ?)",
                upper, sold, bought, now);
        }
    }

    // =========================================================================
    //  SQL dei singoli dialetti
    // =========================================================================

    /** MySQL/MariaDB/H2 condividono UPSERT via {@code ON DUPLICATE KEY}. */
    private String upsertSpawnerSql() {
        // On a clash of the (world, x, y, z) key, VALUES(col) takes the value from the attempted
        // insert, so the stored row's type, owner, stack and time are replaced.
        return "INSERT INTO " + db.tSpawners + " (world, x, y, z, mob_type, owner, stack_size, placed_at) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?) "
            + "ON DUPLICATE KEY UPDATE mob_type = VALUES(mob_type), owner = VALUES(owner), "
            + "stack_size = VALUES(stack_size), placed_at = VALUES(placed_at)";
    }

    private String upsertUpgradeSql() {
        // Each kind at a position is its own row because kind is part of the key; only level is
        // overwritten. Kinds missing from a spawner's map are left as they are in the table.
        return "INSERT INTO " + db.tUpgrades + " (world, x, y, z, kind, level) "
            + "VALUES (?, ?, ?, ?, ?, ?) "
            + "ON DUPLICATE KEY UPDATE level = VALUES(level)";
    }

    /**
     * Null, blank or malformed text yields null; loadAll uses that to skip a row for the world and
     * to mean no owner.
     */
    private static UUID parseUuid(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException notAUuid) {
            return null;
        }
    }
}
