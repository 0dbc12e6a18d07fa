/*
 * Checks storage on failure: a corrupt local database file is set aside and replaced, a locked one
 * stops the plugin, a save blocked by another transaction does not bring back a spawner removed
 * meanwhile, and the MySQL setting is refused on the free tier. Tests reach the database through
 * the plugin's core and open their own connection where they need a competing transaction.
 */
package net.lorletix.spawners;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;

import net.lorletix.spawners.spawner.BlockPos;
import net.lorletix.spawners.spawner.SpawnerManager;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Person;

class StorageTest {
    @TempDir Path dir;
    TestServer server;

    @AfterEach
    void stop() {
        if (server != null) server.close();
    }

    @Test
    void anUnreadableLocalFileIsSetAsideUnderAFreeNameAndOneInUseIsNot() throws Exception {
        // Hikari retries a failing first connection for the connection timeout.
        server = new TestServer(dir).write("config.yml", "storage:\n  pool:\n    connection-timeout-ms: 250\n")
                .write("data/spawners.mv.db", "not a database").start();
        Path data = server.dataFolder().resolve("data");
        assertTrue(server.plugin().isEnabled());
        // The corrupt file is moved aside under the illeggibile name and a new local file is used,
        // with the plugin still enabled.
        assertEquals("not a database", Files.readString(data.resolve("spawners.illeggibile.mv.db")));
        assertTrue(server.core().database().usingLocalFile());

        server.stop();
        server.write("data/spawners.mv.db", "broken again").start();
        assertTrue(server.plugin().isEnabled());
        assertEquals("not a database", Files.readString(data.resolve("spawners.illeggibile.mv.db")));
        // That name is taken, so the second corrupt file gets the -2 suffix instead of overwriting
        // the first.
        assertEquals("broken again", Files.readString(data.resolve("spawners.illeggibile-2.mv.db")));

        // A file held by another instance is in use, not unreadable: it stays and the plugin stops.
        server.stop();
        // The lock is held through the whole start and released when the try block ends.
        try (FileChannel channel = FileChannel.open(data.resolve("spawners.mv.db"), StandardOpenOption.WRITE);
             FileLock lock = channel.lock()) {
            server.start();
            assertFalse(server.plugin().isEnabled());
        }
        assertFalse(Files.exists(data.resolve("spawners.illeggibile-3.mv.db")));
    }

    @Test
    void aSpawnerRemovedWhileAFailingSaveRunsIsNotSavedAgain() throws Exception {
        server = new TestServer(dir).start();
        Person steve = server.join("Steve", false);
        server.give(steve, "pig", 1);
        server.host().place(steve, 3, 64, 3, null);
        SpawnerManager spawners = server.core().spawners();
        // The first flush writes the row so the later UPDATE has a row to lock.
        spawners.flush();
        try (Connection other = server.core().database().connection()) {
            // Another transaction holds the row, so the next save waits for it and then fails.
            other.setAutoCommit(false);
            other.createStatement().executeUpdate("UPDATE " + server.core().database().tSpawners + " SET stack_size = stack_size");
            // Marking the spawner dirty makes the next flush try to write the locked row.
            spawners.markDirty(spawners.at(BlockPos.of(server.host().world().getBlockAt(3, 64, 3))));
            Thread save = new Thread(spawners::flush);
            save.start();
            while (spawners.pendingCount() > 0 && save.isAlive()) Thread.sleep(10);
            server.host().hold(steve, BlockJobsTest.pickaxe(1));
            // The block is broken while the save is still blocked on the row lock.
            assertTrue(server.host().breakBlock(steve, 3, 64, 3));
            save.join();
            // Rolling back releases the row; the restart then shows the removal won over the
            // failed save.
            other.rollback();
        }
        server.restart();
        assertEquals(0, server.api().total());
    }

    @Test
    void mysqlOnTheFreeTierStaysOnTheLocalFileWithoutTryingIt() throws Exception {
        int port;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there.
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
    void aRetypedSpawnerIsLoadedWithItsOwnerAndNewType() throws Exception {
        server = new TestServer(dir).start();
        Person steve = server.join("Steve", false);
        server.give(steve, "pig", 1);
        server.host().place(steve, 3, 64, 3, null);
        server.host().hold(steve, new ItemStack(Material.COW_SPAWN_EGG));
        // Using a cow egg on the placed spawner changes its type, and one tick runs before the
        // restart.
        server.host().use(steve, 3, 64, 3);
        server.host().tick();

        server.restart();
        Location at = new Location(server.host().world(), 3, 64, 3);
        assertEquals("COW", server.api().typeAt(at));
        // The owner still counts one spawner after the type change.
        assertEquals(1, server.api().ownedCount(steve.getUniqueId()));
    }
}
