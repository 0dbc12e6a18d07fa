package net.lorletix.spawners.api.event;

import net.lorletix.spawners.spawner.BlockPos;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * Base of the plugin's event family. Every event carries the spawner's {@link BlockPos}, its mob
 * type and the player involved.
 */
public abstract class SpawnerEvent extends Event {

    /**
     * All three fields are set once by subclasses and never change, so an event always describes
     * one spawner and one player.
     */
    private final BlockPos position;
    private final String mobType;
    private final Player player;

    protected SpawnerEvent(BlockPos position, String mobType, Player player) {
        this.position = position;
        this.mobType = mobType;
        this.player = player;
    }

    /** Where the spawner is. */
    public BlockPos position() {
        return position;
    }

    /** The same place as a Location. */
    public Location location() {
        // Builds the Location from the stored block position on every call.
        return position.location();
    }

    /** The spawner's mob type. */
    public String mobType() {
        return mobType;
    }

    /** The player involved. */
    public Player player() {
        return player;
    }
}
