// Stand-in for Paper's world "world": blocks kept in a map (a spawner keeps its CreatureSpawner state),
// dropped items and spawned entities kept in a list; every chunk counts as loaded.
package standin;

import java.nio.charset.*;
import java.util.*;
import java.util.concurrent.*;
import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.entity.*;
import org.bukkit.inventory.*;

/**
 * A world held as maps of block types and spawner states keyed by position, plus an entity list,
 * and blocks change without physics.
 */
public final class Overworld implements World {
    final Host host;
    private final String name;
    private final UUID uid;
    private final Map<At, Material> types = new ConcurrentHashMap<>();
    private final Map<At, Spawner> spawners = new ConcurrentHashMap<>();
    final List<Entity> entities = new CopyOnWriteArrayList<>();

    Overworld(Host host, String name) {
        this.host = host;
        this.name = name;
        // Derived from the name, so the same name always yields the same UID, where Paper keeps a
        // stored per-world UID.
        this.uid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    @Override public String getName() { return name; }
    @Override public UUID getUID() { return uid; }
    @Override public Block getBlockAt(int x, int y, int z) { return new At(this, x, y, z); }
    @Override public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }
    /**
     * Every chunk counts as loaded here.
     */
    @Override public boolean isChunkLoaded(int x, int z) { return true; }

    @Override
    public List<Entity> getEntities() {
        List<Entity> all = new java.util.ArrayList<>(entities);
        for (Entity p : host.getOnlinePlayers()) if (p.getWorld() == this) all.add(p);
        return all;
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        Mob mob = new Mob(host, type, location);
        entities.add(mob);
        return mob;
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        Mob.Drop drop = new Mob.Drop(host, location, item.clone());
        entities.add(drop);
        return drop;
    }

    /** A block of this world, compared by place as on Paper. */
    public record At(Overworld world, int x, int y, int z) implements Block {
        @Override public Material getType() { return world.types.getOrDefault(this, Material.AIR); }
        @Override public World getWorld() { return world; }
        @Override public int getX() { return x; }
        @Override public int getY() { return y; }
        @Override public int getZ() { return z; }
        @Override public Location getLocation() { return new Location(world, x, y, z); }
        @Override public Block getRelative(BlockFace f) { return new At(world, x + f.getModX(), y + f.getModY(), z + f.getModZ()); }

        @Override
        public void setType(Material type) {
            if (type.isAir()) world.types.remove(this);
            else world.types.put(this, type);
            if (type != Material.SPAWNER) world.spawners.remove(this);
            else world.spawners.computeIfAbsent(this, Spawner::new);
        }

        @Override
        public BlockState getState(boolean useSnapshot) {
            Spawner live = getType() == Material.SPAWNER ? world.spawners.get(this) : null;
            if (live != null) return useSnapshot ? live.copy(this) : live;
            // Blocks other than spawners get a plain state with no type-specific interface, unlike
            // Paper's typed states such as a chest's.
            return new State(this, getType());
        }

        Spawner spawner() { return world.spawners.get(this); }
    }

    /** A block state; the spawner's live state is the one kept in the world. */
    public static class State implements BlockState {
        final At block;
        final Material type;

        State(At block, Material type) {
            this.block = block;
            this.type = type;
        }

        @Override public Block getBlock() { return block; }

        /**
         * applyPhysics is ignored here, and no neighbour updates happen.
         */
        @Override
        public boolean update(boolean force, boolean applyPhysics) {
            if (block == null || !force && block.getType() != type) return false;
            if (block.getType() != type) block.setType(type);
            return true;
        }
    }

    /** A spawner's state, with vanilla's defaults. */
    public static final class Spawner extends State implements CreatureSpawner {
        public EntityType spawned;
        public int minDelay = 200;
        public int maxDelay = 800;
        public int count = 4;
        public int maxNearby = 6;
        public int playerRange = 16;
        public int spawnRange = 4;

        Spawner(At block) {
            super(block, Material.SPAWNER);
        }

        Spawner copy(At at) {
            Spawner c = new Spawner(at);
            c.set(this);
            return c;
        }

        void set(Spawner o) {
            spawned = o.spawned;
            minDelay = o.minDelay;
            maxDelay = o.maxDelay;
            count = o.count;
            maxNearby = o.maxNearby;
            playerRange = o.playerRange;
            spawnRange = o.spawnRange;
        }

        List<Object> values() { return Arrays.asList(spawned, minDelay, maxDelay, count, maxNearby, playerRange, spawnRange); }

        @Override
        public boolean update(boolean force, boolean applyPhysics) {
            if (!super.update(force, applyPhysics)) return false;
            block.spawner().set(this);
            return true;
        }

        @Override public EntityType getSpawnedType() { return spawned; }
        @Override public void setSpawnedType(EntityType type) { spawned = type; }
        @Override public int getMaxSpawnDelay() { return maxDelay; }
        @Override public int getSpawnCount() { return count; }
        @Override public void setSpawnCount(int value) { count = value; }
        @Override public void setMaxNearbyEntities(int value) { maxNearby = value; }
        @Override public void setRequiredPlayerRange(int value) { playerRange = value; }
        @Override public int getSpawnRange() { return spawnRange; }

        @Override
        public void setMinSpawnDelay(int value) {
            if (value > maxDelay) throw new IllegalArgumentException("Minimum Spawn Delay must be less than or equal to Maximum Spawn Delay");
            minDelay = value;
        }

        @Override
        public void setMaxSpawnDelay(int value) {
            if (value <= 0) throw new IllegalArgumentException("Maximum Spawn Delay must be greater than 0.");
            if (value < minDelay) throw new IllegalArgumentException("Maximum Spawn Delay must be greater than or equal to Minimum Spawn Delay");
            maxDelay = value;
        }

        @Override
        public String toString() {
            return "type=" + spawned + " min-delay=" + minDelay + " max-delay=" + maxDelay + " count=" + count
                    + " max-nearby=" + maxNearby + " player-range=" + playerRange + " spawn-range=" + spawnRange;
        }
    }
}
