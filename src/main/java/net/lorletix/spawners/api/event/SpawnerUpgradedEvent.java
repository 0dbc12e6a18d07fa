/*
 * Reports a bought upgrade level. On top of the SpawnerEvent position, mob type and player, it
 * carries the upgrade kind, the level reached, the amount paid and a currency label. All of these
 * are final, so listeners can read the purchase but not alter it.
 */
package net.lorletix.spawners.api.event;

import net.lorletix.spawners.spawner.BlockPos;
import net.lorletix.spawners.spawner.UpgradeKind;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** An upgrade level is bought for a spawner. */
public final class SpawnerUpgradedEvent extends SpawnerEvent {

    /**
     * One list for this event class; Bukkit looks it up through the static getHandlerList.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final UpgradeKind kind;
    private final int newLevel;
    private final double paid;
    private final String currency;

    public SpawnerUpgradedEvent(BlockPos position, String mobType, Player player, UpgradeKind kind, int newLevel, double paid, String currency) {
        super(position, mobType, player);
        this.kind = kind;
        this.newLevel = newLevel;
        this.paid = paid;
        this.currency = currency;
    }

    /** The upgrade that was bought. */
    public UpgradeKind kind() {
        return kind;
    }

    /** The level reached. */
    public int newLevel() {
        return newLevel;
    }

    /** The amount paid. */
    public double paid() {
        return paid;
    }

    /** The currency label. */
    public String currency() {
        return currency;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
