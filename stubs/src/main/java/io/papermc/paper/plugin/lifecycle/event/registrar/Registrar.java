// Stand-in for the Paper 1.21.1 API: only what the plugin uses.
package io.papermc.paper.plugin.lifecycle.event.registrar;

public interface Registrar {
}
