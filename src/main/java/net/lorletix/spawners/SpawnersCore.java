/*
 * Builds every core subsystem of the spawner plugin and hands each out through an accessor, so
 * other classes reach one another through this object. The constructor creates the scheduler, the
 * logger-backed error reporter, and the config and message services first. It then builds the
 * services and integration bridges, passing each this core. Database, repository, suite bridge and
 * spawn listener start as null and stay null until their setters run, so callers must handle null
 * before then.
 */
package net.lorletix.spawners;

import java.util.logging.Logger;

import net.lorletix.spawners.core.config.ConfigService;
import net.lorletix.spawners.core.diag.ErrorReporter;
import net.lorletix.spawners.core.task.Scheduler;
import net.lorletix.spawners.core.text.MessageService;
import net.lorletix.spawners.core.ui.ConfirmService;
import net.lorletix.spawners.integration.CustomizerBridge;
import net.lorletix.spawners.integration.EconomyBridge;
import net.lorletix.spawners.integration.OptimizerBridge;
import net.lorletix.spawners.integration.RegionBridge;
import net.lorletix.spawners.integration.SuiteBridge;
import net.lorletix.spawners.license.LicenseService;
import net.lorletix.spawners.listener.SpawnListener;
import net.lorletix.spawners.shop.ShopService;
import net.lorletix.spawners.spawner.Protection;
import net.lorletix.spawners.spawner.SpawnerItem;
import net.lorletix.spawners.spawner.SpawnerManager;
import net.lorletix.spawners.spawner.SpawnerService;
import net.lorletix.spawners.spawner.UpgradeService;
import net.lorletix.spawners.spawner.Upgrades;
import net.lorletix.spawners.storage.Database;
import net.lorletix.spawners.storage.SpawnerRepository;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Composition root. Constructs the core subsystems and hands them out through getters;
 * storage, the suite bridge and the spawn listener are set later through their setters.
 */
public final class SpawnersCore {

    private final JavaPlugin plugin;
    private final Logger logger;
    private final Scheduler scheduler;
    private final ErrorReporter errors;
    private final ConfigService configs;
    private final MessageService messages;
    /**
     * Field initializers run before the constructor body, so settings and upgrades already exist
     * when any service below is built with this core.
     */
    private final Settings settings = new Settings();
    private final LicenseService license;
    private final ConfirmService confirmations;
    private final SpawnerManager spawners;
    private final SpawnerService spawnerService;
    private final SpawnerItem items;
    private final Upgrades upgrades = new Upgrades();
    private final UpgradeService upgradeService;
    private final Protection protection;
    private final ShopService shop;
    private final EconomyBridge economy;
    private final RegionBridge regions;
    private final CustomizerBridge customizer;
    private final OptimizerBridge optimizer;
    /**
     * These four are not final: each stays null until its setter is called, and the database
     * setter also replaces the repository.
     */
    private Database database;
    private SpawnerRepository repository;
    private SuiteBridge suite;
    private SpawnListener spawnListener;

    /**
     * Order matters here. The logger is read before the error reporter takes it, and configs exist
     * before messages takes them. Every later service receives this core while it is still being
     * built, so any of them that calls a getter from its own constructor sees null for fields
     * assigned below it.
     */
    public SpawnersCore(JavaPlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.scheduler = new Scheduler(plugin);
        this.errors = new ErrorReporter(logger);
        this.configs = new ConfigService(plugin);
        this.messages = new MessageService(configs);
        this.license = new LicenseService(this);
        this.confirmations = new ConfirmService(this);
        this.spawners = new SpawnerManager(this);
        this.spawnerService = new SpawnerService(this);
        this.items = new SpawnerItem(this, plugin);
        this.upgradeService = new UpgradeService(this);
        this.protection = new Protection(this);
        this.shop = new ShopService(this);
        this.economy = new EconomyBridge(this);
        this.regions = new RegionBridge(this);
        this.customizer = new CustomizerBridge(this);
        this.optimizer = new OptimizerBridge(this);
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    public Logger logger() {
        return logger;
    }

    public Scheduler scheduler() {
        return scheduler;
    }

    public ErrorReporter errors() {
        return errors;
    }

    /** The plugin version from its plugin metadata. */
    public String version() {
        return plugin.getPluginMeta().getVersion();
    }

    public ConfigService configs() {
        return configs;
    }

    public MessageService messages() {
        return messages;
    }

    public Settings settings() {
        return settings;
    }

    public LicenseService license() {
        return license;
    }

    public ConfirmService confirmations() {
        return confirmations;
    }

    public SpawnerManager spawners() {
        return spawners;
    }

    public SpawnerService spawnerService() {
        return spawnerService;
    }

    public SpawnerItem items() {
        return items;
    }

    public Upgrades upgrades() {
        return upgrades;
    }

    public UpgradeService upgradeService() {
        return upgradeService;
    }

    public Protection protection() {
        return protection;
    }

    public ShopService shop() {
        return shop;
    }

    public Database database() {
        return database;
    }

    public SpawnerRepository repository() {
        return repository;
    }

    /**
     * Keeps repository in step with database. A non-null value gets a fresh SpawnerRepository
     * wrapping it, and null clears both, so repository() is null whenever database() is.
     */
    public void database(Database value) {
        this.database = value;
        this.repository = value == null ? null : new SpawnerRepository(value);
    }

    public EconomyBridge economy() {
        return economy;
    }

    public RegionBridge regions() {
        return regions;
    }

    public CustomizerBridge customizer() {
        return customizer;
    }

    public OptimizerBridge optimizer() {
        return optimizer;
    }

    public SuiteBridge suite() {
        return suite;
    }

    /**
     * Plain replacement; passing null clears the bridge.
     */
    public void suite(SuiteBridge value) {
        this.suite = value;
    }

    public SpawnListener spawnListener() {
        return spawnListener;
    }

    /**
     * Plain replacement; passing null clears the listener.
     */
    public void spawnListener(SpawnListener value) {
        this.spawnListener = value;
    }
}
