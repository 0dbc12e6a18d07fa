package net.lorletix.spawners.shop;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorletix.spawners.SpawnersCore;
import net.lorletix.spawners.api.event.SpawnerTradedEvent;
import net.lorletix.spawners.core.config.ConfigFile;
import net.lorletix.spawners.spawner.BlockPos;
import net.lorletix.spawners.spawner.SpawnerType;
import net.lorletix.spawners.storage.SpawnerRepository;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Il negozio degli spawner: listino, prezzi, acquisti e vendite.
 *
 * <p>Costruito prima del ponte con l'economia: l'economia si interroga solo nei metodi, mai qui.</p>
 */
public final class ShopService {

    /** Esito di un acquisto; i controlli vanno nell'ordine dei valori. */
    public enum Refusal { OK, CLOSED, NOT_FOR_SALE, NO_PERMISSION, TOO_MANY, NO_MONEY, PAYMENT_FAILED }

    private final SpawnersCore core;

    private boolean enabled = true;
    private String currency = "money";
    private int maxPerPurchase = 64;
    /** Replaced whole on each load, so readers off the main thread never see half a listino. */
    private volatile Map<String, SpawnerPrice> prices = Map.of();
    private volatile List<SpawnerPrice> catalogue = List.of();
    private final List<String> problems = new ArrayList<>();

    public ShopService(SpawnersCore core) {
        this.core = core;
    }

    /**
     * Legge la sezione {@code shop} di config.yml e il listino da {@code types.<mob>} di
     * spawners.yml, nell'ordine del file.
     */
    public void load(ConfigFile main, ConfigFile spawners) {
        // problems is cleared and refilled on each load, so it lists only the latest file's
        // issues.
        problems.clear();
        enabled = main.getBool("shop.enabled", true);
        currency = main.getString("shop.currency", "money");
        // At least 1 and at most 2304 per purchase.
        maxPerPurchase = main.getInt("shop.max-per-purchase", 64, 1, 2304);

        Map<String, SpawnerPrice> read = new LinkedHashMap<>();
        ConfigurationSection types = spawners == null ? null : spawners.section("types");
        if (types != null) {
            for (String key : types.getKeys(false)) {
                ConfigurationSection node = types.getConfigurationSection(key);
                // Types without any shop field (e.g. only harvest-chance) are not listed.
                if (node == null || !(node.contains("buy") || node.contains("sell") || node.contains("asset"))) {
                    continue;
                }
                // When two keys normalise to the same type, the later one wins but keeps the first
                // one's place in the order.
                String type = SpawnerType.normalize(key);
                if (type == null) {
                    problems.add("types." + key + ": mob sconosciuto, escluso dal negozio");
                    continue;
                }
                // A missing buy or sell reads as 0, which lists the entry but makes it not for
                // sale or not bought back.
                double buy = node.getDouble("buy", 0.0D);
                double sell = node.getDouble("sell", 0.0D);
                if (buy < 0.0D || sell < 0.0D) {
                    problems.add("types." + key + ": prezzo negativo, escluso dal negozio");
                    continue;
                }
                read.put(type, new SpawnerPrice(type, buy, sell, blankToNull(node.getString("currency")),
                        blankToNull(node.getString("permission")), blankToNull(node.getString("asset"))));
            }
        }
        // Both collections are swapped in whole. The catalogue keeps file order; the lookup map
        // does not need to.
        prices = Map.copyOf(read);
        catalogue = List.copyOf(read.values());
    }

    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    // === State ===

    public boolean enabledInConfig() {
        return enabled;
    }

    /** Aperto: acceso da config e con l'economia collegata. */
    public boolean open() {
        // The economy is checked on every call, so the shop opens and closes with it.
        return enabled && core.economy().available();
    }

    public int size() {
        return catalogue.size();
    }

    public List<SpawnerPrice> catalogue() {
        return catalogue;
    }

    /** La voce di un tipo normalizzato, {@code null} se non e' a listino. */
    public SpawnerPrice priceOf(String type) {
        return type == null ? null : prices.get(type);
    }

    public int maxPerPurchase() {
        return maxPerPurchase;
    }

    public List<String> problems() {
        // Returns the live list, which the next load clears.
        return problems;
    }

    // === Prices ===

    /**
     * Il prezzo d'acquisto; per una voce indicizzata quello dell'asset, se la licenza ammette i
     * prezzi dinamici. Se l'economia non da' un prezzo per l'asset vale quello configurato, cosi'
     * uno spawner non va mai via gratis.
     */
    public double buyPrice(SpawnerPrice price) {
        // Without dynamic pricing in the licence limits, an indexed entry sells at its configured
        // price.
        if (!price.indexed() || !core.license().limits().dynamicPricing()) return price.buy();
        double asset = core.economy().assetPrice(price.assetId());
        return asset > 0.0D ? asset : price.buy();
    }

