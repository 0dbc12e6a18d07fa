/*
 * Tests LicenseService against the shared licence server that refuses every request, against an
 * empty server setting, and the FREE spawner cap with the bypass permission. Each refused call
 * must leave the tier, the state and the stored key as they were.
 */
package net.lorletix.spawners;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.lorletix.spawners.license.LicenseService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Person;

class LicenseTest {
    @TempDir Path dir;
    TestServer server;

    @AfterEach
    void stop() {
        if (server != null) server.close();
    }

    @Test
    void theRefusingServerChangesNothing() throws Exception {
        // The port is shared with CommandJobsTest, and the URL here keeps a trailing slash.
        int port = CommandJobsTest.licenceServer();
        server = new TestServer(dir).write("config.yml", "license:\n  server: http://127.0.0.1:" + port + "/\n")
                .write("license.key", "OLD-KEY-1234").start();
        LicenseService licence = server.core().license();
        assertEquals(LicenseService.State.REFUSED, licence.state());
        Person alex = server.join("Alex", true);
        assertEquals(List.of("Claim failed: REFUSED"), server.run(alex, "/ssp license claim ORDER-42"));
        assertEquals(LicenseService.Tier.FREE, licence.tier());
        assertEquals(LicenseService.State.REFUSED, licence.state());
        assertNull(licence.license());
        assertEquals("OLD-KEY-1234", Files.readString(server.dataFolder().resolve("license.key")));
    }

    @Test
    void aBlankServerIsNotConfigured() throws Exception {
        // With no license.server set, the state is NOT_CONFIGURED. activate reports the state,
        // while claim asks for the setting instead.
        server = new TestServer(dir).write("license.key", "OLD-KEY-1234").start();
        assertEquals(LicenseService.State.NOT_CONFIGURED, server.core().license().state());
        Person alex = server.join("Alex", true);
        assertEquals(List.of("Activation failed: NOT_CONFIGURED"), server.run(alex, "/ssp license activate NEW-KEY"));
        assertEquals(List.of("No licence server: set license.server in config.yml."), server.run(alex, "/ssp license claim ORDER-42"));
        assertEquals(LicenseService.Tier.FREE, server.core().license().tier());
    }

    @Test
    void theFreeCapHoldsForOpsUntilTheBypassIsGranted() throws Exception {
        server = new TestServer(dir).start();
        Person admin = server.join("Admin", true);
        // Eleven items allow ten placements at x = 0..9 plus one more. The eleventh is refused
        // even for an op, until the bypass permission is granted, after which the same spot
        // succeeds and the count reaches 11.
        server.console("/ssp give Admin pig 11");
        for (int x = 0; x < 10; x++) assertTrue(server.host().place(admin, x, 64, 5, null));
        assertFalse(server.host().place(admin, 10, 64, 5, null));
        assertEquals("You already have 10 of 10 spawners: you can't place more.", BlockJobsTest.last(admin));
        server.host().perm(admin, "shadowspawners.bypass.limit", true);
        assertTrue(server.host().place(admin, 10, 64, 5, null));
        assertEquals(11, server.core().spawners().ownedCount(admin.getUniqueId()));
    }
}
