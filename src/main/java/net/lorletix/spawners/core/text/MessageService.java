package net.lorletix.spawners.core.text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.lorletix.spawners.core.config.ConfigFile;
import net.lorletix.spawners.core.config.ConfigService;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Texts from {@code lang/*.yml}, written in MiniMessage. A file's name is its locale (it_IT,
 * en_US); a player reads his own language when it is loaded, everyone else the default one.
 *
 * <p>Placeholders come as name, value pairs and are inserted as plain text, never as markup;
 * {@code <label>} is always the command label. A key that no language holds reads as the key.</p>
 */
public final class MessageService {

    private final ConfigService configs;
    /** Replaced whole by load(), so a reader on another thread never sees it half filled. */
    private volatile Map<String, ConfigFile> languages = new HashMap<>();
    private volatile String defaultLocale = "it_IT";
    private volatile String label = "shadowspawners";

    public MessageService(ConfigService configs) {
        this.configs = configs;
    }

    /** Takes every lang/*.yml that ConfigService loaded, so it runs after ConfigService.load. */
    public void load() {
        Map<String, ConfigFile> found = new LinkedHashMap<>();
        for (Map.Entry<String, ConfigFile> entry : configs.all().entrySet()) {
            String name = entry.getKey();
            if (name.startsWith("lang/") && name.endsWith(".yml")) {
                // "lang/en_US.yml" gives "en_US". With putIfAbsent, the first file found for a
                // locale wins.
                found.putIfAbsent(name.substring(name.lastIndexOf('/') + 1, name.length() - 4), entry.getValue());
            }
        }
        ConfigFile main = configs.main();
        // Without config.yml, it_IT is wanted.
        String wanted = main == null ? "it_IT" : main.getString("general.language", "it_IT");
        // Without the wanted language, the first one loaded becomes the default.
        defaultLocale = found.containsKey(wanted) || found.isEmpty() ? wanted : found.keySet().iterator().next();
        languages = found;
    }

    /** config.yml general.language, or the first language loaded when that one is missing. */
    public String defaultLocale() {
        return defaultLocale;
    }

    public Set<String> languages() {
        // The key set of the map current at the call. A later load() replaces the map, not this
        // set.
        return languages.keySet();
    }

    /** The label shown for {@code <label>}. */
    public void label(String value) {
        label = value;
    }

    /**
     * The raw text of a key in that language, else in the default one, else {@code null}. A YAML
     * list gives its lines joined with "\n".
     */
    public String rawOrNull(String locale, String key) {
        String text = raw(languages.get(locale), key);
        return text != null ? text : raw(languages.get(defaultLocale), key);
    }

    private static String raw(ConfigFile file, String key) {
        Object value = file == null ? null : file.get(key);
        if (value instanceof List<?> lines) {
            return lines.stream().map(String::valueOf).collect(Collectors.joining("\n"));
        }
        // A section counts as absent, so the lookup falls back to the default language.
        return value == null || value instanceof ConfigurationSection ? null : value.toString();
    }

    /** MiniMessage text with name, value pairs; {@code null} gives an empty component. */
    public Component parse(String text, Object... placeholders) {
        if (text == null) return Component.empty();
        List<TagResolver> tags = new ArrayList<>();
        tags.add(Placeholder.unparsed("label", label));
        // Pairs are read two at a time. A trailing name without a value is ignored.
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            // String.valueOf turns a null name or value into "null".
            tags.add(Placeholder.unparsed(String.valueOf(placeholders[i]), String.valueOf(placeholders[i + 1])));
        }
        // Placeholders are unparsed, so a value such as a player name with tags in it shows the
        // tags literally.
        return MiniMessage.miniMessage().deserialize(text, TagResolver.resolver(tags));
    }

    /** The whole text of a key in the viewer's language, lines included, as one component. */
    public Component render(CommandSender viewer, String key, Object... placeholders) {
        return parse(text(viewer, key), placeholders);
    }

    /** One component per line, as item lore wants. */
    public List<Component> renderLines(CommandSender viewer, String key, Object... placeholders) {
        return lines(text(viewer, key), placeholders);
    }

    /** The text in the default language, without markup. */
    public String plainOf(String key, Object... placeholders) {
        // A null viewer reads the default language.
        return PlainTextComponentSerializer.plainText().serialize(parse(text(null, key), placeholders));
    }

    /** One chat message per line. */
    public void send(CommandSender sender, String key, Object... placeholders) {
        sendRaw(sender, text(sender, key), placeholders);
    }

    /** Like send, for a text that is not in the language files. */
    public void sendRaw(CommandSender sender, String text, Object... placeholders) {
        for (Component line : lines(text, placeholders)) sender.sendMessage(line);
    }

    private List<Component> lines(String text, Object... placeholders) {
        List<Component> out = new ArrayList<>();
        // Each line is parsed on its own, so a tag opened on one line does not carry into the
        // next.
        for (String line : text.split("\n")) out.add(parse(line, placeholders));
        return out;
    }

    private String text(CommandSender viewer, String key) {
        // Locale.toString gives forms such as "en_US", which match the file names. A locale with
        // no file falls back to the default.
        String raw = rawOrNull(viewer instanceof Player p ? p.locale().toString() : defaultLocale, key);
        return raw == null ? key : raw;
    }
}
