/*
 * Stand-in for the Bukkit configuration API (not the real server):
 * loads and saves a configuration as YAML with SnakeYAML, keeping block comments.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;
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
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends MemoryConfiguration {
    /**
     * Bukkit logs a failed read or bad YAML before returning the empty configuration; this stub
     * drops the error silently, as does the Reader form below.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.load(file);
        } catch (IOException | InvalidConfigurationException ignored) {}
        return c;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.load(reader);
        } catch (IOException | InvalidConfigurationException ignored) {}
        return c;
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        try (Reader r = Files.newBufferedReader(file.toPath())) {
            load(r);
        }
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        LoaderOptions o = new LoaderOptions();
        o.setProcessComments(true);
        var c = new SafeConstructor(o) {
            Object make(Node n) {
                return constructDocument(n);
            }
        };
        Node root;
        Object data;
        try {
            root = new Yaml(o).compose(reader);
            data = root == null || Tag.COMMENT.equals(root.getTag()) ? null : c.make(root);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage());
        }
        if (data instanceof Map<?, ?> m) {
            m.forEach((k, v) -> set(String.valueOf(k), v));
        } else if (data != null) {
            throw new InvalidConfigurationException("Top level is not a mapping");
        }
        readComments(root, "");
    }

    private void readComments(Node node, String prefix) {
        if (!(node instanceof MappingNode m)) return;
        for (NodeTuple t : m.getValue()) {
            String path = prefix + ((ScalarNode) t.getKeyNode()).getValue();
            List<String> lines = new ArrayList<>();
            // Only block comments above a key are kept; inline comments after a value are dropped,
            // where Bukkit keeps them as inline comments.
            List<CommentLine> block = t.getKeyNode().getBlockComments();
            if (block != null) {
                for (CommentLine l : block) lines.add(l.getCommentType() == CommentType.BLANK_LINE ? null : l.getValue());
            }
            if (!lines.isEmpty()) setComments(path, lines);
            readComments(t.getValueNode(), path + ".");
        }
    }

    public void save(File file) throws IOException {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        o.setIndent(2);
        o.setProcessComments(true);
        Representer r = new Representer(o);
        Node root = r.represent(tree(this));
        writeComments(root, "");
        StringWriter w = new StringWriter();
        new Yaml(r, o).serialize(root, w);
        file.getAbsoluteFile().getParentFile().mkdirs();
        // Blank lines come out holding the indent; they are emptied.
        Files.writeString(file.toPath(), w.toString().replaceAll("(?m)^ +$", ""));
    }

    private static Map<String, Object> tree(ConfigurationSection s) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : s.getKeys(false)) m.put(k, s.get(k) instanceof ConfigurationSection c ? tree(c) : s.get(k));
        return m;
    }

    private void writeComments(Node node, String prefix) {
        if (!(node instanceof MappingNode m)) return;
        for (NodeTuple t : m.getValue()) {
            String path = prefix + ((ScalarNode) t.getKeyNode()).getValue();
            List<CommentLine> block = new ArrayList<>();
            for (String l : getComments(path)) {
                // The emitter indents a comment after a blank line twice, so such blanks ride on the comment before.
                int n = block.size() - 1;
                if (l == null && n >= 0 && block.get(n).getCommentType() == CommentType.BLOCK) l = block.remove(n).getValue() + "\n";
                block.add(new CommentLine(null, null, l == null ? "" : l, l == null ? CommentType.BLANK_LINE : CommentType.BLOCK));
            }
            t.getKeyNode().setBlockComments(block);
            writeComments(t.getValueNode(), path + ".");
        }
    }
}
