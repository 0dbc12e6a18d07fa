// Stand-in for the Paper 1.21.1 API: only what the plugin uses.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;

public abstract class BlockPistonEvent extends BlockEvent implements Cancellable {
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    /**
     * Direction is dropped, unlike Paper's.
     */
    public BlockPistonEvent(Block block, BlockFace direction) {
        super(block);
    }
}
