// Stand-in for ShadowOptimizer's API (the maker's load optimizer): what OptimizerBridge calls.
package net.lorletix.optimizer.api;

import org.bukkit.Location;

public interface ShadowOptimizerAPI {

    /** How many of {@code wanted} extra spawns may run at this place now. */
    int spawnerBudget(Location location, int wanted);

    boolean underLoad();
}
