/*
 * Routes the plugin's main command by its first argument to private handlers that open menus,
 * report details of a spawner, the shop and the licence, give or sell spawner items, and reload.
 * Every handler reaches shared state through the injected core, and the messages it sends are
 * keyed lookups with name/value pairs. The stats report sends its synchronous lines first, then
 * adds a market line computed off-thread and sent back through the scheduler. Tab completion
 * offers subcommands filtered by permission, then player names or mob names for the second and
 * third words.
 */
package net.lorletix.spawners.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.spawners.ShadowSpawnersPlugin;
import net.lorletix.spawners.SpawnersCore;
import net.lorletix.spawners.core.command.CommandCtx;
import net.lorletix.spawners.core.command.ShadowCommand;
import net.lorletix.spawners.gui.MainMenu;
import net.lorletix.spawners.gui.MineMenu;
import net.lorletix.spawners.gui.ShopMenu;
import net.lorletix.spawners.integration.SuiteBridge;
import net.lorletix.spawners.license.LicenseService;
import net.lorletix.spawners.license.Limits;
import net.lorletix.spawners.shop.SpawnerPrice;
import net.lorletix.spawners.spawner.BlockPos;
import net.lorletix.spawners.spawner.SpawnerData;
import net.lorletix.spawners.spawner.SpawnerType;
import net.lorletix.spawners.spawner.UpgradeKind;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * /ssp and its subcommands. Without arguments it opens the menu;
 * administrative verbs are only completed for holders of their permissions.
 */
public final class SpawnersCommand extends ShadowCommand {

    /**
     * Registers under "shadowspawners" with "ssp" as an alias; the description string is
     * player-facing text and is kept in the same language as the message files.
     */
    public SpawnersCommand(SpawnersCore core) {
        super(core, "shadowspawners");
        aliases("ssp");
        description("Raccolta, stack, potenziamenti e negozio degli spawner");
    }

    @Override
    protected void run(CommandCtx ctx) {
        // lower(0, "") yields the empty string when no argument was typed, which is what sends a
        // bare command to the menu case below.
        String sub = ctx.lower(0, "");

        switch (sub) {
            case "" -> open(ctx);
            case "help", "?" -> help(ctx);
            case "shop" -> shop(ctx);
            case "list" -> list(ctx);
            case "info" -> info(ctx);
            case "give" -> give(ctx);
            case "sell" -> sell(ctx);
            case "stats" -> stats(ctx);
            case "reload" -> reload(ctx);
            case "license" -> license(ctx);
            // The unrecognised word is echoed back as the "sub" placeholder so the player sees
            // what was not matched.
            default -> ctx.msg("command.unknown-subcommand", "sub", sub);
        }
    }

    private void open(CommandCtx ctx) {
        // Console senders and players without the gui permission get the help text instead of an
        // error, so a bare command always produces some output.
        if (!ctx.isPlayer()) {
            help(ctx);
            return;
        }
        if (!ctx.permission("shadowspawners.gui")) {
            help(ctx);
            return;
        }
        new MainMenu(core, ctx.player()).open();
    }

    private void help(CommandCtx ctx) {
        ctx.msg("command.help");
        // The admin help block is appended after the normal help, only for senders holding the
        // admin permission.
        if (ctx.permission("shadowspawners.admin")) ctx.msg("command.help-admin");
    }

    // ---- shop ------------------------------------------------------------

    private void shop(CommandCtx ctx) {
        Player player = ctx.player();
        ctx.require("shadowspawners.shop");

        if (!core.shop().open()) {
            // Chooses between two reasons for a closed shop: "shop.closed" when the config
            // disables it or the economy is present, and "shop.no-economy" only when the config
            // enables it but no economy is available. For example, enabled=true with economy
            // unavailable gives "shop.no-economy".
            ctx.msg(!core.shop().enabledInConfig() || core.economy().available()
                    ? "shop.closed" : "shop.no-economy");
            return;
        }

        new ShopMenu(core, player).open();
    }

