// Stand-in for the Paper 1.21.1 API: only what the plugin uses.
package org.bukkit.event.block;

import java.util.Collections;
import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.HandlerList;

public class BlockPistonExtendEvent extends BlockPistonEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }
    private final List<Block> blocks;

    public BlockPistonExtendEvent(Block block, List<Block> blocks, BlockFace direction) {
        // The parent constructor drops the direction in this stub, so there is no getDirection,
        // unlike Paper.
        super(block, direction);
        this.blocks = blocks;
    }

    public List<Block> getBlocks() { return Collections.unmodifiableList(blocks); }
}
