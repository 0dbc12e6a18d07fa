// Stand-in for Paper's command senders: every message received is kept as plain text (each click event's
// command in brackets after its text) and printed by the host with the receiver's name.
package standin;

import java.util.*;
import net.kyori.adventure.audience.*;
import net.kyori.adventure.identity.*;
import net.kyori.adventure.text.*;
import net.kyori.adventure.text.event.*;
import net.kyori.adventure.text.serializer.plain.*;
import org.bukkit.command.*;

public abstract class Sender implements CommandSender {
    final Host host;
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    Sender(Host host) {
        this.host = host;
    }

    /** Every message received so far, as plain text. */
    public List<String> messages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    void receive(String text) {
        messages.add(text);
        for (String line : text.split("\n", -1)) host.print(getName() + " <- " + line);
    }

    /**
     * The § codes are stripped from the kept text, while Paper passes them on as formatting.
     */
    @Override public void sendMessage(String message) { receive(message.replaceAll("§.", "")); }

    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) { receive(plain(message)); }

    /** The plain text of a component, each click event's command in brackets after its text. */
    public static String plain(Component component) {
        StringBuilder out = new StringBuilder(PlainTextComponentSerializer.plainText().serialize(component.children(List.of())));
        for (Component child : component.children()) out.append(plain(child));
        ClickEvent click = component.clickEvent();
        if (click != null) out.append(" [").append(click.value()).append(']');
        return out.toString();
    }
}