    // ---- list ------------------------------------------------------------

    private void list(CommandCtx ctx) {
        Player player = ctx.player();
        // With a name argument, an admin views another player's spawners; the name is resolved as
        // an offline player, so the target need not be online, and the extra false flag is passed
        // through to MineMenu.
        if (ctx.has(1)) {
            ctx.require("shadowspawners.admin");
            OfflinePlayer target = ctx.offlinePlayer(ctx.str(1));
            new MineMenu(core, player, target.getUniqueId(), false).open();
            return;
        }
        new MineMenu(core, player).open();
    }

    // ---- info ------------------------------------------------------------

    private void info(CommandCtx ctx) {
        Player player = ctx.player();

        // Ray-traces up to 5 blocks; a null result (looking at air or too far) is handled by the
        // check below.
        Block target = player.getTargetBlockExact(5);
        if (target == null || !core.spawnerService().reallyASpawner(target)) {
            ctx.msg("info.not-looking");
            return;
        }

        SpawnerData data = core.spawners().at(BlockPos.of(target));
        // A stored record wins; otherwise the type is read from the block itself, so an untracked
        // spawner is still reported, with a stack of 1 and no upgrade lines.
        String type = data != null ? data.type() : core.spawnerService().typeOfBlock(target);
        if (type == null) {
            ctx.msg("info.not-looking");
            return;
        }

        ctx.msg("info.header", "mob", core.items().mobName(type));
        // The shown maximum is the configured max stack passed through the licence limits, so a
        // licence cap can lower what the config allows.
        ctx.msg("info.stack", "stack", String.valueOf(data == null ? 1 : data.stack()),
                "max", String.valueOf(core.license().limits().effectiveStackLimit(core.settings().maxStack())));
        ctx.msg("info.position", "position", BlockPos.of(target).describe());

        if (data != null) {
            for (UpgradeKind kind : UpgradeKind.values()) {
                ctx.msg("info.upgrade",
                        "kind", core.messages().plainOf("upgrade.kind." + kind.id()),
                        "level", String.valueOf(data.upgrade(kind)),
                        "max", String.valueOf(core.upgrades().maxLevel(kind)));
            }
        }

        SpawnerPrice price = core.shop().priceOf(type);
        // The buy/sell value line appears only when the type has a price and the shop is currently
        // open.
        if (price != null && core.shop().open()) {
            ctx.msg("info.value",
                    "buy", core.economy().format(core.shop().buyPrice(price), core.shop().currencyOf(price)),
                    "sell", core.economy().format(core.shop().sellPrice(price), core.shop().currencyOf(price)));
        }
    }

    // ---- give ------------------------------------------------------------

    private void give(CommandCtx ctx) {
        ctx.require("shadowspawners.give");
        if (!ctx.has(2)) {
            ctx.msg("command.give-usage");
            return;
        }

        Player target = ctx.onlinePlayer(1);
        // normalize returns null for an unrecognised mob name, which is reported using the raw
        // argument.
        String type = SpawnerType.normalize(ctx.str(2));
        if (type == null) {
            ctx.msg("command.unknown-mob", "mob", ctx.str(2));
            return;
        }

        // Clamps the amount to the range 1 to 2304 (64 × 36). A missing or non-numeric argument
        // gives 1, 5000 becomes 2304, and 0 or -3 becomes 1.
        int amount = Math.max(1, Math.min(64 * 36, ctx.intOr(3, 1)));

        // Delivery is scheduled on the target's entity scheduler, so the two confirmation messages
        // below are sent before the items are actually handed over.
        core.scheduler().entity(target, () ->
                core.spawnerService().give(target,
                        core.spawnerService().itemsFor(type, amount), target.getLocation()));

        ctx.msg("command.given",
                "amount", String.valueOf(amount),
                "mob", core.items().mobName(type),
                "player", target.getName());
        core.messages().send(target, "command.received",
                "amount", String.valueOf(amount),
                "mob", core.items().mobName(type));
    }

