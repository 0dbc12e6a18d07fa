package net.lorletix.spawners.core.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.lorletix.spawners.SpawnersCore;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * A chest menu for one player. Subclasses give title, rows and contents; {@link MenuManager}
 * hands the clicks on its slots to the handlers given to {@link #set}.
 */
public abstract class Menu implements InventoryHolder {

    protected final SpawnersCore core;
    protected final Player viewer;
    /**
     * Keyed by raw slot. Only top-inventory slots ever get an entry, because set() refuses the
     * rest.
     */
    private final Map<Integer, Consumer<InventoryClickEvent>> handlers = new HashMap<>();
    private Inventory inventory;
    private Menu parent;

    protected Menu(SpawnersCore core, Player viewer) {
        this.core = core;
        this.viewer = viewer;
    }

    protected abstract Component title();

    protected abstract int rows();

    protected abstract void build();

    /** Builds the menu afresh and opens it. */
    public void open() {
        // The holder is this menu, which is how MenuManager recognises it. The inventory is made
        // afresh each time, so title and rows are read again.
        inventory = Bukkit.createInventory(this, rows() * 9, title());
        // Cleared before build(), which registers the current handlers. Otherwise handlers from
        // the last draw would stay on slots that may now hold something else.
        handlers.clear();
        build();
        viewer.openInventory(inventory);
    }

    /** Where {@link #back()} returns; gives this menu back, so that {@code open()} chains. */
    public Menu parent(Menu menu) {
        this.parent = menu;
        return this;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    protected void set(int slot, ItemStack item) {
        set(slot, item, null);
    }

    /**
     * Needs the inventory from open(), so it must only be called from build(). Before the first
     * open the inventory is null.
     */
    protected void set(int slot, ItemStack item, Consumer<InventoryClickEvent> handler) {
        // Slots come from the menu files, so one outside this inventory is skipped.
        if (slot < 0 || slot >= inventory.getSize()) return;
        inventory.setItem(slot, item);
        // A null handler also removes an earlier one, so a reused slot no longer acts on clicks.
        if (handler == null) handlers.remove(slot);
        else handlers.put(slot, handler);
    }

    /**
     * Only fills slots that are still empty, so it belongs after the other set() calls. Filler
     * slots get no handler.
     */
    protected void fillEmpty(ItemStack item) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) == null) inventory.setItem(slot, item);
        }
    }

    protected void click() {
        viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 0.5F, 1.0F);
    }

    protected void error() {
        viewer.playSound(viewer.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.5F, 1.0F);
    }

    /** Opens the parent again, or closes without one. */
    protected void back() {
        // The parent is built afresh, so it shows its current state.
        if (parent != null) parent.open();
        else close();
    }

    protected void close() {
        viewer.closeInventory();
    }

    /** A click on this menu's own slots (raw slot below the top size). */
    void handle(InventoryClickEvent event) {
        // Raw slots of the player's own inventory are at or above the top size, so they find no
        // handler.
        Consumer<InventoryClickEvent> handler = handlers.get(event.getRawSlot());
        if (handler != null) handler.accept(event);
    }
}
