/*
 * Drives the plugin through whole server lifecycles with the TestServer helper. Each test builds a
 * server in a temporary folder, joins players, runs commands and ticks, then reads back files,
 * console lines, player messages and API answers. The field server holds the one running instance
 * so the shared teardown can close it. Restarts reuse the same folder, so whatever was stored
 * before a restart is what the next start loads.
 */
package net.lorletix.spawners;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.Person;

/** Jobs 1, 19, 20, 23, 24 and 25: start and stop, storage, the API, integrations, metrics, files. */
class ServerJobsTest {
    @TempDir Path dir;
    TestServer server;

    @AfterEach
    void stop() {
        server.close();
    }

    /**
     * Matches by substring over every line the host has printed so far, so an earlier or later
     * line containing the same text also satisfies it.
     */
    static boolean printed(Host host, String text) {
        return host.lines().stream().anyMatch(l -> l.contains(text));
    }

    @Test
    void startExtractsOpensRegistersAndDetectsAgainLaterAndStopSaves() throws Exception {
        // The economy plugin is left out of the suite here so it can be enabled by hand below,
        // after this plugin has already started.
        server = new TestServer(dir, "ShadowEconomy").start();
        Host host = server.host();
        // Every one of these files, the database file included, must exist right after start,
        // before any player has joined.
        for (String file : List.of("config.yml", "spawners.yml", "lang/it_IT.yml", "lang/en_US.yml", "menus/main.yml",
                "menus/spawner.yml", "menus/shop.yml", "menus/mine.yml", "data/spawners.mv.db")) {
            assertTrue(Files.isRegularFile(server.dataFolder().resolve(file)), file);
        }
        for (String label : List.of("shadowspawners", "ssp", "sspconfirm")) {
            // Each label, the alias and the confirmation command included, must belong to the same
            // plugin instance.
            assertSame(server.plugin(), host.commandOf(label).plugin(), label);
        }
        assertNotNull(server.api());
        assertTrue(printed(host, "+-- ShadowSpawners 1.0.0"));

        // An economy enabled after the plugin is found 40 ticks after the start.
        Plugin economy = host.registerPlugin("ShadowEconomy", "1.0-standin", "net.lorletix.economy.ShadowEconomy",
                getClass().getClassLoader());
        host.enablePlugin(economy);
        // The shop is still closed after 39 ticks and open after the 40th, which pins the late
        // detection to exactly 40 ticks.
        host.tick(39);
        assertFalse(server.api().shopOpen());
        host.tick();
        assertTrue(server.api().shopOpen());

        // Placing one spawner gives stop exactly one record to save, which the closing line
        // counts.
        Person steve = server.join("Steve", false);
        server.give(steve, "pig", 1);
        host.place(steve, 2, 64, 0, null);
        server.stop();
        assertTrue(printed(host, "Salvati 1 spawner in chiusura."));
        assertTrue(printed(host, "ShadowSpawners fermato correttamente."));
    }

    @Test
    void spawnersAreLoadedAtStartWithTheirOwnerAndARemovedOneIsDeleted() throws Exception {
        server = new TestServer(dir).start();
        Person steve = server.join("Steve", false);
        server.give(steve, "pig", 1);
        server.host().place(steve, 2, 64, 0, null);

        // restart builds a new Host with a fresh world from the same folder, so the type and owner
        // read here can only come from storage.
        Host host = server.restart().host();
        assertEquals("PIG", server.api().typeAt(new Location(host.world(), 2, 64, 0)));
        assertEquals(List.of("world 2 64 0"), server.api().positionsOf(steve.getUniqueId()));

        // The fresh world has no block at the spot, so the spawner block is set by hand for Steve
        // to break, and Steve joins again because the old Person belonged to the stopped host.
        host.setBlock(2, 64, 0, Material.SPAWNER, EntityType.PIG);
        steve = server.join("Steve", false);
        host.hold(steve, BlockJobsTest.pickaxe(1));
        assertTrue(host.breakBlock(steve, 2, 64, 0));
        // A second restart shows that the break deleted the stored record, not just the block.
        server.restart();
        assertEquals(0, server.api().total());
    }

    @Test
    void anotherPluginCallsTheApiFromTheServicesManagerAndHearsItsEvents() throws Exception {
        server = new TestServer(dir).start();
        Host host = server.host();
        Person steve = server.join("Steve", false);
        // Two items are given and one is placed, so Steve still holds one spawner for the
        // typeOfItem call at the end.
        server.give(steve, "pig", 2);
        host.place(steve, 2, 64, 0, null);
        // TestServer registers the example plugin, which hears the placed event and prints its
        // type, position and owner.
        assertTrue(printed(host, "[ApiExample] Event SpawnerPlacedEvent PIG world 2 64 0 Steve"));

        List<String> answers = new ArrayList<>();
        for (String call : List.of("total", "ownedCount Steve", "ownedBlocks Steve", "countOfType pig", "typeAt 2 64 0",
                "stackAt 2 64 0", "upgradeAt 2 64 0 speed", "positionsOf Steve", "createSpawner zombie 2", "shopOpen",
                "buyPrice pig", "sellPrice pig", "premium", "spawnerLimit", "stackLimit", "openPanel Steve")) {
            // Each call is one console command whose replies are appended in order, so the
            // expected list must follow the order of the calls.
            answers.addAll(server.console("/apiexample " + call));
        }
        // A pig is priced at 3000.0 to buy and 1500.0 to sell, and the same numbers drive the shop
        // tests.
        assertEquals(List.of("API total() = 1", "API ownedCount(Steve) = 1", "API ownedBlocks(Steve) = 1",
                "API countOfType(pig) = 1", "API typeAt(2 64 0) = PIG", "API stackAt(2 64 0) = 1",
                "API upgradeAt(2 64 0 speed) = 0", "API positionsOf(Steve) = [world 2 64 0]",
                "API createSpawner(zombie 2) = SPAWNER x2 \"Spawner di Zombie\" | Piazzalo per generare Zombie",
                "API shopOpen() = true", "API buyPrice(pig) = 3000.0", "API sellPrice(pig) = 1500.0", "API premium() = false",
                "API spawnerLimit() = 10", "API stackLimit() = 1", "API openPanel(Steve) = ok"), answers);
        // openPanel opened a menu for Steve, and slot 11 of its top inventory holds an emerald.
        assertEquals(Material.EMERALD, steve.openTop().getItem(11).getType());
        assertEquals(List.of("API typeOfItem(Steve) = PIG"), server.console("/apiexample typeOfItem Steve"));
    }

