// Stand-in for the Paper 1.21.1 API: only what the plugin uses.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface Block {
    Material getType();
    void setType(Material type);
    World getWorld();
    int getX();
    int getY();
    int getZ();
    Location getLocation();
    Block getRelative(BlockFace face);
    BlockState getState(boolean useSnapshot);
}
