// Stand-in for the Paper 1.21.1 API: only what the plugin uses.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.handler.configuration.LifecycleEventHandlerConfiguration;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

public interface LifecycleEventManager<O extends LifecycleEventOwner> {
    default <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<? super O, ? extends E, ?> eventType,
                                                                 LifecycleEventHandler<? super E> eventHandler) {
        registerEventHandler(eventType.newHandler(eventHandler));
    }

    void registerEventHandler(LifecycleEventHandlerConfiguration<? super O> handlerConfiguration);
}
