// Stand-in for ShadowRegions' API (the maker's region plugin): what RegionBridge calls.
package net.lorletix.regions.api;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public interface RegionProvider {

    boolean canBuild(Player player, Location location);
}
