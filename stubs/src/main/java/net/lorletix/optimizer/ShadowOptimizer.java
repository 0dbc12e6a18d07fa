// Stand-in for ShadowOptimizer (the maker's load optimizer): a world is under load once it holds
// the entity cap set in config.yml in its data folder; the budget is what still fits under it.
package net.lorletix.optimizer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import net.lorletix.optimizer.api.ShadowOptimizerAPI;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class ShadowOptimizer extends JavaPlugin implements ShadowOptimizerAPI {

    private static final String DEFAULTS = """
        # Entita' per mondo oltre le quali il server e' sotto carico.
        entity-cap: 300
        """;

    private int cap;

    @Override
    public void onEnable() {
        File file = new File(getDataFolder(), "config.yml");
        try {
            if (!file.exists()) {
                getDataFolder().mkdirs();
                Files.writeString(file.toPath(), DEFAULTS);
            }
        } catch (final IOException ex) {
            getLogger().warning("Non si e' potuto creare config.yml: " + ex);
        }
        cap = YamlConfiguration.loadConfiguration(file).getInt("entity-cap", 300);
        getLogger().info("Tetto di entita' per mondo: " + cap + ".");
        Bukkit.getServicesManager().register(ShadowOptimizerAPI.class, this, this, ServicePriority.Normal);
    }

    @Override
    public int spawnerBudget(final Location location, final int wanted) {
        if (location == null || location.getWorld() == null) {
            return wanted;
        }
        return Math.max(0, Math.min(wanted, cap - location.getWorld().getEntities().size()));
    }

    @Override
    public boolean underLoad() {
        for (World world : Bukkit.getWorlds()) {
            if (world.getEntities().size() >= cap) {
                return true;
            }
        }
        return false;
    }
}
