// Stand-in for ShadowControl (the maker's suite control plugin): the installed products are the
// enabled plugins named Shadow*; the newest versions are read from latest.yml in its data folder.
package net.lorletix.control;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.control.api.ShadowControlAPI;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class ShadowControl extends JavaPlugin implements ShadowControlAPI {

    private static final String DEFAULTS = """
        # Ultima versione nota di ogni prodotto della suite (id: "versione").
        # Esempio:
        # shadowspawners: "2.0.0"
        """;

    private YamlConfiguration latest;

    @Override
    public void onEnable() {
        File file = new File(getDataFolder(), "latest.yml");
        try {
            if (!file.exists()) {
                getDataFolder().mkdirs();
                Files.writeString(file.toPath(), DEFAULTS);
            }
        } catch (final IOException ex) {
            getLogger().warning("Non si e' potuto creare latest.yml: " + ex);
        }
        latest = YamlConfiguration.loadConfiguration(file);
        Bukkit.getServicesManager().register(ShadowControlAPI.class, this, this, ServicePriority.Normal);
    }

    /** The enabled plugins named Shadow*. */
    private static List<Plugin> products() {
        List<Plugin> found = new ArrayList<>();
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            if (plugin.isEnabled() && plugin.getName().startsWith("Shadow")) {
                found.add(plugin);
            }
        }
        return found;
    }

    @Override
    public List<String> installedIds() {
        return products().stream().map(p -> p.getName().toLowerCase(Locale.ROOT)).toList();
    }

    @Override
    public String versionOf(final String id) {
        for (Plugin plugin : products()) {
            if (plugin.getName().equalsIgnoreCase(id)) {
                return plugin.getPluginMeta().getVersion();
            }
        }
        return null;
    }

    @Override
    public String latestOf(final String id) {
        String version = id == null ? null : latest.getString(id.toLowerCase(Locale.ROOT));
        return version == null || version.isBlank() ? null : version;
    }

    @Override
    public boolean updateAvailable(final String id) {
        String newest = latestOf(id);
        return newest != null && !newest.equals(versionOf(id));
    }
}
