/*
 * Reads the upgrade section of a config file into base spawner values, an icon for each upgrade
 * kind and a list of tiers for each kind sorted by level. Bad entries are not thrown; they are
 * recorded in problems and the entry is skipped. Each load clears tiers, icons and problems first,
 * so a reload fully replaces them. SpawnerService.apply starts from the base values and then
 * applies upTo(kind, level) in order, so a later tier overrides an earlier one only for the values
 * it sets. UpgradeService uses next to price the following tier.
 */
package net.lorletix.spawners.spawner;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.spawners.core.config.ConfigFile;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Carica la configurazione delle migliorie.
 * <p>
 * Ogni tipo di miglioria ha i PROPRI livelli, e i numeri mancanti in un livello si ereditano da quelli prima.
 */
public final class Upgrades {
    /**
     * Each list is kept in ascending level order by readTiers; maxLevel, next and upTo all rely on
     * that order.
     */
    private final Map<UpgradeKind, List<UpgradeTier>> tiers = new EnumMap<>(UpgradeKind.class);
    private final Map<UpgradeKind, Material> icons = new EnumMap<>(UpgradeKind.class);
    private final List<String> problems = new ArrayList<>();
    /**
     * These starting values apply until load reads the file, and the same numbers are the
     * fallbacks passed to getInt.
     */
    private int defaultMinDelay = 200;
    private int defaultMaxDelay = 800;
    private int defaultSpawnCount = 4;
    private int defaultMaxNearby = 6;
    private int defaultRange = 16;

    /**
     * Legge i valori base, le icone e i livelli di ogni miglioria.
     */
    public void load(ConfigFile file) {
        tiers.clear();
        icons.clear();
        problems.clear();
        if (file == null) return;
        defaultMinDelay = file.getInt("upgrades.base-values.minimum-delay", 200, 1, 32767);
        defaultMaxDelay = file.getInt("upgrades.base-values.maximum-delay", 800, 1, 32767);
        defaultSpawnCount = file.getInt("upgrades.base-values.amount", 4, 1, 128);
        defaultMaxNearby = file.getInt("upgrades.base-values.maximum-nearby", 6, 1, 512);
        defaultRange = file.getInt("upgrades.base-values.range", 16, 1, 128);
        // Example: minimum-delay 400 and maximum-delay 300 are reported, and the maximum becomes
        // 400.
        if (defaultMaxDelay < defaultMinDelay) {
            // Segnala il valore sbagliato e lo porta al minimo
            file.report("upgrades.base-values.maximum-delay", defaultMaxDelay, "un numero non minore del ritardo minimo ("
                    + defaultMinDelay + ")");
            defaultMaxDelay = defaultMinDelay;
        }
        for (UpgradeKind kind : UpgradeKind.values()) {
            String base = "upgrades." + kind.id();
            icons.put(kind, file.getMaterial(base + ".icon", defaultIcon(kind)));
            tiers.put(kind, readTiers(file, base + ".levels", kind));
        }
    }

    private List<UpgradeTier> readTiers(ConfigFile file, String path, UpgradeKind kind) {
        List<UpgradeTier> out = new ArrayList<>();
        ConfigurationSection section = file.section(path);
        if (section == null) return out;
        // I livelli in ordine numerico
        List<Integer> levels = new ArrayList<>();
        // Keys that do not parse as integers, such as "one", are reported and get no tier.
        for (String key : section.getKeys(false)) {
            try {
                levels.add(Integer.parseInt(key.trim()));
            } catch (NumberFormatException e) {
                problems.add(path + "." + key + " non e' un numero di livello");
            }
        }
        // Section keys come in file order, so "10" could come before "2"; sorting puts 2 first.
        levels.sort(Integer::compareTo);
        for (int level : levels) {
            // The section is looked up again by the parsed number, so a key written as "03" parses
            // to 3 but is not found under "3" and is reported.
            ConfigurationSection s = section.getConfigurationSection(String.valueOf(level));
            if (s == null) {
                problems.add(path + "." + level + " non e' una sezione");
                continue;
            }
            double cost = s.getDouble("cost", 0.0);
            // A negative cost drops the whole tier, while a zero cost is kept and means the tier
            // is free.
            if (cost < 0) { problems.add(path + "." + level + ".costo e' negativo: livello saltato"); continue; }
            String currency = s.getString("currency", "money").trim().toLowerCase(Locale.ROOT);
            Integer minimumDelay = optional(s, "minimum-delay");
            Integer maximumDelay = optional(s, "maximum-delay");
            // This is checked only when both delays are set; a tier that sets just one is
            // accepted, and apply then raises the maximum to the minimum if needed.
            if (minimumDelay != null && maximumDelay != null && maximumDelay < minimumDelay) {
                problems.add(path + "." + level + ": il ritardo massimo e' minore del minimo, livello saltato"); continue;
            }
            UpgradeTier tier = new UpgradeTier(level, cost, currency, minimumDelay, maximumDelay, optional(s, "amount"), optional(s,
                    "maximum-nearby"), optional(s, "range"));
            // Every kind accepts a change to any of the three value groups, so only a tier that
            // sets none of them is rejected.
            if (!touches(kind, tier)) {
                problems.add(path + "." + level + " non cambia niente: manca il valore che dovrebbe potenziare");
                continue;
            }
            out.add(tier);
        }
        return out;
    }

