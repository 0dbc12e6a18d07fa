/*
 * Reads harvest, stacking, egg, protection, integration and general options from the main config,
 * plus per-mob harvest chances from the types config, into plain fields that callers read through
 * accessors. Until load runs, every field keeps its initializer value. Each call to load with a
 * non-null main file reassigns every field. The blocked mob names and the per-type chances are
 * rebuilt as fresh immutable collections. The plugin calls load at startup and again on every full
 * reload.
 */
package net.lorletix.spawners;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.lorletix.spawners.core.config.ConfigFile;
import net.lorletix.spawners.spawner.DropPolicy;
import net.lorletix.spawners.spawner.SpawnerType;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Main options.
 *
 * <p>The harvest options are read from the main file, but the per-type drop
 * chances are read from the types file, which has one section per mob.</p>
 *
 * <p>Everything is copied into this small object so that the fast paths do
 * not touch YAML at all.</p>
 */
public final class Settings {

    // === Harvest ===

    private boolean miningEnabled = true;
    /**
     * Policy in effect before the first load. The arguments follow the order readDropPolicy uses:
     * silk touch required, level 1, base chance 1.0, no per-type chances, no per-level bonus, and
     * creative always succeeds. These match the defaults load falls back to.
     */
    private DropPolicy dropPolicy = new DropPolicy(true, 1, 1.0D, Map.of(), 0.0D, true);
    private boolean dropExperience;
    private boolean announceFailure = true;

    // === Stacking ===

    private boolean stackingEnabled = true;
    private int maxStack = 32;
    private boolean shiftBreaksWholeStack = true;
    private boolean shiftPlacesWholeStack = true;
    private boolean stackedSpawnMultiplier = true;
    private int maxExtraCyclesPerTick = 4;

    // === Eggs ===

    private boolean eggsEnabled = true;
    private double eggCost;
    private String eggCurrency = "money";
    /**
     * Stays null when the key is absent, and also when getMaterial returns its null default. Null
     * therefore means no item cost material was resolved.
     */
    private Material eggItemCost;
    private int eggItemAmount = 1;
    private boolean consumeEgg = true;
    private boolean confirmEggChange = true;

    // === Protection ===

    private boolean ownerOnly;
    private boolean creativeBypassesProtection = true;
    private boolean protectFromExplosions = true;
    private boolean protectFromPistons = true;

    // === Integrations ===

    private boolean economyEnabled = true;
    private boolean regionsEnabled = true;
    private boolean customizerEnabled = true;
    private boolean optimizerEnabled = true;

    // === General ===

    private long flushIntervalMillis = 60_000L;
    private Duration confirmTimeout = Duration.ofSeconds(30L);
    private boolean teleportRequiresOwnership = true;
    private boolean guiWithFullHand = true;
    private int metricsId;

    /**
     * Holds the names SpawnerType.normalize gives, upper-cased (custom:<id> too), so typeAllowed
     * upper-cases its argument before the lookup.
     */
    private Set<String> blockedTypes = Set.of();

