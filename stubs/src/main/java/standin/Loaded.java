// Stand-in for Paper's plugin loader: what the host keeps about one plugin (description, folder, logger,
// class loader, state, permissions) and its lifecycle event manager.
package standin;

import io.papermc.paper.plugin.lifecycle.event.*;
import io.papermc.paper.plugin.lifecycle.event.handler.*;
import io.papermc.paper.plugin.lifecycle.event.handler.configuration.*;
import io.papermc.paper.plugin.lifecycle.event.types.*;
import java.io.*;
import java.util.*;
import java.util.logging.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.*;

/**
 * Keeps what the host holds for one plugin and hands it to the JavaPlugin constructor through a
 * thread-local, which construct sets only while the main class is instantiated. Lifecycle handlers
 * are only collected here, not run.
 */
public final class Loaded implements LifecycleEventManager<Plugin> {
    private static final ThreadLocal<Loaded> NEXT = new ThreadLocal<>();

    public final PluginDescriptionFile description;
    public final File dataFolder;
    public final Logger logger;
    public final ClassLoader loader;
    public volatile boolean enabled;
    JavaPlugin plugin;
    /** plugin.yml permissions: node -> default (true, false, op, not op); children by node. */
    final Map<String, String> permissionDefaults = new LinkedHashMap<>();
    final Map<String, Map<String, Boolean>> children = new LinkedHashMap<>();
    final List<Handler<?>> handlers = new ArrayList<>();
    final List<String> softDepend = new ArrayList<>();

    Loaded(PluginDescriptionFile description, File dataFolder, ClassLoader loader) {
        this.description = description;
        this.dataFolder = dataFolder;
        this.loader = loader;
        String prefix = "[" + description.getName() + "] ";
        this.logger = new Logger(description.getName(), null) {
            @Override
            public void log(LogRecord record) {
                record.setMessage(prefix + record.getMessage());
                super.log(record);
            }
        };
        logger.setParent(Logger.getLogger(""));
    }

    /** Called by JavaPlugin's constructor: the plugin the host is constructing gets this record. */
    public static Loaded take(JavaPlugin plugin) {
        Loaded loaded = NEXT.get();
        if (loaded == null) throw new IllegalStateException("JavaPlugin requires the host (standin.Host) to construct it");
        NEXT.remove();
        loaded.plugin = plugin;
        return loaded;
    }

    JavaPlugin construct(String mainClass) throws ReflectiveOperationException {
        NEXT.set(this);
        try {
            return Class.forName(mainClass, true, loader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } finally {
            NEXT.remove();
        }
    }

    @Override
    public void registerEventHandler(LifecycleEventHandlerConfiguration<? super Plugin> configuration) {
        handlers.add((Handler<?>) configuration);
    }

    record Handler<O extends LifecycleEventOwner>(String type, LifecycleEventHandler<?> handler)
            implements LifecycleEventHandlerConfiguration<O> {
        @SuppressWarnings("unchecked")
        void run(LifecycleEvent event) {
            ((LifecycleEventHandler<LifecycleEvent>) handler).run(event);
        }
    }

    /** A lifecycle event type, such as LifecycleEvents.COMMANDS. */
    public record Type<O extends LifecycleEventOwner, E extends LifecycleEvent>(String name)
            implements LifecycleEventType.Prioritizable<O, E> {
        @Override
        public LifecycleEventHandlerConfiguration<O> newHandler(LifecycleEventHandler<? super E> handler) {
            return new Handler<>(name, handler);
        }
    }
}
