// Stand-in for the Paper 1.21.1 API: only what the plugin uses.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    final Map<String, List<String>> comments = new HashMap<>();
    final Map<String, List<String>> inlineComments = new HashMap<>();
    private final MemoryConfiguration root;
    private final String fullPath;

    protected MemorySection() {
        this.root = (MemoryConfiguration) this;
        this.fullPath = "";
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        MemorySection p = (MemorySection) parent;
        this.root = p.root;
        this.fullPath = p.fullPath.isEmpty() ? path : p.fullPath + "." + path;
    }

    /** The section holding the last key of the path, created on the way when asked. */
    private MemorySection holder(String path, boolean create) {
        MemorySection section = this;
        int start = 0;
        // The path separator here is always '.', unlike Bukkit, where options().pathSeparator()
        // can change it.
        for (int dot; (dot = path.indexOf('.', start)) >= 0; start = dot + 1) {
            String key = path.substring(start, dot);
            Object next = section.map.get(key);
            if (!(next instanceof MemorySection)) {
                if (!create) return null;
                next = section.createSection(key);
            }
            section = (MemorySection) next;
        }
        return section;
    }

    private static String last(String path) { return path.substring(path.lastIndexOf('.') + 1); }

    private Object getDefault(String path) {
        MemoryConfiguration defaults = root.defaults;
        return defaults == null ? null : defaults.get(fullPath.isEmpty() ? path : path.isEmpty() ? fullPath : fullPath + "." + path);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        if (root.copyDefaults() && getDefault("") instanceof ConfigurationSection d && d != this) {
            keys.addAll(d.getKeys(deep));
        }
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof MemorySection s) {
                for (String k : s.getKeys(true)) keys.add(e.getKey() + "." + k);
            }
        }
        return keys;
    }

    @Override public boolean contains(String path) { return get(path) != null; }
    @Override public boolean isSet(String path) { return root.copyDefaults() ? contains(path) : get(path, null) != null; }
    @Override public Object get(String path) { return get(path, getDefault(path)); }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        MemorySection section = holder(path, false);
        Object value = section == null ? null : section.map.get(last(path));
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        // Bukkit throws on an empty path and returns without creating missing parent sections when
        // the value is null. This stub stores an empty path under the key "", and set("a.b", null)
        // leaves an empty section "a" behind.
        MemorySection section = holder(path, true);
        String key = last(path);
        if (value == null) {
            section.map.remove(key);
            section.comments.remove(key);
            section.inlineComments.remove(key);
        } else {
            section.map.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection section = holder(path, true);
        MemorySection created = new MemorySection(section, last(path));
        section.map.put(last(path), created);
        return created;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def == null ? null : def.toString());
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    @Override public int getInt(String path) { return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0); }
    @Override public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }
    @Override public boolean getBoolean(String path) { return getBoolean(path, getDefault(path) instanceof Boolean b && b); }
    @Override public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }
    @Override public double getDouble(String path) { return getDouble(path, getDefault(path) instanceof Number n ? n.doubleValue() : 0); }
    @Override public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (!(get(path) instanceof List<?> list)) return out;
        for (Object o : list) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(String.valueOf(o));
        }
        return out;
    }

    /**
     * When only the defaults hold a section at this path, this returns the defaults' own section
     * object; Bukkit instead creates and returns a new empty section at that path in this
     * configuration.
     */
    @Override public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof ConfigurationSection s ? s : null; }
    @Override public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }
    @Override public List<String> getComments(String path) { return comments(path, comments); }
    @Override public List<String> getInlineComments(String path) { return comments(path, inlineComments); }
    @Override public void setComments(String path, List<String> lines) { setComments(path, lines, false); }
    @Override public void setInlineComments(String path, List<String> lines) { setComments(path, lines, true); }

    private List<String> comments(String path, Map<String, List<String>> which) {
        MemorySection section = holder(path, false);
        if (section == null) return List.of();
        List<String> lines = (which == comments ? section.comments : section.inlineComments).get(last(path));
        return lines == null ? List.of() : java.util.Collections.unmodifiableList(lines);
    }

    private void setComments(String path, List<String> lines, boolean inline) {
        MemorySection section = holder(path, false);
        if (section == null || !section.map.containsKey(last(path))) return;
        Map<String, List<String>> which = inline ? section.inlineComments : section.comments;
        if (lines == null) which.remove(last(path));
        else which.put(last(path), new ArrayList<>(lines));
    }

    @Override public String toString() { return getClass().getSimpleName() + "[path='" + fullPath + "']"; }
}
