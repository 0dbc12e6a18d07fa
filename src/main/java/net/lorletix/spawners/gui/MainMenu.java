/*
 * Builds the main spawner menu. It has a shop entry, an entry listing the viewer's own spawners, a
 * help entry and a licence badge. Slots, icons and title come from the "main" menu layout, and the
 * numbers passed in the code are only defaults. The shop entry opens ShopMenu and the list entry
 * opens MineMenu, each with this menu set as its parent.
 */
package net.lorletix.spawners.gui;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.spawners.SpawnersCore;
import net.lorletix.spawners.core.gui.ItemBuilder;
import net.lorletix.spawners.core.gui.Menu;
import net.lorletix.spawners.core.gui.MenuLayout;
import net.lorletix.spawners.license.Limits;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Menu principale con tre destinazioni stabili. */
public final class MainMenu extends Menu {
    private final MenuLayout layout;

    public MainMenu(SpawnersCore core, Player viewer) {
        super(core, viewer);
        this.layout = new MenuLayout(core.configs().menu("main"), core.messages());
    }

    @Override protected Component title() {
        return layout.title("<gradient:#7B2FF7:#F107A3><bold>Spawner</bold></gradient>");
    }

    /**
     * The default is 3 rows, which gives 27 slots.
     */
    @Override protected int rows() { return layout.rows(3); }

    @Override
    protected void build() {
        fillEmpty(layout.filler());
        // Both flags are fixed when the menu is built, so a click uses the state from that moment.
        // Viewers without the permission always get shopOpen false, but the handler tests mayShop
        // first, so they see the no-permission message and not shop.closed.
        boolean mayShop = viewer.hasPermission("shadowspawners.shop");
        boolean shopOpen = mayShop && core.shop().open();
        List<Component> shopLore = shopOpen
                ? core.messages().renderLines(viewer, "gui.main.shop-lore",
                "types", String.valueOf(core.shop().size()))
                : core.messages().renderLines(viewer, "gui.main.shop-closed-lore");
        set(layout.slot("shop", 11), layout.icon("shop", Material.EMERALD,
                "<green><bold>Negozio</bold>", shopLore, shopOpen), click -> {
            // The checks repeat the build-time flags so a disabled icon still explains why it does
            // nothing.
            if (!mayShop) {
                error();
                core.messages().send(viewer, "command.no-permission", "perm", "shadowspawners.shop");
                return;
            }
            if (!shopOpen) {
                error();
                core.messages().send(viewer, "shop.closed");
                return;
            }
            click();
            new ShopMenu(core, viewer).parent(this).open();
        });

        // Two separate figures are shown: placed blocks and the total from ownedCount. Only a
        // non-zero block count sets the icon's final flag.
        int owned = core.spawners().ownedBlocks(viewer.getUniqueId());
        int total = core.spawners().ownedCount(viewer.getUniqueId());
        set(layout.slot("mine", 13), layout.icon("mine", Material.SPAWNER,
                "<aqua><bold>I miei spawner</bold>",
                core.messages().renderLines(viewer, "gui.main.mine-lore",
                        "blocks", String.valueOf(owned), "total", String.valueOf(total)),
                owned > 0), click -> {
            click();
            new MineMenu(core, viewer).parent(this).open();
        });

        set(layout.slot("help", 15), layout.icon("help", Material.KNOWLEDGE_BOOK,
                "<yellow><bold>Come funziona</bold>",
                core.messages().renderLines(viewer, "gui.main.help-lore"), false), click -> {
            click();
            // The menu closes first, and then the help text is sent to chat.
            close();
            core.messages().send(viewer, "command.help");
        });

        set(layout.slot("version", rows() * 9 - 1), versionIcon());
    }

    /**
     * The badge goes in the last slot by default, rows() * 9 - 1, which is 26 with 3 rows. Free
     * licences show the per-player spawner limit as max.
     */
    private ItemStack versionIcon() {
        boolean premium = core.license().isPremium();
        Limits limits = core.license().limits();
        List<Component> lore = premium
                ? core.messages().renderLines(viewer, "gui.main.premium-lore")
                : core.messages().renderLines(viewer, "gui.main.free-lore", "max", String.valueOf(limits.maxSpawnersPerPlayer()));
        return ItemBuilder.of(premium ? Material.NETHER_STAR : Material.PAPER)
                .name(core.messages().render(viewer, premium ? "gui.main.premium" : "gui.main.free")).lore(lore).hideAll().build();
    }
}