    // ---- sell ------------------------------------------------------------

    private void sell(CommandCtx ctx) {
        Player player = ctx.player();
        ctx.require("shadowspawners.shop");

        if (!core.shop().open()) {
            ctx.msg("shop.closed");
            return;
        }

        ItemStack held = player.getInventory().getItemInMainHand();
        // Rejects anything that is not a spawner block item before asking for the plugin's type,
        // which also returns null for spawners it does not recognise.
        if (held.getType() != Material.SPAWNER) {
            ctx.msg("shop.nothing-in-hand");
            return;
        }
        String type = core.items().typeOf(held);
        if (type == null) {
            ctx.msg("shop.nothing-in-hand");
            return;
        }

        SpawnerPrice price = core.shop().priceOf(type);
        if (price == null || !price.sellable()) {
            ctx.msg("shop.not-bought-back", "mob", core.items().mobName(type));
            return;
        }

        // An explicit count is forced to at least 1 ("sell 0" sells 1); without one, the whole
        // held quantity as counted by totalIn is offered.
        int wanted = ctx.has(1) ? Math.max(1, ctx.intOr(1, 1)) : core.items().totalIn(held);
        // This total only feeds the confirmation prompt; the final message recomputes the price
        // from the number actually sold.
        double total = core.shop().sellPrice(price) * wanted;

        // The callback runs only after the player confirms, by which time the hand may have
        // changed, so sellHeld reports how many it really sold. For example, if 10 were wanted and
        // 4 are sold at 50 each, the message shows 4 and 200. A result of zero or less reports
        // failure.
        core.confirmations().ask(player, "shop.confirm-sell", () -> {
            int sold = core.shop().sellHeld(player, wanted, type);
            if (sold <= 0) {
                core.messages().send(player, "shop.sell-failed");
                return;
            }
            core.messages().send(player, "shop.sold",
                    "amount", String.valueOf(sold),
                    "mob", core.items().mobName(type),
                    "price", core.economy().format(core.shop().sellPrice(price) * sold,
                            core.shop().currencyOf(price)));
        },
        "amount", String.valueOf(wanted),
        "mob", core.items().mobName(type),
        "price", core.economy().format(total, core.shop().currencyOf(price)));
    }

    // ---- stats -----------------------------------------------------------

    private void stats(CommandCtx ctx) {
        ctx.require("shadowspawners.admin");

        ctx.msg("stats.header");
        ctx.msg("stats.total", "total", String.valueOf(core.spawners().size()));
        ctx.msg("stats.storage",
                "storage", core.database().description(),
                "pending", String.valueOf(core.spawners().pendingCount()));
        ctx.msg("stats.shop",
                "shop", core.shop().open() ? core.messages().plainOf("common.yes-word")
                        : core.messages().plainOf("common.no-word"),
                "types", String.valueOf(core.shop().size()));
        ctx.msg("stats.integrations",
                "economy", core.economy().status(),
                "regions", core.regions().status(),
                "customizer", core.customizer().status(),
                "optimizer", core.optimizer().status(),
                "control", core.suite() == null ? "-" : core.suite().status());

        // The five most common spawner types
        List<String> top = new ArrayList<>();
        // Sorts the per-type counts in descending order and keeps five, each formatted as "<mob>
        // x<count>"; ties keep whatever order the stream yields.
        core.spawners().countsByType().entrySet().stream()
                .sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
                .limit(5)
                .forEach(entry -> top.add(core.items().mobName(entry.getKey()) + " x" + entry.getValue()));
        ctx.msg("stats.top", "top", top.isEmpty() ? "-" : String.join(", ", top));

        // Spawn queue and server load
        var listener = core.spawnListener();
        ctx.msg("stats.queue",
                "queued", listener == null ? "-" : String.valueOf(listener.queued()),
                "load", core.optimizer().serverUnderLoad()
                        ? core.messages().plainOf("common.yes-word")
                        : core.messages().plainOf("common.no-word"));

        // The suite line is sent synchronously; the trade line is sent later from the async task,
        // so it arrives after everything else.
        suiteLine(ctx);
        tradeLine(ctx);
    }

