package net.lorletix.spawners.api.event;

import net.lorletix.spawners.spawner.BlockPos;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A player buys or sells spawners through the shop. */
public final class SpawnerTradedEvent extends SpawnerEvent {

    /**
     * Shared static handler list that Bukkit reaches through getHandlerList.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final boolean buying;
    private final int amount;
    private final double price;
    private final String currency;

    /**
     * A single constructor covers both directions, and the flag tells buy from sell. The price and
     * currency label are kept as given, with no rounding or validation.
     */
    public SpawnerTradedEvent(BlockPos position, String mobType, Player player, boolean buying, int amount, double price, String currency) {
        super(position, mobType, player);
        this.buying = buying;
        this.amount = amount;
        this.price = price;
        this.currency = currency;
    }

    /** True on a buy, false on a sell. */
    public boolean buying() {
        return buying;
    }

    /** How many spawners changed hands. */
    public int amount() {
        return amount;
    }

    /** The price of the trade. */
    public double price() {
        return price;
    }

    /** The currency label. */
    public String currency() {
        return currency;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
