/*
 * Handles main-hand right-clicks on confirmed spawner blocks and splits them into two paths: a
 * held mob egg goes to startChange, and anything else goes through mayOpenWith and the gui
 * permission to openMenu. startChange runs the checks at click time (settings, permission, allowed
 * type, protection, same type, money and items). It then schedules applyChange on the block's
 * region, behind a confirmation prompt when one is required. applyChange repeats the checks
 * against current state. Only then does it charge money, remove items, consume the egg, change the
 * type and fire SpawnerTypeChangedEvent.
 */
package net.lorletix.spawners.listener;

import net.lorletix.spawners.SpawnersCore;
import net.lorletix.spawners.api.event.SpawnerTypeChangedEvent;
import net.lorletix.spawners.gui.SpawnerMenu;
import net.lorletix.spawners.spawner.BlockPos;
import net.lorletix.spawners.spawner.Protection;
import net.lorletix.spawners.spawner.SpawnerData;
import net.lorletix.spawners.spawner.SpawnerType;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Right-clicking a spawner either opens the management GUI, or &mdash; when a
 * mob egg is in hand &mdash; retypes that spawner.
 *
 * <p>The rules, in order:
 *
 * <ul>
 *   <li>only the main hand does anything;</li>
 *   <li>a block that is not a spawner is left alone at once;</li>
 *   <li>a mob egg in hand changes the type, subject to permission, cost and
 *       optional confirmation;</li>
 *   <li>an empty hand opens the menu; a spawner item or sneaking with a full hand
 *       never does; any other item does only if {@code guiWithFullHand} is set.</li>
 * </ul>
 *
 * <p>The actual type change runs on the block's region.
 */
public final class InteractListener implements Listener {

  private final SpawnersCore core;

