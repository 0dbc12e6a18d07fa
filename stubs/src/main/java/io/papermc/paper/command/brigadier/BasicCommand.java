// Stand-in for the Paper 1.21.1 API: only what the plugin uses.
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.List;
import org.bukkit.command.CommandSender;

@FunctionalInterface
public interface BasicCommand {
    void execute(CommandSourceStack commandSourceStack, String[] args);

    default Collection<String> suggest(CommandSourceStack commandSourceStack, String[] args) {
        return List.of();
    }

    default boolean canUse(CommandSender sender) {
        String permission = permission();
        return permission == null || sender.hasPermission(permission);
    }

    default String permission() {
        return null;
    }
}
