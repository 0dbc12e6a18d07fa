package net.lorletix.spawners.spawner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.lorletix.spawners.SpawnersCore;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Crea e legge gli item spawner. Il tipo del mob sta nel PDC {@code type}, il numero di spawner
 * contenuti in un item nel PDC {@code stack}; gli item senza tag vengono letti dal
 * {@link BlockStateMeta} (vedi {@link #fromBlockState}).
 */
public final class SpawnerItem {

    public static final String KEY_TYPE = "type";
    public static final String KEY_VERSION = "v";
    public static final String KEY_STACK = "stack";
    public static final int VERSION = 1;

    private final SpawnersCore core;
    private final NamespacedKey typeKey;
    private final NamespacedKey versionKey;
    private final NamespacedKey stackKey;

    public SpawnerItem(SpawnersCore core, Plugin plugin) {
        this.core = core;
        this.typeKey = new NamespacedKey(plugin, KEY_TYPE);
        this.versionKey = new NamespacedKey(plugin, KEY_VERSION);
        this.stackKey = new NamespacedKey(plugin, KEY_STACK);
    }

    /** Crea {@code amount} item spawner con un solo spawner per item. */
    public ItemStack create(String type, int amount) {
        return create(type, amount, 1);
    }

    /**
     * Crea {@code amount} item spawner (da 1 a 64) che contengono ciascuno {@code perItem} spawner.
     * Il PDC {@code stack} viene scritto solo se {@code perItem > 1}.
     */
    public ItemStack create(String type, int amount, int perItem) {
        String normal = SpawnerType.normalize(type);
        // An unknown or invalid type falls back to PIG instead of failing.
        if (normal == null) normal = EntityType.PIG.name();
        // Amount clamped to 1..64, so 0 still yields one item and 100 yields 64.
        ItemStack item = new ItemStack(Material.SPAWNER, Math.max(1, Math.min(64, amount)));
        ItemMeta meta = item.getItemMeta();
        // Without meta the item has no PDC tag, so typeOf then relies on the block state alone.
        if (meta == null) return item;

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(typeKey, PersistentDataType.STRING, normal);
        pdc.set(versionKey, PersistentDataType.INTEGER, VERSION);
        // Leaving the tag off single items keeps them stackable with plain-created ones, and
        // perItem reads a missing tag as 1.
        if (perItem > 1) pdc.set(stackKey, PersistentDataType.INTEGER, perItem);

        // I tipi custom non hanno un tipo vanilla: si mostra il loro mob base.
        EntityType visual = SpawnerType.vanilla(normal);
        // Custom types have no vanilla entity; the displayed mob is their base mob, defaulting to
        // ZOMBIE.
        if (visual == null) visual = customBase(normal);
        if (meta instanceof BlockStateMeta bsm && visual != null) {
            try {
                if (bsm.getBlockState() instanceof CreatureSpawner cs) {
                    cs.setSpawnedType(visual);
                    bsm.setBlockState(cs);
                }
            } catch (Exception ignored) {
                // Il tipo resta comunque nel PDC.
            }
        }
        meta.displayName(name(normal));
        meta.lore(lore(normal, perItem));
        item.setItemMeta(meta);
        return item;
    }

    private Component name(String type) {
        // Name and lore always use the default locale, since the item is shared among players with
        // different languages.
        String fmt = core.messages().rawOrNull(core.messages().defaultLocale(), "item.spawner.name");
        return core.messages().parse(fmt, "mob", mobName(type))
                .decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    private List<Component> lore(String type, int perItem) {
        List<Component> out = new ArrayList<>();
        String key = perItem > 1 ? "item.spawner.lore-stacked" : "item.spawner.lore";
        String raw = core.messages().rawOrNull(core.messages().defaultLocale(), key);
        // A missing lore key yields an empty lore instead of an error.
        if (raw == null) return out; // nessuna lore configurata
        for (String line : raw.split("\n")) {
            out.add(core.messages().parse(line, "mob", mobName(type), "stack", String.valueOf(perItem))
                    .decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
        }
        return out;
    }

    /**
     * Nome visualizzato di un tipo: la chiave {@code mob.<tipo>} dei messaggi, altrimenti
     * {@link SpawnerType#pretty}. {@code "?"} per un tipo nullo o vuoto.
     */
    public String mobName(String type) {
        if (type == null || type.isBlank()) return "?";
        // Colons in namespaced ids become dots so they form a valid message path, e.g. "a:b" gives
        // "mob.a.b".
        String key = "mob." + type.toLowerCase(Locale.ROOT).replace(':', '.');
        String raw = core.messages().rawOrNull(core.messages().defaultLocale(), key);
        return raw != null ? raw : SpawnerType.pretty(type);
    }

    /** {@code true} se l'item e' uno spawner di cui si riconosce il tipo. */
    public boolean isOurs(ItemStack item) {
        return typeOf(item) != null;
    }

    /**
     * Tipo dello spawner nell'item: prima il PDC, poi il BlockState.
     */
    public String typeOf(ItemStack item) {
        if (item == null || item.getType() != Material.SPAWNER) return null;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;
        String stored = meta.getPersistentDataContainer().get(typeKey, PersistentDataType.STRING);
        // A PDC value that fails normalization falls through to the block state instead of
        // returning null.
        if (stored != null) {
            String n = SpawnerType.normalize(stored);
            if (n != null) return n;
        }
        return fromBlockState(meta);
    }

    /**
     * Tipo letto dal BlockState dello spawner, o {@code null} se assente o non leggibile.
     */
    public String fromBlockState(ItemMeta meta) {
        if (!(meta instanceof BlockStateMeta bsm)) return null;
        try {
            if (!(bsm.getBlockState() instanceof CreatureSpawner cs)) return null;
            EntityType t = cs.getSpawnedType();
            return t == null ? null : t.name();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Spawner contenuti in un singolo item (PDC {@code stack}); 1 se il tag manca.
     */
    public int perItem(ItemStack item) {
        if (item == null || item.getType() != Material.SPAWNER) return 1;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return 1;
        Integer s = meta.getPersistentDataContainer().get(stackKey, PersistentDataType.INTEGER);
        // Stored values below 1 are read as 1, so a corrupt tag never yields zero or negative
        // spawners.
        return s == null ? 1 : Math.max(1, s);
    }

    /** Spawner totali nello stack di item: {@code amount * perItem}. */
    public int totalIn(ItemStack item) {
        if (item == null || item.getType() != Material.SPAWNER) return 0;
        // Example: 3 items each holding 4 spawners gives 12; overflow is not checked.
        return item.getAmount() * perItem(item);
    }

    /** Mob vanilla base di un tipo custom; ZOMBIE se non risolvibile. */
    private EntityType customBase(String type) {
        String base = core.customizer().baseMobOf(SpawnerType.customId(type));
        EntityType et = base == null ? null : SpawnerType.entityType(base);
        return et != null ? et : EntityType.ZOMBIE;
    }
}
