/*
 * Exercises the spawner manager of a running plugin directly, registering SpawnerData records
 * built by hand instead of placing blocks. Each test checks the counters kept beside the records:
 * per type and per owner they sum stack sizes, ownedBlocks counts records, and size counts
 * positions.
 */
package net.lorletix.spawners;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import net.lorletix.spawners.spawner.BlockPos;
import net.lorletix.spawners.spawner.SpawnerData;
import net.lorletix.spawners.spawner.SpawnerManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The counters by type and owner, which count stacks, through the running plugin's manager. */
class SpawnerManagerTest {
    @TempDir Path dir;
    TestServer server;
    SpawnerManager manager;
    final UUID alex = UUID.randomUUID();
    final UUID bob = UUID.randomUUID();

    @BeforeEach
    void start() throws Exception {
        server = new TestServer(dir).start();
        manager = server.core().spawners();
    }

    @AfterEach
    void stop() {
        server.close();
    }

    private SpawnerData data(int x, String type, UUID owner, int stack) {
        // Every record shares the world, y 70 and z 0, so x alone picks the position, and x is
        // also passed as the last argument.
        return new SpawnerData(new BlockPos(server.host().world().getUID(), x, 70, 0), type, owner, stack, x);
    }

    @Test
    void registerCountsStacksAndReplacingMovesTheCounts() {
        manager.register(data(1, "PIG", alex, 3));
        manager.register(data(2, "PIG", alex, 2));
        // Types and owners sum stack sizes, 3 plus 2 making 5, while ownedBlocks counts the two
        // records.
        assertEquals(5, manager.countOfType("PIG"));
        assertEquals(5, manager.ownedCount(alex));
        assertEquals(2, manager.ownedBlocks(alex));

        // Registering at a taken position replaces the old record: pig drops from 5 to 2, alex
        // loses a block, bob gains 4, and two positions remain.
        manager.register(data(1, "ZOMBIE", bob, 4));
        assertEquals(2, manager.countOfType("PIG"));
        assertEquals(4, manager.countOfType("ZOMBIE"));
        assertEquals(1, manager.ownedBlocks(alex));
        assertEquals(4, manager.ownedCount(bob));
        assertEquals(2, manager.size());
    }

    @Test
    void changeStackMovesTheCounterByTheDifferenceAndKeepsAtLeastOne() {
        SpawnerData d = data(1, "PIG", alex, 3);
        manager.register(d);
        // Raising the stack from 3 to 5 adds the difference of 2 to both counters.
        manager.changeStack(d, 5);
        assertEquals(5, manager.countOfType("PIG"));
        assertEquals(5, manager.ownedCount(alex));
        // A stack of 0 is raised to 1, and the counter follows the stored stack, not the requested
        // one.
        manager.changeStack(d, 0);
        assertEquals(1, d.stack());
        assertEquals(1, manager.countOfType("PIG"));
    }

    @Test
    void changeTypeMovesTheWholeStackAndDropsEmptyTypes() {
        SpawnerData d = data(1, "PIG", alex, 3);
        manager.register(d);
        // A null type leaves the spawner as it was, so the pig count is still 3 afterwards.
        manager.changeType(d, null);
        manager.changeType(d, "PIG");
        assertEquals(3, manager.countOfType("PIG"));
        manager.changeType(d, "COW");
        assertEquals(0, manager.countOfType("PIG"));
        assertEquals(3, manager.countOfType("COW"));
        // PIG drops out of the map entirely once its count reaches 0.
        assertEquals(Map.of("COW", 3), manager.countsByType());
    }

    @Test
    void unregisterForgetsTheSpawnerAndItsOwner() {
        manager.register(data(1, "PIG", alex, 3));
        manager.register(data(2, "COW", bob, 1));
        manager.unregister(new BlockPos(server.host().world().getUID(), 1, 70, 0));
        // Removing a position that holds no spawner changes nothing.
        manager.unregister(new BlockPos(server.host().world().getUID(), 9, 70, 0));
        assertEquals(0, manager.countOfType("PIG"));
        assertEquals(0, manager.ownedCount(alex));
        assertTrue(manager.ownedBy(alex).isEmpty());
        assertEquals(1, manager.size());
        assertEquals(Map.of("COW", 1), manager.countsByType());
    }
}
