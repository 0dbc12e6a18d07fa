/*
 * Checks how placed spawners behave as blocks: each test writes config text, starts a TestServer
 * in a temporary folder, joins players and gives them spawner items, then acts through Host
 * (place, break, use, explode, piston, spawn cycles). It then asserts on world blocks, the spawner
 * tile fields, the player's chat, fired plugin events and the registry counts. Each test assigns
 * the shared server field, and stop closes it after every test. The static helpers pickaxe,
 * spawnerItems and last are reused by the other test classes.
 */
package net.lorletix.spawners;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import net.lorletix.spawners.api.event.SpawnerMinedEvent;
import net.lorletix.spawners.api.event.SpawnerPlacedEvent;
import net.lorletix.spawners.api.event.SpawnerTypeChangedEvent;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.Person;

/** Jobs 5, 6, 7, 9, 21 and 22: spawners placed, stacked, broken, retyped, spawning and protected. */
class BlockJobsTest {
    @TempDir Path dir;
    TestServer server;

    @AfterEach
    void stop() {
        server.close();
    }

    /**
     * Builds a diamond pickaxe with Silk Touch at the given level, or none when the level is 0 or
     * less. addUnsafeEnchantment accepts levels above the enchantment's normal maximum.
     */
    static ItemStack pickaxe(int silk) {
        ItemStack tool = new ItemStack(Material.DIAMOND_PICKAXE);
        if (silk > 0) tool.addUnsafeEnchantment(Enchantment.SILK_TOUCH, silk);
        return tool;
    }

    /**
     * Adds up the amounts of SPAWNER stacks in slots 0 to 35, the hotbar and main storage of a
     * player inventory. Armour and off-hand slots are not counted, and empty slots come back null
     * and are skipped.
     */
    static int spawnerItems(Person p) {
        int n = 0;
        for (int i = 0; i < 36; i++) {
            ItemStack item = p.getInventory().getItem(i);
            if (item != null && item.getType() == Material.SPAWNER) n += item.getAmount();
        }
        return n;
    }

    @Test
    void placingRegistersTheSpawnerAndRefusesBlockedTypesTheCapAndRegions() throws Exception {
        // blocked-types bans zombie, and the base values give every new spawner 2 mobs per cycle
        // with a 1000 to 1200 delay. The region covers x and z from 100 to 120 and lists only
        // Alex, so Steve's placement at 110, 64, 110 must be refused.
        server = new TestServer(dir)
                .write("config.yml", "blocked-types: [zombie]\nupgrades:\n  base-values:\n    amount: 2\n"
                        + "    minimum-delay: 1000\n    maximum-delay: 1200\n")
                .write("../ShadowRegions/regions.yml",
                        "regions:\n  base:\n    world: world\n    from: 100, 0, 100\n    to: 120, 255, 120\n    members: [Alex]\n")
                .start();
        Host host = server.host();
        Person steve = server.join("Steve", false);
        // Eleven items cover the first placement, nine more in the loop and one left over for the
        // attempt that hits the cap.
        server.give(steve, "pig", 11);

        assertTrue(host.place(steve, 2, 64, 0, null));
        assertEquals(EntityType.PIG, host.spawner(2, 64, 0).spawned);
        // The count of 2 comes from upgrades.base-values.amount, not from a default.
        assertEquals(2, host.spawner(2, 64, 0).count);
        // A base minimum above the fresh tile's maximum (800) is written too.
        assertEquals(1000, host.spawner(2, 64, 0).minDelay);
        assertEquals(1200, host.spawner(2, 64, 0).maxDelay);
        assertTrue(steve.messages().contains("Pig spawner placed."));
        SpawnerPlacedEvent placed = server.events(SpawnerPlacedEvent.class).get(0);
        assertEquals("PIG", placed.mobType());
        assertEquals(steve, placed.player());
        // ownedCount is keyed by the owner's UUID.
        assertEquals(1, server.core().spawners().ownedCount(steve.getUniqueId()));

        // The refused placement inside the region consumes no placement slot, so the loop below
        // still fits nine more.
        assertFalse(host.place(steve, 110, 64, 110, null));
        assertEquals("You can't do that here.", last(steve));

        // x = 4, 6, …, 20 is nine placements, which brings Steve to 10 owned, the FREE cap. The
        // placement at x = 30 must therefore fail with the cap message.
        for (int x = 4; x < 22; x += 2) assertTrue(host.place(steve, x, 64, 0, null));
        assertFalse(host.place(steve, 30, 64, 0, null));
        assertEquals("You already have 10 of 10 spawners: you can't place more.", last(steve));

        // Steve is already at the cap here, yet the last message is the blocked-type one.
        server.give(steve, "zombie", 1);
        assertFalse(host.place(steve, 40, 64, 0, null));
        assertEquals("Zombie spawners are not allowed on this server.", last(steve));
    }

