// Stand-in for the Paper 1.21.1 API: only what the plugin uses.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import standin.Loaded;

// The host (standin.Host) hands each plugin it constructs its description, folder, logger and state.
public abstract class JavaPlugin implements Plugin {
    private final Loaded loaded = Loaded.take(this);

    @Override public final String getName() { return loaded.description.getName(); }
    @Override public final PluginDescriptionFile getDescription() { return loaded.description; }
    @Override public final PluginMeta getPluginMeta() { return loaded.description; }
    @Override public final File getDataFolder() { return loaded.dataFolder; }
    @Override public final Logger getLogger() { return loaded.logger; }
    @Override public final boolean isEnabled() { return loaded.enabled; }
    @Override public final LifecycleEventManager<Plugin> getLifecycleManager() { return loaded; }
    @Override public final InputStream getResource(String filename) { return loaded.loader.getResourceAsStream(filename); }
    @Override public void onLoad() { }
    @Override public void onEnable() { }
    @Override public void onDisable() { }
    @Override public String toString() { return getDescription().getFullName(); }
}
