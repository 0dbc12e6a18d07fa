// Stand-in for the Paper 1.21.1 API: only what the plugin uses.
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

public interface BlockStateMeta extends ItemMeta {
    boolean hasBlockState();
    BlockState getBlockState();
    void setBlockState(BlockState blockState);
}
