// Stand-in for ShadowRegions (the maker's region protection plugin): regions read from
// regions.yml in its data folder; inside a region only its members may build, outside anyone may.
package net.lorletix.regions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.lorletix.regions.api.RegionProvider;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class ShadowRegions extends JavaPlugin implements RegionProvider {

    private static final String DEFAULTS = """
        # Regioni protette: dentro una regione costruiscono solo i suoi membri (nome o UUID).
        # Esempio:
        # regions:
        #   base:
        #     world: world
        #     from: 0, 60, 0
        #     to: 20, 80, 20
        #     members: [Alex]
        regions: {}
        """;

    private record Region(String world, int[] min, int[] max, List<String> members) {
        boolean contains(final Location at) {
            return at.getWorld() != null && at.getWorld().getName().equals(world)
                && min[0] <= at.getBlockX() && at.getBlockX() <= max[0]
                && min[1] <= at.getBlockY() && at.getBlockY() <= max[1]
                && min[2] <= at.getBlockZ() && at.getBlockZ() <= max[2];
        }
    }

    private final List<Region> regions = new ArrayList<>();

    @Override
    public void onEnable() {
        File file = new File(getDataFolder(), "regions.yml");
        try {
            if (!file.exists()) {
                getDataFolder().mkdirs();
                Files.writeString(file.toPath(), DEFAULTS);
            }
        } catch (final IOException ex) {
            getLogger().warning("Non si e' potuto creare regions.yml: " + ex);
        }
        ConfigurationSection section = YamlConfiguration.loadConfiguration(file).getConfigurationSection("regions");
        for (String id : section == null ? List.<String>of() : section.getKeys(false)) {
            ConfigurationSection r = section.getConfigurationSection(id);
            try {
                int[] a = corner(r.getString("from"));
                int[] b = corner(r.getString("to"));
                int[] min = {Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.min(a[2], b[2])};
                int[] max = {Math.max(a[0], b[0]), Math.max(a[1], b[1]), Math.max(a[2], b[2])};
                regions.add(new Region(r.getString("world", "world"), min, max, r.getStringList("members")));
            } catch (final RuntimeException ex) {
                getLogger().warning("Regione " + id + " ignorata: angoli non validi (x, y, z).");
            }
        }
        getLogger().info(regions.size() + " regioni caricate.");
        Bukkit.getServicesManager().register(RegionProvider.class, this, this, ServicePriority.Normal);
    }

    private static int[] corner(final String text) {
        String[] parts = text.split(",");
        return new int[]{Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
            Integer.parseInt(parts[2].trim())};
    }

    @Override
    public boolean canBuild(final Player player, final Location location) {
        for (Region region : regions) {
            if (region.contains(location) && region.members().stream().noneMatch(m ->
                m.equalsIgnoreCase(player.getName()) || m.equalsIgnoreCase(player.getUniqueId().toString()))) {
                return false;
            }
        }
        return true;
    }
}
