// Stand-in for the Paper 1.21.1 server (the host program that runs the plugin): plugins, events,
// commands, services, schedulers, players and the world "world".
package standin;

import io.papermc.paper.command.brigadier.*;
import io.papermc.paper.plugin.lifecycle.event.registrar.*;
import io.papermc.paper.threadedregions.scheduler.*;
import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.nio.charset.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.*;
import java.util.regex.*;
import net.kyori.adventure.text.*;
import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.command.*;
import org.bukkit.entity.*;
import org.bukkit.event.*;
import org.bukkit.event.block.*;
import org.bukkit.event.entity.*;
import org.bukkit.event.inventory.*;
import org.bukkit.event.player.*;
import org.bukkit.event.server.*;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.*;
import org.bukkit.permissions.*;
import org.bukkit.plugin.*;
import org.bukkit.scheduler.*;
import org.yaml.snakeyaml.*;

/**
 * The host stand-in: a small Paper 1.21.1 server without network or client. The console
 * ({@link Console}) is a thin reader over these calls, and tests use the same ones.
 *
 * <pre>
 * Host host = new Host(new File("server"));      // becomes Bukkit's server; plugins/ under that folder
 * Plugin p = host.loadPlugin(jarFile);            // or loadPlugin(classLoader) with plugin.yml on it,
 * host.registerPlugin(name, version, mainClass, classLoader);   // or a plugin without plugin.yml
 * host.enableAll(); host.enablePlugin(p); host.disablePlugin(p);   // onEnable, COMMANDS handlers, PluginEnableEvent
 * Person steve = host.join("Steve", true);        // op; host.quit("Steve"); host.perm(steve, node, value)
 * host.command(steve, "/ssp help");               // or host.console(); List&lt;String&gt; host.tab(steve, "/ssp g")
 * host.buttons(steve); host.press(steve, 1);      // the chat buttons last received; a click on the first
 * host.hold(steve, item); steve.getInventory().setHeldItemSlot(n)
 * host.place(steve, x, y, z, against); host.breakBlock(steve, x, y, z); host.use(steve, x, y, z)
 * host.click(steve, rawSlot, ClickType.LEFT);     // on steve.openTop(), the inventory open
 * host.setBlock(x, y, z, Material.SPAWNER, EntityType.PIG); host.spawner(x, y, z); host.describeBlock(x, y, z)
 * host.spawnCycle(x, y, z); host.explode(x, y, z, radius, byBlock); host.piston(x, y, z, face); host.entities()
 * host.tick(); host.tick(n);                      // each waits first for pending one-shot async tasks
 * steve.messages(); host.console().messages(); host.lines();   // what was received / printed
 * host.stop();                                    // disables every plugin, last enabled first
 * </pre>
 * Players get messages as plain text, each click event's command in brackets after its text.
 * Events run only on the thread that made the host, as Paper's main thread.
 */
public final class Host implements Server, PluginManager, ServicesManager {
    final Logger logger = Logger.getLogger("standin");
    private final File serverDir;
    private final Thread mainThread = Thread.currentThread();
    final Tasks tasks = new Tasks(this);
    private final Overworld world = new Overworld(this, "world");
    private final ConsoleSender console = new ConsoleSender(this);
    private final List<Loaded> plugins = new CopyOnWriteArrayList<>();
    private final List<Reg> handlers = new CopyOnWriteArrayList<>();
    private final List<RegisteredServiceProvider<?>> services = new CopyOnWriteArrayList<>();
    private final Map<String, Cmd> commands = new ConcurrentHashMap<>();
    private final List<Person> people = new CopyOnWriteArrayList<>();
    private final List<String> lines = new ArrayList<>();
    private volatile int tick;
    private boolean echo;

    private record Reg(Plugin plugin, Listener listener, Method method, Class<?> type, EventPriority priority, boolean ignoreCancelled) {
    }

    /** A registered command: its name, description, aliases and the labels it obtained. */
    public record Cmd(Plugin plugin, String name, String description, List<String> aliases, Set<String> labels, BasicCommand command) {
    }

