package net.lorletix.spawners.spawner;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Coordinate di un blocco: world + x/y/z interi.
 *
 * <p>Chiave delle mappe (immutabile). Tiene solo l'UUID del mondo, non l'istanza {@link World}.</p>
 */
public record BlockPos(UUID world, int x, int y, int z) {

    /**
     * Block coordinates come straight from the block, so two lookups of the same block always give
     * equal keys.
     */
    public static BlockPos of(Block block) {
        return new BlockPos(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ());
    }

    public static BlockPos of(Location location) {
        // getBlockX/Y/Z floor the double coordinates, so -0.5 maps to block -1, not 0; the world
        // must be non-null here.
        return new BlockPos(location.getWorld().getUID(), location.getBlockX(), location.getBlockY(),
                location.getBlockZ());
    }

    /** Mondo Bukkit, oppure {@code null} se non esiste. */
    public World bukkitWorld() {
        return Bukkit.getWorld(world);
    }

    /** Centro del blocco come {@link Location}, con offset +0.5 su x e z. */
    public Location location() {
        World w = bukkitWorld();
        // Null when the world is unloaded or gone; callers must check before teleporting or
        // spawning.
        return w == null ? null : new Location(w, x + 0.5D, y, z + 0.5D);
    }

    /** Angolo del blocco come {@link Location} (senza offset +0.5). */
    public Location corner() {
        World w = bukkitWorld();
        return w == null ? null : new Location(w, x, y, z);
    }

    public Block block() {
        World w = bukkitWorld();
        return w == null ? null : w.getBlockAt(x, y, z);
    }

    /**
     * Controllo senza eccezioni: {@code true} solo se il mondo esiste E il chunk e' caricato.
     */
    public boolean loaded() {
        try {
            World w = bukkitWorld();
            // Chunk coordinates are block coordinates shifted right by 4, which floors negatives
            // too: x = -1 gives chunk -1.
            return w != null && w.isChunkLoaded(x >> 4, z >> 4);
        } catch (Throwable t) {
            // Any failure counts as not loaded, so callers never see an exception from this check.
            return false; // Thread sbagliato
        }
    }

    /** Breve descrizione del posto per messaggi / log (world + x y z). */
    public String describe() {
        World w = bukkitWorld();
        // Falls back to the UUID text so log lines stay useful after the world is unloaded.
        String name = w == null ? world.toString() : w.getName();
        return name + " " + x + " " + y + " " + z;
    }
}
