package net.lorletix.spawners.core.ui;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.lorletix.spawners.SpawnersCore;

import org.bukkit.command.CommandSender;

/**
 * Costruisce una riga con due pulsanti cliccabili, da mostrare in chat a chi puo'
 * confermare con il click invece che scrivendo un comando. Ogni pulsante esegue un
 * comando e mostra un testo al passaggio del mouse.
 */
public final class ChatButtons {
    private ChatButtons() {
    }

    /**
     * Pulsante affermativo e negativo, separati da tre spazi.
     *
     * @param viewer chi li vede: i testi vengono resi per lui
     * @return la riga, pronta per {@code player.sendMessage(...)}
     */
    public static Component pair(SpawnersCore core, CommandSender viewer, String yesCommand,
                                 String noCommand, String yesHoverKey, String noHoverKey) {
        // The hover key falls back to confirm.hover-yes only when null; an empty key is passed to
        // render as it is.
        Component yes = core.messages().render(viewer, "confirm.button-yes")
                .clickEvent(ClickEvent.runCommand(slashed(yesCommand)))
                .hoverEvent(HoverEvent.showText(core.messages().render(viewer,
                        yesHoverKey == null ? "confirm.hover-yes" : yesHoverKey)));
        Component no = core.messages().render(viewer, "confirm.button-no")
                .clickEvent(ClickEvent.runCommand(slashed(noCommand)))
                .hoverEvent(HoverEvent.showText(core.messages().render(viewer,
                        noHoverKey == null ? "confirm.hover-no" : noHoverKey)));
        // Two leading spaces indent the row and three spaces separate the buttons; both are plain
        // text with no click or hover events.
        return Component.text("  ").append(yes)
                .append(Component.text("   "))
                .append(no);
    }

    /** Come sopra, con i testi al passaggio del mouse predefiniti. */
    public static Component pair(SpawnersCore core, CommandSender viewer, String yesCommand,
                                 String noCommand) {
        // Passing null for both hover keys selects the default confirm.hover-yes and
        // confirm.hover-no texts.
        return pair(core, viewer, yesCommand, noCommand, null, null);
    }

    /** I comandi eseguiti dal click vogliono lo slash: senza, parte il messaggio in chat. */
    private static String slashed(String command) {
        // A null command throws here; leading and trailing blanks are trimmed so " /x" and "x"
        // both become "/x".
        String value = command.trim();
        return value.startsWith("/") ? value : "/" + value;
    }
}
