// Stand-in for Paper's org.bukkit.configuration.file.YamlConfiguration API (the real Paper API is not served here).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/** A configuration read from and written as YAML (SnakeYAML, plain data types only). */
public final class YamlConfiguration extends FileConfiguration {

    private static final Logger LOG = Logger.getLogger(YamlConfiguration.class.getName());

    public YamlConfiguration() {
    }

    /** Block style with two-space indent; long lines are not folded so stored Base64 and text stay on one line. */
    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setSplitLines(false);
        options.setAllowUnicode(true);
        Map<String, Object> tree = toPlainMap();
        // An empty tree is written as an empty file, not as "{}".
        if (tree.isEmpty()) return "";
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(options), options).dump(tree);
    }

    /**
     * Reads a file. A file that is missing, unreadable or not a YAML map is logged and gives an
     * empty configuration, so a broken file never stops the caller.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            LOG.log(Level.SEVERE, "Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    /** Reads all of the reader (the caller closes it); failures are logged and give an empty configuration. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            StringBuilder text = new StringBuilder();
            char[] buf = new char[4096];
            for (int n; (n = reader.read(buf)) > 0; ) text.append(buf, 0, n);
            config.loadFromString(text.toString());
        } catch (IOException | RuntimeException e) {
            LOG.log(Level.SEVERE, "Cannot load configuration from stream: " + e.getMessage());
        }
        return config;
    }

    private void loadFromString(String text) {
        Object data = new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
        if (data == null) {
            replaceContents(Map.of()); // an empty document is an empty configuration
        } else if (data instanceof Map<?, ?> map) {
            replaceContents(map);
        } else {
            throw new YAMLException("top level is not a map");
        }
    }
}