    public Host(File serverDir) {
        this.serverDir = serverDir;
        new File(serverDir, "plugins").mkdirs();
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) root.removeHandler(h);
        root.setLevel(Level.INFO);
        root.addHandler(new Handler() {
            private final SimpleFormatter format = new SimpleFormatter();

            @Override
            public void publish(LogRecord r) {
                String level = r.getLevel() == Level.SEVERE ? "ERROR" : r.getLevel() == Level.WARNING ? "WARN" : r.getLevel().getName();
                String text = "[" + level + "] " + format.formatMessage(r);
                if (r.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    r.getThrown().printStackTrace(new PrintWriter(trace));
                    text += "\n" + trace.toString().stripTrailing();
                }
                for (String line : text.split("\n")) print(line);
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
        Bukkit.setServer(this);
    }

    // ---- output ------------------------------------------------------------

    /** Prints every line also to standard output (the console does). */
    public void echo(boolean value) { echo = value; }

    /** Everything printed so far: log lines, messages received, inventories shown, the host's notes. */
    public List<String> lines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    public void print(String line) {
        synchronized (lines) {
            lines.add(line);
            if (echo) System.out.println(line);
        }
    }

    public ConsoleSender console() { return console; }
    public Overworld world() { return world; }

    // ---- plugins -----------------------------------------------------------

    /** Loads a plugin jar as a server would: its plugin.yml and classes through a class loader of its own. */
    public Plugin loadPlugin(File jar) throws Exception {
        return loadPlugin(new URLClassLoader(new URL[]{jar.toURI().toURL()}, Host.class.getClassLoader()));
    }

    /** Loads the plugin whose plugin.yml (name, main, version, permissions) the class loader holds. */
    public Plugin loadPlugin(ClassLoader loader) throws Exception {
        URL url = loader.getResource("plugin.yml");
        if (url == null) throw new IllegalArgumentException("No plugin.yml on " + loader);
        Map<?, ?> yml;
        try (InputStream in = url.openStream()) {
            yml = new Yaml().load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Loaded loaded = loaded(String.valueOf(yml.get("name")), String.valueOf(yml.get("version")), String.valueOf(yml.get("main")), loader);
        if (yml.get("softdepend") instanceof List<?> soft) soft.forEach(s -> loaded.softDepend.add(String.valueOf(s)));
        if (yml.get("api-version") == null) loaded.logger.warning("Legacy plugin " + loaded.description.getFullName() + " does not specify an api-version.");
        if (yml.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((node, value) -> {
                Map<?, ?> perm = value instanceof Map<?, ?> m ? m : Map.of();
                String key = String.valueOf(node).toLowerCase(Locale.ROOT);
                loaded.permissionDefaults.put(key, String.valueOf(perm.get("default") == null ? "op" : perm.get("default")).toLowerCase(Locale.ROOT));
                if (perm.get("children") instanceof Map<?, ?> children) {
                    Map<String, Boolean> map = new LinkedHashMap<>();
                    children.forEach((c, v) -> map.put(String.valueOf(c).toLowerCase(Locale.ROOT), !Boolean.FALSE.equals(v)));
                    loaded.children.put(key, map);
                }
            });
        }
        return construct(loaded);
    }

    /** Registers a plugin from a description given here (as the suite stand-ins are). */
    public Plugin registerPlugin(String name, String version, String mainClass, ClassLoader loader) throws Exception {
        return construct(loaded(name, version, mainClass, loader));
    }

    private Loaded loaded(String name, String version, String main, ClassLoader loader) {
        if (getPlugin(name) != null) throw new IllegalArgumentException("Ambiguous plugin name " + name);
        return new Loaded(new PluginDescriptionFile(name, version, main), new File(serverDir, "plugins/" + name), loader);
    }

    private Plugin construct(Loaded loaded) throws Exception {
        loaded.logger.info("Loading server plugin " + loaded.description.getFullName());
        Plugin plugin = loaded.construct(loaded.description.getMain());
        plugins.add(loaded);
        try {
            plugin.onLoad();
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error initializing plugin " + loaded.description.getFullName(), t);
        }
        return plugin;
    }

    private Loaded loaded(Plugin plugin) {
        for (Loaded l : plugins) if (l.plugin == plugin) return l;
        throw new IllegalArgumentException("Not a plugin of this host: " + plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        for (Loaded l : plugins) if (l.description.getName().equalsIgnoreCase(name)) return l.plugin;
        return null;
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.stream().map(l -> l.plugin).toArray(Plugin[]::new);
    }

    /** Enables every plugin in load order, each after the loaded plugins it soft-depends on. */
    public void enableAll() {
        List<Loaded> left = new ArrayList<>(plugins);
        while (!left.isEmpty()) {
            Loaded next = left.stream().filter(l -> l.softDepend.stream().noneMatch(d -> left.stream()
                    .anyMatch(o -> o != l && o.description.getName().equalsIgnoreCase(d)))).findFirst().orElse(left.get(0));
            left.remove(next);
            enablePlugin(next.plugin);
        }
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        Loaded loaded = loaded(plugin);
        if (loaded.enabled) return;
        loaded.logger.info("Enabling " + loaded.description.getFullName());
        loaded.enabled = true;
        try {
            plugin.onEnable();
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + loaded.description.getFullName() + " (Is it up to date?)", t);
            disablePlugin(plugin);
            return;
        }
        if (!loaded.enabled) return;
        for (Loaded.Handler<?> handler : new ArrayList<>(loaded.handlers)) {
            if (!handler.type().equals("commands")) continue;
            Commands registrar = (label, description, aliases, command) -> register(plugin, label, description, aliases, command);
            ReloadableRegistrarEvent<Commands> event = () -> registrar;
            try {
                handler.run(event);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Could not run the COMMANDS handler of " + loaded.description.getFullName(), t);
            }
        }
        callEvent(new PluginEnableEvent(plugin));
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        Loaded loaded = loaded(plugin);
        if (!loaded.enabled) return;
        loaded.logger.info("Disabling " + loaded.description.getFullName());
        callEvent(new PluginDisableEvent(plugin));
        loaded.enabled = false;
        try {
            plugin.onDisable();
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + loaded.description.getFullName(), t);
        }
        tasks.cancel(plugin, "grea");
        unregisterAll(plugin);
        unregister(plugin);
        commands.values().removeIf(c -> c.plugin() == plugin);
        loaded.handlers.clear();
    }

    /** Disables every plugin, the last enabled first, and stops the async pool. */
    public void stop() {
        print("Stopping server");
        List<Loaded> all = new ArrayList<>(plugins);
        for (int i = all.size() - 1; i >= 0; i--) disablePlugin(all.get(i).plugin);
        tasks.shutdown();
    }

    // ---- permissions -------------------------------------------------------

    /**
     * The permissions a player holds by plugin.yml defaults (an op those of default op, no one those of
     * default false) and by perm, with children.
     */
    Map<String, Boolean> permissions(Person person) {
        Map<String, Boolean> out = new HashMap<>();
        for (Loaded l : plugins) {
            l.permissionDefaults.forEach((node, def) -> {
                String d = def.replace(" ", "");
                if (d.equals("true") || (person.op ? d.equals("op") : d.equals("notop") || d.equals("!op"))) grant(node, true, out, 0);
                else out.putIfAbsent(node, false);
            });
        }
        person.set.forEach((node, value) -> grant(node, value, out, 0));
        return out;
    }

    private void grant(String node, boolean value, Map<String, Boolean> out, int depth) {
        out.put(node, value);
        if (depth > 16) return;
        for (Loaded l : plugins) {
            Map<String, Boolean> children = l.children.get(node);
            if (children != null) children.forEach((child, v) -> grant(child, v == value, out, depth + 1));
        }
    }

    /** Sets (or with null unsets) a permission of a player, as a permission plugin would. */
    public void perm(Person person, String node, Boolean value) {
        if (value == null) person.set.remove(node.toLowerCase(Locale.ROOT));
        else person.set.put(node.toLowerCase(Locale.ROOT), value);
    }

    // ---- events ------------------------------------------------------------

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Paper throws IllegalPluginAccessException here. This stub throws IllegalStateException
        // instead, so a catch written for either type behaves differently against the real server.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic() || m.getParameterCount() != 1) continue;
            Class<?> type = m.getParameterTypes()[0];
            if (!Event.class.isAssignableFrom(type)) continue;
            m.setAccessible(true);
            handlers.add(new Reg(plugin, listener, m, type, eh.priority(), eh.ignoreCancelled()));
        }
    }

