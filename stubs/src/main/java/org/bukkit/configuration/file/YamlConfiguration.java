// Stand-in for the host's YamlConfiguration: a FileConfiguration read and written as YAML through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private static final Logger LOG = Logger.getLogger(YamlConfiguration.class.getName());

    @Override
    public String saveToString() {
        Map<String, Object> plain = toPlain(this);
        if (plain.isEmpty()) return "";
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setWidth(Integer.MAX_VALUE);
        options.setAllowUnicode(true);
        // No header or comment lines are written and the indent is fixed at 2, where Bukkit takes
        // the header, comments and indent from the configuration's options.
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(options), options).dump(plain);
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        LoaderOptions loader = new LoaderOptions();
        loader.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loader.setCodePointLimit(Integer.MAX_VALUE);
        Object loaded;
        try {
            loaded = new Yaml(new SafeConstructor(loader)).load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        }
        map.clear();
        if (loaded == null) return;
        if (!(loaded instanceof Map<?, ?> root)) {
            throw new InvalidConfigurationException("Top level is not a map", null);
        }
        root.forEach((k, v) -> set(String.valueOf(k), v));
    }

    /** Sections become maps; values YAML cannot hold plainly (UUIDs, enums...) are written as their text. */
    private static Map<String, Object> toPlain(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        section.getValues(false).forEach((k, v) -> out.put(k, plainValue(v)));
        return out;
    }

    private static Object plainValue(Object v) {
        if (v instanceof ConfigurationSection s) return toPlain(s);
        if (v instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            m.forEach((k, val) -> out.put(String.valueOf(k), plainValue(val)));
            return out;
        }
        if (v instanceof Iterable<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object o : list) out.add(plainValue(o));
            return out;
        }
        if (v instanceof String || v instanceof Number || v instanceof Boolean || v == null) return v;
        // Any other object, ConfigurationSerializable values included, is written as its toString
        // text, whereas Bukkit writes such values as maps tagged with a "==" key and reads them
        // back as objects.
        return String.valueOf(v);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | java.nio.file.NoSuchFileException ignored) {
            // a missing file is an empty configuration
        } catch (IOException | InvalidConfigurationException e) {
            LOG.log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }
}
