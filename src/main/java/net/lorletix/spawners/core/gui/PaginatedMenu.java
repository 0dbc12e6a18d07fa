package net.lorletix.spawners.core.gui;

import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.lorletix.spawners.SpawnersCore;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/** A menu whose entries run over pages, on the entry slots of its layout. */
public abstract class PaginatedMenu extends Menu {

    protected final MenuLayout layout;
    /**
     * Kept across open() calls, so the page buttons redraw on the new page.
     */
    private int page;

    protected PaginatedMenu(SpawnersCore core, Player viewer, MenuLayout layout) {
        super(core, viewer);
        this.layout = layout;
    }

    protected abstract int total();

    protected abstract void drawEntry(int index, int slot);

    protected abstract ItemStack emptyIcon();

    /** The current page's entries, or the empty icon, and the buttons to the pages around it. */
    protected void drawPage() {
        List<Integer> slots = layout.entries(rows());
        if (total() == 0) {
            set(layout.slot("empty", slots.get(slots.size() / 2)), emptyIcon());
            return;
        }
        // With 21 entry slots, page 2 starts at entry 42.
        int first = page * slots.size();
        // The last page may fill only part of its slots.
        for (int i = 0; i < slots.size() && first + i < total(); i++) {
            drawEntry(first + i, slots.get(i));
        }
        if (page > 0) {
            // By default bottom-left and bottom-right, e.g. slots 45 and 53 with 6 rows.
            button("previous", Material.ARROW, "<yellow>Pagina precedente", rows() * 9 - 9, null, click -> {
                // open() rebuilds the whole menu, handlers included, for the new page.
                click(); page--; open();
            });
        }
        // Shown only while entries remain past this page. With 21 slots and 42 entries, page 1 has
        // no next button.
        if (first + slots.size() < total()) {
            button("next", Material.ARROW, "<yellow>Pagina successiva", rows() * 9 - 1, null, click -> {
                click(); page++; open();
            });
        }
    }

    /** An icon the menu file may move, recolour or rename. */
    protected void button(String id, Material material, String name, int defaultSlot,
                          List<Component> lore, Consumer<InventoryClickEvent> handler) {
        set(layout.slot(id, defaultSlot),
                layout.icon(id, material, name, lore == null ? List.of() : lore, false), handler);
    }
}
