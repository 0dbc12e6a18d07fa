// Stand-in for Paper's inventories: a menu (createInventory, with its holder and title), a player's own
// inventory (36 storage slots, armour, off hand, selected hotbar slot) and the view of both.
package standin;

import java.util.*;
import net.kyori.adventure.text.*;
import org.bukkit.*;
import org.bukkit.entity.*;
import org.bukkit.inventory.*;

/**
 * Slots are a plain array, and a player's own inventory adds hotbar selection and equipment slots
 * to the same array.
 */
public class Inv implements Inventory {
    final ItemStack[] items;
    private final InventoryHolder holder;
    final Component title;

    Inv(int size, InventoryHolder holder, Component title) {
        this.items = new ItemStack[size];
        this.holder = holder;
        this.title = title;
    }

    int storage() { return items.length; }

    @Override public int getSize() { return items.length; }
    @Override public InventoryHolder getHolder() { return holder; }
    @Override public ItemStack[] getContents() { return Arrays.copyOf(items, items.length); }
    @Override public ItemStack[] getStorageContents() { return Arrays.copyOf(items, storage()); }
    @Override public void clear() { Arrays.fill(items, null); }
    @Override public Iterator<ItemStack> iterator() { return Arrays.asList(getContents()).iterator(); }

    @Override
    public ItemStack getItem(int index) {
        ItemStack item = items[index];
        return item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack stack = stacks[i];
            int amount = stack.getAmount();
            int max = stack.getMaxStackSize();
            for (int pass = 0; pass < 2 && amount > 0; pass++) {
                for (int slot = 0; slot < storage() && amount > 0; slot++) {
                    ItemStack there = getItem(slot);
                    if (pass == 0 ? there == null || !there.isSimilar(stack) || there.getAmount() >= max : there != null) continue;
                    int have = there == null ? 0 : there.getAmount();
                    int put = Math.min(amount, max - have);
                    ItemStack now = stack.clone();
                    now.setAmount(have + put);
                    items[slot] = now;
                    amount -= put;
                }
            }
            if (amount > 0) {
                ItemStack rest = stack.clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            int amount = stacks[i].getAmount();
            for (int slot = 0; slot < items.length && amount > 0; slot++) {
                ItemStack there = getItem(slot);
                if (there == null || !there.isSimilar(stacks[i])) continue;
                int take = Math.min(amount, there.getAmount());
                there.setAmount(there.getAmount() - take);
                if (there.getAmount() <= 0) items[slot] = null;
                amount -= take;
            }
            if (amount > 0) {
                ItemStack rest = stacks[i].clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    /** A player's own inventory: 0-8 hotbar, 9-35 storage, 36-39 armour, 40 off hand. */
    public static final class Own extends Inv implements PlayerInventory {
        private int held;

        Own(HumanEntity owner) {
            super(41, owner, null);
        }

        @Override int storage() { return 36; }
        @Override public HumanEntity getHolder() { return (HumanEntity) super.getHolder(); }
        @Override public int getHeldItemSlot() { return held; }
        /**
         * There is no range check here, whereas Paper throws IllegalArgumentException for a slot
         * outside 0 to 8.
         */
        @Override public void setHeldItemSlot(int slot) { held = slot; }
        @Override public ItemStack getItemInMainHand() { return getItem(EquipmentSlot.HAND); }
        @Override public void setItemInMainHand(ItemStack item) { setItem(held, item); }
        @Override public void setItem(EquipmentSlot slot, ItemStack item) { setItem(index(slot), item); }

        @Override
        public ItemStack getItem(EquipmentSlot slot) {
            ItemStack item = getItem(index(slot));
            return item != null ? item : new ItemStack(Material.AIR, 0);
        }

        private int index(EquipmentSlot slot) {
            return switch (slot) {
                case HAND -> held;
                case OFF_HAND -> 40;
                case FEET -> 36;
                case LEGS -> 37;
                case CHEST -> 38;
                default -> 39;
            };
        }
    }

    /** An open inventory over the player's own: raw slots of the top first, then 9-35, then the hotbar. */
    public static final class View implements InventoryView {
        final Inv top;
        private final Own bottom;

        View(Inv top, Own bottom) {
            this.top = top;
            this.bottom = bottom;
        }

        @Override public Inventory getTopInventory() { return top; }
        @Override public Inventory getBottomInventory() { return bottom; }

        @Override
        public int convertSlot(int raw) {
            if (raw < top.getSize()) return raw;
            int slot = raw - top.getSize();
            return slot >= 27 ? slot - 27 : slot + 9;
        }
    }
}
