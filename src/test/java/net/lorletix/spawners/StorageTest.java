package net.lorletix.spawners;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import net.lorletix.spawners.api.ShadowSpawnersAPI;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Overworld;
import standin.Person;

class StorageTest {
    @TempDir Path dir;
    TestServer server;

    @AfterEach
    void stop() {
        if (server != null) server.close();
    }

    private static String tail(String line) {
        return line.substring(line.indexOf("level"));
    }

    @Test
    void anUnreadableLocalFileIsSetAsideUnderAFreeName() throws Exception {
        // Hikari retries a failing first connection for the connection timeout.
        server = new TestServer(dir).write("config.yml", "storage:\n  pool:\n    connection-timeout-ms: 250\n")
                .write("data/spawners.mv.db", "not a database").start();
        Path data = server.dataFolder().resolve("data");
        assertTrue(server.plugin().isEnabled());
        assertEquals("not a database", Files.readString(data.resolve("spawners.illeggibile.mv.db")));
        assertTrue(server.core().database().usingLocalFile());

        server.stop();
        server.write("data/spawners.mv.db", "broken again").start();
        assertTrue(server.plugin().isEnabled());
        assertEquals("not a database", Files.readString(data.resolve("spawners.illeggibile.mv.db")));
        assertEquals("broken again", Files.readString(data.resolve("spawners.illeggibile-2.mv.db")));
    }

    @Test
    void mysqlOnTheFreeTierStaysOnTheLocalFileWithoutTryingIt() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Without fallback a MySQL that was tried and failed would stop the plugin.
        server = new TestServer(dir).write("config.yml", "storage:\n  fallback-to-local: false\n"
                + "  mysql:\n    enabled: true\n    port: " + port + "\n").start();
        assertTrue(server.plugin().isEnabled());
        assertTrue(server.core().database().usingLocalFile());
        assertTrue(server.host().lines().stream().anyMatch(l -> l.contains("il MySQL condiviso fa parte della versione Premium")));
    }

    @Test
    void spawnersKeepOwnerStackAndUpgradesAcrossAStopAndAStart() throws Exception {
        server = new TestServer(dir).start();
        Person steve = server.join("Steve", false);
        server.console("/ssp give Steve pig");
        assertTrue(server.host().place(steve, 3, 64, 3, null));
        server.stop();

        String url = "jdbc:h2:file:" + server.dataFolder().resolve("data/spawners").toAbsolutePath()
                + ";MODE=MySQL;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
        try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement s = c.createStatement()) {
            assertEquals(1, s.executeUpdate("UPDATE ssp_spawners SET stack_size = 3 WHERE x = 3 AND y = 64 AND z = 3"));
            for (String row : List.of("'speed', 2", "'amount', 1", "'range', 3")) {
                s.executeUpdate("INSERT INTO ssp_upgrades (world, x, y, z, kind, level) SELECT world, x, y, z, "
                        + row + " FROM ssp_spawners");
            }
        }

        server.start();
        // The world keeps its block, as a saved world does.
        server.host().setBlock(3, 64, 3, Material.SPAWNER, EntityType.PIG);
        steve = server.join("Steve", false);
        ShadowSpawnersAPI api = server.host().load(ShadowSpawnersAPI.class);
        Location at = new Location(server.host().world(), 3, 64, 3);
        assertEquals(3, api.stackAt(at));
        assertEquals(2, api.upgradeAt(at, "speed"));
        assertEquals(3, api.ownedCount(steve.getUniqueId()));
        server.look(steve, 3, 64, 3);
        List<String> info = server.run(steve, "/ssp info");
        assertEquals(List.of("Stack: 3/1", "level 2/3", "level 1/3", "level 3/3"),
                List.of(info.get(1), tail(info.get(3)), tail(info.get(4)), tail(info.get(5))), info.toString());

        // A retype writes the block again, with the loaded levels.
        server.host().hold(steve, new ItemStack(Material.COW_SPAWN_EGG));
        server.host().use(steve, 3, 64, 3);
        server.host().tick();
        Overworld.Spawner block = server.host().spawner(3, 64, 3);
        assertEquals(EntityType.COW, block.spawned);
        assertEquals(List.of(120, 480, 5, 8, 48), List.of(block.minDelay, block.maxDelay, block.count, block.maxNearby, block.playerRange));
    }
}
