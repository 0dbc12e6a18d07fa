// Stand-in for ShadowEconomy (the maker's economy plugin): the API ShadowSpawners' EconomyBridge calls.
package net.lorletix.economy.api;

import java.util.UUID;

/** The methods EconomyBridge calls by reflection, with the same parameter types. */
public interface ShadowEconomyAPI {

    String defaultCurrency();

    double balance(UUID player, String currency);

    boolean has(UUID player, double amount, String currency);

    /** Refused (false) when the amount is above the balance. */
    boolean withdraw(UUID player, double amount, String currency, String reason);

    boolean deposit(UUID player, double amount, String currency, String reason);

    String format(double amount, String currency);

    /** The price of an asset, 0 when unknown. */
    double assetPrice(String assetId);
}
