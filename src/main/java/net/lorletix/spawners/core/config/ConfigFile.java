package net.lorletix.spawners.core.config;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lorletix.spawners.core.text.NumberUtil;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * One YAML file of the plugin, with typed reads.
 *
 * <p>A value of the wrong kind is reported and gives the default; a number outside its bounds is
 * reported and clamped to the nearest one. Every report lands in {@link #problems()}.</p>
 */
public final class ConfigFile {

    /** A whole number with an optional unit: 500, 500ms, 30s, 5m, 1h, 1d. */
    private static final Pattern DURATION = Pattern.compile("(\\d{1,12})\\s*(ms|s|m|h|d)?");

    /**
     * Every problem starts with this name, so reports from different files can be told apart.
     */
    private final String name;
    private final YamlConfiguration yaml = new YamlConfiguration();
    private final List<String> problems = new ArrayList<>();

    /**
     * A load failure is recorded in problems() and never thrown, so the constructor always
     * finishes.
     */
    public ConfigFile(String name, File file) {
        this.name = name;
        try {
            yaml.load(file);
        } catch (Exception e) {
            // A file that does not parse reads as empty, so every setting keeps its default.
            problems.add(name + ": non si e' potuto leggere (" + String.valueOf(e.getMessage()).replaceAll("\\s+", " ")
                    + "), valgono i valori predefiniti");
        }
    }

    /** The raw value, {@code null} when absent. */
    public Object get(String path) {
        return yaml.get(path);
    }

    public boolean contains(String path) {
        return yaml.contains(path);
    }

    /** {@code null} when absent or not a section. */
    public ConfigurationSection section(String path) {
        return yaml.getConfigurationSection(path);
    }

    /**
     * Only a YAML boolean counts. A quoted "true" is a String, so it is reported and gives the
     * default.
     */
    public boolean getBool(String path, boolean def) {
        Object value = yaml.get(path);
        if (value instanceof Boolean b) return b;
        if (value != null) report(path, value, "true oppure false");
        return def;
    }

    public int getInt(String path, int def) {
        return getInt(path, def, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Both bounds are inclusive. With bounds 1 and 6, a value of 9 is reported and read as 6.
     */
    public int getInt(String path, int def, int min, int max) {
        return (int) number(path, def, min, max, true);
    }

    public long getLong(String path, long def) {
        return (long) number(path, def, Long.MIN_VALUE, Long.MAX_VALUE, true);
    }

    public double getDouble(String path, double def) {
        return getDouble(path, def, -Double.MAX_VALUE, Double.MAX_VALUE);
    }

    public double getDouble(String path, double def, double min, double max) {
        return number(path, def, min, max, false);
    }

    /**
     * Shared by the int, long and double reads. An absent path gives def without a report.
     */
    private double number(String path, double def, double min, double max, boolean whole) {
        Object value = yaml.get(path);
        if (value == null) return def;
        // && binds before ||. A whole read also rejects a Double such as 5.0, even when its value
        // is integral.
        if (!(value instanceof Number n) || whole && !(value instanceof Integer || value instanceof Long)) {
            report(path, value, whole ? "un numero intero" : "un numero");
            return def;
        }
        double v = n.doubleValue();
        // A NaN fails both comparisons, so it is reported and comes back as max.
        if (v >= min && v <= max) return v;
        report(path, value, "un numero fra " + NumberUtil.plain(min) + " e " + NumberUtil.plain(max));
        // Clamps to the nearer bound. With bounds 1 and 6, -3 becomes 1.
        return v < min ? min : max;
    }

    /** Any plain value as text; a list or a section is reported. */
    public String getString(String path, String def) {
        // Numbers and booleans come back through toString, so 5 reads as "5" and true as "true".
        Object value = yaml.get(path);
        if (value == null) return def;
        if (value instanceof ConfigurationSection || value instanceof List) {
            report(path, value, "un testo");
            return def;
        }
        return value.toString();
    }

    /** Empty when absent; a value that is not a list is reported. */
    public List<String> getStringList(String path) {
        Object value = yaml.get(path);
        // The value is still passed to getStringList, which gives an empty list for a value that
        // is not a list.
        if (value != null && !(value instanceof List)) report(path, value, "una lista");
        return yaml.getStringList(path);
    }

    /** A plain number is milliseconds; "30s", "5m", "1h", "1d" and "500ms" work too. */
    public long getMillis(String path, long def) {
        Object value = yaml.get(path);
        if (value == null) return def;
        // A whole number is taken as milliseconds with no range check. A decimal such as 1.5 falls
        // through to the pattern, fails it and is reported.
        if (value instanceof Integer || value instanceof Long) return ((Number) value).longValue();
        // Trimmed and lowercased, so " 30S " works. Units don't combine: "1h30m" does not match.
        Matcher m = DURATION.matcher(value.toString().trim().toLowerCase(Locale.ROOT));
        if (!m.matches()) {
            report(path, value, "una durata come 500 (millisecondi), 30s, 5m o 1h");
            return def;
        }
        // No unit means milliseconds. For example, "5m" gives 5 × 60_000 = 300_000.
        long unit = switch (m.group(2) == null ? "ms" : m.group(2)) {
            case "s" -> 1_000L;
            case "m" -> 60_000L;
            case "h" -> 3_600_000L;
            case "d" -> 86_400_000L;
            default -> 1L;
        };
        return Long.parseLong(m.group(1)) * unit;
    }

    /** As {@link #getMillis}: a plain number is milliseconds. */
    public Duration getDuration(String path, Duration def) {
        // def is read before the lookup, so it must not be null even when the path is set.
        return Duration.ofMillis(getMillis(path, def.toMillis()));
    }

    public Material getMaterial(String path, Material def) {
        Object value = yaml.get(path);
        if (value == null) return def;
        // matchMaterial takes names such as "stone", "STONE" or "minecraft:stone".
        Material material = Material.matchMaterial(value.toString());
        if (material != null) return material;
        report(path, value, "il nome di un materiale");
        return def;
    }

    /** Adds a problem naming this file, the path, the value found and what was expected. */
    public void report(String path, Object value, String expected) {
        problems.add(name + ": " + path + " vale '" + value + "', ci vuole " + expected);
    }

    /**
     * This is the live list, not a copy, so later reports show up in it too.
     */
    public List<String> problems() {
        return problems;
    }
}
