package net.lorletix.spawners;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.lorletix.spawners.api.ShadowSpawnersAPI;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

import standin.Host;
import standin.Person;

/**
 * A stand-in server in a folder, started as the console starts one: the suite stand-ins (less those
 * left out), then ShadowSpawners from plugin.yml on the test class path and the API's example caller,
 * all enabled. Every event
 * fired after the start is recorded. Stop and start again keep the folder.
 */
final class TestServer implements AutoCloseable {

    /**
     * SUITE and MAINS are parallel: index i pairs a plugin name with its main class.
     */
    static final List<String> SUITE = List.of("ShadowEconomy", "ShadowRegions", "ShadowCustomizer",
            "ShadowOptimizer", "ShadowControl");
    private static final List<String> MAINS = List.of("net.lorletix.economy.ShadowEconomy",
            "net.lorletix.regions.ShadowRegions", "net.lorletix.customizer.ShadowCustomizer",
            "net.lorletix.optimizer.ShadowOptimizer", "net.lorletix.control.ShadowControl");

    final Path dir;
    private final Set<String> without;
    private Host host;
    private ShadowSpawnersPlugin plugin;
    private final List<Event> events = new ArrayList<>();

    /** A server in {@code dir} without the named suite plugins. */
    TestServer(Path dir, String... without) {
        this.dir = dir;
        // Set.of throws on a null or duplicate name.
        this.without = Set.of(without);
    }

    /** Writes a file under plugins/ShadowSpawners ("../ShadowOptimizer/config.yml" reaches a neighbour). */
    TestServer write(String path, String text) throws IOException {
        // normalize() resolves "..", so a path can reach a sibling folder under plugins.
        Path file = dataFolder().resolve(path).normalize();
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
        return this;
    }

    Path dataFolder() {
        return dir.resolve("plugins/ShadowSpawners");
    }

    TestServer start() throws Exception {
        // A new Host on every start, so the folder on disk is the only state carried across a
        // restart.
        host = new Host(dir.toFile());
        // Suite plugins are registered before ShadowSpawners loads and ApiExample after it. All
        // are enabled together.
        for (int i = 0; i < SUITE.size(); i++) {
            if (!without.contains(SUITE.get(i))) {
                host.registerPlugin(SUITE.get(i), "1.0-standin", MAINS.get(i), getClass().getClassLoader());
            }
        }
        plugin = (ShadowSpawnersPlugin) host.loadPlugin(getClass().getClassLoader());
        if (!without.contains("ApiExample")) {
            host.registerPlugin("ApiExample", "1.0-standin", "standin.apiexample.ApiExample", getClass().getClassLoader());
        }
        host.enableAll();
        // Cleared after enabling, so start-up events are never recorded. If enabling failed, no
        // recorder is registered and the list stays empty.
        events.clear();
        if (plugin.isEnabled()) host.registerEvents(new Recorder(), plugin);
        return this;
    }

    void stop() {
        // Setting host to null makes a second stop, or close after stop, do nothing.
        if (host != null) host.stop();
        host = null;
    }

    TestServer restart() throws Exception {
        stop();
        return start();
    }

    @Override
    public void close() {
        stop();
    }

    Host host() {
        return host;
    }

    ShadowSpawnersPlugin plugin() {
        return plugin;
    }

    SpawnersCore core() {
        return plugin.core();
    }

    ShadowSpawnersAPI api() {
        return host.load(ShadowSpawnersAPI.class);
    }

    Person join(String name, boolean op) {
        return host.join(name, op);
    }

    /** Runs a console command and gives what the console received by it. */
    List<String> console(String line) {
        // Replies sent before are skipped by index, and the one tick lets replies scheduled for
        // the next tick arrive. subList is a view of the live message list.
        int before = host.console().messages().size();
        host.command(host.console(), line);
        host.tick();
        List<String> all = host.console().messages();
        return all.subList(before, all.size());
    }

    /** Runs a player's command, ticks once, and gives what the player received by it. */
    List<String> run(Person p, String line) {
        int before = p.messages().size();
        host.command(p, line);
        host.tick();
        List<String> all = p.messages();
        return all.subList(before, all.size());
    }

    /** Gives spawner items by the console's /ssp give and selects the hotbar slot they landed in. */
    void give(Person p, String mob, int amount) {
        // Notes which hotbar slots were empty to find the one the give filled. If the items merged
        // into a filled slot or went past the hotbar, the held slot stays as it was.
        boolean[] empty = new boolean[9];
        for (int i = 0; i < 9; i++) empty[i] = p.getInventory().getItem(i) == null;
        console("/ssp give " + p.getName() + " " + mob + " " + amount);
        for (int i = 0; i < 9; i++) {
            if (empty[i] && p.getInventory().getItem(i) != null) {
                p.getInventory().setHeldItemSlot(i);
                return;
            }
        }
    }

    /** The block the player looks at, as the console's "look" line sets it. */
    void look(Person p, int x, int y, int z) {
        p.target = host.world().getBlockAt(x, y, z);
    }

    /** The events of a type fired since the start, in order. */
    <E extends Event> List<E> events(Class<E> type) {
        // isInstance also matches subclasses of the requested type.
        return events.stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** Records every event, cancelled or not, after everyone else. */
    public final class Recorder implements Listener {
        /**
         * MONITOR runs after every other priority, so each event is recorded as the other
         * listeners left it.
         */
        @EventHandler(priority = EventPriority.MONITOR)
        public void on(Event event) {
            events.add(event);
        }
    }
}
