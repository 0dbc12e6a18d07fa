package net.lorletix.spawners.listener;

import java.util.List;

import net.lorletix.spawners.SpawnersCore;
import net.lorletix.spawners.spawner.BlockPos;

import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityExplodeEvent;

/**
 * Keeps spawners out of explosions ({@code protection.resist-explosions}) and
 * away from pistons ({@code protection.resist-pistons}).
 *
 * <p>The settings are read on each event, so a reload that turns one off takes
 * effect at once.
 */
public final class WorldListener implements Listener {

  private final SpawnersCore core;

  public WorldListener(SpawnersCore core) {
    this.core = core;
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onEntityExplode(EntityExplodeEvent event) {
    shield(event.blockList());
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onBlockExplode(BlockExplodeEvent event) {
    shield(event.blockList());
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onPistonExtend(BlockPistonExtendEvent event) {
    // Any spawner among the pushed or pulled blocks cancels the whole piston move.
    if (movesSpawner(event.getBlocks())) event.setCancelled(true);
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onPistonRetract(BlockPistonRetractEvent event) {
    if (movesSpawner(event.getBlocks())) event.setCancelled(true);
  }

  /**
   * Takes the spawners out of an explosion's list; the other blocks still break. Where spawners
   * are not shielded, the ones in the list leave the registry in one batch.
   */
  private void shield(List<Block> blocks) {
    // removeIf edits the event's own list, which is what keeps those blocks from breaking. At
    // HIGHEST priority, lower-priority listeners have already edited the list.
    if (core.settings().protectFromExplosions()) blocks.removeIf(core.spawnerService()::reallyASpawner);
    else core.spawners().unregisterAll(
        blocks.stream().filter(core.spawnerService()::reallyASpawner).map(BlockPos::of).toList());
  }

  private boolean movesSpawner(List<Block> blocks) {
    if (!core.settings().protectFromPistons()) return false;
    for (Block block : blocks) {
      if (core.spawnerService().reallyASpawner(block)) return true;
    }
    return false;
  }
}
