package net.lorletix.spawners.core.gui;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.spawners.core.config.ConfigFile;
import net.lorletix.spawners.core.text.MessageService;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * What a menu file (menus/*.yml) says about its menu: title, rows, filler, and for each item
 * {@code <id>.slot}, {@code <id>.material} and {@code <id>.name}. Whatever the file lacks, or
 * a missing file, falls back to what the menu passes.
 */
public final class MenuLayout {

    /**
     * Null when the menu file is missing. Every read then returns the menu's own default.
     */
    private final ConfigFile file;
    private final MessageService messages;

    public MenuLayout(ConfigFile file, MessageService messages) {
        this.file = file;
        this.messages = messages;
    }

    public Component title(String def, Object... placeholders) {
        return messages.parse(string("title", def), placeholders);
    }

    public int rows(int def) {
        // Clamped to 1–6 rows, the size range of a chest menu.
        return file == null ? def : file.getInt("rows", def, 1, 6);
    }

    public ItemStack filler() {
        return ItemBuilder.of(material("filler", Material.GRAY_STAINED_GLASS_PANE))
                .name(Component.text(" ")).hideAll().build();
    }

    public int slot(String id, int def) {
        // Not checked against the menu size here; Menu.set skips a slot outside the inventory.
        return integer(id + ".slot", def);
    }

    public ItemStack icon(String id, Material material, String name, List<Component> lore,
                          boolean glow, Object... placeholders) {
        return ItemBuilder.of(material(id + ".material", material))
                .name(messages.parse(string(id + ".name", name), placeholders))
                .lore(lore).glow(glow).hideAll().build();
    }

    public int integer(String path, int def) {
        return file == null ? def : file.getInt(path, def);
    }

    public ItemStack emptyIcon(String name) {
        // Uses the id "empty", so the file can move, recolour or rename this icon like any other.
        return icon("empty", Material.BARRIER, name, List.of(), false);
    }

    /**
     * Entry slots of a paginated menu: the list {@code entries} of slots and ranges
     * ({@code "10-16"}), else the first {@code (rows - 1) * 9} slots.
     */
    List<Integer> entries(int rows) {
        List<Integer> slots = new ArrayList<>();
        if (file != null) {
            for (String part : file.getStringList("entries")) {
                // "10-16" gives 10 to 16 and "12" gives 12 alone. "16-10" gives nothing, and "-5"
                // fails to parse its empty first part.
                String[] ends = part.split("-");
                try {
                    int last = Integer.parseInt(ends[ends.length - 1].trim());
                    // Slots past the menu's size are left out, so no entry is drawn where it can't be seen.
                    for (int slot = Integer.parseInt(ends[0].trim()); slot <= last && slot < rows * 9; slot++) {
                        slots.add(slot);
                    }
                } catch (NumberFormatException ignored) {
                    // Not a slot: left out.
                }
            }
        }
        if (slots.isEmpty()) {
            // The bottom row stays free for the page buttons. With 6 rows this gives slots 0 to
            // 44.
            for (int slot = 0; slot < (rows - 1) * 9; slot++) slots.add(slot);
        }
        return slots;
    }

    private String string(String path, String def) {
        return file == null ? def : file.getString(path, def);
    }

    private Material material(String path, Material def) {
        return file == null ? def : file.getMaterial(path, def);
    }
}
