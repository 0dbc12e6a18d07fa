/*
 * Tests config reading. ConfigFile's typed getters return the default or a clamped value and add a
 * problem line instead of throwing. Settings and Upgrades load their values from ConfigFile
 * objects and drop or floor bad entries. Two tests start a full server to check blocked custom
 * types and update-files. The number of problems recorded is part of what is asserted.
 */
package net.lorletix.spawners;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.lorletix.spawners.core.config.ConfigFile;
import net.lorletix.spawners.spawner.UpgradeKind;
import net.lorletix.spawners.spawner.UpgradeTier;
import net.lorletix.spawners.spawner.Upgrades;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Person;

class ConfigTest {
    @TempDir Path dir;
    TestServer server;

    @AfterEach
    void stop() {
        // Only some tests start a server, so the field may still be null here.
        if (server != null) server.close();
    }

    /**
     * Writes the text to test.yml in the temporary folder. The "test.yml" name passed in prefixes
     * each problem line.
     */
    private ConfigFile file(String text) throws Exception {
        Path path = dir.resolve("test.yml");
        Files.writeString(path, text);
        return new ConfigFile("test.yml", path.toFile());
    }

    @Test
    void wrongKindsGiveTheDefaultAndOutOfRangeNumbersAreClamped() throws Exception {
        // Eight problems follow: a is not a number, b is clamped as an int and again as a double,
        // c is not an int, d is not a boolean, l is not a list, m is no Material and t is no
        // duration.
        ConfigFile f = file("a: abc\nb: 5000\nc: 1.5\nd: maybe\nl: one\nm: NO_SUCH_THING\nt: soon\n");
        assertEquals(7, f.getInt("a", 7));
        assertEquals(4096, f.getInt("b", 1, 1, 4096));
        assertEquals(3, f.getInt("c", 3));
        assertEquals(1.0, f.getDouble("b", 0.5, 0, 1));
        assertTrue(f.getBool("d", true));
        assertEquals(List.of(), f.getStringList("l"));
        assertEquals(Material.STONE, f.getMaterial("m", Material.STONE));
        assertEquals(9L, f.getMillis("t", 9L));
        assertEquals(8, f.problems().size());
        assertTrue(f.problems().get(0).startsWith("test.yml: a vale 'abc'"), f.problems().get(0));
        // Absent keys and good values report nothing.
        assertEquals(5, f.getInt("missing", 5));
        // c read as a double is valid, although reading it as an int above was a problem.
        assertEquals(1.5, f.getDouble("c", 0));
        assertEquals(8, f.problems().size());
    }

    @Test
    void anUnreadableFileIsReportedAndReadsAsEmpty() throws Exception {
        // Broken YAML gives one problem for the file, and every read then returns its default.
        ConfigFile f = file("a: [unclosed\n  b: :\n");
        assertEquals(4, f.getInt("a", 4));
        assertEquals(1, f.problems().size());
    }

    @Test
    void settingsLeaveOutBadHarvestChancesAndFloorCostAndSaveInterval() throws Exception {
        // Only BLAZE survives in perType: creeper's 1.5 and the nonsense entry are left out, and
        // pig sets no chance. A minimum Silk Touch of 0 becomes 1, the cost of -5 becomes 0.0 and
        // a save interval of 1000 ms is raised to 5000.
        ConfigFile main = file("harvest:\n  base-chance: 0.4\n  minimum-silk-touch-level: 0\n"
                + "eggs:\n  cost: -5\ngeneral:\n  save-every: 1000\n");
        Path types = dir.resolve("spawners.yml");
        Files.writeString(types, "types:\n  blaze:\n    harvest-chance: 0.5\n  creeper:\n    harvest-chance: 1.5\n"
                + "  nonsense:\n    harvest-chance: 0.2\n  pig:\n    buy: 10\n");
        ConfigFile spawners = new ConfigFile("spawners.yml", types.toFile());
        Settings settings = new Settings();
        settings.load(main, spawners);
        assertEquals(Map.of("BLAZE", 0.5), settings.dropPolicy().perType());
        assertEquals(1, settings.dropPolicy().minimumSilkLevel());
        assertEquals(0.0, settings.eggCost());
        assertEquals(5_000L, settings.flushIntervalMillis());
        assertEquals(1, main.problems().size());
        assertEquals(1, spawners.problems().size());
    }

    @Test
    void upgradeLevelsAreSortedByNumberAndBadOnesSkipped() throws Exception {
        // The levels are written as 10, 9, x, 2, 3. x is not a number, 2 has a minimum above its
        // maximum and 3 has no delay, which gives three Upgrades problems and leaves [9, 10]
        // sorted. The amount of 500 is clamped to 128 and recorded as the one ConfigFile problem.
        ConfigFile f = file("upgrades:\n  base-values:\n    amount: 500\n  speed:\n    levels:\n"
                + "      10: {cost: 1, minimum-delay: 50}\n      9: {cost: 1, minimum-delay: 60}\n      x: {cost: 1}\n"
                + "      2: {cost: 1, minimum-delay: 300, maximum-delay: 100}\n      3: {cost: 1}\n");
        Upgrades upgrades = new Upgrades();
        upgrades.load(f);
        assertEquals(List.of(9, 10), upgrades.all(UpgradeKind.SPEED).stream().map(UpgradeTier::level).toList());
        assertEquals(10, upgrades.next(UpgradeKind.SPEED, 9).level());
        // next returns null past the last level, and a kind with no levels has a maximum of 0.
        assertNull(upgrades.next(UpgradeKind.SPEED, 10));
        assertEquals(0, upgrades.maxLevel(UpgradeKind.RANGE));
        assertEquals(128, upgrades.defaultSpawnCount());
        assertEquals(3, upgrades.problems().size());
        assertEquals(1, f.problems().size());
    }

    @Test
    void aBlockedCustomTypeIsRefusedAtPlacement() throws Exception {
        // A blocked custom type is refused at placement, with its display name in the message.
        // Nothing is put in the world and nothing is registered.
        server = new TestServer(dir).write("config.yml", "blocked-types: [custom:drago]\n").start();
        Person steve = server.join("Steve", false);
        server.console("/ssp give Steve custom:drago");
        ItemStack held = steve.getInventory().getItemInMainHand();
        assertEquals("custom:drago", server.core().items().typeOf(held));
        assertFalse(server.host().place(steve, 3, 64, 3, null));
        assertTrue(steve.messages().contains("Drago spawners are not allowed on this server."), steve.messages().toString());
        assertEquals(Material.AIR, server.host().world().getBlockAt(3, 64, 3).getType());
        assertEquals(0, server.core().spawners().size());
    }

    @Test
    void updateFilesFalseLeavesEveryFileAsItIs() throws Exception {
        // With update-files false, the config text must come back unchanged and the outdated
        // language file must not be copied aside to .old.
        String mine = "general:\n  update-files: false\n";
        server = new TestServer(dir).write("config.yml", mine)
                .write("lang/en_US.yml", "config-version: 0\nmine: true\n").start();
        assertEquals(mine, Files.readString(server.dataFolder().resolve("config.yml")));
        assertFalse(Files.exists(server.dataFolder().resolve("lang/en_US.yml.old")));
    }
}
