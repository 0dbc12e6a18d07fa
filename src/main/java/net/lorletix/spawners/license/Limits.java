package net.lorletix.spawners.license;

/**
 * What the tier in force allows. A negative number means no cap: -1 spawners a player is no
 * cap, -1 stack size means the configured maximum.
 */
public record Limits(int maxSpawnersPerPlayer, int maxStackSize, boolean allowsStacking,
                     boolean allowsUpgrades, boolean dynamicPricing, boolean mysql) {

    /** Free edition: 10 spawners a player, no stacks, no upgrades, fixed prices, local file only. */
    public static final Limits FREE = new Limits(10, 1, false, false, false, false);

    /** Premium and creator: no caps. */
    public static final Limits UNLIMITED = new Limits(-1, -1, true, true, true, true);

    /**
     * Every level gets the same answer: whether the tier allows upgrades at all.
     */
    public boolean allowsUpgradeLevel(int level) {
        return allowsUpgrades();
    }

    /** The configured stack maximum, cut down to the tier's cap if it has one. */
    public int effectiveStackLimit(int configured) {
        // For example, a configured maximum of 64 gives 1 on FREE and 64 on UNLIMITED.
        return maxStackSize < 0 ? configured : Math.min(configured, maxStackSize);
    }

    /** The cap as text, or the word for none. */
    public static String describe(int cap) {
        // Any negative cap, not only -1, reads as none.
        return cap < 0 ? "nessuno" : String.valueOf(cap);
    }
}
