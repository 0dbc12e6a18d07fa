// Stand-in for ShadowCustomizer's API (the maker's custom mob plugin): what CustomizerBridge calls.
package net.lorletix.customizer.api;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

public interface ShadowCustomizerAPI {

    List<String> mobIds();

    boolean hasMob(String id);

    /** The base mob (an EntityType name), or null when unknown. */
    String baseMobOf(String id);

    boolean applyTo(String id, Entity entity);

    boolean spawnMob(String id, Location location);
}
