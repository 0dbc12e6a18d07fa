package net.lorletix.spawners.spawner;

import net.lorletix.spawners.SpawnersCore;
import net.lorletix.spawners.api.event.SpawnerUpgradedEvent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Il compratore.
 *
 * <p>
 * Controlli in ordine: livello successivo, licenza, permessi, blocco reale, poi soldi.
 */
public final class UpgradeService {

    private final SpawnersCore core;

    public UpgradeService(SpawnersCore core) {
        this.core = core;
    }

    //= Stati e prezzi 

    /**
     * Esito di un controllo o di un acquisto.
     */
    public enum Refusal { OK, PREMIUM_ONLY, AT_MAXIMUM, LEVEL_LOCKED, NO_PERMISSION, NO_MONEY, NO_ECONOMY, PAYMENT_FAILED, GONE }

    /**
     * Il prossimo livello acquistabile.
     * <p>
     * {@code null} se la miglioria e' gia' al massimo.
     */
    public UpgradeTier next(SpawnerData data, UpgradeKind kind) {
        return core.upgrades().next(kind, data.upgrade(kind));
    }

    /**
     * The switch has no default, so a new UpgradeKind will not compile until it gets a permission
     * here.
     */
    private boolean mayBuyKind(Player player, UpgradeKind kind) {
        return switch (kind) {
            case SPEED -> player.hasPermission("shadowspawners.upgrade.speed");
            case AMOUNT -> player.hasPermission("shadowspawners.upgrade.amount");
            case RANGE -> player.hasPermission("shadowspawners.upgrade.range");
        };
    }

    /**
     * Verifica se il giocatore puo' comprare il prossimo livello, senza prelevare nulla.
     *
     * <p>
     * Servono sia il permesso globale sia quello della singola miglioria.
     */
    public Refusal canBuy(Player player, SpawnerData data, UpgradeKind kind) {
        UpgradeTier next = next(data, kind);
        if (next == null) return Refusal.AT_MAXIMUM;
        // The order of checks decides which refusal the player sees; e.g. a maxed spawner reports
        // AT_MAXIMUM even without a licence.
        if (!core.license().limits().allowsUpgrades()) return Refusal.PREMIUM_ONLY;
        if (!core.license().limits().allowsUpgradeLevel(next.level())) return Refusal.LEVEL_LOCKED;
        if (!player.hasPermission("shadowspawners.upgrade")) return Refusal.NO_PERMISSION;
        if (!mayBuyKind(player, kind)) return Refusal.NO_PERMISSION;
        // Il blocco o il dato non esistono piu'
        if (!core.spawnerService().reallyASpawner(data.position().block())) return Refusal.GONE;
        // The block may still be a spawner while its data has been replaced or removed; both cases
        // count as GONE.
        if (!core.spawners().isLive(data)) return Refusal.GONE;
        // Free tiers skip the economy, so they can be bought even with no economy hooked in.
        if (next.free()) return Refusal.OK; // gratis: nessuna economia necessaria
        if (!core.economy().available()) return Refusal.NO_ECONOMY;
        if (!core.economy().has(player, next.cost(), next.currency())) return Refusal.NO_MONEY;
        return Refusal.OK;
    }

    /**
     * Compra il prossimo livello: ripete i controlli di {@link #canBuy}, preleva il costo, scrive il livello,
     * lo applica al blocco e lancia {@link SpawnerUpgradedEvent}.
     */
    public Refusal buy(Player player, SpawnerData data, UpgradeKind kind) {
        Refusal gate = canBuy(player, data, kind);
        if (gate != Refusal.OK) return gate;
        // The tier is read again after canBuy so that the level written is the one that was
        // checked.
        UpgradeTier next = next(data, kind);
        if (next == null) return Refusal.AT_MAXIMUM;
        if (!next.free()) {
            // Money is withdrawn before the level is written, so a failed payment leaves the
            // spawner unchanged.
            if (!core.economy().withdraw(player, next.cost(), next.currency())) return Refusal.PAYMENT_FAILED;
        }
        // The level is saved and marked dirty before apply, so it stays even if the write to the
        // block fails.
        data.upgrade(kind, next.level());
        core.spawners().markDirty(data);
        core.spawnerService().apply(data);
        // The event fires after the change, with the cost even for free tiers (zero or below).
        Bukkit.getPluginManager().callEvent(new SpawnerUpgradedEvent( data.position(), data.type(), player, kind, next.level(),
                next.cost(), next.currency()));
        return Refusal.OK;
    }

    //--- Testi ------------------------------------------------------

    /**
     * La chiave corta della ragione, es.
     * {@code upgrade.reason.ok}, {@code upgrade.reason.at-maximum}.
     */
    public String shortReasonKey(Refusal refusal) {
        // The switch has no default, so a new Refusal needs a key here and in refusalKey.
        String slug = switch (refusal) {
            case OK -> "ok";
            case PREMIUM_ONLY -> "premium-only";
            case AT_MAXIMUM -> "at-maximum";
            case LEVEL_LOCKED -> "level-locked";
            case NO_PERMISSION -> "no-permission";
            case NO_MONEY -> "no-money";
            case NO_ECONOMY -> "no-economy";
            case PAYMENT_FAILED -> "payment-failed";
            case GONE -> "gone";
        };
        return "upgrade.reason." + slug;
    }

    /** La chiave del messaggio da mostrare per un refusal. */
    public String refusalKey(Refusal refusal) {
        return switch (refusal) {
            case OK -> "upgrade.bought";
            case PREMIUM_ONLY -> "upgrade.premium-only";
            case AT_MAXIMUM -> "upgrade.at-maximum";
            case LEVEL_LOCKED -> "upgrade.level-locked";
            case NO_PERMISSION -> "upgrade.no-permission";
            case NO_MONEY -> "upgrade.no-money";
            case NO_ECONOMY -> "upgrade.no-economy";
            case PAYMENT_FAILED -> "upgrade.payment-failed";
            case GONE -> "upgrade.gone";
        };
    }

}
