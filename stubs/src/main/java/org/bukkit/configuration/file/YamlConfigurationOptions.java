// Stand-in for the Paper 1.21.1 API: only what the plugin uses.
package org.bukkit.configuration.file;

import java.util.List;

// On Paper it extends FileConfigurationOptions, MemoryConfigurationOptions and ConfigurationOptions.
public class YamlConfigurationOptions {
    private boolean copyDefaults;
    private List<String> header = List.of();

    protected YamlConfigurationOptions(YamlConfiguration configuration) {
    }

    public boolean copyDefaults() { return copyDefaults; }
    public List<String> getHeader() { return header; }

    public YamlConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }

    @Deprecated
    public YamlConfigurationOptions header(String value) {
        header = value == null ? List.of() : List.of(value.split("\n", -1));
        return this;
    }
}
