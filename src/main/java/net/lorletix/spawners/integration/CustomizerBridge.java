/*
 * Connects spawner types of the form custom:<id> to an optional custom-mob plugin, whose API class
 * is named in API and reached through SuiteApi. detect must run first, and runs again on reload.
 * While no API is attached, every other method answers false, null or an empty list without
 * calling anything. The attached API lists mob ids, checks an id, gives its base mob, applies a
 * custom mob to an already spawned entity, or spawns one at a location.
 */
package net.lorletix.spawners.integration;

import java.util.List;

import net.lorletix.spawners.SpawnersCore;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

/**
 * Soft link to {@code ShadowCustomizer}: spawners may generate its custom mobs,
 * using the spawner type {@code custom:<id>}.
 */
public final class CustomizerBridge {

    /**
     * Fully qualified API class name passed to SuiteApi.attach.
     */
    private static final String API = "net.lorletix.customizer.api.ShadowCustomizerAPI";

    /**
     * Parameter type lists for the calls made by method name; each matches the order of the
     * arguments passed with it.
     */
    private static final Class<?>[] NONE = new Class<?>[0];
    private static final Class<?>[] STRING_ONLY = {String.class};
    private static final Class<?>[] STRING_LOCATION = {String.class, Location.class};

    private final SpawnersCore core;
    private SuiteApi api;
    /**
     * Limits the connection message to the first successful detect of this instance, so reloads do
     * not repeat it.
     */
    private boolean announced;

    public CustomizerBridge(final SpawnersCore core) {
        this.core = core;
    }

    public void detect() {
        // Disabling it in the settings clears any earlier attachment, so the bridge then behaves
        // as absent.
        if (!core.settings().customizerEnabled()) {
            api = null;
            return;
        }
        api = SuiteApi.attach("ShadowCustomizer", API, core.logger());
        if (api != null && !announced) {
            announced = true;
            core.logger().info("Mob personalizzati: collegato a ShadowCustomizer. "
                + "Gli spawner possono generare i suoi mob con il tipo custom:<id>.");
        }
    }

    public boolean available() {
        return api != null;
    }

    public String status() {
        if (!core.settings().customizerEnabled()) {
            return "spenti da config";
        }
        return api == null ? "assente (i tipi custom: restano inattivi)" : "ShadowCustomizer";
    }

    public List<String> mobIds() {
        return api == null ? List.of() : api.asList("mobIds", NONE);
    }

    public boolean exists(final String id) {
        // A null id answers false without calling the API.
        return api != null && id != null && api.asBool("hasMob", STRING_ONLY, id);
    }

    /** The base mob of a custom mob, or null when unknown. */
    public String baseMobOf(final String customId) {
        if (api == null || customId == null) {
            return null;
        }
        String base = api.asString("baseMobOf", STRING_ONLY, customId);
        // An empty answer from the API becomes null.
        return base.isEmpty() ? null : base;
    }

    public boolean apply(final String customId, final Entity spawned) {
        if (api == null || customId == null || spawned == null) {
            return false;
        }
        // Returns the API's answer for applying the custom mob to the spawned entity, or false
        // when the API, id or entity is missing.
        return api.asBool("applyTo", new Class<?>[]{String.class, Entity.class}, customId, spawned);
    }

    public boolean spawn(final String customId, final Location where) {
        if (api == null || customId == null || where == null) {
            return false;
        }
        return api.asBool("spawnMob", STRING_LOCATION, customId, where);
    }
}
