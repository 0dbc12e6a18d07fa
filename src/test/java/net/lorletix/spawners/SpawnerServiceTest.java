/*
 * Pins how spawner counts become items: perItemFor picks how many spawners one item stands for,
 * and itemsFor splits a count into stacks of at most 64 that the item helper reads back.
 */
package net.lorletix.spawners;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import net.lorletix.spawners.spawner.SpawnerService;

import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpawnerServiceTest {

    @Test
    void perItemForGrowsByFourAbove576() {
        // Each threshold is asserted on both sides, so moving it by one fails the test.
        assertEquals(1, SpawnerService.perItemFor(0));
        assertEquals(1, SpawnerService.perItemFor(576));
        assertEquals(4, SpawnerService.perItemFor(577));
        assertEquals(4, SpawnerService.perItemFor(2307));
        assertEquals(16, SpawnerService.perItemFor(2308));
    }

    @Test
    void itemsForGroupsSpawnersIntoStacksOfAtMost64(@TempDir Path dir) throws Exception {
        try (TestServer server = new TestServer(dir).start()) {
            SpawnerService service = server.core().spawnerService();
            List<ItemStack> many = service.itemsFor("zombie", 1000);
            // 1000 zombies at 4 per item make 250 items, split as 64, 64, 64 and 58.
            assertEquals(List.of(64, 64, 64, 58), many.stream().map(ItemStack::getAmount).toList());
            for (ItemStack item : many) {
                assertEquals(4, server.core().items().perItem(item));
                assertEquals("ZOMBIE", server.core().items().typeOf(item));
            }
            List<ItemStack> few = service.itemsFor("pig", 10);
            assertEquals(1, few.size());
            // Ten pigs fit in one item, and totalIn gives back the full 10.
            assertEquals(10, server.core().items().totalIn(few.get(0)));
            // Zero and negative counts give no items at all.
            assertTrue(service.itemsFor("pig", 0).isEmpty());
            assertTrue(service.itemsFor("pig", -3).isEmpty());
        }
    }
}