    private void suiteLine(CommandCtx ctx) {
        SuiteBridge suite = core.suite();
        // A missing or unavailable bridge still produces the line, with every field set to "-", so
        // the stats layout stays the same.
        if (suite == null || !suite.available()) {
            ctx.msg("stats.suite", "control", "-", "update", "-", "products", "-");
            return;
        }
        String version = suite.versionOf("shadowspawners");
        String latest = suite.latestOf("shadowspawners");
        // When an update exists, the text reads "current -> latest", with "?" for either unknown
        // version; otherwise it shows the localized "no".
        String update = suite.updateAvailable("shadowspawners")
                ? (version == null ? "?" : version) + " -> " + (latest == null ? "?" : latest)
                : core.messages().plainOf("common.no-word");
        ctx.msg("stats.suite",
                "control", suite.status(),
                "update", update,
                "products", String.valueOf(suite.installedIds().size()));
    }

    private void tradeLine(CommandCtx ctx) {
        CommandSender sender = ctx.sender();
        // The market is loaded off the main thread. Each entry's two-element array is ranked by
        // the sum of both values in descending order, and the top five are shown as "+[1]/-[0]".
        // For example, {3, 7} ranks with sum 10 and prints "+7/-3".
        core.scheduler().async(() -> {
            Map<String, long[]> market = core.repository().loadMarket();
            List<String> lines = new ArrayList<>();
            market.entrySet().stream()
                    .sorted((a, b) -> Long.compare(b.getValue()[0] + b.getValue()[1],
                            a.getValue()[0] + a.getValue()[1]))
                    .limit(5)
                    .forEach(entry -> lines.add(core.items().mobName(entry.getKey())
                            + " +" + entry.getValue()[1] + "/-" + entry.getValue()[0]));
            Runnable reply = () -> core.messages().send(sender, "stats.trade",
                    "trade", lines.isEmpty() ? "-" : String.join(", ", lines));
            // The reply goes back to a player's entity scheduler or to the global scheduler for
            // the console, so the message is not sent from the async thread.
            if (sender instanceof Player player) core.scheduler().entity(player, reply);
            else core.scheduler().global(reply);
        });
    }

    // ---- reload ----------------------------------------------------------

    private void reload(CommandCtx ctx) {
        ctx.require("shadowspawners.reload");
        // If the plugin instance is not a ShadowSpawnersPlugin, nothing is reloaded and no message
        // is sent.
        if (core.plugin() instanceof ShadowSpawnersPlugin plugin) {
            plugin.reloadEverything();
            // The same problems the reload logs: the files', the upgrades' and the shop's.
            int problems = core.configs().problems().size() + core.upgrades().problems().size()
                    + core.shop().problems().size();
            ctx.msg("command.reloaded", "problems", String.valueOf(problems));
        }
    }

    // ---- license ---------------------------------------------------------

    private void license(CommandCtx ctx) {
        ctx.require("shadowspawners.admin.license");
        // A missing action becomes the empty string, which falls through to the status display.
        String action = ctx.lower(1, "");

        switch (action) {
            // Italian aliases are accepted here but not offered by completion; claim takes only
            // the single word at index 2.
            case "claim", "ritira" -> {
                if (!ctx.has(2)) {
                    ctx.msg("license.claim-usage");
                    return;
                }
                core.license().claim(ctx.sender(), ctx.str(2));
            }
            case "activate", "attiva" -> {
                if (!ctx.has(2)) {
                    ctx.msg("license.activate-usage");
                    return;
                }
                // Activation uses ctx.rest(2) instead of a single word, and a failure reports the
                // status enum's name as the reason.
                var result = core.license().activate(ctx.rest(2));
                if (result.ok()) ctx.msg("license.activate-ok", "licence", result.license().describe());
                else ctx.msg("license.activate-failed", "reason", result.status().name());
            }
            case "refresh" -> {
                core.license().reload();
                ctx.msg("license.refreshed");
            }
            // Any other action, including none at all, shows the licence status.
            default -> licenseStatus(ctx);
        }
    }

