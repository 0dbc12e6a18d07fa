// Stand-in for the Paper 1.21.1 API: only what the plugin uses.
package org.bukkit.entity;

import org.bukkit.block.Block;

public interface LivingEntity extends Entity {
    Block getTargetBlockExact(int maxDistance);
}
