/*
 * Tests the /ssp subcommands and their tab completion. server.run executes a command as a player
 * (or the console) and returns the reply lines, while host.tab returns the completions for a
 * partial command line. Most tests join a plain player Steve and an admin Alex, the second
 * argument to join being true. licenceServer starts one licence server per JVM run, and
 * LicenseTest reuses it.
 */
package net.lorletix.spawners;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Person;
import standin.licenseserver.LicenseServer;

/** Jobs 3, 4, 10, 15, 16, 17 and 18: the /ssp verbs and their completion. */
class CommandJobsTest {
    @TempDir Path dir;
    TestServer server;

    @AfterEach
    void stop() {
        server.close();
    }

    /**
     * Zero means the licence server has not been started yet. The field is static, so every test
     * class in the same JVM shares the one server.
     */
    private static int licenceServerPort;

    /** The licence server stand-in, started once for the run on a free port. */
    static synchronized int licenceServer() throws IOException {
        // Opening a ServerSocket on port 0 lets the operating system pick a free port; the socket
        // is closed before LicenseServer.main binds that number. synchronized keeps concurrent
        // first callers from starting two servers.
        if (licenceServerPort == 0) {
            try (ServerSocket free = new ServerSocket(0)) {
                licenceServerPort = free.getLocalPort();
            }
            LicenseServer.main(new String[]{String.valueOf(licenceServerPort)});
        }
        return licenceServerPort;
    }

    @Test
    void helpHasTheAdminPartOnlyForAdmins() throws Exception {
        server = new TestServer(dir).start();
        // The help replies are joined into one string so substring checks can span lines. The
        // admin text starting with the whole player text shows the admin part is appended after
        // it.
        String player = String.join("\n", server.run(server.join("Steve", false), "/ssp help"));
        String admin = String.join("\n", server.run(server.join("Alex", true), "/ssp help"));
        assertTrue(player.contains("/ssp list your spawners"));
        assertFalse(player.contains("/ssp stats"));
        assertTrue(admin.startsWith(player));
        assertTrue(admin.contains("/ssp stats statistics"));
    }

    @Test
    void giveHandsOutSpawnerItems() throws Exception {
        server = new TestServer(dir).start();
        Person steve = server.join("Steve", false);
        Person alex = server.join("Alex", true);

        // The giver gets the confirmation line, while the receiver gets his own message and the
        // stack in slot 0.
        assertEquals(List.of("Gave 3 Zombie spawner(s) to Steve."), server.run(alex, "/ssp give Steve zombie 3"));
        assertEquals("You received 3 Zombie spawner(s).", BlockJobsTest.last(steve));
        ItemStack item = steve.getInventory().getItem(0);
        assertEquals(Material.SPAWNER, item.getType());
        assertEquals(3, item.getAmount());
        assertEquals("ZOMBIE", server.api().typeOfItem(item));
        // 577 spawners are 144 items of 4 and one of 1, not 145 of 4.
        server.run(alex, "/ssp give Steve pig 577");
        int pigs = 0;
        for (ItemStack held : steve.getInventory().getContents()) {
            // totalIn gives the number of spawners one item stands for. Summing it over every slot
            // must return 577, however the stacks are split.
            if ("PIG".equals(server.api().typeOfItem(held))) pigs += server.core().items().totalIn(held);
        }
        assertEquals(577, pigs);

        // Each failure (missing arguments, unknown player, unknown mob, missing permission)
        // answers with exactly one line.
        assertEquals(List.of("Usage: /ssp give <player> <mob> [amount]"), server.run(alex, "/ssp give"));
        assertEquals(List.of("Player not found: Nobody."), server.run(alex, "/ssp give Nobody zombie"));
        assertEquals(List.of("Unknown mob: dragonx."), server.run(alex, "/ssp give Steve dragonx"));
        assertEquals(List.of("You lack the permission shadowspawners.give."), server.run(steve, "/ssp give Steve pig"));
    }

    @Test
    void infoDescribesTheSpawnerLookedAt() throws Exception {
        server = new TestServer(dir).start();
        Person steve = server.join("Steve", false);
        assertEquals(List.of("You are not looking at a spawner."), server.run(steve, "/ssp info"));
        server.give(steve, "blaze", 1);
        server.host().place(steve, 2, 64, 0, null);
        // look aims Steve at the placed block so that /ssp info has a target.
        server.look(steve, 2, 64, 0);

        List<String> info = server.run(steve, "/ssp info");
        assertEquals("Blaze spawner", info.get(0));
        // On FREE the stack maximum is 1, and three lines end with "level 0/3", one per upgrade
        // kind.
        assertEquals("Stack: 1/1", info.get(1));
        assertEquals(3, info.stream().filter(l -> l.endsWith(": level 0/3")).count());
        // On FREE an entry indexed on ShadowEconomy's asset (5000) keeps its configured prices.
        assertEquals("Price: 10000.00 money | Bought back for: 5000.00 money", info.get(info.size() - 1));
    }

