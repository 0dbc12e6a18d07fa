// Stand-in for the Paper 1.21.1 API: only what the plugin uses.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
    <T> T load(Class<T> service);
    void unregisterAll(Plugin plugin);
}
