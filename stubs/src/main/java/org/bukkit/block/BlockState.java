// Stand-in for the Paper 1.21.1 API: only what the plugin uses.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface BlockState {
    Material getType();
    Block getBlock();
    World getWorld();
    Location getLocation();
    boolean update();
    boolean update(boolean force);
    boolean update(boolean force, boolean applyPhysics);
}
