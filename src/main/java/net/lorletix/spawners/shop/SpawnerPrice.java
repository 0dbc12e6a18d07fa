package net.lorletix.spawners.shop;

/**
 * Una voce del listino, letta da {@code types.<mob>} di spawners.yml.
 *
 * <p>I prezzi sono quelli configurati; per una voce indicizzata ({@code asset}) il prezzo vero lo
 * calcola {@link ShopService#buyPrice} dal prezzo dell'asset in ShadowEconomy.</p>
 *
 * @param currency la valuta della voce, {@code null} per quella del negozio
 * @param permission il permesso richiesto, {@code null} se nessuno
 * @param assetId l'asset di ShadowEconomy, {@code null} se la voce non e' indicizzata
 */
public record SpawnerPrice(String type, double buy, double sell, String currency, String permission, String assetId) {

    /** A zero buy price means the entry is not for sale. */
    public boolean buyable() {
        // load() excludes negative prices, so only 0 marks an entry as not for sale.
        return buy > 0.0D;
    }

    /** A zero sell price means the shop does not buy it back. */
    public boolean sellable() {
        return sell > 0.0D;
    }

    public boolean indexed() {
        // load() turns a blank asset into null, so a blank value means the entry is not indexed.
        return assetId != null;
    }
}
