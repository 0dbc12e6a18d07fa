/*
 * Holds the changeable state of one placed spawner around a fixed position. The type, stack and
 * upgrade setters clamp their input, then set the dirty flag only if the value actually changes.
 * The owner and placedAt setters always set it. Fields are volatile and upgrades sit in a
 * concurrent map, so other threads see the latest writes. Callers clear the flag with
 * dirty(false).
 */
package net.lorletix.spawners.spawner;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Dati in memoria di uno spawner piazzato. Il tipo e' un id normalizzato, ad esempio {@code PIG}.
 */
public final class SpawnerData {

    private final BlockPos position;          // Blocco dello spawner, immutabile
    private volatile String type;             // Id tipo normalizzato
    private volatile UUID owner;              // Proprietario, o null
    private volatile int stack;               // Numero impilato (almeno 1)
    private final Map<UpgradeKind, Integer> upgrades = new ConcurrentHashMap<>(); // Livello per tipo di potenziamento
    private volatile long placedAt;           // Millis epoch del piazzamento
    private volatile boolean dirty;           // Cambiato dall'ultimo salvataggio

    public SpawnerData(BlockPos position, String type, UUID owner, int stack, long placedAt) {
        this.position = position;
        this.type = type;
        this.owner = owner;
        // A stack of 0 or -3 becomes 1. Building the object does not mark it dirty.
        this.stack = Math.max(1, stack);
        this.placedAt = placedAt;
    }

    public BlockPos position() { return position; }
    public String type() { return type; }
    /**
     * A null type is ignored. An equal type leaves the dirty flag untouched.
     */
    public void type(String type) { if (type != null && !type.equals(this.type)) { this.type = type; dirty = true; } }
    public UUID owner() { return owner; }
    public void owner(UUID owner) { this.owner = owner; dirty = true; }
    public int stack() { return stack; }
    public void stack(int stack) { int s = Math.max(1, stack); if (s != this.stack) { this.stack = s; dirty = true; } }
    public int upgrade(UpgradeKind kind) { Integer v = upgrades.get(kind); return v == null ? 0 : v; }
    /**
     * Negative levels are stored as 0. Setting 0 on an absent kind is no change, so no entry is
     * added.
     */
    public void upgrade(UpgradeKind kind, int value) { int v = Math.max(0, value); if (v != upgrade(kind)) { upgrades.put(kind, v); dirty = true; } }
    /**
     * This is the live map, and writing to it directly skips the dirty flag.
     */
    public Map<UpgradeKind, Integer> upgrades() { return upgrades; }
    public boolean upgraded() { for (int v : upgrades.values()) if (v > 0) return true; return false; }
    public long placedAt() { return placedAt; }
    public void placedAt(long placedAt) { this.placedAt = placedAt; dirty = true; }
    public boolean dirty() { return dirty; }
    public void dirty(boolean dirty) { this.dirty = dirty; }

    /**
     * A null owner never matches, even when player is null.
     */
    public boolean ownedBy(UUID player) { return owner != null && owner.equals(player); }

    @Override
    public String toString() { return "Spawner{" + type + " x" + stack + " @ " + position.describe() + "}"; }
}
