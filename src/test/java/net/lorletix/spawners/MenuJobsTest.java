/*
 * Tests the chest menus. @BeforeEach starts a fresh server with the default config for every test,
 * and @AfterEach closes it. at reads which material sits in a slot of the menu the player has
 * open, so the tests can check layouts and page changes after commands and clicks.
 */
package net.lorletix.spawners;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.Person;

/** Jobs 2, 8 and 11: the main menu, the spawner menu and the list of one's spawners. */
class MenuJobsTest {
    @TempDir Path dir;
    TestServer server;
    Host host;

    @BeforeEach
    void start() throws Exception {
        server = new TestServer(dir).start();
        host = server.host();
    }

    @AfterEach
    void stop() {
        server.close();
    }

    /**
     * Returns the material in a slot of the open top inventory, or null when the slot is empty.
     */
    static Material at(Person p, int slot) {
        Inventory top = p.openTop();
        return top.getItem(slot) == null ? null : top.getItem(slot).getType();
    }

    @Test
    void sspOpensTheMainMenuOrGivesTheHelp() {
        Person steve = server.join("Steve", false);
        // With the GUI permission, /ssp opens the main menu, whose buttons sit at slots 11, 13, 15
        // and 26.
        server.run(steve, "/ssp");
        assertEquals(List.of(Material.EMERALD, Material.SPAWNER, Material.KNOWLEDGE_BOOK, Material.PAPER),
                List.of(at(steve, 11), at(steve, 13), at(steve, 15), at(steve, 26)));

        Person alex = server.join("Alex", false);
        // Without shadowspawners.gui, /ssp answers with the help text and opens nothing. The
        // console also gets the help.
        host.perm(alex, "shadowspawners.gui", false);
        assertEquals("ShadowSpawners", server.run(alex, "/ssp").get(0));
        assertNull(alex.openTop());
        assertTrue(server.console("/ssp").get(0).contains("ShadowSpawners"));
    }

    @Test
    void rightClickOpensTheSpawnerMenuAndUpgradesArePremium() {
        Person steve = server.join("Steve", false);
        server.give(steve, "pig", 1);
        host.place(steve, 2, 64, 0, null);

        // A right-click is cancelled and opens the spawner menu titled after the mob. Clicking the
        // clock at slot 11 is refused on FREE, and the speed level stays 0.
        assertTrue(host.use(steve, 2, 64, 0).isCancelled());
        assertTrue(host.describeOpen(steve).get(0).contains("Pig"));
        assertEquals(List.of(Material.PIG_SPAWN_EGG, Material.CLOCK, Material.EXPERIENCE_BOTTLE, Material.ENDER_EYE),
                List.of(at(steve, 4), at(steve, 11), at(steve, 13), at(steve, 15)));

        host.click(steve, 11, ClickType.LEFT);
        assertEquals("Upgrades are part of the Premium version.", BlockJobsTest.last(steve));
        assertEquals(0, server.api().upgradeAt(new Location(host.world(), 2, 64, 0), "speed"));
    }

    @Test
    void listShowsOnesSpawnersOverPagesTeleportsAndOthersListsForAdmins() {
        Person alex = server.join("Alex", true);
        Person steve = server.join("Steve", false);
        // The bypass lets Alex own 46 spawners, beyond the FREE cap of 10.
        host.perm(alex, "shadowspawners.bypass.limit", true);
        server.give(alex, "pig", 46);
        for (int x = 0; x < 46; x++) assertTrue(host.place(alex, x, 64, 10, null));
        server.give(steve, "cow", 1);
        host.place(steve, 2, 64, -5, null);

        // 46 spawners fill page one (slots 0 to 44) with an arrow at 53. Page two holds only the
        // 46th spawner, at slot 0. Clicking it teleports Alex to the spawner's z and one block
        // above it (y 65).
        server.run(alex, "/ssp list");
        assertEquals(Material.PIG_SPAWN_EGG, at(alex, 44));
        assertEquals(Material.ARROW, at(alex, 53));
        host.click(alex, 53, ClickType.LEFT);
        assertEquals(Material.PIG_SPAWN_EGG, at(alex, 0));
        assertNotEquals(Material.PIG_SPAWN_EGG, at(alex, 1));
        host.click(alex, 0, ClickType.LEFT);
        assertEquals("Teleporting to the Pig spawner...", BlockJobsTest.last(alex));
        assertEquals(65, alex.getLocation().getBlockY());
        assertEquals(10, alex.getLocation().getBlockZ());

        // An admin can list another player's spawners; Steve, without admin, cannot.
        server.run(alex, "/ssp list Steve");
        assertEquals(Material.COW_SPAWN_EGG, at(alex, 0));
        assertEquals(List.of("You lack the permission shadowspawners.admin."), server.run(steve, "/ssp list Alex"));
    }
}
