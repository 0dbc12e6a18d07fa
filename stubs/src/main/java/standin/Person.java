// Stand-in for Paper's players: permissions (op holds every one; others the plugin.yml defaults plus what
// is set), inventory with a selected hotbar slot, game mode, sneaking, place, locale, the block looked at
// and the inventory open.
package standin;

import java.nio.charset.*;
import java.util.*;
import java.util.concurrent.*;
import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.entity.*;
import org.bukkit.inventory.*;
import org.bukkit.permissions.*;

/**
 * 45: This plays nothing, where Paper sends the sound to this player.
 */
public final class Person extends Mob implements Player {
    private final String name;
    boolean op;
    /** Permissions set with perm (host.perm). */
    final Map<String, Boolean> set = new ConcurrentHashMap<>();
    private final Inv.Own inventory = new Inv.Own(this);
    volatile Inv.View view;
    /** The item on the cursor in an open inventory. */
    ItemStack cursor;
    private GameMode mode = GameMode.SURVIVAL;
    private boolean sneaking;
    private Locale locale = Locale.US;
    public Block target;

    Person(Host host, String name, Location location) {
        super(host, EntityType.PLAYER, location,
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.name = name;
    }

    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return valid; }
    @Override public Inv.Own getInventory() { return inventory; }
    @Override public GameMode getGameMode() { return mode; }
    @Override public void setGameMode(GameMode value) { mode = value; }
    @Override public boolean isSneaking() { return sneaking; }
    @Override public void setSneaking(boolean value) { sneaking = value; }
    @Override public Locale locale() { return locale; }
    public void locale(Locale value) { locale = value; }
    @Override public void playSound(Location location, Sound sound, float volume, float pitch) { }
    @Override public void remove() { }
    @Override public String toString() { return "CraftPlayer{name=" + name + "}"; }

    @Override
    public boolean hasPermission(String node) {
        Boolean value = host.permissions(this).get(node.toLowerCase(Locale.ROOT));
        return value != null ? value : op;
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Map<String, Boolean> all = host.permissions(this);
        Set<PermissionAttachmentInfo> out = new HashSet<>();
        all.forEach((node, value) -> out.add(new PermissionAttachmentInfo(node, value)));
        return out;
    }

    @Override
    public Block getTargetBlockExact(int maxDistance) {
        Block t = target;
        if (t == null || t.getType().isAir()) return null;
        // Paper ray-traces along the view, but this only compares the centre of the set target
        // with the player's location, so no block in between stops it.
        return t.getLocation().add(0.5, 0.5, 0.5).distance(location) <= maxDistance ? t : null;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        if (view != null) closeInventory();
        view = new Inv.View((Inv) inventory, this.inventory);
        return view;
    }

    /** The inventory open on top of the player's own, or null. */
    public Inv openTop() {
        Inv.View v = view;
        return v == null ? null : v.top;
    }

    @Override
    public void closeInventory() {
        view = null;
        if (cursor != null) inventory.addItem(cursor);
        cursor = null;
    }
}
