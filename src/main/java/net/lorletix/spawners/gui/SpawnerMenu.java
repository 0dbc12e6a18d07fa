/*
 * Builds the inventory menu for one spawner: an info icon, then one icon per UpgradeKind in
 * declaration order. Title, row count, slots, filler and icons come from the "spawner" menu config
 * through MenuLayout, and each call passes a coded fallback. Each upgrade icon's lore and click
 * behaviour depend on the next tier and the canBuy verdict, both computed once when the icon is
 * drawn. A click on a buyable icon closes the menu and hands off to askAndBuy, which runs the
 * purchase on the region scheduler at the spawner's position.
 */
package net.lorletix.spawners.gui;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.spawners.SpawnersCore;
import net.lorletix.spawners.core.gui.ItemBuilder;
import net.lorletix.spawners.core.gui.Menu;
import net.lorletix.spawners.core.gui.MenuLayout;
import net.lorletix.spawners.spawner.SpawnerData;
import net.lorletix.spawners.spawner.SpawnerType;
import net.lorletix.spawners.spawner.UpgradeKind;
import net.lorletix.spawners.spawner.UpgradeService;
import net.lorletix.spawners.spawner.UpgradeTier;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Spawner UI.
 *
 * <p>An info icon with the mob, stack, position and owner, then one icon per
 * upgrade kind, each showing the current level, what the next tier does and
 * what it costs. Paid upgrades go through the confirmation dialog.
 */
public final class SpawnerMenu extends Menu {

    /**
     * Built from the "spawner" menu section in the constructor; every slot, row, title and icon
     * lookup goes through it with a fallback value.
     */
    private final MenuLayout layout;

    /**
     * The spawner shown; its type, stack, position, owner and upgrade levels are read while
     * building, and it is passed to the upgrade service for checks and purchases.
     */
    private final SpawnerData data;

    public SpawnerMenu(final SpawnersCore core, final Player viewer, final SpawnerData data) {
        super(core, viewer);
        this.data = data;
        this.layout = new MenuLayout(core.configs().menu("spawner"), core.messages());
    }

    @Override
    protected Component title() {
        // The literal is the fallback title, and the mob's display name fills its mob placeholder.
        return layout.title(
            "<gradient:#7B2FF7:#F107A3><bold>Spawner di <mob></bold></gradient>",
            "mob", core.items().mobName(data.type())
        );
    }

    @Override
    protected int rows() {
        // Three rows unless the config gives another count.
        return layout.rows(3);
    }

    @Override
    protected void build() {
        fillEmpty(layout.filler());

        set(layout.slot("info", 4), infoIcon());

        // Upgrades are laid out from a first slot, a fixed step apart.
        int slot = layout.integer("upgrades.first-slot", 11);
        // With the fallbacks 11 and 2, the first three kinds get slots 11, 13 and 15; the computed
        // number is only the fallback passed to layout.slot under the kind's id.
        int step = layout.integer("upgrades.step", 2);
        for (UpgradeKind kind : UpgradeKind.values()) {
            drawUpgrade(kind, slot);
            slot += step;
        }
    }

    private ItemStack infoIcon() {
        // Types without a spawn egg get null here and are shown as a spawner block instead.
        Material egg = SpawnerType.eggOf(data.type());
        if (egg == null) {
            egg = Material.SPAWNER;
        }

        // The max placeholder is the configured maxStack after the license limits have been
        // applied to it.
        List<Component> lore = core.messages().renderLines(viewer, "gui.spawner.info-lore",
            "mob", core.items().mobName(data.type()),
            "stack", String.valueOf(data.stack()),
            "max", String.valueOf(core.license().limits().effectiveStackLimit(core.settings().maxStack())),
            "position", data.position().describe(),
            "owner", ownerName());

        return ItemBuilder.of(egg)
            .name(core.messages().render(viewer, "gui.spawner.info",
                "mob", core.items().mobName(data.type())))
            .lore(lore)
            .hideAll()
            .build();
    }

    /**
     * A spawner with no owner shows the "nobody" text. An owner the server has no name for shows
     * the first 8 characters of the UUID string, which is its first hex group.
     */
    private String ownerName() {
        if (data.owner() == null) {
            return core.messages().plainOf("common.nobody");
        }
        OfflinePlayer player = Bukkit.getOfflinePlayer(data.owner());
        String name = player.getName();
        return name == null ? data.owner().toString().substring(0, 8) : name;
    }

