// Stand-in for the Paper 1.21.1 API: only what the plugin uses.
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

// The real constructor also takes the cursors and the button.
public class InventoryDragEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }
    private final Map<Integer, ItemStack> slots;

    public InventoryDragEvent(InventoryView what, Map<Integer, ItemStack> slots) {
        super(what);
        this.slots = slots;
    }

    public Set<Integer> getRawSlots() { return slots.keySet(); }
}
