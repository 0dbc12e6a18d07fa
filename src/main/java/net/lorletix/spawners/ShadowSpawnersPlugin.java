/*
 * Starts and stops the spawners plugin on a Paper server, driving the shared SpawnersCore through
 * a fixed order of steps. onEnable loads config and messages, starts the licence, then opens the
 * database; if that throws, it disables the plugin and stops. It then loads content and spawners
 * and registers listeners, commands, the API service, optional integrations and background tasks.
 * reloadEverything repeats the file-driven steps without touching storage or listener
 * registration, and the licence calls it on upgrade. onDisable stops scheduling, writes pending
 * spawners and closes the database.
 */
package net.lorletix.spawners;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.lorletix.spawners.api.ShadowSpawnersAPI;
import net.lorletix.spawners.api.SpawnersProvider;
import net.lorletix.spawners.command.SpawnersCommand;
import net.lorletix.spawners.core.config.ConfigFile;
import net.lorletix.spawners.core.gui.MenuManager;
import net.lorletix.spawners.core.ui.ConfirmCommand;
import net.lorletix.spawners.integration.RivalPlugins;
import net.lorletix.spawners.integration.SuiteBridge;
import net.lorletix.spawners.license.License;
import net.lorletix.spawners.license.LicenseService;
import net.lorletix.spawners.license.Limits;
import net.lorletix.spawners.listener.InteractListener;
import net.lorletix.spawners.listener.MiningListener;
import net.lorletix.spawners.listener.PlacementListener;
import net.lorletix.spawners.listener.SpawnListener;
import net.lorletix.spawners.listener.WorldListener;
import net.lorletix.spawners.metrics.MetricsService;
import net.lorletix.spawners.storage.Database;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point.
 *
 * <p>Integrations are optional and isolated: a failing one does not stop the
 * plugin from starting.</p>
 */
public final class ShadowSpawnersPlugin extends JavaPlugin {

    private SpawnersCore core;
    /**
     * Null when neither stack multiplication nor custom mobs were on at startup. startTasks,
     * reloadEverything and onDisable all branch on this.
     */
    private SpawnListener spawnListener;
    /**
     * Stays null if onEnable returned early at the database step, which is why onDisable checks
     * it.
     */
    private MetricsService metrics;

