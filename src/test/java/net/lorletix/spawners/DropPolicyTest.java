/*
 * Tests DropPolicy, which turns the mining conditions into a drop chance. resolve receives the mob
 * type, the Silk Touch level, a creative flag and an optional permission percent. roll compares a
 * given random value with that chance, and permissionPercent reads the player's
 * shadowspawners.drop.N nodes.
 */
package net.lorletix.spawners;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;
import java.util.OptionalInt;

import net.lorletix.spawners.spawner.DropPolicy;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;
import standin.Person;

class DropPolicyTest {

    private static final OptionalInt NONE = OptionalInt.empty();

    /**
     * The constructor takes, in order: Silk Touch required, minimum level, base chance, per-type
     * chances, bonus per extra level, and whether creative mining drops. WITCH's -0.5 tests
     * clamping below zero.
     */
    private static DropPolicy policy(boolean silk, int minLevel, double base, double bonus, boolean creative) {
        return new DropPolicy(silk, minLevel, base, Map.of("BLAZE", 0.5, "WITCH", -0.5), bonus, creative);
    }

    @Test
    void creativeDropsBeforeTheSilkTouchRuleOnlyWhenConfigured() {
        // When creative drops are allowed, creative mining gives 1.0 before Silk Touch is checked.
        // Otherwise creative mining still needs level 1 and then gets the base 0.3.
        assertEquals(1.0, policy(true, 1, 0.3, 0, true).resolve("PIG", 0, true, NONE));
        assertEquals(0.0, policy(true, 1, 0.3, 0, false).resolve("PIG", 0, true, NONE));
        assertEquals(0.3, policy(true, 1, 0.3, 0, false).resolve("PIG", 1, true, NONE));
    }

    @Test
    void silkTouchRequiredBelowTheMinimumGivesNothing() {
        // Level 1 is below the minimum of 2, so the result is 0 even with a 100% permission.
        assertEquals(0.0, policy(true, 2, 1.0, 0, true).resolve("PIG", 1, false, OptionalInt.of(100)));
        // A minimum of 0 still needs level 1.
        assertEquals(0.0, policy(true, 0, 1.0, 0, true).resolve("PIG", 0, false, NONE));
        assertEquals(1.0, policy(true, 2, 1.0, 0, true).resolve("PIG", 2, false, NONE));
        assertEquals(1.0, policy(false, 1, 1.0, 0, true).resolve("PIG", 0, false, NONE));
    }

    @Test
    void permissionReplacesPerTypeAndBaseChance() {
        DropPolicy p = policy(true, 1, 0.8, 0, true);
        // BLAZE's 0.5 replaces the base of 0.8, while an unknown or null type uses the base. A
        // permission of 40 replaces both with 0.4, and 0 gives 0.
        assertEquals(0.5, p.resolve("BLAZE", 1, false, NONE));
        assertEquals(0.8, p.resolve("PIG", 1, false, NONE));
        assertEquals(0.8, p.resolve(null, 1, false, NONE));
        assertEquals(0.4, p.resolve("BLAZE", 1, false, OptionalInt.of(40)));
        assertEquals(0.0, p.resolve("PIG", 1, false, OptionalInt.of(0)));
    }

    @Test
    void silkBonusCountsLevelsAboveTheRaisedMinimumAndIsClamped() {
        // With minimum 1 and level 3, there are 2 extra levels × 0.1, so 0.5 + 0.2 = 0.7. Minimum
        // 0 is raised to 1 and gives the same 0.7, and minimum 3 gives no bonus. The bonus also
        // adds on top of a 0% permission, giving 0.2. 0.9 + 4 × 0.5 clamps to 1.0, and WITCH's
        // -0.5 clamps to 0.
        assertEquals(0.7, policy(true, 1, 0.5, 0.1, true).resolve("PIG", 3, false, NONE), 1e-9);
        assertEquals(0.7, policy(false, 0, 0.5, 0.1, true).resolve("PIG", 3, false, NONE), 1e-9);
        assertEquals(0.5, policy(true, 3, 0.5, 0.1, true).resolve("PIG", 3, false, NONE), 1e-9);
        assertEquals(0.2, policy(true, 1, 0.5, 0.1, true).resolve("PIG", 3, false, OptionalInt.of(0)), 1e-9);
        assertEquals(1.0, policy(true, 1, 0.9, 0.5, true).resolve("PIG", 5, false, NONE));
        assertEquals(0.0, policy(true, 1, 0.9, 0, true).resolve("WITCH", 1, false, NONE));
    }

    @Test
    void rollComparesRandomBelowTheChanceAndIgnoresItAtTheEnds() {
        // A drop needs random < chance, so 0.2499 drops and 0.25 does not. A chance of 1.0 always
        // drops, even at 1.0, and 0.0 never does.
        DropPolicy p = policy(false, 1, 0.25, 0, true);
        assertTrue(p.roll("PIG", 0, false, NONE, 0.2499));
        assertFalse(p.roll("PIG", 0, false, NONE, 0.25));
        assertTrue(policy(false, 1, 1.0, 0, true).roll("PIG", 0, false, NONE, 1.0));
        assertFalse(policy(false, 1, 0.0, 0, true).roll("PIG", 0, false, NONE, 0.0));
    }

    @Test
    void permissionPercentTakesTheHighestValidGrantedNode(@TempDir Path dir) {
        // Host is built directly, with no plugin loaded. Of the nodes granted, 90 is set to false,
        // 150 is out of range and "lots" is not a number, so 75 is the highest valid one.
        Host host = new Host(new File(dir.toFile(), "server"));
        Person steve = host.join("Steve", false);
        assertTrue(DropPolicy.permissionPercent(steve).isEmpty());
        assertTrue(DropPolicy.permissionPercent(null).isEmpty());
        host.perm(steve, "shadowspawners.drop.30", true);
        host.perm(steve, "shadowspawners.drop.75", true);
        host.perm(steve, "shadowspawners.drop.90", false);
        host.perm(steve, "shadowspawners.drop.150", true);
        host.perm(steve, "shadowspawners.drop.lots", true);
        assertEquals(OptionalInt.of(75), DropPolicy.permissionPercent(steve));
    }
}
