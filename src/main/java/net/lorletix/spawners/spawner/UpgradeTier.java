package net.lorletix.spawners.spawner;

/**
 * Un livello di miglioria.
 *
 * @param level      numero del livello
 * @param cost       prezzo, {@code 0} = gratis
 * @param currency   moneta, non usata se gratis
 * @param minDelay   ticks, null se questo livello non lo cambia
 * @param maxDelay   ticks, null se questo livello non lo cambia
 * @param spawnCount null se questo livello non lo cambia
 * @param maxNearby  null se questo livello non lo cambia
 * @param range      null se questo livello non lo cambia
 */
public record UpgradeTier(int level, double cost, String currency,
                          Integer minDelay, Integer maxDelay,
                          Integer spawnCount, Integer maxNearby,
                          Integer range) {

    /** Se questo livello tocca i valori di velocita'. */
    public boolean changesSpeed() { return minDelay != null || maxDelay != null; }

    /**
     * Tiers that change spawn count or nearby cap.
     */
    public boolean changesAmount() { return spawnCount != null || maxNearby != null; }

    /**
     * Tiers that change the player range.
     */
    public boolean changesRange() { return range != null; }

    /** Gratis quando il costo non e' positivo. */
    public boolean free() { return cost <= 0; }

}
