package net.lorletix.spawners.listener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.lorletix.spawners.SpawnersCore;
import net.lorletix.spawners.spawner.BlockPos;
import net.lorletix.spawners.spawner.SpawnerData;
import net.lorletix.spawners.spawner.SpawnerType;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.EntityType;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.SpawnerSpawnEvent;

/**
 * Mobs of tracked spawners: a {@code custom:<id>} spawner's mobs become that
 * custom mob, and a stack of N runs N-1 extra cycles for each of its own.
 *
 * <p>Extra cycles wait in a queue keyed by position; {@link #tick()} runs a few of
 * them each tick, as many as ShadowOptimizer allows. Their mobs are spawned
 * directly, so they never fire {@link SpawnerSpawnEvent} and never queue more.
 */
public final class SpawnListener implements Listener {

  private final SpawnersCore core;

  /** Extra cycles waiting per spawner, with the tick they were last queued on. */
  private final Map<BlockPos, Pending> queue = new ConcurrentHashMap<>();

  public SpawnListener(SpawnersCore core) {
    this.core = core;
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onSpawn(SpawnerSpawnEvent event) {
    CreatureSpawner spawner = event.getSpawner();
    // Null for spawner minecarts, which are never tracked.
    if (spawner == null) return;
    BlockPos position = BlockPos.of(spawner.getBlock());
    SpawnerData data = core.spawners().at(position);
    if (data == null) return;

    // Without the customizer apply does nothing and the base mob stays.
    String custom = SpawnerType.customId(data.type());
    if (custom != null) core.customizer().apply(custom, event.getEntity());

    if (!core.settings().stackedSpawnMultiplier() || data.stack() <= 1) return;
    // The event fires once per mob, so only the first mob of a cycle queues, e.g. stack 3 queues 2
    // cycles however many mobs that cycle makes.
    int extra = data.stack() - 1;
    int now = Bukkit.getCurrentTick();
    // Later mobs of the same cycle share its tick and leave the entry as it is. A cycle on a new
    // tick adds to what still waits: 2 waiting plus stack 3 gives 4.
    queue.compute(position, (key, p) -> p == null ? new Pending(extra, now)
        : p.tick() == now ? p : new Pending(p.cycles() + extra, now));
  }

  /** Runs up to {@code stack.extra-cycles-per-tick} queued cycles; called every tick. */
  public void tick() {
    int budget = core.settings().maxExtraCyclesPerTick();
    // Iteration is weakly consistent: entries that onSpawn adds meanwhile may or may not be seen
    // this tick.
    for (Map.Entry<BlockPos, Pending> entry : queue.entrySet()) {
      if (budget <= 0) return;
      BlockPos position = entry.getKey();
      // A spawner gone or in an unloaded chunk loses what it had queued.
      if (!position.loaded() || core.spawners().at(position) == null) {
        queue.remove(position);
        continue;
      }
      int wanted = Math.min(budget, entry.getValue().cycles());
      int allowed = core.optimizer().allowedExtraCycles(position.location(), wanted);
      // The budget falls by what was asked, not what was allowed: budget 8, 5 wanted, 2 allowed
      // leaves 3. The entry below is recomputed from its current value, so cycles added since the
      // read are kept.
      budget -= wanted;
      // The cycles the optimizer refuses are dropped with those taken, so a loaded server does not
      // pile them up.
      queue.computeIfPresent(position, (key, p) ->
          p.cycles() <= wanted ? null : new Pending(p.cycles() - wanted, p.tick()));
      // This runs later on the region's thread, so run() checks the spawner again.
      if (allowed > 0) core.scheduler().region(position.location(), () -> run(position, allowed));
    }
  }

  /** Spawns {@code cycles} times the spawn count of the spawner's mob around it, on its region. */
  private void run(BlockPos position, int cycles) {
    // The spawner may have been broken or replaced between queueing and this run.
    SpawnerData data = core.spawners().at(position);
    Block block = position.block();
    if (data == null || !core.spawnerService().reallyASpawner(block)) return;
    if (!(block.getState(false) instanceof CreatureSpawner spawner)) return;

    String custom = SpawnerType.customId(data.type());
    EntityType type = spawner.getSpawnedType();
    int range = spawner.getSpawnRange();
    ThreadLocalRandom random = ThreadLocalRandom.current();
    // The mob count is cycles times the spawn count: 2 cycles at count 4 make 8 mobs. The
    // difference of two uniform draws keeps each offset inside (-range, range), clustered near the
    // spawner.
    for (int i = cycles * spawner.getSpawnCount(); i > 0; i--) {
      // Spread like vanilla: anywhere within the spawn range on x and z, at the spawner's height.
      Location where = position.location().add((random.nextDouble() - random.nextDouble()) * range,
          0, (random.nextDouble() - random.nextDouble()) * range);
      // Without the customizer a custom spawner makes its base mob, as its own cycles do.
      if (custom != null && core.customizer().spawn(custom, where)) continue;
      // A spawner with no spawned type makes nothing.
      if (type != null) block.getWorld().spawnEntity(where, type);
    }
  }

  /** Extra cycles waiting. */
  public int queued() {
    int total = 0;
    for (Pending p : queue.values()) total += p.cycles();
    return total;
  }

  public void clear() {
    // Queued cycles are discarded, not run.
    queue.clear();
  }

  private record Pending(int cycles, int tick) {}
}