    @Override
    public void callEvent(Event event) {
        // Only the synchronous side is checked here, so an asynchronous event fired on the main
        // thread still runs. Paper throws IllegalStateException in that case as well.
        if (!event.isAsynchronous() && Thread.currentThread() != mainThread) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        List<Reg> list = new ArrayList<>();
        for (Reg r : handlers) if (r.type().isInstance(event)) list.add(r);
        list.sort(Comparator.comparing(Reg::priority));
        for (Reg r : list) {
            if (r.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled() || !r.plugin().isEnabled()) continue;
            try {
                r.method().invoke(r.listener(), event);
            } catch (InvocationTargetException e) {
                logger.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + r.plugin().getDescription().getFullName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Drops the registrations of a listener, or of every listener of a plugin. */
    public void unregister(Object listenerOrPlugin) {
        handlers.removeIf(r -> r.listener() == listenerOrPlugin || r.plugin() == listenerOrPlugin);
    }

    // ---- services ----------------------------------------------------------

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        services.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        RegisteredServiceProvider<T> best = null;
        for (RegisteredServiceProvider<?> r : services) {
            if (r.getService() == service && (best == null || r.getPriority().compareTo(best.getPriority()) > 0)) best = (RegisteredServiceProvider<T>) r;
        }
        return best;
    }

    @Override
    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> r = getRegistration(service);
        return r == null ? null : r.getProvider();
    }

    @Override public void unregisterAll(Plugin plugin) { services.removeIf(r -> r.getPlugin() == plugin); }

    // ---- commands ----------------------------------------------------------

    private Set<String> register(Plugin plugin, String label, String description, Collection<String> aliases, BasicCommand command) {
        Set<String> obtained = new LinkedHashSet<>();
        Cmd cmd = new Cmd(plugin, label, description, List.copyOf(aliases), obtained, command);
        List<String> names = new ArrayList<>(List.of(label));
        names.addAll(aliases);
        for (String name : names) {
            String n = name.toLowerCase(Locale.ROOT);
            if (commands.putIfAbsent(n, cmd) == null) obtained.add(n);
            commands.put(plugin.getName().toLowerCase(Locale.ROOT) + ":" + n, cmd);
            obtained.add(plugin.getName().toLowerCase(Locale.ROOT) + ":" + n);
        }
        return Set.copyOf(obtained);
    }

    /** The command registered under a label, or null. */
    public Cmd commandOf(String label) { return commands.get(label.toLowerCase(Locale.ROOT)); }

    private Cmd usable(CommandSender sender, String label) {
        Cmd cmd = commandOf(label);
        if (cmd == null || !cmd.plugin().isEnabled() || !cmd.command().canUse(sender)) {
            sender.sendMessage("Unknown or incomplete command, see below for error: /" + label);
            return null;
        }
        return cmd;
    }

    private static String[] split(String text) {
        return Arrays.stream(text.split(" ")).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }

    /** Runs "/label args" as the sender; false when no usable command has that label. */
    public boolean command(CommandSender sender, String line) {
        String text = line.startsWith("/") ? line.substring(1) : line;
        int space = text.indexOf(' ');
        Cmd cmd = usable(sender, space < 0 ? text : text.substring(0, space));
        if (cmd == null) return false;
        CommandSourceStack source = () -> sender;
        try {
            cmd.command().execute(source, split(space < 0 ? "" : text.substring(space + 1)));
        } catch (Throwable t) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            logger.log(Level.SEVERE, "Command exception: /" + text, t);
        }
        return true;
    }

