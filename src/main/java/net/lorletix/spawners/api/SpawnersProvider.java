/*
 * Implements the public spawner API by forwarding each call to the core's spawner manager, item
 * factory, shop, license and settings, holding nothing but the core reference. Mob-type strings
 * pass through SpawnerType.normalize and locations through a world check before any lookup. A
 * missing owner, spawner, type or price yields 0, null or an empty list rather than reaching the
 * core. Only openPanel acts on the game, and it goes through the scheduler.
 */
package net.lorletix.spawners.api;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.lorletix.spawners.SpawnersCore;
import net.lorletix.spawners.gui.MainMenu;
import net.lorletix.spawners.shop.SpawnerPrice;
import net.lorletix.spawners.spawner.BlockPos;
import net.lorletix.spawners.spawner.SpawnerData;
import net.lorletix.spawners.spawner.SpawnerType;
import net.lorletix.spawners.spawner.UpgradeKind;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The {@link ShadowSpawnersAPI} implementation. It is a stateless view over {@link SpawnersCore};
 * {@link #openPanel(Player)} hops onto the player's thread before it opens the menu.
 */
public final class SpawnersProvider implements ShadowSpawnersAPI {

    private static final int API_VERSION = 1;

    private final SpawnersCore core;

    public SpawnersProvider(SpawnersCore core) {
        this.core = core;
    }

    @Override
    public String id() {
        return "shadowspawners";
    }

    @Override
    public int apiVersion() {
        return API_VERSION;
    }

    // --- Ownership ---

    @Override
    public int ownedCount(UUID owner) {
        return owner == null ? 0 : core.spawners().ownedCount(owner);
    }

    @Override
    public int ownedBlocks(UUID owner) {
        return owner == null ? 0 : core.spawners().ownedBlocks(owner);
    }

    @Override
    public int countOfType(String mobType) {
        // A name that normalizes to null counts as zero and never reaches the manager.
        final String type = SpawnerType.normalize(mobType);
        return type == null ? 0 : core.spawners().countOfType(type);
    }

    @Override
    public int total() {
        return core.spawners().size();
    }

    // --- Reading a spawner ---

    private SpawnerData dataAt(Location location) {
        // A null location, or one with no world, is answered as no spawner before BlockPos.of is
        // reached.
        if (location == null || location.getWorld() == null) return null;
        return core.spawners().at(BlockPos.of(location));
    }

    @Override
    public String typeAt(Location location) {
        final SpawnerData data = dataAt(location);
        return data == null ? null : data.type();
    }

    @Override
    public int stackAt(Location location) {
        final SpawnerData data = dataAt(location);
        return data == null ? 0 : data.stack();
    }

    @Override
    public int upgradeAt(Location location, String upgrade) {
        final SpawnerData data = dataAt(location);
        final UpgradeKind kind = UpgradeKind.of(upgrade);
        // Both the spawner and the upgrade name must resolve, so an unknown name gives 0 even when
        // a spawner stands there.
        return data == null || kind == null ? 0 : data.upgrade(kind);
    }

    @Override
    public List<String> positionsOf(UUID owner) {
        // A null owner gets an immutable empty list; a known owner gets a new mutable list with
        // one described position per owned spawner.
        if (owner == null) return List.of();
        final List<String> result = new ArrayList<>();
        for (SpawnerData data : core.spawners().ownedBy(owner)) {
            result.add(data.position().describe());
        }
        return result;
    }

    // --- Items & prices ---

    @Override
    public ItemStack createSpawner(String mobType, int stack) {
        final String type = SpawnerType.normalize(mobType);
        if (type == null) return null;
        // Clamps the stack to 1..64 before the item is made: 0 or -3 become 1, 100 becomes 64, and
        // 10 stays 10.
        return core.items().create(type, Math.max(1, Math.min(64, stack)));
    }

    @Override
    public String typeOfItem(ItemStack item) {
        return core.items().typeOf(item);
    }

    @Override
    public boolean isSpawnerItem(ItemStack item) {
        return core.items().isOurs(item);
    }

    @Override
    public boolean shopOpen() {
        return core.shop().open();
    }

    private SpawnerPrice priceOf(String mobType) {
        final String type = SpawnerType.normalize(mobType);
        // Null when the type does not normalize or the shop has no entry; both price getters turn
        // null into 0.0.
        return type == null ? null : core.shop().priceOf(type);
    }

    @Override
    public double buyPrice(String mobType) {
        final SpawnerPrice price = priceOf(mobType);
        return price == null ? 0.0 : core.shop().buyPrice(price);
    }

    @Override
    public double sellPrice(String mobType) {
        final SpawnerPrice price = priceOf(mobType);
        return price == null ? 0.0 : core.shop().sellPrice(price);
    }

    @Override
    public List<String> catalogue() {
        final List<String> result = new ArrayList<>();
        for (SpawnerPrice p : core.shop().catalogue()) {
            // Keeps only each entry's type, in the shop's order.
            result.add(p.type());
        }
        return result;
    }

    // --- License & limits ---

    @Override
    public boolean premium() {
        return core.license().isPremium();
    }

    @Override
    public int spawnerLimit() {
        return core.license().limits().maxSpawnersPerPlayer();
    }

    @Override
    public int stackLimit() {
        // The configured maximum stack goes in, and the license limits decide the effective cap
        // from it.
        return core.license().limits().effectiveStackLimit(core.settings().maxStack());
    }

    // --- UI ---

    @Override
    public void openPanel(Player player) {
        // A null player is ignored. Otherwise MainMenu is both built and opened inside the
        // scheduled task, so neither happens on the caller's thread.
        if (player == null) return;
        // Open the menu on the player's own thread.
        core.scheduler().entity(player, () -> new MainMenu(core, player).open());
    }
}
