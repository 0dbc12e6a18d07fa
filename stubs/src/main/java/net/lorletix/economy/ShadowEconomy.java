// Stand-in for ShadowEconomy (the maker's economy plugin): balances per player and currency in
// memory, starting balances from config.yml and asset prices from assets.yml in its data folder,
// and /eco balance|give|take for the console.
package net.lorletix.economy;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.lorletix.economy.api.ShadowEconomyAPI;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class ShadowEconomy extends JavaPlugin implements ShadowEconomyAPI {

    private final Map<String, Double> balances = new HashMap<>();
    private final Map<String, Double> starting = new HashMap<>();
    private final Map<String, Double> assets = new HashMap<>();
    private String defaultCurrency = "money";

    @Override
    public void onEnable() {
        YamlConfiguration config = read("config.yml",
                "# Valuta predefinita e saldo iniziale di ogni giocatore, per valuta\n"
                + "default-currency: money\nstarting-balance:\n  money: 0.0\n");
        defaultCurrency = currency(config.getString("default-currency", "money"));
        var start = config.getConfigurationSection("starting-balance");
        if (start != null) {
            for (String key : start.getKeys(false)) starting.put(currency(key), start.getDouble(key));
        }
        YamlConfiguration prices = read("assets.yml", "# Prezzo di ogni asset\nspawner_blaze: 5000.0\n");
        for (String key : prices.getKeys(false)) assets.put(key, prices.getDouble(key));

        Bukkit.getServicesManager().register(ShadowEconomyAPI.class, this, this, ServicePriority.Normal);
        BasicCommand eco = (source, args) -> eco(source.getSender(), args);
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS,
                event -> event.registrar().register("eco", "Saldi di ShadowEconomy", List.of(), eco));
        getLogger().info("Economia pronta: valuta predefinita " + defaultCurrency + ", " + assets.size() + " asset.");
    }

    /** Reads a file of the data folder, writing it with its plain defaults when missing. */
    private YamlConfiguration read(String name, String defaults) {
        File file = new File(getDataFolder(), name);
        try {
            if (!file.exists()) {
                getDataFolder().mkdirs();
                Files.writeString(file.toPath(), defaults);
            }
        } catch (IOException ex) {
            getLogger().warning("Non si e' potuto scrivere " + name + ": " + ex.getMessage());
        }
        return YamlConfiguration.loadConfiguration(file);
    }

    // === Command ===

    private void eco(CommandSender sender, String[] args) {
        if (!sender.hasPermission("shadoweconomy.admin")) {
            sender.sendMessage("Non hai il permesso.");
            return;
        }
        String verb = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
        boolean balance = verb.equals("balance");
        if (!(balance || verb.equals("give") || verb.equals("take")) || args.length < (balance ? 2 : 3)) {
            sender.sendMessage("Uso: /eco balance <giocatore> [valuta] | /eco give|take <giocatore> <importo> [valuta]");
            return;
        }
        UUID id = Bukkit.getOfflinePlayer(args[1]).getUniqueId();
        int at = balance ? 2 : 3;
        String currency = args.length > at ? args[at] : null;
        boolean ok = true;
        if (!balance) {
            double amount;
            try {
                amount = Double.parseDouble(args[2]);
            } catch (NumberFormatException ex) {
                sender.sendMessage("Importo non valido: " + args[2]);
                return;
            }
            ok = verb.equals("give") ? deposit(id, amount, currency, "eco") : withdraw(id, amount, currency, "eco");
        }
        sender.sendMessage((ok ? "" : "Operazione rifiutata. ") + "Saldo di " + args[1] + ": "
                + format(balance(id, currency), currency));
    }

    // === API ===

    private String currency(String currency) {
        return currency == null || currency.isBlank() ? defaultCurrency : currency.trim().toLowerCase(Locale.ROOT);
    }

    @Override
    public String defaultCurrency() {
        return defaultCurrency;
    }

    @Override
    public synchronized double balance(UUID player, String currency) {
        String c = currency(currency);
        return balances.getOrDefault(player + ":" + c, starting.getOrDefault(c, 0.0D));
    }

    @Override
    public boolean has(UUID player, double amount, String currency) {
        return balance(player, currency) >= amount;
    }

    @Override
    public synchronized boolean withdraw(UUID player, double amount, String currency, String reason) {
        double balance = balance(player, currency);
        if (amount < 0.0D || amount > balance) return false;
        balances.put(player + ":" + currency(currency), balance - amount);
        return true;
    }

    @Override
    public synchronized boolean deposit(UUID player, double amount, String currency, String reason) {
        if (amount < 0.0D) return false;
        balances.put(player + ":" + currency(currency), balance(player, currency) + amount);
        return true;
    }

    @Override
    public String format(double amount, String currency) {
        return String.format(Locale.ROOT, "%.2f %s", amount, currency(currency));
    }

    @Override
    public double assetPrice(String assetId) {
        return assetId == null ? 0.0D : assets.getOrDefault(assetId.trim(), 0.0D);
    }
}