    private static final Pattern BUTTON = Pattern.compile("\\[(/[^\\]]*)]");

    /** The commands of the buttons of the last message the player received that has buttons. */
    public List<String> buttons(Person p) {
        List<String> got = p.messages();
        for (int i = got.size() - 1; i >= 0; i--) {
            List<String> found = BUTTON.matcher(got.get(i)).results().map(r -> r.group(1)).toList();
            if (!found.isEmpty()) return found;
        }
        return List.of();
    }

    /** The player clicks the nth button (from 1) of that message: its command runs as him, as a click in chat does. */
    public boolean press(Person p, int n) {
        List<String> found = buttons(p);
        if (n < 1 || n > found.size()) {
            print(p.getName() + " has no button " + n);
            return false;
        }
        return command(p, found.get(n - 1));
    }

    /** The suggestions for "/label args" (a trailing space asks for the next argument). */
    public List<String> tab(CommandSender sender, String line) {
        String text = line.startsWith("/") ? line.substring(1) : line;
        int space = text.indexOf(' ');
        Cmd cmd = usable(sender, space < 0 ? text : text.substring(0, space));
        if (cmd == null) return List.of();
        String rest = space < 0 ? "" : text.substring(space + 1);
        List<String> args = new ArrayList<>(Arrays.asList(split(rest)));
        if (rest.endsWith(" ")) args.add("");
        CommandSourceStack source = () -> sender;
        return new ArrayList<>(cmd.command().suggest(source, args.toArray(new String[0])));
    }

