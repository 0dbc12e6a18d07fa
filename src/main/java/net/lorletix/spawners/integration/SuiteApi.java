package net.lorletix.spawners.integration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * The API service of one of the maker's plugins, called by reflection so that none of its
 * classes is needed to build or load this plugin. Every call gives a plain default on failure.
 */
public final class SuiteApi {

    private final Plugin plugin;
    private final Class<?> type;
    private final Object provider;

    private SuiteApi(final Plugin plugin, final Class<?> type, final Object provider) {
        this.plugin = plugin;
        this.type = type;
        this.provider = provider;
    }

    /**
     * The API, or null unless the plugin is enabled, its API class loads through the plugin's
     * class loader and a provider is registered for it in the services manager.
     */
    public static SuiteApi attach(final String pluginName, final String apiClassName, final Logger logger) {
        Plugin plugin = Bukkit.getPluginManager().getPlugin(pluginName);
        if (plugin == null || !plugin.isEnabled()) {
            return null;
        }
        try {
            // Loaded through the plugin's own class loader, without running its static
            // initialisers, so it is the same Class the provider was registered under.
            Class<?> type = Class.forName(apiClassName, false, plugin.getClass().getClassLoader());
            // The lookup matches on the Class object. A Class loaded by another loader would find
            // nothing.
            RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(type);
            if (registration != null && registration.getProvider() != null) {
                return new SuiteApi(plugin, type, registration.getProvider());
            }
            logger.warning(pluginName + " e' acceso ma non ha registrato la sua API: integrazione spenta.");
        } catch (final Throwable differentShape) {
            logger.warning(pluginName + " e' acceso ma la sua API non si e' potuta caricare ("
                + differentShape + "): integrazione spenta.");
        }
        return null;
    }

    /** Invokes an API method; null on any failure. */
    public Object call(final String method, final Class<?>[] parameterTypes, final Object... args) {
        try {
            // Only public methods are found, and they are looked up on every call. An exception
            // thrown inside the API method also gives null.
            return type.getMethod(method, parameterTypes).invoke(provider, args);
        } catch (final Throwable failure) {
            return null;
        }
    }

    public String asString(final String method, final Class<?>[] parameterTypes, final Object... args) {
        // A null or non-String result gives "".
        return call(method, parameterTypes, args) instanceof String text ? text : "";
    }

    public boolean asBool(final String method, final Class<?>[] parameterTypes, final Object... args) {
        // A null or non-Boolean result gives false.
        return call(method, parameterTypes, args) instanceof Boolean value && value;
    }

    public double asDouble(final String method, final Class<?>[] parameterTypes, final Object... args) {
        return call(method, parameterTypes, args) instanceof Number number ? number.doubleValue() : 0.0;
    }

    public List<String> asList(final String method, final Class<?>[] parameterTypes, final Object... args) {
        List<String> out = new ArrayList<>();
        if (call(method, parameterTypes, args) instanceof Collection<?> values) {
            for (Object value : values) {
                // A null element becomes "null".
                out.add(String.valueOf(value));
            }
        }
        return out;
    }

    /** The plugin's version. */
    public String version() {
        // Read on each call from the plugin's meta.
        return plugin.getPluginMeta().getVersion();
    }
}
