// Stand-in for the Paper 1.21.1 API: only what the plugin uses.
package io.papermc.paper.plugin.lifecycle.event.registrar;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

// On Paper registrar() comes through RegistrarEvent.
public interface ReloadableRegistrarEvent<R extends Registrar> extends LifecycleEvent {
    R registrar();
}