    // ---- players -----------------------------------------------------------

    /** A player joins (at 0.5 64 0.5 of "world"); one seen before comes back with the same inventory. */
    public Person join(String name, boolean op) {
        Person p = known(name);
        if (p == null) {
            p = new Person(this, name, new Location(world, 0.5, 64, 0.5));
            people.add(p);
        }
        p.op = op;
        p.valid = true;
        print(name + " joined the game");
        return p;
    }

    public void quit(String name) {
        Person p = online(name);
        p.closeInventory();
        p.valid = false;
        print(name + " left the game");
    }

    private Person known(String name) {
        for (Person p : people) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** The online player of that name; fails when there is none. */
    public Person online(String name) {
        Person p = known(name);
        if (p == null || !p.isOnline()) throw new IllegalArgumentException("No player online named " + name);
        return p;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return people.stream().filter(Person::isOnline).toList();
    }

    @Override
    public Player getPlayerExact(String name) {
        Person p = known(name);
        return p != null && p.isOnline() ? p : null;
    }

    @Override
    public Player getPlayer(String name) {
        Player found = getPlayerExact(name);
        if (found != null) return found;
        int delta = Integer.MAX_VALUE;
        for (Player p : getOnlinePlayers()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT)) && p.getName().length() - name.length() < delta) {
                found = p;
                delta = p.getName().length() - name.length();
            }
        }
        return found;
    }

    @Override public OfflinePlayer getOfflinePlayerIfCached(String name) { return known(name); }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Person p = known(name);
        return p != null ? p : offline(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (Person p : people) if (p.getUniqueId().equals(id)) return p;
        return offline(id, null);
    }

    private static OfflinePlayer offline(UUID id, String name) {
        return new OfflinePlayer() {
            @Override public UUID getUniqueId() { return id; }
            @Override public String getName() { return name; }
            @Override public boolean isOnline() { return false; }
        };
    }

    // ---- actions -----------------------------------------------------------

    /** Puts an item in the player's selected hotbar slot. */
    public void hold(Person p, ItemStack item) { p.getInventory().setItemInMainHand(item); }

    /**
     * Places the held block at x y z against a block (the one below when null): BlockPlaceEvent with the
     * block already set; when it stands, one item is used up outside creative.
     */
    public boolean place(Person p, int x, int y, int z, Block against) {
        Overworld.At block = (Overworld.At) world.getBlockAt(x, y, z);
        ItemStack hand = p.getInventory().getItem(p.getInventory().getHeldItemSlot());
        if (hand == null || !hand.getType().isBlock() || !block.getType().isAir()) {
            print(p.getName() + " cannot place " + (hand == null ? "nothing" : hand.getType()) + " at " + x + " " + y + " " + z);
            return false;
        }
        block.setType(hand.getType());
        if (hand.getItemMeta() instanceof BlockStateMeta meta && meta.hasBlockState()) {
            block.spawner().set((Overworld.Spawner) meta.getBlockState());
        }
        BlockPlaceEvent event = new BlockPlaceEvent(block, against != null ? against : block.getRelative(BlockFace.DOWN), hand, p, EquipmentSlot.HAND);
        callEvent(event);
        if (event.isCancelled()) {
            block.setType(Material.AIR);
            print(p.getName() + " did not place " + hand.getType() + " at " + x + " " + y + " " + z + " (cancelled)");
            return false;
        }
        if (p.getGameMode() != GameMode.CREATIVE) {
            ItemStack now = p.getInventory().getItem(p.getInventory().getHeldItemSlot());
            if (now != null) now.setAmount(now.getAmount() - 1);
        }
        print(p.getName() + " placed " + block.getType() + " at " + x + " " + y + " " + z);
        return true;
    }

    /** Breaks the block: BlockBreakEvent; when it stands the block becomes air and its vanilla drop falls. */
    public boolean breakBlock(Person p, int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        Material type = block.getType();
        if (type.isAir()) {
            print(p.getName() + " finds nothing to break at " + x + " " + y + " " + z);
            return false;
        }
        BlockBreakEvent event = new BlockBreakEvent(block, p);
        // The experience is fixed at 29 and set only for spawners. Vanilla gives 15 to 43 at
        // random for a spawner, and the server also fills in experience for other blocks such as
        // ores.
        if (type == Material.SPAWNER) event.setExpToDrop(29);
        callEvent(event);
        if (event.isCancelled()) {
            print(p.getName() + " did not break " + type + " at " + x + " " + y + " " + z + " (cancelled)");
            return false;
        }
        block.setType(Material.AIR);
        // Only stone and grass blocks drop something other than themselves here, whatever the
        // tool. Real drops follow the block's loot table, the tool and enchantments such as silk
        // touch.
        Material drop = type == Material.STONE ? Material.COBBLESTONE : type == Material.GRASS_BLOCK ? Material.DIRT : type;
        if (event.isDropItems() && p.getGameMode() != GameMode.CREATIVE && type != Material.SPAWNER && drop.isItem()) {
            world.dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5), new ItemStack(drop));
        }
        print(p.getName() + " broke " + type + " at " + x + " " + y + " " + z);
        return true;
    }

    /** A main-hand right click on the block; when not cancelled a spawn egg retypes a spawner as vanilla does. */
    public PlayerInteractEvent use(Person p, int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        ItemStack hand = p.getInventory().getItem(p.getInventory().getHeldItemSlot());
        PlayerInteractEvent event = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, hand, block, EquipmentSlot.HAND);
        callEvent(event);
        if (!event.isCancelled() && hand != null && block.getType() == Material.SPAWNER && hand.getType().name().endsWith("_SPAWN_EGG")) {
            ((Overworld.At) block).spawner().spawned = EntityType.valueOf(hand.getType().name().replace("_SPAWN_EGG", ""));
            if (p.getGameMode() != GameMode.CREATIVE) hand.setAmount(hand.getAmount() - 1);
            print(p.getName() + " changed the spawner at " + x + " " + y + " " + z + " with " + hand.getType());
        }
        return event;
    }

    /** A click on a raw slot of the open inventory; when not cancelled the item moves as in vanilla. */
    public InventoryClickEvent click(Person p, int rawSlot, ClickType type) {
        Inv.View view = p.view;
        if (view == null || rawSlot < 0 || rawSlot >= view.top.getSize() + 36) {
            print(p.getName() + " cannot click slot " + rawSlot + (view == null ? ": no inventory open" : ""));
            return null;
        }
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, type);
        callEvent(event);
        if (event.isCancelled() || p.view != view) return event;
        Inventory clicked = event.getClickedInventory();
        int slot = view.convertSlot(rawSlot);
        ItemStack item = clicked.getItem(slot);
        if (type.isShiftClick()) {
            if (item == null) return event;
            Map<Integer, ItemStack> left = (clicked == view.top ? view.getBottomInventory() : view.top).addItem(item.clone());
            clicked.setItem(slot, left.isEmpty() ? null : left.get(0));
        } else {
            clicked.setItem(slot, p.cursor);
            p.cursor = item;
        }
        return event;
    }

    // ---- world -------------------------------------------------------------

    /** Sets a block; a SPAWNER gets the mob (or stays empty with null). */
    public Block setBlock(int x, int y, int z, Material type, EntityType mob) {
        Overworld.At block = (Overworld.At) world.getBlockAt(x, y, z);
        block.setType(type);
        if (type == Material.SPAWNER) block.spawner().spawned = mob;
        return block;
    }

    /** The live state of the spawner at x y z, or null. */
    public Overworld.Spawner spawner(int x, int y, int z) { return ((Overworld.At) world.getBlockAt(x, y, z)).spawner(); }

    public String describeBlock(int x, int y, int z) {
        Overworld.Spawner spawner = spawner(x, y, z);
        return world.getBlockAt(x, y, z).getType() + " at " + x + " " + y + " " + z + (spawner == null ? "" : ": " + spawner);
    }

    /** The spawner at x y z runs one cycle: its spawn count of its mob, each through SpawnerSpawnEvent. */
    public int spawnCycle(int x, int y, int z) {
        Overworld.Spawner state = spawner(x, y, z);
        if (state == null || state.spawned == null) {
            print("No spawner with a mob at " + x + " " + y + " " + z);
            return 0;
        }
        int spawned = 0;
        for (int i = 0; i < state.count; i++) {
            Mob mob = new Mob(this, state.spawned, new Location(world, x + 0.5 + i % 3 - 1, y, z + 0.5 + i / 3 % 3 - 1));
            SpawnerSpawnEvent event = new SpawnerSpawnEvent(mob, state.copy(state.block));
            callEvent(event);
            if (!event.isCancelled()) {
                world.entities.add(mob);
                spawned++;
            }
        }
        print("The spawner at " + x + " " + y + " " + z + " spawned " + spawned + " " + state.spawned);
        return spawned;
    }

    /**
     * An explosion at x y z: EntityExplodeEvent from a TNT entity (BlockExplodeEvent of the block there when
     * byBlock) listing the blocks within the radius; those left in the list become air.
     */
    public List<Block> explode(int x, int y, int z, int radius, boolean byBlock) {
        List<Block> blocks = new ArrayList<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    Block b = world.getBlockAt(x + dx, y + dy, z + dz);
                    // Every non-air block within the sphere is listed. A real explosion casts rays
                    // that blast resistance can stop, so obsidian and bedrock survive there but
                    // not here.
                    if (dx * dx + dy * dy + dz * dz <= radius * radius && !b.getType().isAir()) blocks.add(b);
                }
            }
        }
        Cancellable event;
        if (byBlock) {
            event = new BlockExplodeEvent(world.getBlockAt(x, y, z), blocks);
            callEvent((Event) event);
        } else {
            Entity tnt = world.spawnEntity(new Location(world, x + 0.5, y, z + 0.5), EntityType.TNT);
            event = new EntityExplodeEvent(tnt, tnt.getLocation(), blocks);
            callEvent((Event) event);
            tnt.remove();
        }
        if (event.isCancelled()) blocks = List.of();
        for (Block b : blocks) b.setType(Material.AIR);
        print("The explosion at " + x + " " + y + " " + z + " removed " + blocks.size() + " blocks");
        return blocks;
    }

    /** A piston at x y z extends toward face: BlockPistonExtendEvent for the blocks in front; when it stands they move. */
    public boolean piston(int x, int y, int z, BlockFace face) {
        Block piston = world.getBlockAt(x, y, z);
        if (piston.getType() != Material.PISTON && piston.getType() != Material.STICKY_PISTON) piston.setType(Material.PISTON);
        List<Block> moved = new ArrayList<>();
        // Any non-air block is pushed here, up to the vanilla limit of 12. In vanilla, immovable
        // blocks such as obsidian or bedrock stop the piston.
        for (Block b = piston.getRelative(face); !b.getType().isAir() && moved.size() <= 12; b = b.getRelative(face)) moved.add(b);
        BlockPistonExtendEvent event = new BlockPistonExtendEvent(piston, moved, face);
        if (moved.size() <= 12) callEvent(event);
        if (moved.size() > 12 || event.isCancelled()) {
            print("The piston at " + x + " " + y + " " + z + " did not extend");
            return false;
        }
        for (int i = moved.size() - 1; i >= 0; i--) {
            Overworld.At from = (Overworld.At) moved.get(i);
            Overworld.At to = (Overworld.At) from.getRelative(face);
            to.setType(from.getType());
            if (from.spawner() != null) to.spawner().set(from.spawner());
            from.setType(Material.AIR);
        }
        print("The piston at " + x + " " + y + " " + z + " pushed " + moved.size() + " blocks " + face);
        return true;
    }

    /** The world's entities (players left out) by type and name, with their count. */
    public Map<String, Integer> entities() {
        Map<String, Integer> out = new TreeMap<>();
        for (Entity e : world.entities) {
            String name = e instanceof Mob.Drop d ? " " + d.getName() : e.customName() == null ? "" : " \"" + e.getName() + "\"";
            out.merge(e.getType() + name, 1, Integer::sum);
        }
        return out;
    }

    // ---- ticks -------------------------------------------------------------

    /** Waits (up to 2 s) for pending one-shot async tasks, then runs one tick. */
    public void tick() {
        tasks.awaitAsync(2000);
        tick++;
        tasks.tick();
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    // ---- inventories -------------------------------------------------------

    /** An item as the console prints it: material, amount, name, lore. */
    public static String describe(ItemStack item) {
        StringBuilder out = new StringBuilder(item.getType() + " x" + item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) out.append(" \"").append(Sender.plain(meta.displayName())).append('"');
        if (meta != null && meta.hasLore()) for (Component line : meta.lore()) out.append(" | ").append(Sender.plain(line));
        return out.toString();
    }

    /** An inventory as the console prints it: the title, then each non-empty slot. */
    public static List<String> describe(Inventory inventory, String title) {
        List<String> out = new ArrayList<>(List.of(title));
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item != null) out.add("  " + i + ": " + describe(item));
        }
        return out;
    }

    /** The inventory the player has open, as printed, or null. */
    public List<String> describeOpen(Person p) {
        Inv top = p.openTop();
        return top == null ? null : describe(top, p.getName() + " sees \"" + (top.title == null ? "" : Sender.plain(top.title)) + "\" (" + top.getSize() + " slots)");
    }

    // ---- server ------------------------------------------------------------

    @Override public String getName() { return "Paper (stand-in)"; }
    @Override public String getVersion() { return "1.21.1-standin (MC: 1.21.1)"; }
    @Override public String getMinecraftVersion() { return "1.21.1"; }
    /**
     * This is fixed to false. Paper reads online mode from server.properties.
     */
    @Override public boolean getOnlineMode() { return false; }
    @Override public int getCurrentTick() { return tick; }
    @Override public List<World> getWorlds() { return List.of(world); }
    @Override public World getWorld(UUID id) { return world.getUID().equals(id) ? world : null; }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public ServicesManager getServicesManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return tasks; }
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return tasks; }
    @Override public RegionScheduler getRegionScheduler() { return tasks; }
    @Override public AsyncScheduler getAsyncScheduler() { return tasks.asyncScheduler; }
    @Override public Inventory createInventory(InventoryHolder owner, int size, Component title) { return new Inv(size, owner, title); }

    /** The server console: holds every permission. */
    public static final class ConsoleSender extends Sender implements ConsoleCommandSender {
        ConsoleSender(Host host) {
            super(host);
        }

        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String name) { return true; }
        @Override public Set<PermissionAttachmentInfo> getEffectivePermissions() { return Set.of(); }
    }
}