    @Test
    void stackingIsPremiumOnly() throws Exception {
        server = new TestServer(dir).start();
        Host host = server.host();
        Person steve = server.join("Steve", false);
        server.give(steve, "pig", 2);
        host.place(steve, 2, 64, 0, null);

        // The last argument is the block clicked against, so this is an attempt to stack onto the
        // spawner below. On FREE it is refused without using up the item (1 left), the stack stays
        // at 1 and nothing is placed at y 65.
        assertFalse(host.place(steve, 2, 65, 0, host.world().getBlockAt(2, 64, 0)));
        assertEquals("Stacks are part of the Premium version.", last(steve));
        assertEquals(1, spawnerItems(steve));
        assertEquals(1, server.api().stackAt(new Location(host.world(), 2, 64, 0)));
        assertEquals(Material.AIR, host.world().getBlockAt(2, 65, 0).getType());
    }

    @Test
    void breakingGivesTheSpawnerWithSilkTouchOnlyAndOnlyToItsOwner() throws Exception {
        // With owner-only protection, Alex cannot break Steve's spawner even with Silk Touch.
        server = new TestServer(dir).write("config.yml", "protection:\n  owner-only: true\n").start();
        Host host = server.host();
        Person steve = server.join("Steve", false);
        Person alex = server.join("Alex", false);
        server.give(steve, "pig", 2);
        host.place(steve, 2, 64, 0, null);
        host.place(steve, 4, 64, 0, null);

        host.hold(alex, pickaxe(1));
        assertFalse(host.breakBlock(alex, 2, 64, 0));
        assertEquals("This spawner is not yours.", last(alex));

        // Without Silk Touch the block still breaks, but no item is given.
        host.hold(steve, pickaxe(0));
        assertTrue(host.breakBlock(steve, 4, 64, 0));
        assertEquals("The Pig spawner broke: nothing to collect.", last(steve));
        assertEquals(0, spawnerItems(steve));

        host.hold(steve, pickaxe(1));
        // Silk Touch 1 meets the default minimum. The registry then ends empty because both
        // spawners are gone: one broken bare-handed, one collected. Only the collected one fires
        // SpawnerMinedEvent, with amount 1.
        assertTrue(host.breakBlock(steve, 2, 64, 0));
        assertTrue(steve.messages().contains("You collected the Pig spawner."));
        assertEquals(1, spawnerItems(steve));
        assertEquals(Material.AIR, host.world().getBlockAt(2, 64, 0).getType());
        List<SpawnerMinedEvent> mined = server.events(SpawnerMinedEvent.class);
        assertEquals(1, mined.size());
        assertEquals(1, mined.get(0).amount());
        assertEquals(0, server.core().spawners().size());
    }