    @Override
    public void onEnable() {
        long start = System.currentTimeMillis();

        core = new SpawnersCore(this);
        // Configs must be loaded before settings and messages read them. Their problems are logged
        // straight away, before any later step can fail.
        core.configs().load();
        reportConfigProblems();

        ConfigFile config = core.configs().main();
        core.settings().load(config, core.configs().spawners());
        core.messages().load();

        // Licence first: the storage backend depends on its limits.
        core.license().onUpgrade(this::reloadEverything);
        // The upgrade callback is registered before start, so it is already in place whenever
        // starting the licence leads to an upgrade.
        core.license().start();

        // === Storage ===

        try {
            // If this throws, the plugin disables itself and returns before any listener, command,
            // service or task exists. onDisable flushes and closes only when core.database() is
            // non-null.
            core.database(new Database(this, config, core.license().limits().mysql()));
        } catch (Exception ex) {
            getLogger().severe("Non si e' potuto aprire il database: " + ex.getMessage());
            getLogger().severe("ShadowSpawners non si avvia. Non e' stato scritto niente, e i tuoi spawner sono dove erano.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // Upgrades and shop are loaded only after storage is open. The confirmation timeout is
        // pushed from settings every time content is loaded.
        core.upgrades().load(config);
        core.shop().load(config, core.configs().spawners());
        core.confirmations().timeout(core.settings().confirmTimeout());
        // Collects the upgrade, shop and config problem lists into one warning block headed by
        // their total count.
        reportContentProblems();

        // Spawners are loaded before any listener is registered, so the first handled events
        // already see the stored spawners.
        core.spawners().load();
        // === Listeners ===

        registerListeners();

        SpawnersCommand main = new SpawnersCommand(core);
        ConfirmCommand confirm = new ConfirmCommand(core, core.confirmations());
        // The handler runs when Paper fires the COMMANDS lifecycle event, not at this line. Both
        // command objects are created once here and reused by it.
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            Commands commands = event.registrar();
            // register returns the labels actually obtained; aliases taken by
            // other plugins are reported.
            Set<String> taken = commands.register(main.name(), main.descriptionText(), main.aliases(), main);
            reportLabels(main, taken);
            // The confirm command is registered without aliases, and the labels it obtains are not
            // checked.
            commands.register(confirm.name(), confirm.descriptionText(), List.of(), confirm);
        });

        // === API ===

        ShadowSpawnersAPI api = new SpawnersProvider(core);
        // Other plugins obtain the API through Bukkit's services manager; onDisable removes it
        // again with unregisterAll.
        Bukkit.getServicesManager().register(ShadowSpawnersAPI.class, api, this, ServicePriority.Normal);

        // === Optional integrations ===

        try {
            // All detections and the bridge share one try, so a throw from any step skips every
            // step after it, and core.suite() can stay null. Catching Throwable also covers
            // linkage errors such as NoClassDefFoundError, which are Errors rather than
            // Exceptions.
            core.economy().detect();
            core.regions().detect();
            core.customizer().detect();
            core.optimizer().detect();

            SuiteBridge bridge = new SuiteBridge(core);
            // The bridge is stored in core before it is enabled, and registered as a listener so
            // it receives events.
            core.suite(bridge);
            Bukkit.getPluginManager().registerEvents(bridge, this);
            bridge.enable();
        } catch (Throwable ex) {
            getLogger().warning("Un'integrazione facoltativa non si e' avviata: " + ex);
        }

        RivalPlugins.warnIfAny(getLogger());

        // === Background ===

        startTasks();

        metrics = new MetricsService(core);
        metrics.start();

        banner(System.currentTimeMillis() - start);

        // Detect economy and regions again shortly after startup, for plugins
        // that come up later than us.

        String before = integrationLine();
        // The delay is 40 ticks, about two seconds at the normal 20 ticks per second. The new
        // status is logged only if it differs from the snapshot taken just before scheduling.
        core.scheduler().globalLater(() -> {
            core.economy().detect();
            core.regions().detect();
            String now = integrationLine();
            if (!now.equals(before)) {
                getLogger().info("Integrazioni: " + now);
            }
        }, 40L);
    }

    /**
     * Silent when the list is empty. Otherwise logs a header with the count, then one indented
     * warning per problem.
     */
    private void reportConfigProblems() {
        List<String> problems = core.configs().problems();
        if (problems.isEmpty()) {
            return;
        }
        getLogger().warning("Problemi di configurazione (" + problems.size() + "):");
        for (String problem : problems) {
            getLogger().warning("  " + problem);
        }
    }

    private void reportContentProblems() {
        List<String> problems = new ArrayList<>();
        problems.addAll(core.upgrades().problems());
        problems.addAll(core.shop().problems());
        problems.addAll(core.configs().problems());
        if (problems.isEmpty()) {
            return;
        }
        getLogger().warning("Problemi nei file (" + problems.size() + "):");
        for (String problem : problems) {
            getLogger().warning("  " + problem);
        }
    }

    // === Listeners ===

    private void registerListeners() {
        PluginManager manager = Bukkit.getPluginManager();

        // The menu listener is registered no matter what the settings say.
        manager.registerEvents(new MenuManager(), this);

        // Harvest switched off: the break event is not even listened to.
        if (core.settings().miningEnabled()) {
            manager.registerEvents(new MiningListener(core), this);
        } else {
            getLogger().info("Raccolta spenta da config: l'evento di rottura non viene nemmeno ascoltato.");
        }

        manager.registerEvents(new PlacementListener(core), this);
        manager.registerEvents(new InteractListener(core), this);

        // Protections are only listened to if they are switched on.
        if (core.settings().protectFromExplosions() || core.settings().protectFromPistons()) {
            // One listener serves both protections, so it is registered when either flag is on.
            manager.registerEvents(new WorldListener(core), this);
        }

        // The spawn listener exists only if stack multiplication or custom mobs
        // are switched on.
        if (core.settings().stackedSpawnMultiplier() || core.settings().customizerEnabled()) {
            // Kept in a field as well as in core, so startTasks can drive its tick and onDisable
            // can clear it.
            spawnListener = new SpawnListener(core);
            core.spawnListener(spawnListener);
            manager.registerEvents(spawnListener, this);
        }
    }

