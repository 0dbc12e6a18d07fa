// Stand-in for the Paper 1.21.1 API: only what the plugin uses.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntitySpawnEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }
    // Nothing in the plugin cancels it.
    @Override public boolean isCancelled() { return false; }

    public EntitySpawnEvent(Entity spawnee) {
        super(spawnee);
    }
}
