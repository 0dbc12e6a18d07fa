/*
 * Checks the shop and sell flows end to end: a command or menu click turns into a chat prompt with
 * buttons, and pressing one runs the trade a couple of ticks later. The result is read from the
 * player's items, the balance shown by the /eco console command, the recorded SpawnerTradedEvent
 * and the stats line.
 */
package net.lorletix.spawners;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import net.lorletix.spawners.api.event.SpawnerTradedEvent;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Person;

/** Jobs 12, 13 and 14: buying in the shop, selling, and the chat confirmation. */
class ShopJobsTest {
    @TempDir Path dir;
    TestServer server;

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void theShopBuysAfterConfirmationAndIsClosedWithoutAnEconomy() throws Exception {
        server = new TestServer(dir).start();
        Person steve = server.join("Steve", false);
        // 5000 covers one pig at 3000, leaving the 2000 checked below.
        server.console("/eco give Steve 5000");
        server.run(steve, "/ssp shop");
        assertEquals(Material.PIG_SPAWN_EGG, steve.openTop().getItem(0).getType());

        // Clicking the egg closes the menu and turns the purchase into a chat question instead of
        // buying at once.
        server.host().click(steve, 0, ClickType.LEFT);
        assertNull(steve.openTop());
        assertTrue(steve.messages().contains("Buy 1 Pig spawner(s) for 3000.00 money?"));
        // Button 1 confirms, and the trade only shows after two more ticks.
        server.host().press(steve, 1);
        server.host().tick(2);

        assertEquals("You bought 1 Pig spawner(s) for 3000.00 money.", BlockJobsTest.last(steve));
        assertEquals(1, BlockJobsTest.spawnerItems(steve));
        assertEquals(List.of("Saldo di Steve: 2000.00 money"), server.console("/eco balance Steve"));
        SpawnerTradedEvent trade = server.events(SpawnerTradedEvent.class).get(0);
        assertTrue(trade.buying());
        assertEquals(1, trade.amount());
        Person alex = server.join("Alex", true);
        server.run(alex, "/ssp stats");
        server.host().tick(2);
        // The stats line counts one pig bought and none sold.
        assertEquals("Trades (+bought/-sold): Pig +1/-0", BlockJobsTest.last(alex));
        // The first server is closed by hand because the teardown only closes the one held in
        // server at the end.
        server.close();

        // A second server in its own subfolder, without the economy plugin, must keep the shop
        // closed.
        server = new TestServer(dir.resolve("plain"), "ShadowEconomy").start();
        steve = server.join("Steve", false);
        assertEquals(List.of("The shop is closed: there is no economy plugin."), server.run(steve, "/ssp shop"));
    }

    @Test
    void sellTakesTheHeldSpawnersAfterConfirmation() throws Exception {
        server = new TestServer(dir).start();
        Person steve = server.join("Steve", false);
        server.give(steve, "pig", 2);

        // Two pigs held at a sell price of 1500 each come to 3000.
        assertEquals("Sell 2 Pig spawner(s) for 3000.00 money?", server.run(steve, "/ssp sell").get(0));
        server.host().press(steve, 1);
        server.host().tick(2);

        assertEquals("You sold 2 Pig spawner(s) for 3000.00 money.", BlockJobsTest.last(steve));
        assertEquals(0, BlockJobsTest.spawnerItems(steve));
        assertEquals(List.of("Saldo di Steve: 3000.00 money"), server.console("/eco balance Steve"));
        assertFalse(server.events(SpawnerTradedEvent.class).get(0).buying());
    }

    @Test
    void theCancelButtonCancelsAndAnotherPlayersTokenIsRefused() throws Exception {
        server = new TestServer(dir).start();
        Person steve = server.join("Steve", false);
        Person alex = server.join("Alex", false);
        server.give(steve, "pig", 2);

        server.run(steve, "/ssp sell");
        // The second button carries the cancel command followed by a token.
        assertTrue(server.host().buttons(steve).get(1).startsWith("/sspconfirm annulla-"));
        // press counts from 1, so button 2 is the cancel command at index 1.
        server.host().press(steve, 2);
        assertEquals("Cancelled.", BlockJobsTest.last(steve));

        server.run(steve, "/ssp sell");
        // Alex sends Steve's own confirm command and is refused because its token belongs to
        // Steve.
        assertEquals(List.of("This request has expired or is not yours."),
                server.run(alex, server.host().buttons(steve).get(0)));
        server.host().tick(2);
        // Two ticks later nothing has changed: Steve keeps both items and his balance stays 0.
        assertEquals(2, BlockJobsTest.spawnerItems(steve));
        assertEquals(List.of("Saldo di Steve: 0.00 money"), server.console("/eco balance Steve"));
    }
}
