package net.lorletix.spawners.core.gui;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Menu icons. Names and lore are not italic unless their text says so. */
public final class ItemBuilder {

    private final ItemStack item;
    /** Null for AIR, which has no meta: then only the amount applies. */
    private final ItemMeta meta;

    private ItemBuilder(Material material) {
        this.item = new ItemStack(material);
        // The meta is read once here. All changes go to this copy and reach the item only in
        // build().
        this.meta = item.getItemMeta();
    }

    public static ItemBuilder of(Material material) {
        return new ItemBuilder(material);
    }

    public ItemBuilder name(Component name) {
        if (meta != null) meta.displayName(plain(name));
        return this;
    }

    public ItemBuilder lore(List<Component> lore) {
        // Every line gets italics switched off unless it sets them itself.
        if (meta != null) meta.lore(lore.stream().map(ItemBuilder::plain).toList());
        return this;
    }

    /**
     * Set on the stack itself, so it also works for AIR.
     */
    public ItemBuilder amount(int amount) {
        item.setAmount(amount);
        return this;
    }

    /** Only switches the glint on: false leaves the item as it is. */
    public ItemBuilder glow(boolean glow) {
        if (meta != null && glow) meta.setEnchantmentGlintOverride(true);
        return this;
    }

    public ItemBuilder hideAll() {
        // Hides every flag the server's ItemFlag has, whatever it lists.
        if (meta != null) meta.addItemFlags(ItemFlag.values());
        return this;
    }

    public ItemStack build() {
        // Without this, the name, lore, glint and flags would be lost. Calling build() again
        // returns the same stack.
        if (meta != null) item.setItemMeta(meta);
        return item;
    }

    private static Component plain(Component text) {
        // Only fills in italic where the text left it unset, so an explicit <italic> survives.
        return text.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }
}
