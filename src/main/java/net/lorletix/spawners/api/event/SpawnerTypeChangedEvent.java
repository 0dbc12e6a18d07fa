package net.lorletix.spawners.api.event;

import net.lorletix.spawners.spawner.BlockPos;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A spawner is changed in place to a different mob type. */
public final class SpawnerTypeChangedEvent extends SpawnerEvent {

    /**
     * Static handler list, shared across all type-change events.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final String previousType;

    /**
     * The new type goes into the base event's mob type, so mobType() gives the type after the
     * change and previousType the one before.
     */
    public SpawnerTypeChangedEvent(BlockPos position, String newType, Player player, String previousType) {
        super(position, newType, player);
        this.previousType = previousType;
    }

    /** The mob type before this change. The new type is {@link #mobType()}. */
    public String previousType() {
        return previousType;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