    @Test
    void integrationsAreDetectedAndAbsentOnesSaidSo() throws Exception {
        // Leaving out the regions and customizer plugins makes the start report show both as
        // absent while the others are named.
        server = new TestServer(dir, "ShadowRegions", "ShadowCustomizer").start();
        Host host = server.host();
        assertTrue(printed(host, "|  Economia   ShadowEconomy 1.0-standin"));
        assertTrue(printed(host, "|  Regioni    nessun plugin di regioni"));
        assertTrue(printed(host, "|  Customizer assente"));
        assertTrue(printed(host, "|  Optimizer  ShadowOptimizer"));
        assertTrue(printed(host, "|  Suite      ShadowControl 1.0-standin"));

        // An operator's stats command repeats the same detection on one line.
        List<String> stats = server.run(server.join("Alex", true), "/ssp stats");
        assertTrue(stats.contains("Economy ShadowEconomy 1.0-standin | Regions nessun plugin di regioni | Customizer "
                + "assente (i tipi custom: restano inattivi) | Optimizer ShadowOptimizer | Control ShadowControl 1.0-standin"));
    }

    /**
     * Counts live threads by name across the whole JVM, which is why the metrics test compares
     * against a count taken before it starts.
     */
    static long metricsThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("bStats-Metrics") && t.isAlive()).count();
    }

    @Test
    void bStatsStartsAndStopsWithThePlugin() throws Exception {
        long before = metricsThreads();
        // Setting a bstats-id turns metrics on, which writes the shared bStats config beside the
        // plugin folders and starts one metrics thread.
        server = new TestServer(dir).write("config.yml", "general:\n  bstats-id: 12345\n").start();
        assertTrue(Files.isRegularFile(dir.resolve("plugins/bStats/config.yml")));
        assertEquals(before + 1, metricsThreads());

        server.stop();
        // The thread can end after the plugin's stop returns, so this polls up to 40 times 50 ms,
        // two seconds, before checking.
        for (int i = 0; i < 40 && metricsThreads() > before; i++) Thread.sleep(50);
        assertEquals(before, metricsThreads());
    }

    @Test
    void textsFollowThePlayersLanguageAndFilesAreUpdatedWithoutTouchingTheRest() throws Exception {
        // Each file is written before start with only a few keys, and en_US.yml with
        // config-version 0, so start has to merge in the rest.
        server = new TestServer(dir)
                .write("config.yml", "shop:\n  enabled: false\n")
                .write("spawners.yml", "types:\n  pig:\n    buy: 10\n")
                .write("lang/en_US.yml", "config-version: 0\ninfo:\n  not-looking: Old text\n")
                .start();
        Path data = server.dataFolder();
        // The outdated language file is kept aside with .old added and its old text intact.
        assertTrue(Files.readString(data.resolve("lang/en_US.yml.old")).contains("Old text"));
        YamlConfiguration config = YamlConfiguration.loadConfiguration(data.resolve("config.yml").toFile());
        // Keys the user set keep their values while missing ones such as general.language are
        // filled in.
        assertFalse(config.getBoolean("shop.enabled"));
        assertEquals("it_IT", config.getString("general.language"));
        YamlConfiguration types = YamlConfiguration.loadConfiguration(data.resolve("spawners.yml").toFile());
        // The user's pig price of 10 survives, while the missing cow entry gets 3000.
        assertEquals(10, types.getInt("types.pig.buy"));
        assertEquals(3000, types.getInt("types.cow.buy"));

        Person steve = server.join("Steve", false);
        Person marco = server.join("Marco", false);
        marco.locale(Locale.ITALY);
        Person hans = server.join("Hans", false);
        hans.locale(Locale.GERMANY);
        // Steve's default locale gets the English text.
        assertEquals(List.of("You are not looking at a spawner."), server.run(steve, "/ssp info"));
        assertEquals(List.of("Non stai guardando uno spawner."), server.run(marco, "/ssp info"));
        // Hans's German locale has no file among those extracted, and he gets the Italian text,
        // the language set in general.language.
        assertEquals(List.of("Non stai guardando uno spawner."), server.run(hans, "/ssp info"));
    }
}
