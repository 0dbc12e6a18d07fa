package net.lorletix.spawners.integration;

import java.util.List;

import net.lorletix.spawners.SpawnersCore;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;

/**
 * Soft link to {@code ShadowControl}, the suite's control plugin: installed
 * products, their versions and the newest ones known. It attaches when
 * ShadowControl comes up, even after us, and lets go when it goes away.
 */
public final class SuiteBridge implements Listener {

    private static final String PLUGIN = "ShadowControl";
    private static final String API = "net.lorletix.control.api.ShadowControlAPI";
    /**
     * Parameter types for the API methods that take no arguments.
     */
    private static final Class<?>[] NONE = {};
    private static final Class<?>[] STRING_ONLY = {String.class};

    private final SpawnersCore core;
    /**
     * Null while ShadowControl is not attached. Every read then gives its default.
     */
    private SuiteApi api;

    public SuiteBridge(final SpawnersCore core) {
        this.core = core;
    }

    public void enable() {
        // attach logs its own warnings and gives null on any failure, so only success is logged
        // here.
        api = SuiteApi.attach(PLUGIN, API, core.logger());
        if (api != null) {
            core.logger().info("Suite: collegato a ShadowControl " + api.version() + ".");
        }
    }

    public void disable() {
        api = null;
    }

    public boolean available() {
        return api != null;
    }

    public String status() {
        return api == null ? "assente" : PLUGIN + " " + api.version();
    }

    /** The installed version of a product, or null when unknown. */
    public String versionOf(final String id) {
        // A blank answer is treated as unknown, so callers only have to check for null.
        return api == null ? null : blankToNull(api.asString("versionOf", STRING_ONLY, id));
    }

    /** The newest known version of a product, or null when unknown. */
    public String latestOf(final String id) {
        return api == null ? null : blankToNull(api.asString("latestOf", STRING_ONLY, id));
    }

    public boolean updateAvailable(final String id) {
        return api != null && api.asBool("updateAvailable", STRING_ONLY, id);
    }

    public List<String> installedIds() {
        return api == null ? List.of() : api.asList("installedIds", NONE);
    }

    @EventHandler
    public void onPluginEnable(final PluginEnableEvent event) {
        // Attaches only when not attached yet, so a second enable event changes nothing.
        if (api == null && PLUGIN.equals(event.getPlugin().getName())) {
            enable();
        }
    }

    @EventHandler
    public void onPluginDisable(final PluginDisableEvent event) {
        // Only a link that is open is closed, so disabling other plugins logs nothing.
        if (api != null && PLUGIN.equals(event.getPlugin().getName())) {
            // The reference to ShadowControl's provider is dropped, so later calls give their
            // defaults and do not reach a plugin that is switched off.
            disable();
            core.logger().info("Suite: ShadowControl spento, collegamento chiuso.");
        }
    }

    private static String blankToNull(final String value) {
        // A null or whitespace-only value gives null.
        return value == null || value.isBlank() ? null : value;
    }
}
