/*
 * Looks up a fixed list of plugin names and logs a boxed console warning naming each one that is
 * installed and enabled. The class holds no state and cannot be instantiated. warnIfAny runs
 * detect again on every call and logs nothing when the list comes back empty.
 */
package net.lorletix.spawners.integration;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Other spawner plugins that do the same job, announced at startup.
 *
 * <p>Nothing is switched off here; the admin decides which one to keep.
 */
public final class RivalPlugins {

    /**
     * Names compared exactly through the plugin manager's getPlugin lookup.
     */
    private static final String[] KNOWN = {
        "SilkSpawners",
        "EpicSpawners",
        "UltimateStacker",
        "RoseStacker",
        "WildStacker",
        "MineableSpawners",
        "SpawnerSilk",
        "BossShopSpawners",
        "EconomyShopGUI-Spawners",
    };

    /**
     * Only static methods are used, so no instance is made.
     */
    private RivalPlugins() {
    }

    /** The plugins that are both installed and switched on. */
    public static List<String> detect() {
        // Each entry is the plugin name, a space, then the version from its plugin metadata.
        // Installed but disabled plugins are left out.
        List<String> found = new ArrayList<>();
        for (String name : KNOWN) {
            Plugin plugin = Bukkit.getPluginManager().getPlugin(name);
            if (plugin != null && plugin.isEnabled()) {
                found.add(name + " " + plugin.getPluginMeta().getVersion());
            }
        }
        return found;
    }

    /** Writes the warning, or stays silent when none is found. */
    public static void warnIfAny(final Logger logger) {
        List<String> found = detect();
        if (found.isEmpty()) {
            return;
        }
        // The text warns that both plugins react to spawners being broken and placed, so items can
        // be handed out twice or not at all. It suggests removing one, or setting harvest.enabled
        // to false to leave harvesting to the other plugin.
        logger.warning("=================================================");
        logger.warning(" Su questo server c'e' gia' un plugin di spawner:");
        for (String name : found) {
            logger.warning("   - " + name);
        }
        logger.warning("");
        logger.warning(" Tutti e due ascoltano la rottura e il piazzamento");
        logger.warning(" degli spawner. Finche' restano insieme si possono");
        logger.warning(" vedere item consegnati due volte, oppure nessuno.");
        logger.warning("");
        logger.warning(" ShadowSpawners non spegne niente da solo: scegli");
        logger.warning(" tu quale tenere e togli l'altro da plugins/.");
        logger.warning(" Se vuoi tenerli entrambi di proposito, metti");
        logger.warning(" harvest.enabled: false in config.yml per");
        logger.warning(" lasciare la raccolta all'altro plugin.");
        logger.warning("=================================================");
    }
}
