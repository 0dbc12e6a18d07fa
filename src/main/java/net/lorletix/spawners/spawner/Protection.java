package net.lorletix.spawners.spawner;

import net.lorletix.spawners.SpawnersCore;

import org.bukkit.GameMode;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Decide se un giocatore puo' rompere, piazzare o modificare uno spawner: permessi, regioni,
 * {@code owner-only} e bypass in creativa.
 */
public final class Protection {

    /** Esito del controllo e motivo dell'eventuale rifiuto. */
    public enum Verdict { ALLOWED, REGION, OWNER, PERMISSION }

    private final SpawnersCore core;

    public Protection(SpawnersCore core) {
        this.core = core;
    }

    /**
     * Puo' il giocatore rompere questo spawner? {@code data} puo' essere {@code null}: allora
     * niente controllo sul proprietario.
     */
    public Verdict canBreak(Player player, Block block, SpawnerData data) {
        // A null player (not caused by a player) is always allowed.
        if (player == null) return Verdict.ALLOWED;

        // Senza permesso harvest il rifiuto vale anche per chi ha il bypass.
        if (!player.hasPermission("shadowspawners.harvest")) return Verdict.PERMISSION;

        // Bypass di regione e proprieta': permesso dedicato, o creativa se la configurazione lo consente.
        boolean bypass = player.hasPermission("shadowspawners.bypass.protection")
                || (player.getGameMode() == GameMode.CREATIVE && core.settings().creativeBypassesProtection());
        // The bypass skips both the region check and the owner-only rule.
        if (bypass) return Verdict.ALLOWED;

        // Permesso di costruzione nella regione.
        if (!core.regions().canBuild(player, block.getLocation())) return Verdict.REGION;

        // Regola owner-only.
        if (core.settings().ownerOnly() && data != null && data.owner() != null && !data.ownedBy(player.getUniqueId())) {
            // Unowned spawners and missing data never trigger owner-only.
            return Verdict.OWNER;
        }
        return Verdict.ALLOWED;
    }

    /** Puo' il giocatore piazzare uno spawner in questo blocco? */
    public Verdict canPlace(Player player, Block block) {
        if (player == null) return Verdict.ALLOWED;
        if (!player.hasPermission("shadowspawners.place")) return Verdict.PERMISSION;
        boolean bypass = player.hasPermission("shadowspawners.bypass.protection")
                || (player.getGameMode() == GameMode.CREATIVE && core.settings().creativeBypassesProtection());
        if (bypass) return Verdict.ALLOWED;
        // Placing has no owner check, since the spawner has no data yet.
        return core.regions().canBuild(player, block.getLocation()) ? Verdict.ALLOWED : Verdict.REGION;
    }

    /**
     * Puo' il giocatore modificare uno spawner esistente? Stessi controlli di {@link #canBreak}.
     */
    public Verdict canModify(Player player, Block block, SpawnerData data) {
        return canBreak(player, block, data);
    }

    /** Invia al giocatore il motivo del rifiuto. */
    public void explain(Player player, Verdict verdict) {
        switch (verdict) {
            case REGION -> core.messages().send(player, "protection.region");
            case OWNER -> core.messages().send(player, "protection.owner");
            // A player who has harvest was refused by canPlace, so it names the place node.
            case PERMISSION -> core.messages().send(player, "command.no-permission", "perm",
                    player.hasPermission("shadowspawners.harvest") ? "shadowspawners.place" : "shadowspawners.harvest");
            default -> {
            } // ALLOWED: nessun messaggio
        }
    }
}
