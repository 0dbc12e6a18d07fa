package net.lorletix.spawners.core.ui;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.kyori.adventure.text.Component;
import net.lorletix.spawners.SpawnersCore;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Conferme in chat per operazioni sensibili. Ogni richiesta appartiene a un solo
 * giocatore e scade automaticamente.
 */
public final class ConfirmService {
    /**
     * expiresAt is an epoch-millisecond deadline; an entry is dropped once the current time
     * reaches it.
     */
    private record Pending(
            UUID player,
            Runnable onConfirm,
            Runnable onCancel,
            long expiresAt
    ) {
    }

    private final SpawnersCore core;
    /**
     * Concurrent because answers and new requests may arrive from different threads while a purge
     * iterates the values.
     */
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    private final AtomicLong sequence = new AtomicLong();
    private Duration timeout = Duration.ofSeconds(30);

    public ConfirmService(SpawnersCore core) {
        this.core = core;
    }

    public void timeout(Duration value) {
        // Zero, negative or null durations are ignored and the previous timeout stays, 30 seconds
        // by default.
        if (value != null && !value.isZero() && !value.isNegative()) {
            this.timeout = value;
        }
    }

    /**
     * Mostra la richiesta di conferma con i pulsanti cliccabili. Una nuova richiesta
     * sostituisce quella ancora in attesa dello stesso giocatore, e a rispondere deve
     * essere la stessa persona che l'ha ricevuta.
     */
    public void ask(Player player, String questionKey, Runnable onConfirm, Object... placeholders) {
        ask(player, questionKey, onConfirm, null, placeholders);
    }

    public void ask(Player player, String questionKey, Runnable onConfirm,
                    Runnable onCancel, Object... placeholders) {
        purgeExpired();
        // At most one pending request per player: a new ask drops any older one, so its buttons
        // then report expiry.
        pending.values().removeIf(entry -> entry.player().equals(player.getUniqueId()));
        // Identificativo breve: contatore in base 36 seguito da un suffisso preso
        // dall'orologio; basta che resti unico finche' la richiesta e' in attesa.
        String token = Long.toString(sequence.incrementAndGet(), 36)
                + Long.toString(System.nanoTime() % 1296, 36);
        pending.put(token, new Pending(player.getUniqueId(), onConfirm, onCancel,
                System.currentTimeMillis() + timeout.toMillis()));
        core.messages().send(player, questionKey, placeholders);
        player.sendMessage(buttons(player, token));
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.5F, 1.6F);
    }

    /** Pulsanti di conferma e annullamento per il token indicato. */
    private Component buttons(Player viewer, String token) {
        // The cancel button reuses the token with an annulla- prefix, which answer strips off.
        return ChatButtons.pair(core, viewer, "/sspconfirm " + token, "/sspconfirm annulla-" + token);
    }

    public void answer(Player player, String rawToken) {
        purgeExpired();
        // A token is never itself prefixed annulla-, since it only holds base-36 digits and
        // possibly a minus sign.
        boolean cancelled = rawToken.startsWith("annulla-");
        String token = cancelled ? rawToken.substring("annulla-".length()) : rawToken;
        // The entry is removed before the owner check, so a click by someone else also discards
        // the owner's request.
        Pending entry = pending.remove(token);
        if (entry == null || !entry.player().equals(player.getUniqueId())) {
            core.messages().send(player, "confirm.expired");
            return;
        }
        if (cancelled) {
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.5F, 0.8F);
            core.messages().send(player, "confirm.cancelled");
            if (entry.onCancel() != null) {
                // Callbacks run through the entity scheduler bound to the player, not directly in
                // the command thread.
                core.scheduler().entity(player, entry.onCancel());
            }
        } else {
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.6F, 1.4F);
            core.scheduler().entity(player, entry.onConfirm());
        }
    }

    /** Elimina le richieste in attesa del giocatore. */
    public void clear(UUID player) {
        pending.values().removeIf(entry -> entry.player().equals(player));
    }

    private void purgeExpired() {
        long now = System.currentTimeMillis();
        // Expired entries are only removed on ask and answer; pendingCount may include expired
        // ones in between.
        pending.values().removeIf(entry -> entry.expiresAt() <= now);
    }

    /** Quante conferme sono in attesa. */
    public int pendingCount() {
        return pending.size();
    }
}
