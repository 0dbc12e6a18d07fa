package net.lorletix.spawners.integration;

import net.lorletix.spawners.SpawnersCore;

import org.bukkit.Location;

/**
 * Soft link to {@code ShadowOptimizer}: lets it decide how many extra mobs each
 * stack may produce given the current server load. Its API is called by name,
 * so no ShadowOptimizer classes are needed here.
 */
public final class OptimizerBridge {
    private static final String API = "net.lorletix.optimizer.api.ShadowOptimizerAPI";
    private static final Class<?>[] NONE = {};
    private static final Class<?>[] LOCATION_INT = {Location.class, int.class};

    private final SpawnersCore core;
    private SuiteApi api;
    private boolean announced;

    public OptimizerBridge(final SpawnersCore core) {
        this.core = core;
    }

    public void detect() {
        if (!core.settings().optimizerEnabled()) {
            api = null;
            return;
        }
        api = SuiteApi.attach("ShadowOptimizer", API, core.logger());
        if (api != null && !announced) {
            announced = true;
            core.logger().info("Ottimizzazione: collegato a ShadowOptimizer. "
                + "Il numero di mob per ciclo degli stack lo decide lui in base al carico.");
        }
    }

    public boolean available() {
        return api != null;
    }

    public String status() {
        if (!core.settings().optimizerEnabled()) {
            return "spenta da config";
        }
        return api == null ? "assente (si usa il tetto del config)" : "ShadowOptimizer";
    }

    /** How many extra cycles the stack at this location may run
     *  ({@code wanted}, or less under load). Without the plugin, it is {@code wanted}. */
    public int allowedExtraCycles(final Location where, final int wanted) {
        // A wanted count of zero or less gives 0. Without the API, a positive wanted count is
        // returned unchanged.
        if (api == null || wanted <= 0) {
            return Math.max(0, wanted);
        }
        Object result = api.call("spawnerBudget", LOCATION_INT, where, wanted);
        // The answer is clamped to 0..wanted. For example, with wanted 4, an answer of 7 gives 4
        // and -1 gives 0.
        if (result instanceof Number n) {
            int allowed = n.intValue();
            if (allowed < 0) {
                return 0;
            }
            return Math.min(wanted, allowed);
        }
        // An answer that is not a number leaves the full wanted count.
        return wanted;
    }

    public boolean serverUnderLoad() {
        // False without the API.
        return api != null && api.asBool("underLoad", NONE);
    }
}
