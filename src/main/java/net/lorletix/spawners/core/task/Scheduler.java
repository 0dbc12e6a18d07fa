package net.lorletix.spawners.core.task;

import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Runs tasks on Paper's global, region, entity and async schedulers, which Paper and Folia both
 * have, so the same code runs on either. Tick delays and periods must be at least 1.
 */
public final class Scheduler {

    private final JavaPlugin plugin;

    public Scheduler(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /** Whether the server is Folia, told by a class only Folia has. */
    public boolean isFolia() {
        // The class is looked up again on every call.
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** On the global region, next tick. */
    public void global(Runnable task) {
        Bukkit.getGlobalRegionScheduler().execute(plugin, task);
    }

    public void globalLater(Runnable task, long ticks) {
        // The delay is in ticks. Unlike region and entity tasks, this one is stopped by
        // cancelAll().
        Bukkit.getGlobalRegionScheduler().runDelayed(plugin, t -> task.run(), ticks);
    }

    public void globalTimer(Runnable task, long delay, long period) {
        Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, t -> task.run(), delay, period);
    }

    /** On the region that owns the location. */
    public void region(Location location, Runnable task) {
        Bukkit.getRegionScheduler().execute(plugin, location, task);
    }

    /** On the player's own thread, next tick; dropped if the player has gone. */
    public void entity(Player player, Runnable task) {
        // Nothing tells the caller when the task is dropped, since no retired callback is given.
        player.getScheduler().run(plugin, t -> task.run(), null);
    }

    public void async(Runnable task) {
        // Runs off every region thread, so the task must not touch worlds or entities directly.
        Bukkit.getAsyncScheduler().runNow(plugin, t -> task.run());
    }

    public void asyncTimer(Runnable task, long delayMillis, long periodMillis) {
        // Delay and period are in milliseconds here, not ticks as in globalTimer.
        Bukkit.getAsyncScheduler().runAtFixedRate(plugin, t -> task.run(), delayMillis, periodMillis,
                TimeUnit.MILLISECONDS);
    }

    /** Cancels this plugin's global and async tasks; region and entity tasks are left alone. */
    public void cancelAll() {
        Bukkit.getGlobalRegionScheduler().cancelTasks(plugin);
        Bukkit.getAsyncScheduler().cancelTasks(plugin);
    }
}
