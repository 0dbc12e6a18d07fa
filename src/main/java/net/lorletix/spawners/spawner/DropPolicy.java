package net.lorletix.spawners.spawner;

import java.util.Map;
import java.util.OptionalInt;

import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * Regola di drop dello spawner: probabilita' base o per tipo, Silk Touch opzionalmente obbligatorio
 * e bonus per ogni livello di Silk Touch oltre il minimo.
 */
public record DropPolicy(boolean requireSilkTouch, int minimumSilkLevel, double baseChance,
                         Map<String, Double> perType, double bonusPerSilkLevel, boolean creativeAlwaysDrops) {

    /** Prefisso dei permessi {@code shadowspawners.drop.<N>} che fissano la percentuale di drop del giocatore. */
    public static final String PERMISSION_PREFIX = "shadowspawners.drop.";

    /** Probabilita' di drop (0..1) per il tipo {@code type} con il livello {@code silkLevel}. */
    public double resolve(String type, int silkLevel, boolean creative, OptionalInt permissionPercent) {
        // Creative drop comes before the Silk Touch rule, so a creative player drops even without
        // Silk Touch.
        if (creative && creativeAlwaysDrops) return 1.0D;
        // A minimum of 0 or less is raised to 1, so with requireSilkTouch any enchantment level is
        // needed.
        if (requireSilkTouch && silkLevel < Math.max(1, minimumSilkLevel)) return 0.0D; // silk obbligatorio

        double chance;
        if (permissionPercent.isPresent()) {
            // A permission of 0 gives chance 0, but the Silk Touch bonus below can still raise it.
            chance = permissionPercent.getAsInt() / 100.0D; // il permesso sostituisce la probabilita' configurata
        } else {
            Double forType = type == null ? null : perType.get(type);
            chance = forType != null ? forType : baseChance;
        }

        // The bonus counts from the same raised minimum: minimum 1, level 3, bonus 0.1 adds 0.2.
        int above = Math.max(1, minimumSilkLevel);
        if (bonusPerSilkLevel > 0 && silkLevel > above) chance += bonusPerSilkLevel * (silkLevel - above);
        // Clamped to 0..1, so negative or oversized config values cannot leak out.
        return Math.max(0.0D, Math.min(1.0D, chance));
    }

    /** {@code true} se il drop avviene, confrontando {@code random} con la probabilita'. */
    public boolean roll(String type, int silkLevel, boolean creative, OptionalInt permissionPercent, double random) {
        double chance = resolve(type, silkLevel, creative, permissionPercent);
        // Certain and impossible outcomes ignore random, so a random of exactly 1.0 still drops at
        // chance 1.
        if (chance >= 1.0D) return true;
        if (chance <= 0.0D) return false;
        // Expects random in [0,1); chance 0.25 drops for random values below 0.25.
        return random < chance;
    }

    /**
     * Percentuale piu' alta (0..100) concessa dai permessi {@code shadowspawners.drop.<N>} del giocatore.
     * {@code OptionalInt.empty()} se nessun permesso valido (o il giocatore e' {@code null}).
     */
    public static OptionalInt permissionPercent(Player player) {
        if (player == null) return OptionalInt.empty();
        int best = -1;
        for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            // Permissions explicitly set to false are skipped, so a negated node grants nothing.
            if (!info.getValue()) continue;
            String node = info.getPermission();
            if (node == null || !node.startsWith(PERMISSION_PREFIX)) continue;
            try {
                int percent = Integer.parseInt(node.substring(PERMISSION_PREFIX.length()));
                // Out-of-range numbers are ignored; among several valid nodes the highest wins,
                // e.g. drop.30 and drop.75 give 75.
                if (percent >= 0 && percent <= 100 && percent > best) best = percent;
            } catch (NumberFormatException ignored) {
                // nodo non numerico: ignorato
            }
        }
        return best < 0 ? OptionalInt.empty() : OptionalInt.of(best);
    }
}
