package net.lorletix.spawners.listener;

import java.util.Map;
import java.util.OptionalInt;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.lorletix.spawners.SpawnersCore;
import net.lorletix.spawners.api.event.SpawnerMinedEvent;
import net.lorletix.spawners.spawner.BlockPos;
import net.lorletix.spawners.spawner.DropPolicy;
import net.lorletix.spawners.spawner.Protection;
import net.lorletix.spawners.spawner.SpawnerData;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Breaking a spawner, handled over two events.
 *
 * <p>{@link #onBreak} decides what the break yields. If more spawners remain in
 * the stack than are being taken, it cancels the event, shrinks the stack and
 * delivers right away.
 *
 * <p>Otherwise it stores a {@link Decision} keyed by block position and leaves the
 * event to everyone else. {@link #onBreakFinished} then checks whether the event
 * survived; only then does it forget the tracked spawner and deliver the drops.
 *
 * <p>A per-spawner, per-tick guard makes a second delivery for the same block in
 * the same tick a no-op instead of a duplicated drop.
 */
public final class MiningListener implements Listener {

  private final SpawnersCore core;

  /** Decisions awaiting survival of the event. */
  private final Map<BlockPos, Decision> decisions = new ConcurrentHashMap<>();

  /** Last tick on which a spawner was handed to its breaker. */
  private final Map<BlockPos, Integer> deliveredTick = new ConcurrentHashMap<>();

  public MiningListener(SpawnersCore core) {
    this.core = core;
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onBreak(BlockBreakEvent event) {
    Block block = event.getBlock();
    if (!core.spawnerService().reallyASpawner(block)) return;

    // Checked after reallyASpawner, so when mining is off the break goes ahead as vanilla.
    if (!core.settings().miningEnabled()) return;

    Player player = event.getPlayer();
    BlockPos position = BlockPos.of(block);

    // The record may be null for an untracked spawner; canBreak receives it as it is.
    Protection.Verdict allowed = core.protection().canBreak(player, block, core.spawners().at(position));
    if (allowed != Protection.Verdict.ALLOWED) {
      event.setCancelled(true);
      core.protection().explain(player, allowed);
      return;
    }

    // Single authority per spawner at any instant. A second event for the same
    // block is never allowed to produce items.
    if (!core.spawnerService().lock(position)) {
      event.setCancelled(true);
      return;
    }

    boolean settled = false;
    try {
      SpawnerData spawner = core.spawners().at(position);
      // An untracked spawner falls back to the type read from the block itself.
      String type = spawner != null ? spawner.type() : core.spawnerService().typeOfBlock(block);
      if (type == null) {
        // Unknown type: nothing to give.
        return;
      }

      // The block must vanish without a vanilla drop sneaking in.
      event.setDropItems(false);
      // Experience is zeroed only when disabled; otherwise the vanilla amount stays.
      if (!core.settings().dropExperience()) event.setExpToDrop(0);

      int inStack = spawner == null ? 1 : spawner.stack();
      // Sneaking takes the whole stack only when the stack has more than one and the setting
      // allows it.
      boolean whole = inStack > 1 && core.settings().shiftBreaksWholeStack() && player.isSneaking();
      int broken = whole ? inStack : 1;

      int obtained = roll(player, type, broken);

      // Only reached when a single spawner is taken from a larger stack, e.g. stack 5, broken 1:
      // the block stays with 4.
      if (inStack > broken) {
        // Part of the stack stays: keep the block and only shrink the stack.
        event.setCancelled(true);
        core.spawners().changeStack(spawner, inStack - broken);
        core.spawnerService().apply(spawner);
        finish(player, position, type, obtained, broken, false);
        return;
      }

      // Whole spawner goes to air. Deferred until nobody is left to cancel us.
      decisions.put(position, new Decision(spawner, type, obtained, broken, whole));
      settled = true;

    } catch (Exception failure) {
      core.errors().report(failure, "rottura di uno spawner in " + position.describe());
    } finally {
      // On every exit without a stored Decision (unknown type, partial stack, exception) the lock
      // is released here; otherwise onBreakFinished releases it.
      if (!settled) core.spawnerService().unlock(position);
    }
  }

  /**
   * Runs after every other plugin has had its say. If the event was cancelled,
   * nothing is delivered.
   */
  @EventHandler(priority = EventPriority.MONITOR)
  public void onBreakFinished(BlockBreakEvent event) {
    // Fast path for breaks that this listener did not track.
    if (decisions.isEmpty()) return;
    BlockPos position = BlockPos.of(event.getBlock());
    // Removed before the cancellation check, so a cancelled break leaves no stale Decision behind.
    Decision decision = decisions.remove(position);
    if (decision == null) return;

    try {
      if (event.isCancelled()) return;

      // An untracked spawner has no record to unregister.
      if (decision.data() != null) {
        core.spawners().unregister(position);
      }
      finish(event.getPlayer(), position, decision.type(),
          decision.dropped(), decision.taken(), decision.wholeStack());
    } catch (Exception failure) {
      core.errors().report(failure, "consegna di uno spawner in " + position.describe());
    } finally {
      core.spawnerService().unlock(position);
    }
  }

  /** How many spawners a break yields, taking silk touch, mode, permission and luck into account. */
  private int roll(Player player, String type, int taken) {
    DropPolicy policy = core.settings().dropPolicy();
    ItemStack tool = player.getInventory().getItemInMainHand();
    int silk = core.spawnerService().silkLevel(tool);
    boolean creative = player.getGameMode() == GameMode.CREATIVE;
    OptionalInt permissionPercent = DropPolicy.permissionPercent(player);

    double chance = policy.resolve(type, silk, creative, permissionPercent);
    // Outside (0, 1) there is no need to roll: everything is lost or everything is kept.
    if (chance <= 0) return 0;
    if (chance >= 1) return taken;

    int kept = 0;
    ThreadLocalRandom random = ThreadLocalRandom.current();
    for (int i = 0; i < taken; i++) {
      // Each spawner taken rolls on its own, e.g. 4 taken at 0.5 yields anywhere from 0 to 4.
      if (random.nextDouble() < chance) kept++;
    }
    return kept;
  }

  /** Post-commit: messages, items and the API event. */
  private void finish(Player player, BlockPos position, String type,
                      int dropped, int taken, boolean wholeStack) {
    Location where = position.location();

    // One delivery per spawner per tick.
    if (!claimTick(position)) return;

    if (dropped <= 0) {
      if (core.settings().announceFailure()) {
        core.messages().send(player, "mining.failed", "mob", core.items().mobName(type));
      }
      return;
    }

    core.spawnerService().give(player, core.spawnerService().itemsFor(type, dropped), where);
    core.messages().send(player,
        dropped > 1 ? "mining.success-many" : "mining.success",
        "mob", core.items().mobName(type),
        "amount", String.valueOf(dropped),
        "broken", String.valueOf(taken));
    core.license().brand(player);

    Bukkit.getPluginManager().callEvent(
        new SpawnerMinedEvent(position, type, player, dropped, wholeStack));
  }

  /**
   * Claims this spawner for the current tick, so it can only ever yield once per tick.
   *
   * <p>When the map grows past 2048 entries, every entry not from the current tick
   * is dropped.
   */
  private boolean claimTick(BlockPos position) {
    int now;
    try {
      now = Bukkit.getCurrentTick();
    } catch (Throwable notAvailable) {
      return true; // tick not available: fail open
    }
    Integer last = deliveredTick.put(position, now);
    // put runs before the comparison, so the entry always holds the latest tick even when the
    // claim is refused.
    if (last != null && last == now) return false;

    if (deliveredTick.size() > 2048) {
      // Entries from the current tick are kept, so the guard still holds for spawners delivered in
      // this tick.
      deliveredTick.entrySet().removeIf(entry -> entry.getValue() != now);
    }
    return true;
  }

  /** What was computed in {@link #onBreak}, waiting for the event to survive. */
  private record Decision(SpawnerData data, String type, int dropped, int taken, boolean wholeStack) {}
}