    /**
     * A null main file returns at once and leaves every field as it was: initializer values on the
     * first call, the previous load otherwise. A null spawners file only drops the per-type
     * chances. Integer and double options pass a default plus min and max bounds to ConfigFile,
     * for example 1 and 4096 for the stack maximum.
     */
    public void load(ConfigFile main, ConfigFile spawners) {
        if (main == null) {
            return;
        }
        miningEnabled = main.getBool("harvest.enabled", true);
        dropExperience = main.getBool("harvest.drop-experience", false);
        announceFailure = main.getBool("harvest.tell-on-failure", true);

        // The policy is the one option drawn from both files: the harvest keys come from main, the
        // harvest-chance entries from the types file.
        dropPolicy = readDropPolicy(main, spawners);

        stackingEnabled = main.getBool("stack.enabled", true);
        maxStack = main.getInt("stack.maximum", 32, 1, 4096);
        shiftBreaksWholeStack = main.getBool("stack.shift-breaks-whole-stack", true);
        shiftPlacesWholeStack = main.getBool("stack.shift-places-whole-stack", true);
        stackedSpawnMultiplier = main.getBool("stack.multiply-spawns", true);
        maxExtraCyclesPerTick = main.getInt("stack.extra-cycles-per-tick", 4, 1, 64);

        eggsEnabled = main.getBool("eggs.enabled", true);
        // Negative costs are floored, so a configured -5 becomes 0.0.
        eggCost = Math.max(0.0D, main.getDouble("eggs.cost", 0.0D));
        eggCurrency = main.getString("eggs.currency", "money");
        eggItemCost = main.contains("eggs.item-cost.material")
                ? main.getMaterial("eggs.item-cost.material", null) : null;
        eggItemAmount = main.getInt("eggs.item-cost.amount", 1, 1, 2304);
        consumeEgg = main.getBool("eggs.consume-egg", true);
        confirmEggChange = main.getBool("eggs.confirm", true);

        ownerOnly = main.getBool("protection.owner-only", false);
        creativeBypassesProtection = main.getBool("protection.creative-bypasses", true);
        protectFromExplosions = main.getBool("protection.resist-explosions", true);
        protectFromPistons = main.getBool("protection.resist-pistons", true);

        economyEnabled = main.getBool("integrations.shadoweconomy", true);
        regionsEnabled = main.getBool("integrations.shadowregions", true);
        customizerEnabled = main.getBool("integrations.shadowcustomizer", true);
        optimizerEnabled = main.getBool("integrations.shadowoptimizer", true);

        flushIntervalMillis = Math.max(5_000L, main.getMillis("general.save-every", 60_000L));
        confirmTimeout = main.getDuration("general.confirmation-timeout", Duration.ofSeconds(30L));
        teleportRequiresOwnership = main.getBool("general.teleport-only-to-own", true);
        guiWithFullHand = main.getBool("general.open-menu-with-full-hand", true);
        metricsId = main.getInt("general.bstats-id", 0, 0, 99_999_999);

        // The set is rebuilt from scratch on each load, so removing a name from the list unblocks
        // that mob on the next reload.
        blockedTypes = readBlockedTypes(main);
    }

    /**
     * Builds the per-type map first, then reads the five scalar harvest keys from main. Map.copyOf
     * freezes a copy of the local map, so no later load can change a policy built earlier.
     */
    private DropPolicy readDropPolicy(ConfigFile main, ConfigFile spawners) {
        // Per-type chance: a double, 0.0 never ... 1.0 always,
        // one entry per mob in the types file.
        Map<String, Double> perType = new HashMap<>();
        if (spawners != null) {
            ConfigurationSection types = spawners.section("types");
            if (types != null) {
                for (String key : types.getKeys(false)) {
                    ConfigurationSection node = types.getConfigurationSection(key);
                    // Sections without harvest-chance are left out of the map rather than stored
                    // at 1.0. Keys whose value is not a section (node null) are skipped too.
                    if (node == null || !node.contains("harvest-chance")) {
                        continue;
                    }
                    // Keys are stored as normalize returns them, without the upper-casing
                    // blockedTypes applies. If two section keys normalize to the same type, the
                    // one visited last wins, because put overwrites.
                    String type = SpawnerType.normalize(key);
                    if (type == null) {
                        continue;
                    }
                    double chance = node.getDouble("harvest-chance", 1.0D);
                    // Out-of-range values are reported with their full path and dropped. A value
                    // of 1.5, for example, is reported and that type gets no per-type entry.
                    if (chance < 0.0D || chance > 1.0D) {
                        spawners.report("types." + key + ".harvest-chance", chance,
                                "un numero fra 0 e 1, dove 1 vuol dire sempre");
                        continue;
                    }
                    perType.put(type, chance);
                }
            }
        }
        return new DropPolicy(
                main.getBool("harvest.require-silk-touch", true),
                main.getInt("harvest.minimum-silk-touch-level", 1, 1, 10),
                main.getDouble("harvest.base-chance", 1.0D, 0.0D, 1.0D),
                Map.copyOf(perType),
                main.getDouble("harvest.bonus-per-silk-level", 0.0D, 0.0D, 1.0D),
                main.getBool("harvest.creative-always-succeeds", true)
        );
    }

