// Stand-in for the Paper 1.21.1 API: only what the plugin uses.
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection {
    protected MemoryConfiguration defaults;

    public MemoryConfiguration() {
    }

    public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new MemoryConfiguration();
        defaults.set(path, value);
    }

    /** On Paper this is options().copyDefaults(). */
    protected boolean copyDefaults() { return false; }
}
