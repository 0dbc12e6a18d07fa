// Stand-in for the Paper 1.21.1 API: only what the plugin uses.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    int convertSlot(int rawSlot);
}
