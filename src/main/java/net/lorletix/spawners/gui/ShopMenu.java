/*
 * Shows the shop catalogue as pages of spawner items with buy and sell prices, and starts
 * purchases through a chat confirmation. The constructor filters the catalogue once. It keeps
 * entries that can be bought or sold and whose permission, if set, the viewer holds. A click
 * closes the menu and asks ConfirmService for confirmation. The purchase runs only when the player
 * presses the confirm button, and the result is then reported in chat.
 */
package net.lorletix.spawners.gui;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.spawners.SpawnersCore;
import net.lorletix.spawners.core.gui.ItemBuilder;
import net.lorletix.spawners.core.gui.MenuLayout;
import net.lorletix.spawners.core.gui.PaginatedMenu;
import net.lorletix.spawners.shop.ShopService;
import net.lorletix.spawners.shop.SpawnerPrice;
import net.lorletix.spawners.spawner.SpawnerType;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Listino configurabile, con acquisti bulk e dettagli di prezzo. */
public final class ShopMenu extends PaginatedMenu {
    private final List<SpawnerPrice> catalogue;

    public ShopMenu(SpawnersCore core, Player viewer) {
        super(core, viewer, new MenuLayout(core.configs().menu("shop"), core.messages()));
        this.catalogue = filtered(core, viewer);
    }

    private static List<SpawnerPrice> filtered(SpawnersCore core, Player viewer) {
        List<SpawnerPrice> result = new ArrayList<>();
        for (SpawnerPrice price : core.shop().catalogue()) {
            // Entries that can be neither bought nor sold are hidden. Sell-only entries stay
            // visible, but clicking them gives shop.not-for-sale.
            if ((!price.buyable() && !price.sellable())
                    || (price.permission() != null && !viewer.hasPermission(price.permission()))) {
                continue;
            }
            result.add(price);
        }
        return result;
    }

    @Override protected Component title() {
        return layout.title("<gradient:#7B2FF7:#F107A3><bold>Negozio spawner</bold></gradient>");
    }

    @Override protected int rows() { return layout.rows(6); }

    /**
     * The filtered catalogue, not the full one, decides how many entries and pages there are.
     */
    @Override protected int total() { return catalogue.size(); }

    @Override
    protected void build() {
        fillEmpty(layout.filler());
        drawPage();
        button("back", Material.ARROW, "<yellow>Indietro", rows() * 9 - 5, null, click -> {
            click(); back();
        });
    }

    @Override
    protected void drawEntry(int index, int slot) {
        SpawnerPrice price = catalogue.get(index);
        // bulk is the layout's bulk-buy value (default 16), capped by maxPerPurchase and raised to
        // at least 1. With maxPerPurchase 10 it is 10, and with bulk-buy set to 0 it is 1.
        int bulk = Math.max(1, Math.min(core.shop().maxPerPurchase(), layout.integer("bulk-buy", 16)));
        double unit = core.shop().buyPrice(price);
        double sell = core.shop().sellPrice(price);
        String currency = core.shop().currencyOf(price);
        // bulk-price is only for display. A unit price of 250 with bulk 16 shows 4000.
        List<Component> lore = new ArrayList<>(core.messages().renderLines(viewer, "gui.shop.lore",
                "mob", core.items().mobName(price.type()),
                "price", price.buyable() ? core.economy().format(unit, currency) : core.messages().plainOf("gui.shop.not-for-sale"),
                "sell", price.sellable() ? core.economy().format(sell, currency) : core.messages().plainOf("gui.shop.not-bought-back"),
                "circulating", String.valueOf(core.spawners().countOfType(price.type())),
                "bulk", String.valueOf(bulk),
                "bulk-price", core.economy().format(unit * bulk, currency)));
        // Indexed entries get extra lore lines that name their asset.
        if (price.indexed()) {
            lore.addAll(core.messages().renderLines(viewer, "gui.shop.indexed", "asset", price.assetId()));
        }
        Material icon = SpawnerType.eggOf(price.type());
        if (icon == null) icon = Material.SPAWNER;
        set(slot, ItemBuilder.of(icon)
                .name(core.messages().render(viewer, "gui.shop.entry",
                        "mob", core.items().mobName(price.type()))).lore(lore).hideAll().build(), click -> {
            if (!price.buyable()) {
                error();
                core.messages().send(viewer, "shop.not-for-sale");
                return;
            }
            // A shift-click buys the bulk amount, and a plain click buys one spawner.
            int amount = click.isShiftClick() ? bulk : 1;
            click();
            close();
            confirm(price, amount);
        });
    }

    private void confirm(SpawnerPrice price, int amount) {
        String currency = core.shop().currencyOf(price);
        // total is fixed now for the question text. The bought message calls buyPrice again, so it
        // shows the price that applied when the purchase ran.
        double total = core.shop().buyPrice(price) * amount;
        // No cancel callback is passed, so cancelling only shows confirm.cancelled. ConfirmService
        // runs this callback on the player's entity scheduler after confirmation.
        core.confirmations().ask(viewer, "shop.confirm-buy", () -> {
            // Any result other than OK is shown through the message key that refusalKey returns.
            ShopService.Refusal result = core.shop().buy(viewer, price, amount);
            if (result == ShopService.Refusal.OK) {
                core.messages().send(viewer, "shop.bought",
                        "amount", String.valueOf(amount),
                        "mob", core.items().mobName(price.type()),
                        "price", core.economy().format(core.shop().buyPrice(price) * amount, currency));
            } else core.messages().send(viewer, core.shop().refusalKey(result));
        }, "amount", String.valueOf(amount), "mob", core.items().mobName(price.type()),
                "price", core.economy().format(total, currency));
    }

    @Override protected ItemStack emptyIcon() {
        return layout.emptyIcon("<gray>Il listino e' vuoto: vedi spawners.yml");
    }
}
