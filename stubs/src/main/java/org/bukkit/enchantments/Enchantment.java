// Stand-in for the Paper 1.21.1 API: only what the plugin uses.
package org.bukkit.enchantments;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class Enchantment implements Keyed {
    public static final Enchantment SILK_TOUCH = of("silk_touch");

    private static Enchantment of(String key) {
        return new Enchantment() {
            @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(key); }
            @Override public String toString() { return key; }
        };
    }
}
