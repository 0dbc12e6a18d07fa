// Stand-in for the Paper 1.21.1 API: only what the plugin uses.
package org.bukkit.plugin;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;
import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

public interface Plugin extends LifecycleEventOwner {
    String getName();
    PluginDescriptionFile getDescription();
    File getDataFolder();
    InputStream getResource(String filename);
    Logger getLogger();
    boolean isEnabled();
    void onLoad();
    void onEnable();
    void onDisable();
    LifecycleEventManager<Plugin> getLifecycleManager();
}