    // === Background ===

    private void startTasks() {
        if (spawnListener != null) {
            // Scheduled only when the spawn listener exists. It starts after 20 ticks and then
            // runs every tick, and exceptions are reported through core.errors() instead of
            // escaping the task.
            core.scheduler().globalTimer(() -> {
                try {
                    spawnListener.tick();
                } catch (Exception ex) {
                    core.errors().report(ex, "cicli extra degli stack");
                }
            }, 20L, 1L);
        }

        // Periodic flush of the spawners.
        long flush = core.settings().flushIntervalMillis();
        // The same settings interval, at least 5000 ms, is passed as both the delay and the
        // period.
        core.scheduler().asyncTimer(() -> {
            try {
                core.spawners().flush();
            } catch (Exception ex) {
                core.errors().report(ex, "salvataggio periodico");
            }
        }, flush, flush);
    }

    // === Startup ===

    private void reportLabels(SpawnersCommand command, Set<String> taken) {
        // Splits the command's aliases by whether register obtained them. The first obtained alias
        // becomes the label used in messages, with the main name as fallback. Example: aliases [a,
        // b] and taken {a} give won [a], lost [b], label a, and an info line. A taken set with
        // neither alias gives the main name as label and a warning.
        List<String> won = new ArrayList<>();
        List<String> lost = new ArrayList<>();
        for (String alias : command.aliases()) {
            if (taken.contains(alias)) {
                won.add(alias);
            } else {
                lost.add(alias);
            }
        }

        String label = won.isEmpty() ? command.name() : won.get(0);
        core.messages().label(label);
        // The suffix counts only obtained aliases beyond the label: three obtained give (+2
        // alias).
        getLogger().info("Comando: /" + label
                + (won.size() > 1 ? " (+" + (won.size() - 1) + " alias)" : ""));

        if (lost.isEmpty()) {
            return;
        }

        String text = "Alias gia' presi da un altro plugin: /" + String.join(", /", lost)
                + ". Su questo server usa /" + label + ", oppure /" + command.name()
                + ": quelli rispondono sempre.";

        if (won.isEmpty()) {
            // No alias was obtained: only the main name is left, so warn.
            getLogger().warning(text);
        } else {
            // At least one alias works: informational only.
            getLogger().info(text);
        }
    }

    /**
     * One-line status summary compared before and after the delayed re-detection. The suite part
     * reads assente while no bridge exists.
     */
    private String integrationLine() {
        return "Economia=" + core.economy().status()
                + " | Regioni=" + core.regions().status()
                + " | Customizer=" + core.customizer().status()
                + " | Optimizer=" + core.optimizer().status()
                + " | Control=" + (core.suite() == null ? "assente" : core.suite().status());
    }

    /**
     * Re-reads the files and re-applies settings, content and integration detection.
     *
     * <p>SpawnListener is only registered at startup: if stack multiplication or
     * custom mobs are turned on by a reload, a restart is needed.</p>
     */
    public void reloadEverything() {
        // Repeats the enable sequence from config loading through integration detection. It does
        // not reopen storage, reload spawners, re-register listeners or commands, or recreate the
        // suite bridge. The mining, world-protection and spawn listener choices made at startup
        // therefore stay as they were.
        core.configs().load();
        reportConfigProblems();
        ConfigFile config = core.configs().main();
        core.settings().load(config, core.configs().spawners());
        core.messages().load();
        core.upgrades().load(config);
        core.shop().load(config, core.configs().spawners());
        core.confirmations().timeout(core.settings().confirmTimeout());
        reportContentProblems();
        core.economy().detect();
        core.regions().detect();
        core.customizer().detect();
        core.optimizer().detect();

        // Turned on now, but the listener was not registered at startup.
        if (spawnListener == null && (core.settings().stackedSpawnMultiplier() || core.settings().customizerEnabled())) {
            getLogger().warning("La moltiplicazione degli stack (o i mob personalizzati) sono stati accesi "
                    + "adesso, ma il loro ascoltatore non era stato registrato all'avvio. "
                    + "Riavvia il server perche' abbiano effetto.");
        }
    }

