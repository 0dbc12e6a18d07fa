/*
 * Lists one owner's spawners as pages of items, and teleports the viewer to a spawner when its
 * item is clicked. The list is read once in the constructor, so changes made while the menu is
 * open appear only after it is reopened. total() and drawEntry() supply the paginated base class
 * with the entry count and the item for each index. On a click, the teleport checks run in order:
 * teleport permission, then the ownership rule for other players' lists, then whether the world is
 * loaded.
 */
package net.lorletix.spawners.gui;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.lorletix.spawners.SpawnersCore;
import net.lorletix.spawners.core.gui.ItemBuilder;
import net.lorletix.spawners.core.gui.MenuLayout;
import net.lorletix.spawners.core.gui.PaginatedMenu;
import net.lorletix.spawners.spawner.SpawnerData;
import net.lorletix.spawners.spawner.SpawnerType;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Elenco paginato con teletrasporto quando il mondo e' caricato. */
public final class MineMenu extends PaginatedMenu {
    /**
     * Snapshot of the owner's spawners. The indexes passed to drawEntry point into this list.
     */
    private final List<SpawnerData> owned;
    /**
     * True when the viewer is looking at their own list. The single-viewer constructor passes
     * true.
     */
    private final boolean ownList;

    public MineMenu(SpawnersCore core, Player viewer) {
        this(core, viewer, viewer.getUniqueId(), true);
    }

    /**
     * Apre l'elenco di {@code owner}; senza {@code ownList}, se le impostazioni lo
     * richiedono, il teletrasporto pretende {@code shadowspawners.admin}.
     */
    public MineMenu(SpawnersCore core, Player viewer, UUID owner, boolean ownList) {
        super(core, viewer, new MenuLayout(core.configs().menu("mine"), core.messages()));
        this.owned = core.spawners().ownedBy(owner);
        this.ownList = ownList;
    }

    @Override protected Component title() {
        return layout.title("<gradient:#7B2FF7:#F107A3><bold>I miei spawner</bold></gradient>");
    }

    @Override protected int rows() { return layout.rows(6); }

    @Override protected int total() { return owned.size(); }

    @Override
    protected void build() {
        fillEmpty(layout.filler());
        drawPage();
        // The back button defaults to slot rows() * 9 - 5. With 6 rows that is 54 - 5 = 49, the
        // middle of the bottom row.
        button("back", Material.ARROW, "<yellow>Indietro", rows() * 9 - 5, null, click -> {
            click(); back();
        });
    }

    @Override
    protected void drawEntry(int index, int slot) {
        // The item count is capped at 64 with Math.min. A stack of 200 shows as 64 items, while
        // the lore still carries 200.
        SpawnerData data = owned.get(index);
        Material icon = SpawnerType.eggOf(data.type());
        // Types with no spawn egg fall back to the spawner block icon.
        if (icon == null) icon = Material.SPAWNER;
        List<Component> lore = core.messages().renderLines(viewer, "gui.mine.lore",
                "mob", core.items().mobName(data.type()),
                "stack", String.valueOf(data.stack()),
                "world", worldName(data),
                "x", String.valueOf(data.position().x()),
                "y", String.valueOf(data.position().y()),
                "z", String.valueOf(data.position().z()),
                "upgrades", data.upgraded()
                        ? core.messages().plainOf("common.yes-word")
                        : core.messages().plainOf("common.no-word"));
        set(slot, ItemBuilder.of(icon)
                .name(core.messages().render(viewer, "gui.mine.entry",
                        "mob", core.items().mobName(data.type()),
                        "stack", String.valueOf(data.stack())))
                .lore(lore).amount(Math.min(64, data.stack())).hideAll().build(), click -> {
            // The menu closes before the checks run, so a refused teleport leaves only the chat
            // message.
            click();
            close();
            teleport(data);
        });
    }

    private String worldName(SpawnerData data) {
        // An unloaded or missing world shows as common.unknown instead of a name.
        World world = data.position().bukkitWorld();
        return world == null ? core.messages().plainOf("common.unknown") : world.getName();
    }

    private void teleport(SpawnerData data) {
        // Permission is checked at click time, not when the list is drawn, so every entry stays
        // clickable.
        if (!viewer.hasPermission("shadowspawners.teleport")) {
            core.messages().send(viewer, "command.no-permission",
                    "perm", "shadowspawners.teleport");
            return;
        }
        // Verso gli spawner di un altro giocatore serve il permesso di amministratore,
        // se le impostazioni lo richiedono.
        if (core.settings().teleportRequiresOwnership()
                && !ownList && !viewer.hasPermission("shadowspawners.admin")) {
            core.messages().send(viewer, "protection.owner");
            return;
        }
        Location target = data.position().location();
        // A null location or world means the spawner's world is not available, and the viewer does
        // not move.
        if (target == null || target.getWorld() == null) {
            core.messages().send(viewer, "mine.world-missing");
            return;
        }
        // The target is one block above the spawner. The viewer's current yaw and pitch are copied
        // so only the position changes.
        Location safe = target.clone().add(0, 1, 0);
        safe.setYaw(viewer.getLocation().getYaw());
        safe.setPitch(viewer.getLocation().getPitch());
        core.messages().send(viewer, "mine.teleporting",
                "mob", core.items().mobName(data.type()));
        // The teleporting message is sent before the asynchronous teleport starts.
        viewer.teleportAsync(safe);
    }

    @Override protected ItemStack emptyIcon() {
        return layout.emptyIcon("<gray>Non hai ancora piazzato nessuno spawner");
    }
}
