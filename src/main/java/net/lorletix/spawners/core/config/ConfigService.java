package net.lorletix.spawners.core.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Bootstraps and reloads every YAML file of the plugin.
 *
 * <p>Files are copied out of the jar when they are missing. Afterwards only
 * language files are ever replaced, when the jar ships a higher
 * <code>config-version</code>, and the previous copy is saved as
 * <code>&lt;name&gt;.old</code> first. config.yml and spawners.yml only gain the
 * settings they lack. All of this can be turned off with
 * <code>general.update-files</code>.</p>
 */
public final class ConfigService {

    /** Files copied out of the jar when missing. */
    private static final String[] BUNDLED = {
        "config.yml",
        "spawners.yml",
        "lang/it_IT.yml",
        "lang/en_US.yml",
        "menus/main.yml",
        "menus/spawner.yml",
        "menus/shop.yml",
        "menus/mine.yml",
    };

    /**
     * Bundled files whose missing settings are added to the copy on disk,
     * without touching what is already there.
     */
    private static final String[] MERGED = {
        "config.yml",
        "spawners.yml",
    };

    /**
     * Directories read recursively for every .yml inside them.
     *
     * <p>This is what lets {@code menus/} hold any number of menus: their keys
     * are the path relative to the plugin folder with slashes, so
     * {@code menus/inventari/main.yml} is read back as
     * {@code menus/inventari/main.yml}.</p>
     */
    private static final String[] FOLDERS = { "lang", "menus" };

    private final Plugin plugin;
    private final File dataFolder;

    private final Map<String, ConfigFile> files = new LinkedHashMap<>();
    private final List<String> problems = new ArrayList<>();
    private boolean autoUpdate = true;

    public ConfigService(Plugin plugin) {
        this.plugin = plugin;
        this.dataFolder = plugin.getDataFolder();
    }

    /** Loads (or reloads) everything. Safe to call at runtime. */
    public void load() {
        // Both lists are cleared first, so a reload never keeps files or problems from the
        // previous run.
        problems.clear();
        files.clear();

        if (!dataFolder.exists() && !dataFolder.mkdirs()) {
            problems.add("Non si e' potuta creare la cartella del plugin: " + dataFolder);
            return;
        }

        // Missing files are extracted before the version check, so a freshly created file is never
        // treated as outdated.
        for (String name : BUNDLED) extractIfMissing(name);

        // The update switch has to be known BEFORE touching anything else.
        File config = new File(dataFolder, "config.yml");
        if (config.isFile()) {
            ConfigFile main = new ConfigFile("config.yml", config);
            // Defaults to true when the key is absent, and also when config.yml could not be read
            // or extracted.
            autoUpdate = main.getBool("general.update-files", true);
            files.put("config.yml", main);
        }

        if (autoUpdate) {
            for (String name : BUNDLED) refreshIfOutdated(name);
            // Older copies keep their file and gain what this version needs.
            for (String name : MERGED) mergeMissingSections(name);
        }

        // Re-read, because merging may have rewritten config.yml.
        files.remove("config.yml");
        for (String name : BUNDLED) {
            File f = new File(dataFolder, name);
            // A file that failed to extract is skipped, so get() returns null for it.
            if (f.isFile() && !files.containsKey(name)) {
                files.put(name, new ConfigFile(name, f));
            }
        }

        // Every file under lang/ and menus/ , flat or in subfolders.
        for (String dir : FOLDERS) loadFolder(new File(dataFolder, dir), dir);
    }

