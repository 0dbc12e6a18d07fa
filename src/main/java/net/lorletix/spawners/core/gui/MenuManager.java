package net.lorletix.spawners.core.gui;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

/** Keeps items from moving into or out of a {@link Menu} and hands its clicks to it. */
public final class MenuManager implements Listener {

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // getInventory() is the top inventory, whose holder tells whether a menu is open.
        if (!(event.getInventory().getHolder() instanceof Menu menu)) return;
        // Every click is cancelled while a menu is open: shift-clicks and double-clicks in the
        // player's own inventory would move items into or out of it too.
        event.setCancelled(true);
        menu.handle(event);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (!(event.getInventory().getHolder() instanceof Menu)) return;
        int size = event.getInventory().getSize();
        // A drag that stays in the player's own inventory (raw slots from size upward) is allowed.
        for (int slot : event.getRawSlots()) {
            if (slot < size) {
                event.setCancelled(true);
                return;
            }
        }
    }
}