    @Test
    void aSpawnEggChangesTheTypeAfterConfirmationAndPayment() throws Exception {
        // An egg change costs 100 and Steve gets 150, so one change leaves 50.
        server = new TestServer(dir).write("config.yml", "eggs:\n  cost: 100\n").start();
        Host host = server.host();
        Person steve = server.join("Steve", false);
        server.console("/eco give Steve 150");
        server.give(steve, "pig", 1);
        host.place(steve, 2, 64, 0, null);
        host.hold(steve, new ItemStack(Material.ZOMBIE_SPAWN_EGG, 2));

        // Using the egg only cancels the click and asks first: the type stays PIG until press
        // answers the prompt. The change is checked only after three ticks.
        assertTrue(host.use(steve, 2, 64, 0).isCancelled());
        assertTrue(steve.messages().contains("Turn the Pig spawner into Zombie for 100.00 money?"));
        assertEquals(EntityType.PIG, host.spawner(2, 64, 0).spawned);
        host.press(steve, 1);
        host.tick(3);

        assertEquals("The Pig spawner is now a Zombie spawner.", last(steve));
        assertEquals(EntityType.ZOMBIE, host.spawner(2, 64, 0).spawned);
        // One of the two held eggs is consumed.
        assertEquals(1, steve.getInventory().getItemInMainHand().getAmount());
        assertEquals(List.of("Saldo di Steve: 50.00 money"), server.console("/eco balance Steve"));
        SpawnerTypeChangedEvent changed = server.events(SpawnerTypeChangedEvent.class).get(0);
        assertEquals("PIG", changed.previousType());
        assertEquals("ZOMBIE", changed.mobType());

        host.use(steve, 2, 64, 0);
        assertEquals("This spawner is already a Zombie spawner.", last(steve));
    }

    @Test
    void customSpawnersMakeCustomMobsAndOnFreeNoExtraCyclesRun() throws Exception {
        server = new TestServer(dir).start();
        Host host = server.host();
        Person steve = server.join("Steve", false);
        // A custom type places a tile that spawns plain ZOMBIE. One cycle gives 4 entities, which
        // Host keys by type plus the custom name.
        server.give(steve, "custom:re_zombie", 1);
        host.place(steve, 2, 64, 0, null);
        assertEquals(EntityType.ZOMBIE, host.spawner(2, 64, 0).spawned);
        host.spawnCycle(2, 64, 0);
        assertEquals(4, host.entities().get("ZOMBIE \"Re Zombie\""));

        // Stacks, and with them extra cycles, are premium: a FREE spawner runs its own cycle only.
        server.give(steve, "pig", 1);
        host.place(steve, 6, 64, 0, null);
        host.spawnCycle(6, 64, 0);
        // The 25 ticks leave room for any queued extra cycle to run, so a pig count still at 4
        // shows that none did.
        host.tick(25);
        assertEquals(4, host.entities().get("PIG"));
    }

    @Test
    void spawnersResistExplosionsAndPistons() throws Exception {
        server = new TestServer(dir).start();
        Host host = server.host();
        Person steve = server.join("Steve", false);
        server.give(steve, "pig", 1);
        host.place(steve, 2, 64, 0, null);
        // The stone beside the spawner turning to air proves the explosion did hit the area.
        host.setBlock(3, 64, 0, Material.STONE, null);

        host.explode(2, 64, 1, 2, false);
        assertEquals(Material.SPAWNER, host.world().getBlockAt(2, 64, 0).getType());
        assertEquals(Material.AIR, host.world().getBlockAt(3, 64, 0).getType());

        // SOUTH faces +z, so a piston at z = -1 would push into the spawner at z = 0. The push is
        // refused and the block stays.
        assertFalse(host.piston(2, 64, -1, BlockFace.SOUTH));
        assertEquals(Material.SPAWNER, host.world().getBlockAt(2, 64, 0).getType());
    }

    @Test
    void aSpawnerBlownUpWithoutResistanceLeavesTheRegistry() throws Exception {
        server = new TestServer(dir).write("config.yml", "protection:\n  resist-explosions: false\n").start();
        Host host = server.host();
        Person steve = server.join("Steve", false);
        server.give(steve, "pig", 2);
        host.place(steve, 2, 64, 0, null);
        host.place(steve, 8, 64, 0, null);

        // Once the spawner is blown away, only the one at 8, 64, 0 is left for Steve. After a
        // restart the total is still 1, so the removal was saved rather than held only in memory.
        host.explode(2, 64, 1, 2, true);
        assertEquals(Material.AIR, host.world().getBlockAt(2, 64, 0).getType());
        assertEquals(List.of("world 8 64 0"), server.api().positionsOf(steve.getUniqueId()));
        server.restart();
        assertEquals(1, server.api().total());
    }

    /**
     * Returns the newest chat line. With no messages, get(-1) throws IndexOutOfBoundsException.
     */
    static String last(Person p) {
        List<String> all = p.messages();
        return all.get(all.size() - 1);
    }
}
