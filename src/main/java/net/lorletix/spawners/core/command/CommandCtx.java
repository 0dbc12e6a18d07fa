package net.lorletix.spawners.core.command;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.Arrays;
import java.util.Locale;

import net.lorletix.spawners.SpawnersCore;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Everything a subcommand needs to know about the invocation. */
public final class CommandCtx {

    private final SpawnersCore core;
    private final CommandSourceStack source;
    /** The command's arguments. Never null. */
    private final String[] args;

    public CommandCtx(SpawnersCore core, CommandSourceStack source, String[] args) {
        this.core = core;
        this.source = source;
        // A null array becomes an empty one, so every accessor below can index without a null
        // check.
        this.args = args == null ? new String[0] : args;
    }

    public SpawnersCore core() {
        return core;
    }

    public CommandSender sender() {
        return source.getSender();
    }

    // ---------------------------------------------------------------------
    // Sender
    // ---------------------------------------------------------------------

    public Player player() {
        // Throwing instead of returning null lets run() stop at once; the dispatcher shows
        // "command.player-only".
        if (source.getSender() instanceof Player p) return p;
        throw new ShadowCommand.CommandFailure("command.player-only");
    }

    /** {@code null} when the sender is not a player. */
    public Player playerOrNull() {
        return source.getSender() instanceof Player p ? p : null;
    }

    public boolean isPlayer() {
        return source.getSender() instanceof Player;
    }

    // ---------------------------------------------------------------------
    // Arguments
    // ---------------------------------------------------------------------

    public String[] args() {
        return args;
    }

    public int size() {
        return args.length;
    }

    public boolean has(int index) {
        // A negative index is not guarded and throws. A blank argument counts as absent, so str()
        // and intOr() fall back to their defaults.
        return index < args.length && !args[index].isBlank();
    }

    public String str(int index) {
        return has(index) ? args[index] : null;
    }

    public String str(int index, String def) {
        return has(index) ? args[index] : def;
    }

    public String lower(int index, String def) {
        String v = str(index, def);
        // Null only when the argument is absent and def is null. Locale.ROOT keeps the result the
        // same whatever the server's default locale.
        return v == null ? null : v.toLowerCase(Locale.ROOT);
    }

    /** Everything from {@code index} onwards, joined with spaces. */
    public String rest(int index) {
        // Past the end gives "" rather than null. Blank arguments are joined as they are, so the
        // result can hold extra spaces.
        if (index >= args.length) return "";
        return String.join(" ", Arrays.copyOfRange(args, index, args.length));
    }

    public int intOr(int index, int def) {
        if (!has(index)) return def;
        try {
            return Integer.parseInt(args[index]);
        } catch (NumberFormatException e) {
            // Non-numeric or out-of-int-range text falls back to def silently, e.g. "abc" or
            // "3000000000".
            return def;
        }
    }

    // ---------------------------------------------------------------------
    // Common lookups
    // ---------------------------------------------------------------------

    /**
     * Resolves an argument to an online player, throwing the standard
     * "unknown player" failure when it cannot be resolved.
     */
    public Player onlinePlayer(int index) {
        String name = str(index);
        // "?" stands in for the name in the message, because nothing was typed.
        if (name == null) throw fail("command.unknown-player", "name", "?");
        Player p = Bukkit.getPlayerExact(name);
        // An exact name match is tried first, so a player literally named "Al" wins over a prefix
        // match like "Alex".
        if (p == null) p = Bukkit.getPlayer(name);
        if (p == null) throw fail("command.unknown-player", "name", name);
        return p;
    }

    /** Resolves a name to a (possibly offline) player. Never null. */
    public OfflinePlayer offlinePlayer(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online;
        OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(name);
        // The cached lookup comes before getOfflinePlayer(name), which always returns some
        // OfflinePlayer even for a name never seen.
        return cached != null ? cached : Bukkit.getOfflinePlayer(name);
    }

    // ---------------------------------------------------------------------
    // Messages
    // ---------------------------------------------------------------------

    /** Sends a message looked up in the language file. */
    public void msg(String key, Object... placeholders) {
        core.messages().send(sender(), key, placeholders);
    }

    /** Sends the given text as is, without a language file lookup. */
    public void raw(String text, Object... placeholders) {
        core.messages().sendRaw(sender(), text, placeholders);
    }

    /**
     * Builds a failure that the dispatcher translates into a chat message.
     * Always {@code throw} the result when you need the compiler to know flow stops.
     */
    public ShadowCommand.CommandFailure fail(String key, Object... placeholders) {
        return new ShadowCommand.CommandFailure(key, placeholders);
    }

    public boolean permission(String node) {
        return sender().hasPermission(node);
    }

    public void require(String node) {
        // The node is passed as the "perm" placeholder, the same way execute() reports it.
        if (!sender().hasPermission(node)) throw fail("command.no-permission", "perm", node);
    }
}