    /**
     * Reads every .yml under {@code dir}, recursively. {@code relative} is how
     * those files are addressed from the outside ({@code menus/shop.yml},
     * {@code lang/inventari/de.yml}) - never a path on disk.
     */
    private void loadFolder(File dir, String relative) {
        File[] children = dir.listFiles();
        // listFiles() returns null when the folder is missing or unreadable, so a missing lang/ or
        // menus/ is simply skipped.
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) {
                loadFolder(child, relative + "/" + child.getName());
            } else if (child.getName().toLowerCase(Locale.ROOT).endsWith(".yml")) {
                String key = relative + "/" + child.getName();
                // computeIfAbsent keeps any bundled entry already loaded under the same key. Keys
                // always use "/" whatever the OS separator.
                files.computeIfAbsent(key, k -> new ConfigFile(k, child));
            }
        }
    }

    /**
     * Replaces a language file with the bundled copy when the jar ships a NEWER
     * one. Only the <code>config-version</code> number is compared, so an edit
     * to the file is not reverted every time the server restarts.
     */
    private void refreshIfOutdated(String name) {
        // Only files under lang/ are ever replaced; config.yml, spawners.yml and menus only gain
        // missing settings elsewhere.
        if (!name.startsWith("lang/")) return; // data files are off-limits

        File current = new File(dataFolder, name);
        if (!current.isFile()) return;

        int bundled = versionOfResource(name);
        int installed = versionOfFile(current);
        // An unreadable or missing version counts as 0, so a file without the key is replaced once
        // the jar ships version 1 or higher.
        if (bundled <= installed) return;

        // Keep the server owner's edits, just out of the way.
        File backup = new File(dataFolder, name + ".old");
        try {
            // Any earlier .old is deleted first, because Files.move fails when the target exists;
            // only the latest backup survives.
            Files.deleteIfExists(backup.toPath());
            Files.move(current.toPath(), backup.toPath());
        } catch (IOException e) {
            problems.add("Non si e' potuta salvare la copia di " + name + ": " + e.getMessage());
            return;
        }

        // Works only because the original was just moved away; if the move failed, the method has
        // already returned.
        extractIfMissing(name);
        plugin.getLogger().info("Aggiornato " + name + " (v" + installed + " -> v" + bundled
            + "). Il file precedente e' in " + name + ".old");
    }

    // ---------------------------------------------------------------------
    // Keeping older files compatible
    // ---------------------------------------------------------------------

    /**
     * Adds to an existing file the settings and sections the jar now ships and
     * the file lacks, at any depth, copying the comments along. Settings already
     * present, and anything the server owner added, are left exactly as they are.
     */
    private void mergeMissingSections(String name) {
        File target = new File(dataFolder, name);
        if (!target.isFile()) return;

        YamlConfiguration bundled = bundledYaml(name);
        if (bundled == null) return;

        YamlConfiguration current = YamlConfiguration.loadConfiguration(target);

        List<String> added = new ArrayList<>();
        copyMissing(bundled, current, "", added);
        // Nothing is saved when nothing was added, so an up-to-date file is never rewritten.
        if (added.isEmpty()) return;

        try {
            current.save(target);
        } catch (IOException e) {
            problems.add("Non si e' potuto aggiornare " + name + ": " + e.getMessage());
            return;
        }
        plugin.getLogger().info("In " + name + " sono state aggiunte " + added.size()
            + " impostazioni nuove di questa versione: "
            + String.join(", ", added.subList(0, Math.min(6, added.size())))
            + (added.size() > 6 ? ", ..." : "")
            + ". Quello che avevi scritto non e' stato toccato.");
    }

    /**
     * Walks {@code from} and sets every key absent from {@code to}, at any
     * depth. A section brand new in this version is added WITH everything
     * inside it; one already present in the copy is only ever filled in.
     */
    private void copyMissing(ConfigurationSection from, ConfigurationSection to,
                             String prefix, List<String> added) {
        for (String key : from.getKeys(false)) {
            String path = prefix.isEmpty() ? key : prefix + "." + key;
            Object value = from.get(key);

            if (value instanceof ConfigurationSection section) {
                // The path is resolved from the root section passed down, not from the current
                // subsection, so nested keys keep their full dotted path.
                if (to.isConfigurationSection(path)) {
                    copyMissing(section, to, path, added);
                } else if (!to.contains(path)) {
                    // Brand new here, so anything inside it is new too. Copying
                    // every leaf keeps the comments the bundled file carries.
                    to.createSection(path);
                    copyComments(from, to, path, key);
                    // A throwaway list is passed on purpose: the new section is reported once, not
                    // once per leaf inside it.
                    copyMissing(section, to, path, new ArrayList<>());
                    added.add(path);
                }
                // else the server owner replaced it with a plain value: do not fight back.
            } else if (!to.contains(path)) {
                // Only absent keys are set, so a value the owner changed is never overwritten.
                to.set(path, value);
                copyComments(from, to, path, key);
                added.add(path);
            }
        }
    }

    private void copyComments(ConfigurationSection from, ConfigurationSection to,
                              String path, String key) {
        try {
            List<String> comments = from.getComments(key);
            // Empty lists are skipped so comments already on the target are not cleared.
            if (!comments.isEmpty()) to.setComments(path, comments);
            List<String> inline = from.getInlineComments(key);
            if (!inline.isEmpty()) to.setInlineComments(path, inline);
        } catch (Exception ignored) {
            // Losing the comment must never cost the setting.
        }
    }

    private YamlConfiguration bundledYaml(String name) {
        try (InputStream in = plugin.getResource(name)) {
            if (in == null) return null;
            // Read as UTF-8 explicitly, so the result does not depend on the platform charset.
            return YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private int versionOfResource(String name) {
        try (InputStream in = plugin.getResource(name)) {
            if (in == null) return 0;
            String head = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The whole resource is read, but versionOf only inspects its first lines.
            return versionOf(head);
        } catch (IOException e) {
            return 0;
        }
    }

    private int versionOfFile(File file) {
        try {
            return versionOf(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return 0;
        }
    }

    /** Looks for the version only in the first lines of the file. */
    private static int versionOf(String content) {
        // The limit of 60 splits off at most 59 lines, and the last chunk holds the rest of the
        // file. So a key further down, within that chunk, is never seen.
        for (String line : content.split("\\r?\\n", 60)) {
            String t = line.trim();
            if (t.startsWith("config-version:")) {
                try {
                    // A value that does not parse, e.g. "config-version: 2a", counts as version 0.
                    return Integer.parseInt(t.substring("config-version:".length()).trim());
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    private void extractIfMissing(String resource) {
        File target = new File(dataFolder, resource);
        // Any existing path stops the copy, even a directory with that name, so edits on disk are
        // never overwritten here.
        if (target.exists()) return;

        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            problems.add("Non si e' potuta creare la cartella " + parent);
            return;
        }

        try (InputStream in = plugin.getResource(resource)) {
            if (in == null) {
                problems.add("Risorsa mancante dentro il jar: " + resource);
                return;
            }
            try (OutputStream out = Files.newOutputStream(target.toPath())) {
                // A copy that fails midway can leave a partial file, which exists() will then skip
                // on the next load.
                in.transferTo(out);
            }
        } catch (IOException e) {
            problems.add("Non si e' potuto scrivere " + resource + ": " + e.getMessage());
        }
    }

    // ---------------------------------------------------------------------
    // Accessors
    // ---------------------------------------------------------------------

    public ConfigFile main() {
        return get("config.yml");
    }

    public ConfigFile spawners() {
        return get("spawners.yml");
    }

    public ConfigFile get(String name) {
        return files.get(name);
    }

    /** A menu by bare name: {@code menu("shop")} is {@code menus/shop.yml}. */
    public ConfigFile menu(String name) {
        return files.get("menus/" + name + ".yml");
    }

    public Map<String, ConfigFile> all() {
        // This returns the live map, which load() clears and refills.
        return files;
    }

    /**
     * The service's own problems, then each file's as they stand now, so reports made by later
     * readers (settings, upgrades) are counted too.
     */
    public List<String> problems() {
        List<String> all = new ArrayList<>(problems);
        for (ConfigFile f : files.values()) all.addAll(f.problems());
        return all;
    }

    public File dataFolder() {
        return dataFolder;
    }

    /** A directory under the plugin folder, created on demand. */
    public File folder(String name) {
        File dir = new File(dataFolder, name);
        // The mkdirs() result is not checked, so the folder returned may not exist.
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }
}
