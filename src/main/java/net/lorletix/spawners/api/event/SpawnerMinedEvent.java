package net.lorletix.spawners.api.event;

import net.lorletix.spawners.spawner.BlockPos;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A spawner is mined. */
public final class SpawnerMinedEvent extends SpawnerEvent {

    /**
     * Bukkit looks up listeners through the static getHandlerList, so this shared instance must be
     * what both it and getHandlers return.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final int amount;
    private final boolean wholeStack;

    /**
     * The amount and whole-stack flag are stored exactly as given; nothing here checks that they
     * agree.
     */
    public SpawnerMinedEvent(BlockPos position, String mobType, Player player, int amount, boolean wholeStack) {
        super(position, mobType, player);
        this.amount = amount;
        this.wholeStack = wholeStack;
    }

    /** How many spawners are mined. */
    public int amount() {
        return amount;
    }

    /** Whether the whole stack is being taken rather than a single spawner. */
    public boolean wholeStack() {
        return wholeStack;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