    /**
     * An empty list returns the shared empty set. Otherwise each name is normalized and
     * upper-cased, and repeated names collapse in the set. Names that normalize rejects are
     * reported under blocked-types and skipped, so the load does not fail.
     */
    private Set<String> readBlockedTypes(ConfigFile main) {
        List<String> raw = main.getStringList("blocked-types");
        if (raw.isEmpty()) {
            return Set.of();
        }
        Set<String> out = new HashSet<>();
        for (String type : raw) {
            String normalized = SpawnerType.normalize(type);
            if (normalized == null) {
                main.report("blocked-types", type, "il nome di un mob che esiste");
                continue;
            }
            out.add(normalized.toUpperCase(Locale.ROOT));
        }
        return Set.copyOf(out);
    }

    /**
     * Whether a mob can become a spawner on this server at all.
     *
     * <p>Server-wide kill switch: {@code blocked-types} in the main file blocks
     * a mob everywhere.</p>
     */
    public boolean typeAllowed(String type) {
        // A null type is never allowed. Locale.ROOT keeps the upper-casing independent of the
        // server's default locale, matching how the entries were stored.
        return type != null && !blockedTypes.contains(type.toUpperCase(Locale.ROOT));
    }

    // === Access ===

    public boolean miningEnabled() {
        return miningEnabled;
    }

    /**
     * load reassigns this field rather than changing the object, so a reference taken before a
     * reload keeps the older policy.
     */
    public DropPolicy dropPolicy() {
        return dropPolicy;
    }

    public boolean dropExperience() {
        return dropExperience;
    }

    public boolean announceFailure() {
        return announceFailure;
    }

    public boolean stackingEnabled() {
        return stackingEnabled;
    }

    /**
     * This is the raw configured cap, bounded to 1..4096. The startup banner reports it only after
     * passing it through the licence's effectiveStackLimit.
     */
    public int maxStack() {
        return maxStack;
    }

    public boolean shiftBreaksWholeStack() {
        return shiftBreaksWholeStack;
    }

    public boolean shiftPlacesWholeStack() {
        return shiftPlacesWholeStack;
    }

    public boolean guiWithFullHand() {
        return guiWithFullHand;
    }

    public boolean stackedSpawnMultiplier() {
        return stackedSpawnMultiplier;
    }

    public int maxExtraCyclesPerTick() {
        return maxExtraCyclesPerTick;
    }

    public boolean eggsEnabled() {
        return eggsEnabled;
    }

    public double eggCost() {
        return eggCost;
    }

    public String eggCurrency() {
        return eggCurrency;
    }

    public Material eggItemCost() {
        return eggItemCost;
    }

    public int eggItemAmount() {
        return eggItemAmount;
    }

    public boolean consumeEgg() {
        return consumeEgg;
    }

    public boolean confirmEggChange() {
        return confirmEggChange;
    }

    public boolean ownerOnly() {
        return ownerOnly;
    }

    public boolean creativeBypassesProtection() {
        return creativeBypassesProtection;
    }

    public boolean protectFromExplosions() {
        return protectFromExplosions;
    }

    public boolean protectFromPistons() {
        return protectFromPistons;
    }

    public boolean economyEnabled() {
        return economyEnabled;
    }

    public boolean regionsEnabled() {
        return regionsEnabled;
    }

    public boolean customizerEnabled() {
        return customizerEnabled;
    }

    public boolean optimizerEnabled() {
        return optimizerEnabled;
    }

    public long flushIntervalMillis() {
        return flushIntervalMillis;
    }

    /**
     * The plugin pushes this value into the confirmation service on enable and on every reload.
     */
    public Duration confirmTimeout() {
        return confirmTimeout;
    }

    public boolean teleportRequiresOwnership() {
        return teleportRequiresOwnership;
    }

    public int metricsId() {
        return metricsId;
    }
}
