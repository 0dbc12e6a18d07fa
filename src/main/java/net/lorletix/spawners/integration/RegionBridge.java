package net.lorletix.spawners.integration;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

import net.lorletix.spawners.SpawnersCore;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Asks whether a player may build in a place, using the protection plugin
 * that is actually there rather than a hard dependency on any of them.
 */
public final class RegionBridge {

    /** What answered, for the status line and the console. */
    public enum Mode {
        SHADOWREGIONS,
        WORLDGUARD,
        NONE
    }

    private final SpawnersCore core;

    private Mode mode = Mode.NONE;

    // ShadowRegions goes through the Bukkit services manager.
    private Object shadowProvider;
    private Method shadowCanBuild;

    // WorldGuard is found by reflection too, so the bridge still loads when it
    // is absent.
    private Object worldGuardQuery;
    private Method worldGuardTestBuild;
    private Method wrapPlayer;
    private Method adaptLocation;
    private Class<?> flagArrayType;

    public RegionBridge(final SpawnersCore core) {
        this.core = core;
    }

    public void detect() {
        // Turning this off in the config keeps the old references. They are unused because
        // canBuild() checks the mode.
        if (!core.settings().regionsEnabled()) {
            mode = Mode.NONE;
            return;
        }

        // Reset before re-attaching, so a reload keeps no stale attachment.
        shadowProvider = null;
        worldGuardQuery = null;
        mode = Mode.NONE;

        // ShadowRegions is preferred over WorldGuard.
        if (attachShadowRegions()) {
            mode = Mode.SHADOWREGIONS;
            core.logger().info("Regioni: collegato a ShadowRegions.");
            return;
        }
        if (attachWorldGuard()) {
            mode = Mode.WORLDGUARD;
            core.logger().info("Regioni: collegato a WorldGuard.");
        }
    }

    private boolean attachShadowRegions() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("ShadowRegions");
        // ShadowRegions must be installed and enabled. If not, WorldGuard is tried next.
        if (plugin == null || !plugin.isEnabled()) {
            return false;
        }
        try {
            // The contract is loaded through ShadowRegions' own class loader, without initializing
            // it. The match has to be the class its provider was registered under.
            Class<?> contract = Class.forName(
                "net.lorletix.regions.api.RegionProvider", false, plugin.getClass().getClassLoader());
            RegisteredServiceProvider<?> registration =
                Bukkit.getServicesManager().getRegistration(contract);
            // A plugin with no registered provider counts as absent.
            if (registration == null || registration.getProvider() == null) {
                return false;
            }
            shadowProvider = registration.getProvider();
            shadowCanBuild = contract.getMethod("canBuild", Player.class, Location.class);
            return true;
        } catch (final Throwable differentShape) {
            shadowProvider = null;
            return false;
        }
    }

    private boolean attachWorldGuard() {
        // Only presence is checked here; a disabled WorldGuard fails later in the reflective
        // chain.
        if (Bukkit.getPluginManager().getPlugin("WorldGuard") == null) {
            return false;
        }
        try {
            Class<?> worldGuard = Class.forName("com.sk89q.worldguard.WorldGuard");
            Object instance = worldGuard.getMethod("getInstance").invoke(null);
            Object platform = worldGuard.getMethod("getPlatform").invoke(instance);
            Object container = platform.getClass().getMethod("getRegionContainer").invoke(platform);
            // The query is made once and reused for every check until the next detect().
            worldGuardQuery = container.getClass().getMethod("createQuery").invoke(container);

            // testBuild(Location, LocalPlayer, StateFlag...) — called with an
            // empty varargs array, so there is no dependency on the flag classes either.
            worldGuardTestBuild = null;
            for (Method m : worldGuardQuery.getClass().getMethods()) {
                // The first public testBuild with three parameters is taken. Its third parameter
                // is expected to be the varargs array.
                if (m.getName().equals("testBuild") && m.getParameterCount() == 3) {
                    worldGuardTestBuild = m;
                    break;
                }
            }
            if (worldGuardTestBuild == null) {
                return false;
            }
            // The element type is kept so that an empty array of the right type can be built on
            // each call.
            flagArrayType = worldGuardTestBuild.getParameterTypes()[2].getComponentType();

            Class<?> adapter = Class.forName("com.sk89q.worldguard.bukkit.WorldGuardPlugin");
            wrapPlayer = adapter.getMethod("wrapPlayer", Player.class);
            Class<?> bukkitAdapter = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter");
            // Bukkit locations are turned into WorldEdit ones before the query.
            adaptLocation = bukkitAdapter.getMethod("adapt", Location.class);
            return true;
        } catch (final Throwable differentShape) {
            worldGuardQuery = null;
            return false;
        }
    }

    public Mode mode() {
        return mode;
    }

    public String status() {
        return switch (mode) {
            case SHADOWREGIONS -> "ShadowRegions";
            case WORLDGUARD -> "WorldGuard";
            case NONE -> core.settings().regionsEnabled() ? "nessun plugin di regioni" : "spente da config";
        };
    }

    public boolean canBuild(final Player player, final Location location) {
        // Without a player or a place there is nothing to check: allow it.
        if (player == null || location == null) {
            return true;
        }

        try {
            if (mode == Mode.SHADOWREGIONS && shadowProvider != null) {
                Object answer = shadowCanBuild.invoke(shadowProvider, player, location);
                // Any answer that is not a Boolean, null included, counts as allowed.
                return !(answer instanceof Boolean allowed) || allowed;
            }
            if (mode == Mode.WORLDGUARD && worldGuardQuery != null) {
                Object localPlayer = wrapPlayer.invoke(null, player);
                Object adapted = adaptLocation.invoke(null, location);
                Object noFlags = Array.newInstance(flagArrayType, 0);
                Object answer = worldGuardTestBuild.invoke(worldGuardQuery, adapted, localPlayer, noFlags);
                return !(answer instanceof Boolean allowed) || allowed;
            }
        } catch (final Throwable broken) {
            // A protection plugin that misbehaves does not block building.
            return true;
        }
        // With no attached plugin, or in NONE mode, building is always allowed.
        return true;
    }
}