    /**
     * Level, next tier and refusal are computed once here. The lore gets the base lines, then
     * either the at-maximum text or the next tier's level, effect and price. The locked reason
     * follows only when a next tier exists but the purchase is refused. Whether the purchase is
     * allowed is also passed to layout.icon.
     */
    private void drawUpgrade(final UpgradeKind kind, final int fallbackSlot) {
        int level = data.upgrade(kind);
        UpgradeTier next = core.upgradeService().next(data, kind);
        UpgradeService.Refusal refusal = core.upgradeService().canBuy(viewer, data, kind);

        // Copied into a new list so the tier lines below can be appended to it.
        List<Component> lore = new ArrayList<>(core.messages().renderLines(viewer,
            "gui.spawner.upgrade-lore",
            "kind", core.messages().plainOf("upgrade.kind." + kind.id()),
            "level", String.valueOf(level),
            "max", String.valueOf(core.upgrades().maxLevel(kind))));

        // A null next tier means the kind is already at its last level.
        if (next == null) {
            lore.addAll(core.messages().renderLines(viewer, "gui.spawner.at-maximum"));
        } else {
            lore.addAll(core.messages().renderLines(viewer, "gui.spawner.next-level",
                "level", String.valueOf(next.level()),
                "effect", effectOf(next),
                "price", next.free()
                    ? core.messages().plainOf("common.free")
                    : core.economy().format(next.cost(), next.currency())));
            if (refusal != UpgradeService.Refusal.OK) {
                lore.addAll(core.messages().renderLines(viewer, "gui.spawner.locked",
                    "reason", core.messages().plainOf(core.upgradeService().shortReasonKey(refusal))));
            }
        }

        set(layout.slot(kind.id(), fallbackSlot),
            layout.icon(kind.id(), core.upgrades().icon(kind),
                "<gold><bold><kind></bold>", lore, refusal == UpgradeService.Refusal.OK,
                "kind", core.messages().plainOf("upgrade.kind." + kind.id())),
            click -> {
                // The click uses the next tier and refusal captured when the icon was drawn, not
                // values re-read on click; a refused click plays the error feedback and sends the
                // refusal message.
                if (next == null || refusal != UpgradeService.Refusal.OK) {
                    error();
                    core.messages().send(viewer, core.upgradeService().refusalKey(refusal));
                    return;
                }
                // The menu closes before the purchase or its confirmation starts.
                click();
                close();
                askAndBuy(kind, next);
            });
    }

    /** Buys the tier; paid tiers ask for confirmation first. */
    private void askAndBuy(final UpgradeKind kind, final UpgradeTier tier) {
        // The purchase runs on the scheduler region of the spawner's corner. buy returns its own
        // verdict, so a state change between drawing and buying ends in the refusal message rather
        // than the success message. The success text uses the level and price of the tier chosen
        // at click time.
        Runnable buy = () -> core.scheduler().region(data.position().corner(), () -> {
            UpgradeService.Refusal result = core.upgradeService().buy(viewer, data, kind);
            if (result == UpgradeService.Refusal.OK) {
                core.messages().send(viewer, "upgrade.bought",
                    "kind", core.messages().plainOf("upgrade.kind." + kind.id()),
                    "level", String.valueOf(tier.level()),
                    "price", tier.free()
                        ? core.messages().plainOf("common.free")
                        : core.economy().format(tier.cost(), tier.currency()));
            } else {
                core.messages().send(viewer, core.upgradeService().refusalKey(result));
            }
        });

        // Free tiers skip the confirmation but still go through the scheduled purchase.
        if (tier.free()) {
            buy.run();
            return;
        }

        // Paid tiers hand the purchase to the confirmation service, with kind, level, price and
        // mob as message placeholders.
        core.confirmations().ask(viewer, "upgrade.confirm", buy,
            "kind", core.messages().plainOf("upgrade.kind." + kind.id()),
            "level", String.valueOf(tier.level()),
            "price", core.economy().format(tier.cost(), tier.currency()),
            "mob", core.items().mobName(data.type()));
    }

    /** Describes what the tier changes, or "-" when it changes nothing. */
    private String effectOf(final UpgradeTier tier) {
        // Parts are joined by ", " in the order delay, amount, range. For example, a tier with
        // only maxDelay 400 and spawnCount 3 gives the delay text with the default minimum and
        // 400, then ", " and the amount text for 3. A tier that sets none of these fields gives
        // "-".
        StringBuilder out = new StringBuilder();
        if (tier.minDelay() != null || tier.maxDelay() != null) {
            out.append(core.messages().plainOf("upgrade.effect.delay",
                "min", String.valueOf(tier.minDelay() == null
                    ? core.upgrades().defaultMinDelay() : tier.minDelay()),
                "max", String.valueOf(tier.maxDelay() == null
                    ? core.upgrades().defaultMaxDelay() : tier.maxDelay())));
        }
        if (tier.spawnCount() != null) {
            if (!out.isEmpty()) {
                out.append(", ");
            }
            out.append(core.messages().plainOf("upgrade.effect.amount",
                "amount", String.valueOf(tier.spawnCount())));
        }
        if (tier.range() != null) {
            if (!out.isEmpty()) {
                out.append(", ");
            }
            out.append(core.messages().plainOf("upgrade.effect.range",
                "range", String.valueOf(tier.range())));
        }
        return out.isEmpty() ? "-" : out.toString();
    }
}
