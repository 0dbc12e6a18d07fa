package net.lorletix.spawners.spawner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.lorletix.spawners.SpawnersCore;
import net.lorletix.spawners.storage.SpawnerRepository;

/**
 * Tiene in memoria gli spawner per posizione, con un indice per proprietario e un contatore
 * per tipo, e salva modifiche e cancellazioni in batch sul repository.
 */
public final class SpawnerManager {

    private final SpawnersCore core;

    private final Map<BlockPos, SpawnerData> byPosition = new ConcurrentHashMap<>();
    private final Map<UUID, Set<BlockPos>> byOwner = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> byType = new ConcurrentHashMap<>();
    private final Map<BlockPos, SpawnerData> pending = new ConcurrentHashMap<>();
    private final Set<BlockPos> pendingDeletes = ConcurrentHashMap.newKeySet();

    public SpawnerManager(SpawnersCore core) {
        this.core = core;
    }

    private SpawnerRepository repository() {
        return core.repository();
    }

    /** Carica tutti gli spawner dal repository e ricostruisce gli indici. */
    public void load() {
        byPosition.clear();
        byOwner.clear();
        byType.clear();
        pending.clear();
        for (SpawnerData data : repository().loadAll()) {
            // Loading only indexes, so nothing loaded is queued to be saved again.
            index(data);
        }
        core.logger().info("Caricati " + byPosition.size() + " spawner da " + core.database().description() + ".");
    }

    /** Aggiunge uno spawner agli indici senza segnarlo da salvare. */
    private void index(SpawnerData data) {
        byPosition.put(data.position(), data);
        if (data.owner() != null) {
            // Owner sets are concurrent so they can be read while other threads change them.
            byOwner.computeIfAbsent(data.owner(), u -> ConcurrentHashMap.newKeySet()).add(data.position());
        }
        // Counters hold stack sums, not block counts.
        counter(data.type()).addAndGet(data.stack());
    }

    private AtomicInteger counter(String type) {
        return byType.computeIfAbsent(type, t -> new AtomicInteger());
    }

    // --- lettura -----------------------------------------------------------

    public SpawnerData at(BlockPos position) {
        return byPosition.get(position);
    }

    public boolean known(BlockPos position) {
        return byPosition.containsKey(position);
    }

    public int size() {
        return byPosition.size();
    }

    /** Spawner totali del proprietario, sommando gli {@code stack}. */
    public int ownedCount(UUID owner) {
        Set<BlockPos> spots = byOwner.get(owner);
        if (spots == null) return 0;
        int total = 0;
        for (BlockPos p : spots) {
            SpawnerData d = byPosition.get(p);
            if (d != null) total += d.stack();
        }
        return total;
    }

    /** Numero di blocchi spawner del proprietario. */
    public int ownedBlocks(UUID owner) {
        Set<BlockPos> spots = byOwner.get(owner);
        return spots == null ? 0 : spots.size();
    }

    /**
     * Spawner del {@code owner}, dal piazzamento piu' recente. Mai null.
     */
    public List<SpawnerData> ownedBy(UUID owner) {
        Set<BlockPos> spots = byOwner.get(owner);
        if (spots == null || spots.isEmpty()) return List.of();
        List<SpawnerData> out = new ArrayList<>(spots.size());
        for (BlockPos p : spots) {
            SpawnerData d = byPosition.get(p);
            if (d != null) out.add(d);
        }
        out.sort((a, b) -> Long.compare(b.placedAt(), a.placedAt()));
        return out;
    }

    /** Spawner del tipo indicato, sommando gli {@code stack}. */
    public int countOfType(String type) {
        AtomicInteger c = byType.get(type);
        // The counter can go below zero only through bad bookkeeping; readers clamp it to 0.
        return c == null ? 0 : Math.max(0, c.get());
    }

    /** Copia di {@code type -> count} per ogni tipo con almeno uno spawner. */
    public Map<String, Integer> countsByType() {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (Map.Entry<String, AtomicInteger> e : byType.entrySet()) {
            int n = e.getValue().get();
            // Types whose counters dropped to 0 remain in byType but are left out of this copy.
            if (n > 0) out.put(e.getKey(), n);
        }
        return out;
    }

    // --- registrazione / rimozione -----------------------------------------

    /** Registra uno spawner, sostituendo quello nella stessa posizione, e lo segna da salvare. */
    public void register(SpawnerData data) {
        SpawnerData previous = byPosition.put(data.position(), data);
        if (previous != null) {
            // The previous spawner's stack is subtracted first so the type counter never counts a
            // replaced spawner twice.
            counter(previous.type()).addAndGet(-previous.stack());
            // Same owner keeps its entry; the position is re-added below anyway, and the set
            // ignores duplicates.
            if (previous.owner() != null && !previous.owner().equals(data.owner())) {
                Set<BlockPos> s = byOwner.get(previous.owner());
                if (s != null) s.remove(previous.position());
            }
        }
        if (data.owner() != null) {
            byOwner.computeIfAbsent(data.owner(), u -> ConcurrentHashMap.newKeySet()).add(data.position());
        }
        counter(data.type()).addAndGet(data.stack());
        markDirty(data);
    }

