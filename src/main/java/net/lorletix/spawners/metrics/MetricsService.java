package net.lorletix.spawners.metrics;

import net.lorletix.spawners.SpawnersCore;

import org.bstats.bukkit.Metrics;

/**
 * Usage metrics on bStats, under the plugin's id there ({@code general.bstats-id}).
 * No custom charts: bStats sends only its default figures.
 */
public final class MetricsService {
    private final SpawnersCore core;
    private Metrics metrics;

    public MetricsService(final SpawnersCore core) {
        this.core = core;
    }

    public void start() {
        // Read on each start, so a changed id applies after a stop and a new start.
        int id = core.settings().metricsId();
        // Id 0 means no bStats id is set: nothing starts.
        if (id == 0) {
            return;
        }
        metrics = new Metrics(core.plugin(), id);
    }

    public void stop() {
        if (metrics != null) {
            // Cleared after shutdown, so a second stop does nothing and start can run again.
            metrics.shutdown();
            metrics = null;
        }
    }
}