    private void licenseStatus(CommandCtx ctx) {
        var service = core.license();
        var limits = service.limits();

        ctx.msg("license.header", "version", core.version());
        ctx.msg("license.tier", "tier", service.tier().name());
        ctx.msg("license.state",
                "state", service.state().name(),
                "reason", core.messages().plainOf(service.reasonKey()));

        // The licence details and masked key appear only when a licence is loaded; the remaining
        // days are shown only in the GRACE state.
        if (service.license() != null) {
            ctx.msg("license.details", "licence", service.license().describe());
            ctx.msg("license.key", "key", service.maskedKey());
        }
        if (service.state() == LicenseService.State.GRACE) {
            ctx.msg("license.grace", "days", String.valueOf(service.graceDaysLeft()));
        }
        ctx.msg("license.fingerprint", "fingerprint", service.fingerprint());

        // Each boolean limit is rendered as the localized yes/no word, and the numeric limits go
        // through Limits.describe.
        ctx.msg("license.limits",
                "spawners", Limits.describe(limits.maxSpawnersPerPlayer()),
                "stack", Limits.describe(limits.maxStackSize()),
                "upgrades", limits.allowsUpgrades() ? core.messages().plainOf("common.yes-word")
                        : core.messages().plainOf("common.no-word"),
                "dynamic", limits.dynamicPricing() ? core.messages().plainOf("common.yes-word")
                        : core.messages().plainOf("common.no-word"),
                "mysql", limits.mysql() ? core.messages().plainOf("common.yes-word")
                        : core.messages().plainOf("common.no-word"));
    }

    // ---- completion ------------------------------------------------------

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        // Five subcommands are always offered; give, stats, reload and license are added only for
        // senders with the matching permission.
        if (index == 0) {
            List<String> subs = new ArrayList<>(
                    List.of("help", "shop", "list", "info", "sell"));
            if (ctx.permission("shadowspawners.give")) subs.add("give");
            if (ctx.permission("shadowspawners.admin")) subs.add("stats");
            if (ctx.permission("shadowspawners.reload")) subs.add("reload");
            if (ctx.permission("shadowspawners.admin.license")) subs.add("license");
            return subs;
        }

        String sub = ctx.lower(0, "");
        return switch (index) {
            case 1 -> switch (sub) {
                // Both give and list complete from online players, although list also resolves
                // offline names when run.
                case "give", "list" -> onlineNames();
                case "license" -> List.of("claim", "activate", "refresh");
                default -> List.of();
            };
            // Mob names are completed only for the third word of give.
            case 2 -> sub.equals("give") ? mobNames() : List.of();
            default -> List.of();
        };
    }

    private List<String> onlineNames() {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) names.add(player.getName());
        return names;
    }

    private List<String> mobNames() {
        List<String> names = new ArrayList<>();
        // Offers the shop catalogue's types in lowercase; only when the catalogue is empty does it
        // fall back to every living entity type, so a non-empty catalogue limits suggestions to
        // priced mobs.
        for (SpawnerPrice price : core.shop().catalogue()) names.add(price.type().toLowerCase(Locale.ROOT));
        if (names.isEmpty()) {
            for (EntityType type : EntityType.values()) {
                if (type.isAlive()) names.add(type.name().toLowerCase(Locale.ROOT));
            }
        }
        return names;
    }
}
