// Stand-in for the Paper 1.21.1 API: only what the plugin uses.
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

public interface CommandSourceStack {
    CommandSender getSender();
}
