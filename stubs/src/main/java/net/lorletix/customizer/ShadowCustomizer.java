// Stand-in for ShadowCustomizer (the maker's custom mob plugin): custom mobs read from mobs.yml
// in its data folder (id, base mob, name); a custom mob is its base mob bearing its name.
package net.lorletix.customizer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.lorletix.customizer.api.ShadowCustomizerAPI;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class ShadowCustomizer extends JavaPlugin implements ShadowCustomizerAPI {

    private static final String DEFAULTS = """
        # Mob personalizzati: id, mob di base (tipo di entita') e nome mostrato.
        mobs:
          re_zombie:
            base: ZOMBIE
            name: Re Zombie
        """;

    private record Mob(EntityType base, String name) {
    }

    private final Map<String, Mob> mobs = new LinkedHashMap<>();

    @Override
    public void onEnable() {
        File file = new File(getDataFolder(), "mobs.yml");
        try {
            if (!file.exists()) {
                getDataFolder().mkdirs();
                Files.writeString(file.toPath(), DEFAULTS);
            }
        } catch (final IOException ex) {
            getLogger().warning("Non si e' potuto creare mobs.yml: " + ex);
        }
        ConfigurationSection section = YamlConfiguration.loadConfiguration(file).getConfigurationSection("mobs");
        for (String id : section == null ? List.<String>of() : section.getKeys(false)) {
            ConfigurationSection m = section.getConfigurationSection(id);
            try {
                EntityType base = EntityType.valueOf(m.getString("base", "").trim().toUpperCase(Locale.ROOT));
                mobs.put(id.toLowerCase(Locale.ROOT), new Mob(base, m.getString("name", id)));
            } catch (final RuntimeException ex) {
                getLogger().warning("Mob " + id + " ignorato: mob di base sconosciuto.");
            }
        }
        getLogger().info(mobs.size() + " mob personalizzati caricati.");
        Bukkit.getServicesManager().register(ShadowCustomizerAPI.class, this, this, ServicePriority.Normal);
    }

    private Mob mob(final String id) {
        return id == null ? null : mobs.get(id.toLowerCase(Locale.ROOT));
    }

    @Override
    public List<String> mobIds() {
        return List.copyOf(mobs.keySet());
    }

    @Override
    public boolean hasMob(final String id) {
        return mob(id) != null;
    }

    @Override
    public String baseMobOf(final String id) {
        Mob mob = mob(id);
        return mob == null ? null : mob.base().name();
    }

    @Override
    public boolean applyTo(final String id, final Entity entity) {
        Mob mob = mob(id);
        if (mob == null || entity == null) {
            return false;
        }
        entity.customName(Component.text(mob.name()));
        entity.setCustomNameVisible(true);
        return true;
    }

    @Override
    public boolean spawnMob(final String id, final Location location) {
        Mob mob = mob(id);
        if (mob == null || location == null || location.getWorld() == null) {
            return false;
        }
        return applyTo(id, location.getWorld().spawnEntity(location, mob.base()));
    }
}