    @Test
    void statsShowTheTotalsToAdmins() throws Exception {
        server = new TestServer(dir).start();
        Person steve = server.join("Steve", false);
        Person alex = server.join("Alex", true);
        server.give(steve, "pig", 1);
        server.host().place(steve, 2, 64, 0, null);

        assertEquals(List.of("You lack the permission shadowspawners.admin."), server.run(steve, "/ssp stats"));
        List<String> stats = server.run(alex, "/ssp stats");
        // The trades line is read from Alex's chat only after two ticks, so it may arrive after
        // the lines run returns.
        server.host().tick(2);
        assertTrue(stats.contains("Registered spawners: 1"));
        assertTrue(stats.contains("Most common: Pig x1"));
        assertTrue(stats.stream().anyMatch(l -> l.startsWith("Database: H2")));
        assertTrue(stats.stream().anyMatch(l -> l.startsWith("Extra cycles queued: 0")));
        assertTrue(stats.stream().anyMatch(l -> l.startsWith("Suite: ShadowControl 1.0-standin")));
        assertEquals("Trades (+bought/-sold): -", BlockJobsTest.last(alex));
    }

    @Test
    void reloadReadsTheFilesAgainAndCountsTheProblems() throws Exception {
        server = new TestServer(dir).start();
        Person steve = server.join("Steve", false);
        Person alex = server.join("Alex", true);
        // The config is rewritten after start, so only /ssp reload brings in the closed shop, the
        // clamped stack maximum and the bad upgrade level.
        server.write("config.yml", "shop:\n  enabled: false\nstack:\n  maximum: 99999\n"
                + "upgrades:\n  speed:\n    levels:\n      1: {cost: -5, minimum-delay: 100}\n");

        // The clamped maximum and the skipped upgrade level.
        assertEquals(List.of("Files reloaded. Problems found: 2 (details in the log)."), server.run(alex, "/ssp reload"));
        assertEquals(List.of("The shop is closed."), server.run(steve, "/ssp shop"));
        assertEquals(List.of("You lack the permission shadowspawners.reload."), server.run(steve, "/ssp reload"));
    }

    @Test
    void licenseShowsTheStatusAndTheServerRefusesActivation() throws Exception {
        // No license.key is written, so the state is NO_KEY. The local server refuses the
        // activation, and the tier stays FREE afterwards.
        server = new TestServer(dir).write("config.yml",
                "license:\n  server: 'http://127.0.0.1:" + licenceServer() + "'\n").start();
        Person alex = server.join("Alex", true);

        List<String> page = server.run(alex, "/ssp license");
        assertTrue(page.contains("Tier: FREE"));
        assertTrue(page.stream().anyMatch(l -> l.startsWith("State: NO_KEY (")));
        // The fingerprint line must be exactly 12 lowercase hex digits.
        assertTrue(page.stream().anyMatch(l -> l.matches("Server fingerprint: [0-9a-f]{12}")));
        assertTrue(page.contains("Limits: spawners per player 10, stack 1, upgrades no, dynamic prices no, MySQL no"));

        assertEquals(List.of("Activation failed: REFUSED"), server.run(alex, "/ssp license activate ABCD-1234"));
        assertTrue(server.run(alex, "/ssp license").contains("Tier: FREE"));
    }

    @Test
    void tabCompletionOffersAdminVerbsOnlyWithTheirPermissions() throws Exception {
        server = new TestServer(dir).start();
        Person steve = server.join("Steve", false);
        Person alex = server.join("Alex", true);

        // Steve gets only the five player verbs. Alex gets the same five followed by the four
        // admin ones in this order. Arguments after give complete player names and then mob names
        // by prefix.
        assertEquals(List.of("help", "shop", "list", "info", "sell"), server.host().tab(steve, "/ssp "));
        assertEquals(List.of("help", "shop", "list", "info", "sell", "give", "stats", "reload", "license"),
                server.host().tab(alex, "/ssp "));
        assertEquals(List.of("Steve"), server.host().tab(alex, "/ssp give St"));
        assertEquals(List.of("pig"), server.host().tab(alex, "/ssp give Steve pi"));
        assertEquals(List.of("claim", "activate", "refresh"), server.host().tab(alex, "/ssp license "));
    }
}
