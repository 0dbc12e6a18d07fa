package net.lorletix.spawners.core.command;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.lorletix.spawners.SpawnersCore;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Base class for a single (sub)command.
 *
 * <p>{@link #run(CommandCtx)} is the complete implementation of the command;
 * permission and player-only checks as well as error reporting are handled
 * here.</p>
 */
public abstract class ShadowCommand implements BasicCommand {

    protected final SpawnersCore core;

    private final String name;
    private final List<String> aliases = new ArrayList<>();
    private String permission;
    private String description = "";
    private boolean playerOnly;

    protected ShadowCommand(SpawnersCore core, String name) {
        this.core = core;
        this.name = name;
    }

    /** Registers aliases as well. Chainable from a subclass constructor. */
    protected ShadowCommand aliases(String... names) {
        for (String n : names) {
            // Null and blank names are dropped. Aliases are stored lower-cased in the root locale,
            // so "Give" and "give" are one alias.
            if (n != null && !n.isBlank()) aliases.add(n.toLowerCase(Locale.ROOT));
        }
        return this;
    }

    protected ShadowCommand permission(String node) {
        this.permission = node;
        return this;
    }

    protected ShadowCommand description(String text) {
        this.description = text == null ? "" : text;
        return this;
    }

    protected ShadowCommand playerOnly() {
        this.playerOnly = true;
        return this;
    }

    public String name() {
        return name;
    }

    public List<String> aliases() {
        return aliases;
    }

    public String descriptionText() {
        return description;
    }

    public String permission() {
        return permission;
    }

    public boolean canUse(CommandSender sender) {
        // No permission set means everyone may use the command.
        return permission == null || sender.hasPermission(permission);
    }

    // ---------------------------------------------------------------------
    // Hooks for subclasses
    // ---------------------------------------------------------------------

    /**
     * The actual behaviour. Throw {@link CommandFailure} for expected problems
     * such as "not enough permissions" or "that player does not exist": the
     * dispatcher turns it into the right chat message. Any other exception is
     * reported with an id and a friendly message is shown instead.
     */
    protected abstract void run(CommandCtx ctx);

    /**
     * Tab completion for the argument at {@code index} (0-based). The
     * dispatcher already filters the result by what the player typed and
     * lower-cases nothing, so return properly cased values.
     *
     * <p>Defaults to nothing, which makes the client show no suggestions.</p>
     */
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        return List.of();
    }

    // ---------------------------------------------------------------------
    // Entry points
    // ---------------------------------------------------------------------

    /** Runs this command and reports any problem to the sender. */
    public final void execute(CommandSourceStack source, String[] args) {
        CommandSender sender = source.getSender();
        // The player-only check comes before the permission check, so a console without the node
        // still gets "player-only".
        if (playerOnly && !(sender instanceof Player)) {
            core.messages().send(sender, "command.player-only");
            return;
        }
        if (permission != null && !sender.hasPermission(permission)) {
            core.messages().send(sender, "command.no-permission", "perm", permission);
            return;
        }
        // The context is only built once both checks pass, so run() never sees a sender who failed
        // them.
        CommandCtx ctx = new CommandCtx(core, source, args);
        try {
            run(ctx);
        } catch (CommandFailure failure) {
            // A failure with a null key ends the command without any message.
            if (failure.messageKey() != null) {
                core.messages().send(sender, failure.messageKey(), failure.placeholders());
            }
        } catch (Exception unexpected) {
            // One broken subcommand must not take the plugin down or leave the
            // player staring at a stack trace in chat.
            String id = core.errors().report(unexpected, "comando:" + name);
            core.messages().send(sender, "command.internal-error", "id", id);
        }
    }

    /** Completion that honours this command's permission and prefix filter. */
    public final Collection<String> suggest(CommandSourceStack source, String[] args) {
        if (permission != null && !source.getSender().hasPermission(permission)) {
            return List.of();
        }
        // With no arguments the index is 0 and partial is "", so every suggestion passes the
        // filter.
        int index = Math.max(0, args.length - 1);
        String partial = args.length == 0 ? "" : args[args.length - 1];
        try {
            List<String> raw = complete(new CommandCtx(core, source, args), index, partial);
            // An empty list goes back as is; a null list throws and ends up in the catch below as
            // no suggestions.
            if (raw.isEmpty()) return raw;
            // Filtering here keeps every subcommand from having to repeat the
            // boilerplate.
            String lower = partial.toLowerCase(Locale.ROOT);
            List<String> out = new ArrayList<>(raw.size());
            for (String s : raw) {
                // The match ignores case, but the values go back as complete() cased them. Null
                // entries are dropped.
                if (s != null && s.toLowerCase(Locale.ROOT).startsWith(lower)) out.add(s);
            }
            return out;
        } catch (Exception e) {
            // A broken completion simply offers no suggestions.
            return List.of();
        }
    }

    // ---------------------------------------------------------------------

    /** Expected, user-facing failure carrying a message key. No stack trace. */
    public static final class CommandFailure extends RuntimeException {
        private static final long serialVersionUID = 1L;

        /**
         * Marked transient, so the key and placeholders are not kept if the exception is
         * serialized.
         */
        private final transient String messageKey;
        private final transient Object[] placeholders;

        public CommandFailure(String messageKey, Object... placeholders) {
            // No cause, suppression disabled and no writable stack trace, so throwing one for
            // control flow stays cheap.
            super(messageKey, null, false, false);
            this.messageKey = messageKey;
            this.placeholders = placeholders;
        }

        public String messageKey() {
            return messageKey;
        }

        public Object[] placeholders() {
            return placeholders;
        }
    }
}
