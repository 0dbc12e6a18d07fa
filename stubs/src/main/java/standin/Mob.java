// Stand-in for Paper's entities: a spawned mob (or dropped item) in the world, with its entity scheduler.
package standin;

import io.papermc.paper.threadedregions.scheduler.*;
import java.util.*;
import java.util.concurrent.*;
import net.kyori.adventure.text.*;
import org.bukkit.*;
import org.bukkit.entity.*;
import org.bukkit.inventory.*;
import org.bukkit.permissions.*;

/**
 * An entity kept in plain fields, whose presence in the world is its place in the Overworld entity
 * list.
 */
public class Mob extends Sender implements org.bukkit.entity.Entity {
    private final EntityType type;
    private final UUID id;
    Location location;
    volatile boolean valid = true;
    private Component customName;
    private boolean nameVisible;
    private final EntityScheduler scheduler;

    Mob(Host host, EntityType type, Location location) {
        this(host, type, location, UUID.randomUUID());
    }

    Mob(Host host, EntityType type, Location location, UUID id) {
        super(host);
        this.type = type;
        this.location = location.clone();
        this.id = id;
        this.scheduler = host.tasks.entityScheduler(this);
    }

    @Override public EntityType getType() { return type; }
    @Override public UUID getUniqueId() { return id; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public boolean isValid() { return valid; }
    @Override public Component customName() { return customName; }
    @Override public void customName(Component name) { customName = name; }
    @Override public void setCustomNameVisible(boolean flag) { nameVisible = flag; }
    @Override public EntityScheduler getScheduler() { return scheduler; }
    @Override public String getName() { return customName != null ? plain(customName) : type.name(); }
    /**
     * Always false here, while a Paper entity answers through its permissible base, so a
     * permission whose default is true gives true.
     */
    @Override public boolean hasPermission(String name) { return false; }
    @Override public Set<PermissionAttachmentInfo> getEffectivePermissions() { return Set.of(); }

    @Override
    public void remove() {
        valid = false;
        ((Overworld) getWorld()).entities.remove(this);
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location target) {
        location = target.clone();
        return CompletableFuture.completedFuture(true);
    }

    /** A dropped item. */
    static final class Drop extends Mob implements Item {
        private final ItemStack stack;

        Drop(Host host, Location location, ItemStack stack) {
            super(host, EntityType.ITEM, location);
            this.stack = stack;
        }

        @Override public String getName() { return Host.describe(stack); }
    }
}
