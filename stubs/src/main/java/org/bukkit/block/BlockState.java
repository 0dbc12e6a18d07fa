// Stand-in for the Paper 1.21.1 API: only what the plugin uses.
package org.bukkit.block;

public interface BlockState {
    Block getBlock();
    boolean update(boolean force, boolean applyPhysics);
}
