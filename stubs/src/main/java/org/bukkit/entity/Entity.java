// Stand-in for the Paper 1.21.1 API: only what the plugin uses.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
    EntityType getType();
    UUID getUniqueId();
    Location getLocation();
    World getWorld();
    boolean isValid();
    void remove();
    Component customName();
    void customName(Component name);
    void setCustomNameVisible(boolean flag);
    EntityScheduler getScheduler();
    CompletableFuture<Boolean> teleportAsync(Location location);
}