  public InteractListener(SpawnersCore core) {
    this.core = core;
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onInteract(PlayerInteractEvent event) {
    // Left clicks and clicks on air are ignored, and the hand check stops the off-hand copy of the
    // same click from acting a second time.
    if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
    if (event.getHand() != EquipmentSlot.HAND) return;

    Block block = event.getClickedBlock();
    // Clicks on any block that isn't a spawner return here with the event untouched and
    // uncancelled.
    if (!core.spawnerService().reallyASpawner(block)) return;

    Player player = event.getPlayer();
    ItemStack held = event.getItem();
    // A non-null result means the held item maps to a spawner type; an empty hand counts as
    // holding no egg.
    String egg = held == null ? null : SpawnerType.fromEgg(held.getType());

    if (egg != null) {
      // The event is cancelled before startChange runs its checks, so a refused change still never
      // falls through to the default interaction.
      event.setCancelled(true);
      startChange(player, block, egg);
      return;
    }

    // Both the hand check and the gui permission check return without cancelling, so the default
    // interaction goes ahead when either fails.
    if (!mayOpenWith(player, held)) return;
    if (!player.hasPermission("shadowspawners.gui")) return;

    event.setCancelled(true);
    openMenu(player, block);
  }

  /**
   * Should this hand be allowed to open the menu?
   *
   * <p>An empty hand always may. A spawner item never does, and sneaking with a
   * full hand yields to the vanilla interaction. Any other item opens the menu
   * only when the setting allows a full hand.
   */
  private boolean mayOpenWith(Player player, ItemStack held) {
    // A null item or any air type counts as empty, so an empty hand opens the menu regardless of
    // sneaking or guiWithFullHand.
    if (held == null || held.getType().isAir()) return true;
    if (held.getType() == Material.SPAWNER) return false;
    if (player.isSneaking()) return false;
    return core.settings().guiWithFullHand();
  }

  /**
   * The checks run in order and each failure sends its own message and stops; nothing is charged
   * here. The price, item and amount read now are passed unchanged to applyChange.
   */
  private void startChange(Player player, Block block, String newType) {
    if (!core.settings().eggsEnabled()) {
      core.messages().send(player, "egg.disabled");
      return;
    }
    if (!player.hasPermission("shadowspawners.egg")) {
      core.messages().send(player, "command.no-permission", "perm", "shadowspawners.egg");
      return;
    }
    if (!core.settings().typeAllowed(newType)) {
      core.messages().send(player, "place.type-blocked", "mob", core.items().mobName(newType));
      return;
    }

    // If there is no spawner record for this block, the attempt ends without a message.
    SpawnerData spawner = core.spawnerService().adoptExisting(block);
    if (spawner == null) return;

    Protection.Verdict allowed = core.protection().canModify(player, block, spawner);
    if (allowed != Protection.Verdict.ALLOWED) {
      core.protection().explain(player, allowed);
      return;
    }

    if (spawner.type().equals(newType)) {
      core.messages().send(player, "egg.same-type", "mob", core.items().mobName(newType));
      return;
    }

    double price = core.settings().eggCost();
    Material itemCost = core.settings().eggItemCost();
    int itemAmount = core.settings().eggItemAmount();

    // A positive price needs a working economy before the balance is checked; a price of zero or
    // less skips both money checks.
    if (price > 0 && !core.economy().available()) {
      core.messages().send(player, "egg.no-economy");
      return;
    }
    if (price > 0 && !core.economy().has(player, price, core.settings().eggCurrency())) {
      core.messages().send(player, "egg.no-money", "price",
          core.economy().format(price, core.settings().eggCurrency()));
      return;
    }
    // countOf reports Integer.MAX_VALUE in creative mode, so a creative player always passes this
    // item check.
    if (itemCost != null && countOf(player, itemCost) < itemAmount) {
      core.messages().send(player, "egg.no-items",
          "amount", String.valueOf(itemAmount), "item", itemCost.name());
      return;
    }

    // doIt only schedules applyChange on the block's region; a confirmation accepted later uses
    // the price, item and amount captured here.
    Runnable doIt = () -> core.scheduler().region(block.getLocation(),
        () -> applyChange(player, block, newType, price, itemCost, itemAmount));

    // A prompt appears only when the setting is on and the change costs something; with price 0
    // and no item cost the change runs at once.
    if (core.settings().confirmEggChange() && !free(price, itemCost)) {
      core.confirmations().ask(player, "egg.confirm", doIt,
          "mob", core.items().mobName(spawner.type()),
          "new", core.items().mobName(newType),
          "price", priceLabel(price, itemCost, itemAmount));
    } else {
      doIt.run();
    }
  }

  /** Runs on the block's own region, redoing every check that could have gone stale. */
  private void applyChange(Player player, Block block, String newType,
                           double price, Material itemCost, int itemAmount) {
    // Returns first if the player is no longer online, since they may have left while the
    // confirmation waited or the task was queued.
    if (!player.isOnline()) return;
    if (!core.settings().eggsEnabled() || !player.hasPermission("shadowspawners.egg")) {
      core.messages().send(player, "egg.disabled");
      return;
    }
    if (!core.spawnerService().reallyASpawner(block)) {
      core.messages().send(player, "egg.gone");
      return;
    }

    // The registry is read again instead of reusing the record from startChange, because the block
    // may have changed in between; a spawner that already has the new type ends quietly.
    SpawnerData spawner = core.spawners().at(BlockPos.of(block));
    if (spawner == null) spawner = core.spawnerService().adoptExisting(block);
    if (spawner == null || spawner.type().equals(newType)) return;

    Protection.Verdict allowed = core.protection().canModify(player, block, spawner);
    if (allowed != Protection.Verdict.ALLOWED) {
      core.protection().explain(player, allowed);
      return;
    }

    ItemStack hand = player.getInventory().getItemInMainHand();
    boolean consuming = core.settings().consumeEgg()
        && player.getGameMode() != GameMode.CREATIVE;

    // With consumption on and outside creative, the main hand must still hold an egg of the same
    // type, so swapping it away after the click stops the change.
    if (consuming && !newType.equals(SpawnerType.fromEgg(hand.getType()))) {
      core.messages().send(player, "egg.gone-from-hand");
      return;
    }
    if (itemCost != null && countOf(player, itemCost) < itemAmount) {
      core.messages().send(player, "egg.no-items",
          "amount", String.valueOf(itemAmount), "item", itemCost.name());
      return;
    }
    // withdraw runs after the item count, so a player lacking items is never charged; items and
    // the egg are taken only once payment succeeds.
    if (price > 0 && !core.economy().withdraw(player, price, core.settings().eggCurrency())) {
      core.messages().send(player, "egg.no-money",
          "price", core.economy().format(price, core.settings().eggCurrency()));
      return;
    }

    if (itemCost != null) {
      player.getInventory().removeItem(new ItemStack(itemCost, itemAmount));
    }
    if (consuming) {
      core.spawnerService().consumeFromHand(player, EquipmentSlot.HAND, 1, true);
    }

    // The old type is saved before changeType so the message and the event can report both the old
    // and the new type.
    String old = spawner.type();
    core.spawners().changeType(spawner, newType);
    core.spawnerService().apply(spawner);

    core.messages().send(player, "egg.changed",
        "old", core.items().mobName(old), "mob", core.items().mobName(newType));
    Bukkit.getPluginManager().callEvent(
        new SpawnerTypeChangedEvent(spawner.position(), newType, player, old));
  }

  /**
   * The click was already cancelled before this runs, so when adoptExisting yields null nothing
   * opens and the default interaction doesn't happen either.
   */
  private void openMenu(Player player, Block block) {
    SpawnerData spawner = core.spawnerService().adoptExisting(block);
    if (spawner == null) return;
    new SpawnerMenu(core, player, spawner).open();
  }

  /**
   * For example, price 0 with itemCost null is free, while price 0 with an item cost of 4 diamonds
   * is not.
   */
  private boolean free(double price, Material itemCost) {
    return price <= 0 && itemCost == null;
  }

  /**
   * Builds the cost text for the prompt: the formatted price, then " + ", then for example "4x
   * DIAMOND"; with neither cost it uses the common.free message text.
   */
  private String priceLabel(double price, Material itemCost, int itemAmount) {
    StringBuilder out = new StringBuilder();
    if (price > 0) out.append(core.economy().format(price, core.settings().eggCurrency()));
    if (itemCost != null) {
      if (!out.isEmpty()) out.append(" + ");
      out.append(itemAmount).append("x ").append(itemCost.name());
    }
    return out.isEmpty() ? core.messages().plainOf("common.free") : out.toString();
  }

  /**
   * Only storage contents are counted, so armor and off-hand stacks are left out; creative returns
   * Integer.MAX_VALUE so any required amount is met.
   */
  private int countOf(Player player, Material material) {
    if (player.getGameMode() == GameMode.CREATIVE) return Integer.MAX_VALUE;
    int total = 0;
    for (ItemStack item : player.getInventory().getStorageContents()) {
      if (item != null && item.getType() == material) total += item.getAmount();
    }
    return total;
  }
}