    /** Rimuove lo spawner dalla memoria e ne pianifica la cancellazione asincrona. */
    public void unregister(BlockPos position) {
        SpawnerData data = byPosition.remove(position);
        // Drops a queued save so a later flush cannot recreate a deleted row.
        pending.remove(position);
        if (data == null) return;
        counter(data.type()).addAndGet(-data.stack());
        if (data.owner() != null) {
            Set<BlockPos> s = byOwner.get(data.owner());
            if (s != null) {
                s.remove(position);
                // Empty owner sets are removed so the owner map does not keep entries for players
                // with no spawners.
                if (s.isEmpty()) byOwner.remove(data.owner());
            }
        }
        pendingDeletes.add(position);
        // The delete runs off the main thread; on failure drainDeletes queues the positions again
        // for the next flush.
        core.scheduler().async(this::drainDeletes);
    }

    // --- modifiche (aggiornano contatori / indici) -------------------------

    /**
     * Cambia il tipo di uno spawner aggiornando i contatori e lo segna da salvare.
     * No-op se {@code newType} e' null o identico.
     */
    public void changeType(SpawnerData data, String newType) {
        if (newType == null || newType.equals(data.type())) return;
        // Old counter decremented before the type changes, since data.type() must still return the
        // old id.
        counter(data.type()).addAndGet(-data.stack());
        data.type(newType);
        counter(newType).addAndGet(data.stack());
        markDirty(data);
    }

    /**
     * Cambia lo {@code stack} (almeno 1) aggiornando il contatore. No-op se invariato.
     */
    public void changeStack(SpawnerData data, int newStack) {
        int s = Math.max(1, newStack);
        int delta = s - data.stack();
        if (delta == 0) return;
        data.stack(s);
        // The counter moves by the difference: stack 3 to 5 adds 2.
        counter(data.type()).addAndGet(delta);
        markDirty(data);
    }

    // --- salvataggio -------------------------------------------------------

    /** Segna uno spawner per il prossimo flush. No-op se non e' quello registrato nella sua posizione. */
    public void markDirty(SpawnerData data) {
        if (data == null) return;
        // Ignora dati non piu' registrati.
        if (byPosition.get(data.position()) != data) return;
        data.dirty(true);
        pending.put(data.position(), data);
    }

    /** Vero se questo oggetto e' ancora quello registrato nella sua posizione. */
    public boolean isLive(SpawnerData data) {
        return data != null && byPosition.get(data.position()) == data;
    }

    /**
     * Esegue le cancellazioni in attesa e salva gli spawner modificati. Se il salvataggio fallisce
     * il batch torna in coda.
     *
     * @return numero di spawner salvati
     */
    public int flush() {
        // Deletes run before saves so a queued delete cannot run after a save for the same
        // position.
        drainDeletes();
        if (pending.isEmpty()) return 0;
        List<SpawnerData> batch = new ArrayList<>(pending.values());
        // Only the copied entries leave the queue before saving, so concurrent markDirty calls land
        // in the next batch.
        for (SpawnerData d : batch) pending.remove(d.position(), d);
        if (!repository().saveAll(batch)) {
            // Only spawners still registered go back in the queue, so a removed one cannot recreate
            // its deleted row.
            for (SpawnerData d : batch) markDirty(d);
            return 0;
        }
        // Dirty flags are cleared only after a successful save; a spawner removed during the save
        // gets its delete again, since the save may have run after it.
        for (SpawnerData d : batch) {
            d.dirty(false);
            if (!known(d.position())) pendingDeletes.add(d.position());
        }
        return batch.size();
    }

    /** Salvataggi e cancellazioni in attesa. */
    public int pendingCount() {
        return pending.size() + pendingDeletes.size();
    }

    /** Cancella in batch le posizioni in attesa; se fallisce le rimette in coda. */
    private void drainDeletes() {
        if (pendingDeletes.isEmpty()) return;
        List<BlockPos> batch = new ArrayList<>(pendingDeletes);
        // Only the copied positions are removed, so entries added during the call stay queued.
        pendingDeletes.removeAll(batch);
        if (!repository().deleteAll(batch)) {
            pendingDeletes.addAll(batch);
        }
    }

    /** Rimuove molte posizioni dalla memoria e pianifica una sola cancellazione asincrona. */
    public void unregisterAll(Collection<BlockPos> positions) {
        List<BlockPos> toDelete = new ArrayList<>(positions.size());
        for (BlockPos p : positions) {
            SpawnerData data = byPosition.remove(p);
            pending.remove(p);
            if (data == null) continue;
            counter(data.type()).addAndGet(-data.stack());
            if (data.owner() != null) {
                Set<BlockPos> s = byOwner.get(data.owner());
                if (s != null) {
                    s.remove(p);
                    if (s.isEmpty()) byOwner.remove(data.owner());
                }
            }
            toDelete.add(p);
        }
        if (!toDelete.isEmpty()) {
            pendingDeletes.addAll(toDelete);
            // One asynchronous task for the whole batch instead of one per position.
            core.scheduler().async(this::drainDeletes);
        }
    }
}
