/*
 * Wraps an optional economy plugin's API for balances, payments, price formatting and asset
 * prices. detect attaches it, reads the default currency and sets the status line. While nothing
 * is attached, the other methods fall back: balance and asset prices are 0, has is false, and
 * format prints the plain number. Every currency name passes through resolveCurrency before a
 * call. A withdrawal or deposit of zero or less succeeds without touching the API, and a real
 * payment without the economy logs complainOnce's warning.
 */
package net.lorletix.spawners.integration;

import java.util.Locale;
import java.util.UUID;

import net.lorletix.spawners.SpawnersCore;
import net.lorletix.spawners.core.text.NumberUtil;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Soft bridge to {@code ShadowEconomy}, called by reflection through
 * {@link SuiteApi}. Without it, paid features stay off.
 */
public final class EconomyBridge {

    /**
     * Fully qualified API class name passed to SuiteApi.attach.
     */
    private static final String API = "net.lorletix.economy.api.ShadowEconomyAPI";

    /** The reason passed along with every withdrawal and deposit. */
    private static final String REASON = "ShadowSpawners";

    // Parameter type lists for the reflective calls.
    private static final Class<?>[] UUID_STRING =
        {UUID.class, String.class};
    /**
     * Matches withdraw and deposit: player id, amount, currency, then REASON.
     */
    private static final Class<?>[] UUID_DOUBLE_STRING_STRING =
        {UUID.class, double.class, String.class, String.class};
    private static final Class<?>[] DOUBLE_STRING =
        {double.class, String.class};
    private static final Class<?>[] STRING_ONLY =
        {String.class};
    private static final Class<?>[] NONE = {};

    private final SpawnersCore core;

    /**
     * Null when the economy is disabled in config or not found.
     */
    private SuiteApi api;

    /** Resolved once in detect(). */
    private String defaultCurrency = "";
    /**
     * Set by detect to the disabled text, the absent text, or the plugin name with the API
     * version.
     */
    private String status = "assente";

    /** Warn once that the economy is missing, not once per payment. */
    private boolean warned;

    public EconomyBridge(final SpawnersCore core) {
        this.core = core;
    }

    public void detect() {
        if (!core.settings().economyEnabled()) {
            api = null;
            status = "spenta da config";
            return;
        }

        api = SuiteApi.attach("ShadowEconomy", API, core.logger());
        if (api == null) {
            status = "assente";
            return;
        }

        // The log prints "?" when the API gives a blank default currency.
        defaultCurrency = api.asString("defaultCurrency", NONE);
        status = "ShadowEconomy " + api.version();
        core.logger().info("Economia: collegata a ShadowEconomy (valuta predefinita: "
            + (defaultCurrency.isEmpty() ? "?" : defaultCurrency) + ").");
    }

    public boolean available() {
        return api != null;
    }

    public String status() {
        return status;
    }

    public String defaultCurrency() {
        return defaultCurrency;
    }

    /**
     * The currency to use for a configured value: blank, "money" and "default"
     * mean the default currency, anything else is used trimmed.
     */
    public String resolveCurrency(final String configured) {
        // For example, "  Money " trims to "Money" and lowercases to "money", so it resolves to
        // the default currency. " gems " returns "gems", keeping its case.
        if (configured == null || configured.isBlank()) {
            return defaultCurrency;
        }
        String trimmed = configured.trim();

        String normalized = trimmed.toLowerCase(Locale.ROOT);
        if (normalized.equals("money") || normalized.equals("default")) {
            return defaultCurrency;
        }
        return trimmed;
    }

    public double balance(final OfflinePlayer player, final String currency) {
        if (api == null || player == null) {
            return 0.0;
        }
        return api.asDouble("balance",
            UUID_STRING, player.getUniqueId(), resolveCurrency(currency));
    }

    public boolean has(final Player player, final double amount, final String currency) {
        if (api == null || player == null) {
            return false;
        }
        // Reached only with an API and a player; a non-positive amount is then covered without
        // asking.
        if (amount <= 0.0) {
            return true;
        }
        return api.asBool("has",
            new Class<?>[]{UUID.class, double.class, String.class},
            player.getUniqueId(), amount, resolveCurrency(currency));
    }

    public boolean withdraw(final Player player, final double amount, final String currency) {
        // A non-positive amount returns true even with a null player or no economy. A null player
        // with a positive amount returns false. Both cases return before the API check, so the
        // warning is logged only for real payments.
        if (player == null || amount <= 0.0) {
            return amount <= 0.0;
        }
        if (api == null) {
            complainOnce();
            return false;
        }
        return api.asBool("withdraw",
            UUID_DOUBLE_STRING_STRING,
            player.getUniqueId(), amount, resolveCurrency(currency), REASON);
    }

    public boolean deposit(final Player player, final double amount, final String currency) {
        // Same rules as withdraw: non-positive amounts succeed, a null player fails, and no
        // economy warns once and fails.
        if (player == null || amount <= 0.0) {
            return amount <= 0.0;
        }
        if (api == null) {
            complainOnce();
            return false;
        }
        return api.asBool("deposit",
            UUID_DOUBLE_STRING_STRING,
            player.getUniqueId(), amount, resolveCurrency(currency), REASON);
    }

    public String format(final double amount, final String currency) {
        if (api == null) {
            return NumberUtil.plain(amount);
        }
        String formatted = api.asString("format",
            DOUBLE_STRING, amount, resolveCurrency(currency));
        // A blank answer from the API falls back to the plain number.
        return formatted.isEmpty() ? NumberUtil.plain(amount) : formatted;
    }

    /**
     * The price ShadowEconomy knows for an asset.
     *
     * @return the price, or 0 without the economy or a usable id
     */
    public double assetPrice(final String assetId) {
        if (api == null || assetId == null || assetId.isBlank()) {
            return 0.0;
        }
        // The id is trimmed before the lookup.
        return api.asDouble("assetPrice", STRING_ONLY, assetId.trim());
    }

    /**
     * Logs at most once per bridge instance, however many payments fail for lack of an economy.
     */
    private void complainOnce() {
        if (warned) {
            return;
        }
        warned = true;
        core.logger().warning("Serviva l'economia e non c'e' ShadowEconomy installato: "
            + "il negozio degli spawner e i potenziamenti a pagamento restano spenti. "
            + "Tutto il resto del plugin funziona.");
    }
}