    /** Il prezzo di vendita; per una voce indicizzata tiene il rapporto configurato fra vendita e acquisto. */
    public double sellPrice(SpawnerPrice price) {
        // Example: buy 100, sell 40 and the asset at 150 give 60. A zero buy price skips the ratio
        // to avoid dividing by zero.
        if (!price.indexed() || !core.license().limits().dynamicPricing() || price.buy() <= 0.0D) return price.sell();
        return buyPrice(price) * price.sell() / price.buy();
    }

    /** La valuta della voce, altrimenti quella del negozio. */
    public String currencyOf(SpawnerPrice price) {
        return price.currency() != null ? price.currency() : currency;
    }

    // === Trades ===

    /**
     * Compra {@code amount} spawner: preleva il totale, consegna gli oggetti (quello che non entra
     * cade ai piedi), registra lo scambio e lancia {@link SpawnerTradedEvent}.
     */
    public Refusal buy(Player player, SpawnerPrice price, int amount) {
        // Checks run in the order of Refusal, so the first one that fails is the one reported.
        if (!open()) return Refusal.CLOSED;
        if (!price.buyable()) return Refusal.NOT_FOR_SALE;
        if (price.permission() != null && !player.hasPermission(price.permission())) return Refusal.NO_PERMISSION;
        if (amount > maxPerPurchase) return Refusal.TOO_MANY;
        String money = currencyOf(price);
        // The unit price is read once, so the whole lot is charged at the same price.
        double total = buyPrice(price) * amount;
        // has() passing does not guarantee withdraw(); a later failure there is reported as
        // PAYMENT_FAILED.
        if (!core.economy().has(player, total, money)) return Refusal.NO_MONEY;
        // Money first: a failed payment gives nothing.
        if (!core.economy().withdraw(player, total, money)) return Refusal.PAYMENT_FAILED;
        core.spawnerService().give(player, core.spawnerService().itemsFor(price.type(), amount), player.getLocation());
        traded(player, price.type(), true, amount, total, money);
        return Refusal.OK;
    }

    /**
     * Vende dall'oggetto in mano solo oggetti interi (uno che tiene N spawner conta N), fino a
     * {@code wanted}. Paga prima di togliere gli oggetti.
     *
     * @return gli spawner venduti, 0 se la mano non tiene piu' quel tipo o il pagamento fallisce
     */
    public int sellHeld(Player player, int wanted, String type) {
        SpawnerPrice price = priceOf(type);
        if (!open() || price == null || !price.sellable()) return 0;
        ItemStack hand = player.getInventory().getItemInMainHand();
        // The held item may no longer be the type the sale was chosen for.
        if (!type.equals(core.items().typeOf(hand))) return 0;
        int per = core.items().perItem(hand);
        // Only whole items sell: with per 2, wanted 5 and a hand of 3, 2 items go and 4 are sold.
        // A wanted below per sells nothing.
        int items = Math.min(hand.getAmount(), wanted / per);
        if (items <= 0) return 0;
        int sold = items * per;
        String money = currencyOf(price);
        double total = sellPrice(price) * sold;
        // A failed deposit returns before the hand is touched, so no items are lost.
        if (!core.economy().deposit(player, total, money)) return 0;
        hand.setAmount(hand.getAmount() - items);
        // A stack emptied by the sale clears the main hand.
        player.getInventory().setItemInMainHand(hand.getAmount() > 0 ? hand : null);
        traded(player, type, false, sold, total, money);
        return sold;
    }

    private void traded(Player player, String type, boolean buying, int amount, double total, String money) {
        // Player purchases count as bought, sales back to the shop as sold.
        SpawnerRepository repository = core.repository();
        if (repository != null) {
            // The repository write goes off the calling thread. The event below fires on the
            // caller's thread, at the player's location.
            core.scheduler().async(() -> repository.recordTrade(type, buying ? 0 : amount, buying ? amount : 0));
        }
        Bukkit.getPluginManager().callEvent(new SpawnerTradedEvent(BlockPos.of(player.getLocation()), type, player,
                buying, amount, total, money));
    }

    /** La chiave del messaggio di un esito. */
    public String refusalKey(Refusal refusal) {
        // The switch is exhaustive, so a new Refusal value needs a message key here before it
        // compiles.
        return switch (refusal) {
            case OK -> "shop.bought";
            case CLOSED -> "shop.closed";
            case NOT_FOR_SALE -> "shop.not-for-sale";
            case NO_PERMISSION -> "shop.no-permission";
            case TOO_MANY -> "shop.too-many";
            case NO_MONEY -> "shop.no-money";
            case PAYMENT_FAILED -> "shop.payment-failed";
        };
    }
}
