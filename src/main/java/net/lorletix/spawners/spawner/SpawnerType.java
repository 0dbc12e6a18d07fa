package net.lorletix.spawners.spawner;

import java.util.Locale;

import net.lorletix.spawners.core.util.Ids;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.entity.EntityType;

/**
 * Riconoscimento e presentazione dei tipi di spawner: vanilla ({@code zombie}),
 * da uovo ({@code zombie_spawn_egg}) e modellati ({@code custom:dragon}).
 */
public final class SpawnerType {

    /**
     * Prefisso dei tipi modellati.
     * <p>
     * I tipi senza prefisso sono tutti vanilla.
     */
    public static final String CUSTOM_PREFIX = "custom:";

    private SpawnerType() {
    }

    public static boolean isCustom(String type) {
        // The prefix match ignores case, so "Custom:x" counts as custom.
        return type != null && type.toLowerCase(Locale.ROOT).startsWith(CUSTOM_PREFIX);
    }

    /**
     * L'id nudo di un tipo modellato, oppure {@code null} se e' vanilla.
     *
     * @param type vanilla o modellato
     * @return l'id, oppure {@code null} se e' vanilla
     */
    public static String customId(String type) {
        if (!isCustom(type)) return null;
        // Unlike normalize, the id keeps its original case and spacing.
        return type.substring(CUSTOM_PREFIX.length());
    }

    //= Riconoscimenti 

    /**
     * Riconosce e risolve un tipo, {@code null} se non e' valido.
     *
     * <p>
     * Un tipo modellato va bene se ha un id non vuoto; un tipo vanilla deve essere una creatura vivente.
     *
     * @param raw l'id scritto a mano
     * @return l'id normalizzato, o {@code null} se non e' valido
     */
    public static String normalize(String raw) {
        if (raw == null || raw.isBlank()) return null;
        String value = raw.trim();
        if (isCustom(value)) {
            // The id is taken after the first colon and lower-cased, so "CUSTOM: Dragon " becomes
            // "dragon".
            String id = value.substring(value.indexOf(':') + 1).trim().toLowerCase(Locale.ROOT);
            return id.isEmpty() ? null : Ids.type(CUSTOM_PREFIX + id);
        }
        EntityType vanilla = entityType(value);
        return vanilla == null ? null : Ids.type(vanilla.name());
    }

    /**
     * L'EntityType vanilla, oppure {@code null} per un tipo modellato.
     *
     * @param type vanilla o modellato
     * @return il tipo, oppure {@code null} se e' modellato o sconosciuto
     */
    public static EntityType vanilla(String type) {
        if (type == null || isCustom(type)) return null;
        return entityType(type);
    }

    /**
     * Risolve un EntityType per nome.
     *
     * @param raw nome dell'entity type
     * @return il tipo, oppure {@code null} se non esiste o non e' vivente
     */
    public static EntityType entityType(String raw) {
        if (raw == null || raw.isBlank()) return null;
        String value = raw.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        // Names with no namespace get "minecraft:", e.g. "cave spider" becomes
        // minecraft:cave_spider.
        NamespacedKey key = NamespacedKey.fromString(value.contains(":") ? value : "minecraft:" + value);
        if (key == null) return null;
        try {
            EntityType type = Registry.ENTITY_TYPE.get(key);
            // Solo creature viventi
            return type != null && type.isAlive() ? type : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * L'uovo corrispondente a un tipo vanilla, o {@code null} se il tipo e' modellato o l'uovo non esiste.
     *
     * @param type vanilla o modellato
     * @return il materiale dell'uovo, oppure {@code null}
     */
    public static Material eggOf(String type) {
        EntityType vanilla = vanilla(type);
        if (vanilla == null) return null;
        Material egg = Material.matchMaterial(vanilla.name() + "_SPAWN_EGG");
        // Only a material that exists as an item counts, so mobs with no egg give null.
        return egg != null && egg.isItem() ? egg : null;
    }

    /**
     * Il tipo di un uovo: {@code zombie} dall'uovo dello zombie.
     *
     * @param material il materiale dell'uovo
     * @return il tipo, oppure {@code null} se non e' un uovo valido
     */
    public static String fromEgg(Material material) {
        if (material == null) return null;
        String name = material.name();
        if (!name.endsWith("_SPAWN_EGG")) return null;
        return normalize(name.substring(0, name.length() - "_SPAWN_EGG".length()));
    }

    //= Aspetto e nome 

    /**
     * Nome leggibile di un tipo.
     *
     * <p>
     * Si toglie il prefisso dei modellati e ogni parola separata da {@code _} o {@code -} prende l'iniziale maiuscola.
     *
     * @param type id del tipo di spawner
     * @return stringa preparata, {@code "?"} se vuota
     */
    public static String pretty(String type) {
        if (type == null || type.isBlank()) return "?";
        String body = isCustom(type) ? type.substring(CUSTOM_PREFIX.length()) : type;
        // Runs of separators leave empty words, which are skipped so no double spaces appear.
        String[] words = body.toLowerCase(Locale.ROOT).split("[_\\-]");
        StringBuilder out = new StringBuilder(body.length());
        for (String word : words) {
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word, 1, word.length());
        }
        return out.isEmpty() ? "?" : out.toString();
    }

}
