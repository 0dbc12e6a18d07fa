package net.lorletix.spawners.api.event;

import net.lorletix.spawners.spawner.BlockPos;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** Spawners are added to an existing stack. */
public final class SpawnerStackedEvent extends SpawnerEvent {

    /**
     * Static and shared so the Bukkit handler lookup and getHandlers see the same list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final int added;
    private final int newSize;

    /**
     * Both counts are stored exactly as passed; the constructor does not check that newSize is at
     * least added.
     */
    public SpawnerStackedEvent(BlockPos position, String mobType, Player player, int added, int newSize) {
        super(position, mobType, player);
        this.added = added;
        this.newSize = newSize;
    }

    /** How much the stack grew. */
    public int added() {
        return added;
    }

    /** The stack size after the add. */
    public int newSize() {
        return newSize;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