    private boolean touches(UpgradeKind kind, UpgradeTier tier) {
        return switch (kind) {
            case SPEED -> tier.changesSpeed() || tier.changesAmount() || tier.changesRange();
            case AMOUNT -> tier.changesAmount() || tier.changesSpeed() || tier.changesRange();
            case RANGE -> tier.changesRange() || tier.changesSpeed() || tier.changesAmount();
        };
    }

    /** Il valore intero della chiave, {@code null} se assente. */
    private static Integer optional(ConfigurationSection section, String key) {
        // A missing key gives null, so the tier leaves that value unchanged when apply folds the
        // tiers.
        return section.contains(key) ? section.getInt(key) : null;
    }

    /** L'icona predefinita di una miglioria. */
    private static Material defaultIcon(UpgradeKind kind) {
        return switch (kind) {
            case SPEED -> Material.CLOCK;
            case AMOUNT -> Material.EXPERIENCE_BOTTLE;
            case RANGE -> Material.ENDER_EYE;
        };
    }

    /** Il livello piu' alto di una miglioria, {@code 0} se non ce n'e' */
    public int maxLevel(UpgradeKind kind) {
        List<UpgradeTier> list = tiers.get(kind);
        // The last element is the highest level because the list is sorted; with levels 1, 2 and 5
        // this returns 5.
        return list == null || list.isEmpty() ? 0 : list.get(list.size() - 1).level();
    }

    /** Il primo livello sopra {@code level}, {@code null} se si e' al tetto. */
    public UpgradeTier next(UpgradeKind kind, int level) {
        List<UpgradeTier> list = tiers.get(kind);
        if (list == null) return null;
        // Level numbers can skip: at level 2 with tiers 1, 2 and 5 the next tier is 5, and at
        // level 0 it is the first tier.
        for (UpgradeTier tier : list) {
            if (tier.level() > level) return tier;
        }
        return null; // al tetto
    }

    /**
     * Tutti i tier fino a {@code level} compreso, in ordine.
     */
    public List<UpgradeTier> upTo(UpgradeKind kind, int level) {
        List<UpgradeTier> out = new ArrayList<>();
        List<UpgradeTier> list = tiers.get(kind);
        if (list == null) return out;
        for (UpgradeTier tier : list) {
            // The order is kept so that, in apply, a higher tier overrides a lower one for each
            // value both set.
            if (tier.level() <= level) out.add(tier);
        }
        return out;
    }

    /** La scala completa di una miglioria. */
    public List<UpgradeTier> all(UpgradeKind kind) { return tiers.getOrDefault(kind, List.of()); }

    /** L'icona dell'utente se presente, altrimenti il default del tipo. */
    public Material icon(UpgradeKind kind) { return icons.getOrDefault(kind, defaultIcon(kind)); }

    /** I problemi trovati al caricamento. */
    public List<String> problems() { return problems; }

    //=== Base-values 

    public int defaultMinDelay() { return defaultMinDelay; }

    /**
     * After a load this is never below defaultMinDelay, because load raises it to the minimum.
     */
    public int defaultMaxDelay() { return defaultMaxDelay; }

    public int defaultSpawnCount() { return defaultSpawnCount; }

    public int defaultMaxNearby() { return defaultMaxNearby; }

    public int defaultRange() { return defaultRange; }

}
