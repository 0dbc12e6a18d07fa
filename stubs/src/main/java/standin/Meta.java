// Stand-in for Paper's item meta: display name, lore, flags, glint, enchantments and persistent data;
// a spawner item's meta (BlockStateMeta) also keeps its CreatureSpawner state.
package standin;

import java.util.*;
import net.kyori.adventure.text.*;
import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.enchantments.*;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.*;
import org.bukkit.persistence.*;

/**
 * Item meta is kept in plain fields, compared and hashed by them, and deep-copied by clone.
 */
public class Meta implements ItemMeta {
    private Component name;
    private List<Component> lore;
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Boolean glint;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Data data = new Data();

    /**
     * Only spawners get a BlockStateMeta here, whereas Paper also gives one to other block items
     * such as chests.
     */
    public static ItemMeta of(Material type) { return type == Material.SPAWNER ? new Spawner() : new Meta(); }

    @Override public boolean hasDisplayName() { return name != null; }
    @Override public Component displayName() { return name; }
    @Override public void displayName(Component displayName) { name = displayName; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void lore(List<? extends Component> value) { lore = value == null ? null : new ArrayList<>(value); }
    @Override public void addItemFlags(ItemFlag... value) { flags.addAll(Arrays.asList(value)); }
    @Override public void setEnchantmentGlintOverride(Boolean override) { glint = override; }
    @Override public int getEnchantLevel(Enchantment ench) { return enchants.getOrDefault(ench, 0); }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        // The level limit and ignoreLevelRestriction are ignored here. Paper refuses an
        // out-of-range level with false unless restrictions are ignored.
        return !Integer.valueOf(level).equals(enchants.put(ench, level));
    }

    List<Object> key() { return Arrays.asList(name, lore, flags, glint, enchants, data.values); }

    @Override public boolean equals(Object o) { return o instanceof Meta m && m.getClass() == getClass() && m.key().equals(key()); }
    @Override public int hashCode() { return key().hashCode(); }
    @Override public String toString() { return "Meta" + key(); }

    @Override
    public Meta clone() {
        try {
            Meta copy = (Meta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.flags = EnumSet.copyOf(flags);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.data = new Data();
            copy.data.values.putAll(data.values);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    /** A spawner item's meta. */
    static final class Spawner extends Meta implements BlockStateMeta {
        private Overworld.Spawner state;

        @Override public boolean hasBlockState() { return state != null; }
        @Override public BlockState getBlockState() { return state == null ? new Overworld.Spawner(null) : state.copy(null); }
        @Override public void setBlockState(BlockState blockState) { state = ((Overworld.Spawner) blockState).copy(null); }

        @Override
        List<Object> key() {
            List<Object> key = new ArrayList<>(super.key());
            key.add(state == null ? null : state.values());
            return key;
        }
    }

    /** A persistent data container. */
    static final class Data implements PersistentDataContainer {
        final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

        @Override
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            // The value is stored as its complex type without toPrimitive, so a custom type's
            // adapter never runs here, unlike Paper.
            values.put(key, type.getComplexType().cast(value));
        }

        @Override
        public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
            Object value = values.get(key);
            if (value == null) return null;
            if (!type.getComplexType().isInstance(value)) {
                throw new IllegalArgumentException("The found tag instance (" + value.getClass().getSimpleName()
                        + ") cannot store " + type.getPrimitiveType().getSimpleName());
            }
            return type.getComplexType().cast(value);
        }
    }
}
