package net.lorletix.spawners.spawner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.spawners.SpawnersCore;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Tutte le interazioni col blocco vivo: leggerlo, scrivergli il tipo e i
 * numeri dell'upgrade, consegnare o far cadere gli oggetti.
 */
public final class SpawnerService {

    private final SpawnersCore core;

    /** Spawner con un'operazione in corso. */
    private final Set<BlockPos> busy = ConcurrentHashMap.newKeySet();

    public SpawnerService(SpawnersCore core) {
        this.core = core;
    }

    /**
     * Returns false when another operation already holds this position, so the caller must back
     * off and must not call unlock for it.
     */
    public boolean lock(BlockPos pos) { return busy.add(pos); }

    /**
     * Must be called by whoever got true from lock, typically in a finally block, or the position
     * stays busy for good.
     */
    public void unlock(BlockPos pos) { busy.remove(pos); }

    /**
     * Vero se il materiale del blocco e' davvero quello di uno spawner.
     */
    public boolean reallyASpawner(Block block) {
        return block != null && block.getType() == Material.SPAWNER;
    }

    /**
     * Legge il tipo di mob dal blocco vivo, senza passare dal TileState in cache.
     *
     * <p>
     * Restituisce il nome dell'EntityType, o {@code null} se il blocco non e' uno spawner o non ha un tipo leggibile.
     */
    public String typeOfBlock(Block block) {
        if (!reallyASpawner(block)) return null;
        try {
            // getState(false) reads the live tile instead of a snapshot; any failure while reading
            // counts as "no readable type".
            if (!(block.getState(false) instanceof CreatureSpawner cs)) return null;
            EntityType live = cs.getSpawnedType();
            return live == null ? null : live.name();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Aggancia il dato a uno spawner gia' presente nel mondo.
     * <p>
     * Se il dato esiste gia' si restituisce quello; altrimenti il tipo viene preso da {@link #typeOfBlock}, cioe' dal blocco stesso.
     */
    public SpawnerData adoptExisting(Block block) {
        // Only a real spawner block gets data; a stale position returns null and registers
        // nothing.
        if (!reallyASpawner(block)) return null; // il blocco non c'e' davvero: niente dati
        BlockPos pos = BlockPos.of(block);
        SpawnerData existing = core.spawners().at(pos);
        if (existing != null) return existing;
        String type = typeOfBlock(block);
        // Without a readable mob type nothing is registered, so a later call can try again.
        if (type == null) return null;
        // Niente owner e stack da 1
        SpawnerData data = new SpawnerData(pos, type, null, 1, System.currentTimeMillis());
        core.spawners().register(data);
        return data;
    }

    /**
     * Registra il dato di uno spawner appena piazzato e ci scrive dentro il tipo e i numeri.
     */
    public SpawnerData adoptPlaced(Block block, String type, UUID owner, int stack) {
        BlockPos pos = BlockPos.of(block);
        // Stack is clamped to at least 1, so zero or negative input still registers one spawner.
        SpawnerData data = new SpawnerData(pos, type, owner, Math.max(1, stack), System.currentTimeMillis());
        core.spawners().register(data);
        // The data is registered before apply, so the entry exists even when the block write fails
        // or the block is already gone.
        apply(data);
        return data;
    }

    /**
     * Scrive sul tile entity tipo e valori calcolati dai livelli del dato.
     *
     * <p>
     * Si parte sempre dai default del config ({@code base-values}), poi ogni livello raggiunto sovrascrive i valori che definisce.
     */
    public void apply(SpawnerData data) {
        Block block = data.position().block();
        if (!reallyASpawner(block)) return; // niente da scrivere senza un blocco
        try {
            if (!(block.getState(false) instanceof CreatureSpawner cs)) return;
            EntityType vanilla = SpawnerType.vanilla(data.type());
            // Custom types have no vanilla EntityType, so the tile gets the base mob from
            // customizer, falling back to zombie.
            if (vanilla == null) vanilla = customBase(data.type());
            if (vanilla != null) cs.setSpawnedType(vanilla);
            Upgrades up = core.upgrades();
            int minDelay = up.defaultMinDelay();
            int maxDelay = up.defaultMaxDelay();
            int amount = up.defaultSpawnCount();
            int maxNearby = up.defaultMaxNearby();
            int range = up.defaultRange();
            // Each kind's tiers are applied in ascending level order and any tier may set any
            // value, so the highest reached tier of the last kind that sets a value wins.
            for (UpgradeKind kind : UpgradeKind.values()) {
                for (UpgradeTier tier : up.upTo(kind, data.upgrade(kind))) {
                    if (tier.minDelay() != null) minDelay = tier.minDelay();
                    if (tier.maxDelay() != null) maxDelay = tier.maxDelay();
                    if (tier.spawnCount() != null) amount = tier.spawnCount();
                    if (tier.maxNearby() != null) maxNearby = tier.maxNearby();
                    if (tier.range() != null) range = tier.range();
                }
            }
            // Tiers of different kinds can raise the minimum past the maximum; e.g. min 400 from
            // SPEED with default max 300 gives max 400.
            if (maxDelay < minDelay) maxDelay = minDelay; // il ritardo massimo non puo' stare sotto il minimo
            // The tile refuses a minimum above its current maximum, so then the maximum goes first.
            if (minDelay > cs.getMaxSpawnDelay()) cs.setMaxSpawnDelay(maxDelay);
            cs.setMinSpawnDelay(minDelay);
            cs.setMaxSpawnDelay(maxDelay);
            cs.setSpawnCount(amount);
            cs.setMaxNearbyEntities(maxNearby);
            cs.setRequiredPlayerRange(range);
            // Force is true so the state is written even if the block type changed; physics is
            // false so neighbours are not updated.
            cs.update(true, false);
        } catch (Exception e) {
            // Failures are reported, not thrown, so a caller such as buy still finishes after the
            // level has been saved.
            core.errors().report(e, "scrittura dei valori nello spawner " + data.position().describe());
        }
    }

    /**
     * Il mob base di un id modellato, per scrivere un entity type valido sul tile.
     *
     * <p>
     * Se il customizer non ne indica uno valido si usa lo zombie.
     */
    private EntityType customBase(String type) {
        String baseKey = core.customizer().baseMobOf(SpawnerType.customId(type));
        EntityType resolved = baseKey == null ? null : SpawnerType.entityType(baseKey);
        return resolved == null ? EntityType.ZOMBIE : resolved;
    }

    /** Pile di oggetti per {@code amount} spawner, al massimo 64 oggetti per pila. */
    public List<ItemStack> itemsFor(String type, int amount) {
        List<ItemStack> out = new ArrayList<>();
        amount = Math.max(0, amount);
        if (amount == 0) return out;
        // Items are grouped: e.g. 1000 spawners gives per = 4 and 250 items, so the list has
        // stacks of 64, 64, 64 and 58.
        int per = perItemFor(amount);
        // Solo oggetti pieni; il resto va in oggetti piu' piccoli, cosi' non si danno spawner in piu'
        int items = amount / per;
        while (items > 0) {
            int take = Math.min(64, items);
            out.add(core.items().create(type, take, per));
            items -= take;
        }
        if (amount % per > 0) out.addAll(itemsFor(type, amount % per));
        return out;
    }

    /**
     * La quantita' di spawner per oggetto.
     *
     * <p>
     * Si parte da 1 e si moltiplica per 4 finche' la quantita' divisa non scende a 576 o meno.
     */
    public static int perItemFor(int amount) {
        int per = 1;
        while (amount / per > 576) per *= 4;
        return per;
    }

    /**
     * Consegna gli oggetti al giocatore; quello che non entra cade a terra in {@code fallback}, o sulla posizione del giocatore.
     *
     * <p>
     * Senza giocatore cade tutto a terra.
     */
    public void give(Player player, Collection<ItemStack> items, Location fallback) {
        if (items.isEmpty()) return;
        if (player == null) { // nessuno a cui dare l'oggetto
            dropAll(items, fallback);
            return;
        }
        // addItem returns only what did not fit, so only that part is dropped.
        Map<Integer, ItemStack> leftover = player.getInventory().addItem(items.toArray(new ItemStack[0]));
        if (leftover.isEmpty()) return;
        Location where = fallback != null ? fallback : player.getLocation();
        dropAll(leftover.values(), where);
    }

    private void dropAll(Collection<ItemStack> items, Location where) {
        // With no usable world the items are dropped silently and are lost.
        if (where == null || where.getWorld() == null) return;
        for (ItemStack item : items) {
            // Null or empty stacks are skipped so nothing empty is dropped into the world.
            if (item == null || item.getAmount() <= 0) continue;
            where.getWorld().dropItemNaturally(where, item);
        }
    }

    /**
     * Il livello di Tocco di velluto dell'attrezzo, {@code 0} se assente o illeggibile.
     */
    public int silkLevel(ItemStack tool) {
        if (tool == null || tool.getType().isAir()) return 0;
        try {
            return tool.getEnchantmentLevel(Enchantment.SILK_TOUCH);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Scala {@code amount} oggetti dallo stack nella mano indicata.
     *
     * <p>
     * Con {@code skipCreative} i giocatori in creativa non perdono nulla.
     */
    public void consumeFromHand(Player player, EquipmentSlot hand, int amount, boolean skipCreative) {
        if (player == null || amount <= 0) return;
        if (skipCreative && player.getGameMode() == GameMode.CREATIVE) return;
        EquipmentSlot slot = hand == null ? EquipmentSlot.HAND : hand;
        ItemStack inHand = player.getInventory().getItem(slot);
        if (inHand == null || inHand.getType().isAir()) return;
        int left = inHand.getAmount() - amount;
        // Asking for more than the stack holds clears the slot instead of going negative.
        if (left <= 0) player.getInventory().setItem(slot, null);
        else {
            inHand.setAmount(left);
            player.getInventory().setItem(slot, inHand);
        }
    }

}
