package net.lorletix.spawners.api;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Public API for ShadowSpawners, for use by other plugins.
 */
public interface ShadowSpawnersAPI {

    /** Identifier for this implementation. */
    String id();

    /** API revision. Currently {@code 1}. */
    int apiVersion();

    // --- Ownership ---

    /** How many spawners {@code owner} holds. */
    int ownedCount(UUID owner);

    /** How many blocks {@code owner}'s spawners take up. */
    int ownedBlocks(UUID owner);

    /** How many placed spawners are of the given mob type. */
    int countOfType(String mobType);

    /** Total spawners placed. */
    int total();

    // --- Reading a spawner ---

    /** The mob type of the spawner at {@code location}, or {@code null} if none. */
    String typeAt(Location location);

    /** The stack size of the spawner at {@code location}, or {@code 0} if none. */
    int stackAt(Location location);

    /** The level of the named upgrade at a spawner, or {@code 0} if none. */
    int upgradeAt(Location location, String upgrade);

    /** The described position of every spawner {@code owner} holds. */
    List<String> positionsOf(UUID owner);

    // --- Items & prices ---

    /**
     * An item-form spawner of the given type.
     *
     * @return the item, or {@code null} when the type is unknown
     */
    ItemStack createSpawner(String mobType, int stack);

    /** The mob type carried by {@code item}. */
    String typeOfItem(ItemStack item);

    /** Whether {@code item} is a ShadowSpawners spawner item. */
    boolean isSpawnerItem(ItemStack item);

    /** Whether the shop is open. */
    boolean shopOpen();

    /** The buy price of a mob type, or {@code 0} when unknown. */
    double buyPrice(String mobType);

    /** The sell price of a mob type, or {@code 0} when unknown. */
    double sellPrice(String mobType);

    /** The mob types the shop trades. */
    List<String> catalogue();

    // --- License & limits ---

    /** Whether the loaded license is Premium. */
    boolean premium();

    /** The per-player spawner cap the current license allows. */
    int spawnerLimit();

    /** The effective stack cap the current license allows, within the configured maximum. */
    int stackLimit();

    // --- UI ---

    /** Opens the spawner panel for {@code player}. Schedules onto the player's thread itself. */
    void openPanel(Player player);
}
