// Stand-in for the Paper 1.21.1 API: only what the plugin uses.
package org.bukkit.event.server;

import org.bukkit.event.HandlerList;
import org.bukkit.plugin.Plugin;

public class PluginDisableEvent extends PluginEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public PluginDisableEvent(Plugin plugin) {
        super(plugin);
    }
}
