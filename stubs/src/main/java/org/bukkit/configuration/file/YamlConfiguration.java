// Stand-in for the Paper 1.21.1 API: only what the plugin uses.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

// Comments are kept as Bukkit keeps them: block comments above a key, inline ones after its value.
public class YamlConfiguration extends FileConfiguration {
    private YamlConfigurationOptions options;
    private final DumperOptions dumperOptions = new DumperOptions();
    private final LoaderOptions loaderOptions = new LoaderOptions();
    private final Representer representer;
    private final Constructor constructor;
    private final Yaml yaml;

    public YamlConfiguration() {
        dumperOptions.setIndent(2);
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setProcessComments(true);
        dumperOptions.setSplitLines(false);
        loaderOptions.setProcessComments(true);
        loaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        representer = new Representer(dumperOptions);
        constructor = new Constructor(loaderOptions);
        yaml = new Yaml(constructor, representer, dumperOptions, loaderOptions);
    }

    private static final class Constructor extends SafeConstructor {
        Constructor(LoaderOptions options) {
            super(options);
        }

        Object make(Node node) { return constructObject(node); }
    }

    @Override
    public String saveToString() {
        // Bukkit only adds the default values to the saved text, but this stub writes each missing
        // non-section default into the configuration itself before saving.
        if (options().copyDefaults() && defaults != null) {
            for (String path : defaults.getKeys(true)) {
                if (!defaults.isConfigurationSection(path) && get(path, null) == null) set(path, defaults.get(path));
            }
        }
        MappingNode node = toNodeTree(this);
        List<String> header = new ArrayList<>(options().getHeader());
        if (!header.isEmpty()) header.add(null);
        node.setBlockComments(commentLines(header, CommentType.BLOCK));
        if (node.getValue().isEmpty() && header.isEmpty()) return "";
        StringWriter out = new StringWriter();
        yaml.serialize(node, out);
        return out.toString();
    }

    private MappingNode toNodeTree(MemorySection section) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key, null);
            if (value == null) continue;
            Node keyNode = representer.represent(key);
            Node valueNode = value instanceof MemorySection s ? toNodeTree(s) : representer.represent(value);
            keyNode.setBlockComments(commentLines(section.getComments(key), CommentType.BLOCK));
            List<CommentLine> inline = commentLines(section.getInlineComments(key), CommentType.IN_LINE);
            if (valueNode instanceof MappingNode || valueNode instanceof SequenceNode) keyNode.setInLineComments(inline);
            else valueNode.setInLineComments(inline);
            tuples.add(new NodeTuple(keyNode, valueNode));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Node node;
        try {
            node = yaml.compose(new java.io.StringReader(contents));
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        // Bukkit also reads the file's leading comments into options().getHeader(); this never
        // sets the header, so it keeps whatever header(String) last gave it.
        if (node != null && !(node instanceof MappingNode)) throw new InvalidConfigurationException("Top level is not a Map.");
        for (String key : new ArrayList<>(getKeys(false))) set(key, null);
        if (node != null) fromNodeTree((MappingNode) node, this);
    }

    private void fromNodeTree(MappingNode input, ConfigurationSection section) {
        // Bukkit first flattens YAML merge keys ('<<') and turns a mapping holding a '==' key into
        // a deserialized object. Neither happens here, so such a mapping becomes a plain section.
        for (NodeTuple tuple : input.getValue()) {
            Node keyNode = tuple.getKeyNode();
            Node valueNode = tuple.getValueNode();
            String key = String.valueOf(constructor.make(keyNode));
            if (valueNode instanceof MappingNode map) fromNodeTree(map, section.createSection(key));
            else section.set(key, constructor.make(valueNode));
            section.setComments(key, commentLines(keyNode.getBlockComments()));
            boolean nested = valueNode instanceof MappingNode || valueNode instanceof SequenceNode;
            section.setInlineComments(key, commentLines(nested ? keyNode.getInLineComments() : valueNode.getInLineComments()));
        }
    }

    private static List<String> commentLines(List<CommentLine> comments) {
        List<String> lines = new ArrayList<>();
        if (comments == null) return lines;
        for (CommentLine c : comments) {
            if (c.getCommentType() == CommentType.BLANK_LINE) lines.add(null);
            else lines.add(c.getValue().startsWith(" ") ? c.getValue().substring(1) : c.getValue());
        }
        return lines;
    }

    private static List<CommentLine> commentLines(List<String> comments, CommentType type) {
        List<CommentLine> lines = new ArrayList<>();
        for (String c : comments) {
            if (c == null) lines.add(new CommentLine(null, null, "", CommentType.BLANK_LINE));
            else lines.add(new CommentLine(null, null, c.isEmpty() ? c : " " + c, type));
        }
        return lines;
    }

    public YamlConfigurationOptions options() {
        if (options == null) options = new YamlConfigurationOptions(this);
        return options;
    }

    @Override
    protected boolean copyDefaults() { return options().copyDefaults(); }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (java.io.FileNotFoundException ignored) {
            // a missing file gives an empty configuration
        } catch (IOException | InvalidConfigurationException ex) {
            Logger.getLogger("").log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException ex) {
            Logger.getLogger("").log(Level.SEVERE, "Cannot load configuration from stream", ex);
        }
        return config;
    }
}