    // === Shutdown ===

    @Override
    public void onDisable() {
        // core is assigned at the very start of onEnable, so null here means onEnable never ran.
        if (core == null) {
            return;
        }
        // Removes every service this plugin registered, including the API.
        Bukkit.getServicesManager().unregisterAll(this);

        if (core.suite() != null) {
            core.suite().disable();
        }
        if (metrics != null) {
            metrics.stop();
        }
        if (spawnListener != null) {
            spawnListener.clear();
        }

        // We stop scheduling before the final flush: no background write must be able
        // to insert itself between the last save and the closing of the database.
        core.scheduler().cancelAll();

        // Without a database there is nothing to flush or close. close still runs when the flush
        // throws, because the catch only logs.
        if (core.database() != null) {
            try {
                // flush returns how many spawners it wrote, and zero is not logged.
                int written = core.spawners().flush();
                if (written > 0) {
                    getLogger().info("Salvati " + written + " spawner in chiusura.");
                }
            } catch (Exception ex) {
                getLogger().severe("Non si e' potuto salvare in chiusura: " + ex.getMessage());
            }
            core.database().close();
        }

        getLogger().info("ShadowSpawners fermato correttamente.");
    }

    // === Banner ===

    private String licenceLine() {
        // describe() tells the licence details; tier() is the tier actually applied.
        // The free caps follow the tier, not describe().
        LicenseService service = core.license();
        License license = service.license();

        // As a switch expression without a default, it must list every Tier constant, so adding a
        // tier needs a label here.
        String tier = switch (service.tier()) {
            case CREATOR -> "creatore";
            case PREMIUM -> "Premium";
            case FREE    -> "GRATUITA";
        };

        // A missing licence or the FREE tier both print the free caps, even if details exist.
        if (license == null || service.tier() == LicenseService.Tier.FREE) {
            return tier + " - max " + Limits.FREE.maxSpawnersPerPlayer()
                    + " spawner a testa, niente stack ne' potenziamenti";
        }
        // A non-FREE tier with a licence object appends describe(), giving for example Premium
        // followed by the description text.
        return tier + " - " + license.describe();
    }

    /**
     * Reads state from across core, so it runs only after storage, shop, integrations and messages
     * are set up. The database call relies on onEnable having returned earlier when storage failed
     * to open.
     */
    private void banner(long elapsed) {
        getLogger().info("+-- ShadowSpawners " + getPluginMeta().getVersion() + " ----------------");
        getLogger().info("|  Server     " + Bukkit.getMinecraftVersion()
                + " | Java " + System.getProperty("java.version")
                + " | Folia: " + (core.scheduler().isFolia() ? "si" : "no"));
        getLogger().info("|  Licenza    " + licenceLine());
        getLogger().info("|  Storage    " + core.database().description());
        getLogger().info("|  Spawner    " + core.spawners().size() + " registrati");
        getLogger().info("|  Negozio    " + (core.shop().open() ? "aperto" : "chiuso")
                + " | " + core.shop().size() + " tipi a listino");
        // Shows the limit after the licence applies effectiveStackLimit to the configured
        // maxStack, not the raw setting.
        getLogger().info("|  Stack      " + (core.settings().stackingEnabled()
                ? "fino a " + core.license().limits().effectiveStackLimit(core.settings().maxStack())
                : "spento"));
        getLogger().info("|  Economia   " + core.economy().status());
        getLogger().info("|  Regioni    " + core.regions().status());
        getLogger().info("|  Customizer " + core.customizer().status());
        getLogger().info("|  Optimizer  " + core.optimizer().status());
        getLogger().info("|  Suite      " + (core.suite() == null ? "assente" : core.suite().status()));
        getLogger().info("|  Lingue     " + core.messages().languages().size()
                + " | predefinita " + core.messages().defaultLocale());
        getLogger().info("|  Avvio      " + elapsed + " ms");
        getLogger().info("+-------------------------------------------------");
    }

    // === Access ===

    public SpawnersCore core() {
        return core;
    }
}
