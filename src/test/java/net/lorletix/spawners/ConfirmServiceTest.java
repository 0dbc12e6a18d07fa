/*
 * Tests the answers to confirmation prompts. ask registers a request whose callback increments
 * confirmed, and host.buttons gives the command behind the confirm button. Running that command as
 * the player either fires the callback or replies with EXPIRED.
 */
package net.lorletix.spawners;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Person;

/** Answers to a confirmation, given with /sspconfirm as the chat buttons run it. */
class ConfirmServiceTest {
    private static final String EXPIRED = "This request has expired or is not yours.";

    @TempDir Path dir;
    TestServer server;
    final AtomicInteger confirmed = new AtomicInteger();

    @AfterEach
    void stop() {
        if (server != null) server.close();
    }

    private Person start(String config) throws Exception {
        server = new TestServer(dir);
        if (config != null) server.write("config.yml", config);
        server.start();
        return server.join("Steve", false);
    }

    /** Asks Steve and gives the confirm button's command. */
    private String ask(Person steve) {
        // The key picks the prompt text. confirmed counts how many times the callback actually
        // ran.
        server.core().confirmations().ask(steve, "shop.confirm-sell", confirmed::incrementAndGet);
        return server.host().buttons(steve).get(0);
    }

    @Test
    void anExpiredRequestRunsNothing() throws Exception {
        // A plain number is milliseconds.
        Person steve = start("general:\n  confirmation-timeout: 1\n");
        String yes = ask(steve);
        // Sleeping 30 ms is well beyond the 1 ms timeout.
        Thread.sleep(30);
        assertEquals(List.of(EXPIRED), server.run(steve, yes));
        assertEquals(0, confirmed.get());
    }

    @Test
    void aNewRequestReplacesTheOldOneAndNoTokenIsExpired() throws Exception {
        Person steve = start(null);
        String first = ask(steve);
        String second = ask(steve);
        // The second ask replaces the first, so the first token is stale. A bare /sspconfirm with
        // no token is refused too, and only the second button fires the callback, exactly once.
        assertEquals(List.of(EXPIRED), server.run(steve, first));
        assertEquals(List.of(EXPIRED), server.run(steve, "/sspconfirm"));
        server.run(steve, second);
        assertEquals(1, confirmed.get());
    }
}
