/*
 * Handles spawner placement in two passes over the same BlockPlaceEvent. At HIGHEST, onPlace
 * rejects blocked types and turns placement against a same-type spawner into merge, cancelling the
 * block. Otherwise it checks protection, the item's worth against the stack cap and the owner cap.
 * At MONITOR, onPlaced registers the surviving block through adoptPlaced with the item's worth and
 * fires SpawnerPlacedEvent. withinPersonalLimit, shared by onPlace and merge, counts worth in
 * spawners, not items.
 */
package net.lorletix.spawners.listener;

import net.lorletix.spawners.SpawnersCore;
import net.lorletix.spawners.api.event.SpawnerPlacedEvent;
import net.lorletix.spawners.api.event.SpawnerStackedEvent;
import net.lorletix.spawners.license.Limits;
import net.lorletix.spawners.spawner.BlockPos;
import net.lorletix.spawners.spawner.Protection;
import net.lorletix.spawners.spawner.SpawnerData;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Placing a spawner: registering it and, when it is placed against an existing
 * spawner of the same type, stacking it instead of placing a second block.
 *
 * <p>Registration happens at {@code MONITOR}, after protection plugins have had their
 * say.
 */
public final class PlacementListener implements Listener {

  private final SpawnersCore core;

  public PlacementListener(SpawnersCore core) {
    this.core = core;
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onPlace(BlockPlaceEvent event) {
    ItemStack held = event.getItemInHand();
    if (held == null || held.getType() != Material.SPAWNER) return;

    Player player = event.getPlayer();
    Block placed = event.getBlockPlaced();
    Block against = event.getBlockAgainst();

    String type = core.items().typeOf(held);
    // An item with no readable type is left to the game: it is not cancelled here and onPlaced
    // skips it on the same check, so it is never registered.
    if (type == null) {
      return;
    }

    if (!core.settings().typeAllowed(type)) {
      event.setCancelled(true);
      core.messages().send(player, "place.type-blocked", "mob", core.items().mobName(type));
      return;
    }

    // --- Stacking: a spawner placed right against an existing one. ---
    if (core.settings().stackingEnabled() && core.spawnerService().reallyASpawner(against)) {
      // adoptExisting may still return null for the clicked block, in which case placement carries
      // on as ordinary.
      SpawnerData target = core.spawnerService().adoptExisting(against);
      if (target != null && target.type().equals(type)) {
        // The block is not placed; the stack absorbs the item's worth instead.
        event.setCancelled(true);
        // merge runs after the cancel, so any refusal inside it only leaves the item in hand; the
        // placement is not retried as an ordinary one.
        merge(player, target, held, event.getHand());
        return;
      }
      // A different type only earns a message; the code then falls through and places the new
      // spawner beside it as an ordinary block.
      if (target != null) {
        core.messages().send(player, "stack.different-type",
            "mob", core.items().mobName(target.type()),
            "other", core.items().mobName(type));
      }
    }

    // --- Ordinary placement. ---
    Protection.Verdict allowed = core.protection().canPlace(player, placed);
    if (allowed != Protection.Verdict.ALLOWED) {
      event.setCancelled(true);
      core.protection().explain(player, allowed);
      return;
    }

    // Worth is how many spawners one item stands for: with a cap of 4, an item worth 5 is refused
    // while one worth 4 can be placed.
    int worth = core.items().perItem(held);
    int cap = core.license().limits().effectiveStackLimit(core.settings().maxStack());
    if (worth > cap) {
      event.setCancelled(true);
      core.messages().send(player, "place.item-too-big",
          "worth", String.valueOf(worth), "max", String.valueOf(cap));
      return;
    }
    // The owner cap is checked against worth, so a worth-5 item counts as five owned spawners;
    // withinPersonalLimit sends its own message on refusal.
    if (!withinPersonalLimit(player, worth)) {
      event.setCancelled(true);
    }
  }

  /**
   * At {@code MONITOR} the block state is final; a cancelled placement never
   * reaches here.
   */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onPlaced(BlockPlaceEvent event) {
    ItemStack held = event.getItemInHand();
    if (held == null || held.getType() != Material.SPAWNER) return;

    Block placed = event.getBlockPlaced();
    // Only a block that is a spawner at this final stage is registered.
    if (!core.spawnerService().reallyASpawner(placed)) return;

    String type = core.items().typeOf(held);
    if (type == null) return;

    try {
      Player player = event.getPlayer();
      // Worth is floored at 1, so an item whose perItem is zero or negative still registers a
      // single spawner.
      int worth = Math.max(1, core.items().perItem(held));
      SpawnerData data =
          core.spawnerService().adoptPlaced(placed, type, player.getUniqueId(), worth);

      core.messages().send(player, "place.done", "mob", core.items().mobName(type));
      Bukkit.getPluginManager().callEvent(
          new SpawnerPlacedEvent(data.position(), type, player));
    } catch (Exception failure) {
      // A registration failure is reported with the block position rather than thrown further.
      core.errors().report(failure, "registrazione di uno spawner piazzato in "
          + BlockPos.of(placed).describe());
    }
  }

  /** Dissolves the placed item into the spawner already tracked in this block. */
  private void merge(Player player, SpawnerData target, ItemStack held, EquipmentSlot hand) {
    Limits limits = core.license().limits();
    if (!limits.allowsStacking()) {
      core.messages().send(player, "stack.premium-only");
      return;
    }

    Protection.Verdict allowed =
        core.protection().canModify(player, target.position().block(), target);
    if (allowed != Protection.Verdict.ALLOWED) {
      core.protection().explain(player, allowed);
      return;
    }

    int cap = limits.effectiveStackLimit(core.settings().maxStack());
    // For example, a cap of 16 with 10 already in the stack leaves room for 6.
    int room = cap - target.stack();
    if (room <= 0) {
      core.messages().send(player, "stack.full", "max", String.valueOf(cap));
      return;
    }

    int perItem = core.items().perItem(held);
    // Integer division: with room 6 and items worth 4, only one item fits; items worth 7 fit none
    // and the stack is reported full.
    int itemsFitting = room / perItem;
    if (itemsFitting <= 0) {
      core.messages().send(player, "stack.full", "max", String.valueOf(cap));
      return;
    }

    // Shift places as many as will fit.
    boolean fillAll = core.settings().shiftPlacesWholeStack() && player.isSneaking();
    int wanted = fillAll ? held.getAmount() : 1;
    // consumed is the smallest of what is wanted, what is held and what fits: sneaking with 5
    // items when 3 fit consumes 3, and without sneaking it is at most 1.
    int consumed = Math.min(wanted, Math.min(held.getAmount(), itemsFitting));
    int added = consumed * perItem;
    if (added <= 0) return;

    // The cap is checked on spawners added, not items used, and nothing has been taken from the
    // hand yet if it refuses.
    if (!withinPersonalLimit(player, added)) return;

    // Consume only what fits into the stack.
    core.spawnerService().consumeFromHand(player, hand, consumed, true);
    // An unowned target is claimed by the stacker and registered before its stack size changes.
    if (target.owner() == null) {
      target.owner(player.getUniqueId());
      core.spawners().register(target);
    }
    core.spawners().changeStack(target, target.stack() + added);
    core.spawnerService().apply(target);

    core.messages().send(player, "stack.merged",
        "mob", core.items().mobName(target.type()),
        "added", String.valueOf(added),
        "size", String.valueOf(target.stack()),
        "max", String.valueOf(cap));
    Bukkit.getPluginManager().callEvent(
        new SpawnerStackedEvent(
            target.position(), target.type(), player, added, target.stack()));
  }

  /** Is taking in another {@code adding} spawners within the configured ownership cap? */
  private boolean withinPersonalLimit(Player player, int adding) {
    Limits limits = core.license().limits();
    // A negative maxSpawnersPerPlayer means no cap. Otherwise, with 8 owned, 3 being added and a
    // max of 10, the total of 11 is refused and the player is told 8 of 10.
    if (limits.maxSpawnersPerPlayer() < 0) return true;
    if (player.hasPermission("shadowspawners.bypass.limit")) return true;

    int owned = core.spawners().ownedCount(player.getUniqueId());
    if (owned + adding <= limits.maxSpawnersPerPlayer()) return true;

    core.messages().send(player, "place.personal-limit",
        "owned", String.valueOf(owned), "max", String.valueOf(limits.maxSpawnersPerPlayer()));
    return false;
  }
}
