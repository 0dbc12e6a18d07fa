/*
 * Signals a newly placed spawner, carrying only the position, mob type and player held by
 * SpawnerEvent. Bukkit finds its listeners through the static handler list, which getHandlers also
 * returns.
 */
package net.lorletix.spawners.api.event;

import net.lorletix.spawners.spawner.BlockPos;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A new spawner is placed in the world. */
public final class SpawnerPlacedEvent extends SpawnerEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    public SpawnerPlacedEvent(BlockPos position, String mobType, Player player) {
        super(position, mobType, player);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
