// Stand-in for the Paper 1.21.1 API: only what the plugin uses.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
    boolean isOnline();
}
