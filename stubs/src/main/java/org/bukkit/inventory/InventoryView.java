// Stand-in for the Paper 1.21.1 API: only what the plugin uses.
package org.bukkit.inventory;

public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
    int convertSlot(int rawSlot);
}
