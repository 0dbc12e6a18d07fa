/*
 * Tests pure helpers with no server: SpawnerType turns names, eggs and ids into type keys and
 * display names, and Ids cleans text for file names, table prefixes, path segments and command
 * arguments. Each test pins both accepted inputs and those rejected with null or a default.
 */
package net.lorletix.spawners;

import static org.junit.jupiter.api.Assertions.*;

import net.lorletix.spawners.core.util.Ids;
import net.lorletix.spawners.spawner.SpawnerType;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class TypesTest {

    @Test
    void normalizeGivesTheEntityNameOfALivingMobOnly() {
        // Input is trimmed and upper-cased, spaces become underscores and the minecraft: prefix is
        // dropped, giving the entity name.
        assertEquals("ZOMBIE", SpawnerType.normalize(" zombie "));
        assertEquals("CAVE_SPIDER", SpawnerType.normalize("Cave Spider"));
        assertEquals("COW", SpawnerType.normalize("minecraft:cow"));
        // tnt is refused like unknown names and other namespaces, because only living mobs count.
        assertNull(SpawnerType.normalize("tnt"));
        assertNull(SpawnerType.normalize("nonsense"));
        assertNull(SpawnerType.normalize("other:cow"));
        assertNull(SpawnerType.normalize("  "));
        assertNull(SpawnerType.normalize(null));
    }

    @Test
    void normalizeLowerCasesCustomIdsAndKeepsLongOnesApart() {
        // Custom ids keep the custom: prefix and are lower-cased and trimmed, unlike mob names.
        assertEquals("custom:dragon", SpawnerType.normalize("CUSTOM: Dragon "));
        assertNull(SpawnerType.normalize("custom:  "));
        String a = SpawnerType.normalize("custom:" + "x".repeat(40) + "a");
        String b = SpawnerType.normalize("custom:" + "x".repeat(40) + "b");
        // Both ids are cut to MAX_TYPE yet stay different, though they differ only in their last
        // character.
        assertEquals(Ids.MAX_TYPE, a.length());
        assertNotEquals(a, b);
    }

    @Test
    void fromEggReadsTheMobOfASpawnEggOnly() {
        assertEquals("ZOMBIE", SpawnerType.fromEgg(Material.ZOMBIE_SPAWN_EGG));
        assertEquals("CAVE_SPIDER", SpawnerType.fromEgg(Material.CAVE_SPIDER_SPAWN_EGG));
        assertNull(SpawnerType.fromEgg(Material.DIAMOND));
        assertNull(SpawnerType.fromEgg(null));
        // eggOf goes the other way, and a custom type has no egg.
        assertEquals(Material.ZOMBIE_SPAWN_EGG, SpawnerType.eggOf("ZOMBIE"));
        assertNull(SpawnerType.eggOf("custom:dragon"));
    }

    @Test
    void prettySkipsThePrefixAndEmptyWords() {
        // The prefix is skipped and the empty word from the double underscore is dropped, and with
        // no word left the result is ?.
        assertEquals("Fire Dragon", SpawnerType.pretty("custom:fire__dragon"));
        assertEquals("Cave Spider", SpawnerType.pretty("CAVE_SPIDER"));
        assertEquals("?", SpawnerType.pretty("custom:_-"));
    }

    @Test
    void safeSegmentRefusesPathsAndDots() {
        assertTrue(Ids.safeSegment("menu_1"));
        // Refused: null, blank, dot names, either slash, a colon and a NUL character.
        for (String bad : new String[] {null, " ", ".", "..", "a/b", "a\\b", "c:", "a\0"}) {
            assertFalse(Ids.safeSegment(bad), String.valueOf(bad));
        }
    }

    @Test
    void fileCleansAndCutsNames() {
        // The outer spaces go, the inner space and the ! each become _, and letters are
        // lower-cased.
        assertEquals("my_mob_", Ids.file(" My Mob! "));
        assertNull(Ids.file("!!!"));
        assertNull(Ids.file(null));
        // Long names are cut to 48 characters.
        assertEquals(48, Ids.file("a".repeat(60)).length());
    }

    @Test
    void tablePrefixDropsBadCharactersAndNeverStartsWithADigit() {
        assertEquals("ssp_", Ids.tablePrefix(null));
        // With nothing usable left the prefix falls back to ssp_.
        assertEquals("ssp_", Ids.tablePrefix("-!-"));
        assertEquals("ab_", Ids.tablePrefix("A-b_"));
        // A leading digit gets a t in front.
        assertEquals("t9x", Ids.tablePrefix("9x"));
        assertEquals(16, Ids.tablePrefix("p".repeat(30)).length());
    }

    @Test
    void commandArgumentKeepsSafeCharactersOnly() {
        // Only letters, digits, _, . and - are kept, so the space, ; and & are dropped, and the
        // result is cut to 32.
        assertEquals("Steve_1.a-b", Ids.commandArgument("Steve_1 .a-b;&"));
        assertEquals("", Ids.commandArgument(null));
        assertEquals(32, Ids.commandArgument("c".repeat(40)).length());
    }
}
