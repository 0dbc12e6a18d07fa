// Stand-in for the Paper 1.21.1 API: only what the plugin uses.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
}
