// Stand-in for the Bukkit type YamlConfiguration, written for the DradaLor stand-in host.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/** A file configuration read and written as YAML with SnakeYAML. */
public class YamlConfiguration extends FileConfiguration {

    private final Yaml yaml;

    public YamlConfiguration() {
        LoaderOptions loaderOptions = new LoaderOptions();
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setIndent(2);
        dumperOptions.setAllowUnicode(true);
        // SafeConstructor builds only plain maps and lists, so entries tagged "==" come back as
        // maps, not as the serialized objects Bukkit's constructor makes.
        yaml = new Yaml(new SafeConstructor(loaderOptions), new Representer(dumperOptions),
                dumperOptions, loaderOptions);
    }

    @Override
    public String saveToString() {
        Object data = toPlain(this);
        // No header or comment lines are written, and loading drops those of the text, unlike
        // Bukkit.
        return ((Map<?, ?>) data).isEmpty() ? "" : yaml.dump(data);
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object data;
        try {
            data = yaml.load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        }
        if (data != null && !(data instanceof Map)) {
            throw new InvalidConfigurationException("Top level of the YAML is not a map");
        }
        for (String key : getKeys(false)) {
            set(key, null);
        }
        if (data != null) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) {
                String key = String.valueOf(e.getKey());
                if (e.getValue() instanceof Map<?, ?> nested) {
                    createSection(key, nested);
                } else if (e.getValue() != null) {
                    set(key, e.getValue());
                }
            }
        }
    }

    /** Turns sections into nested maps, recursively, also inside maps and lists. */
    private static Object toPlain(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> out = new LinkedHashMap<>();
            section.getValues(false).forEach((k, v) -> out.put(k, toPlain(v)));
            return out;
        }
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> out = new LinkedHashMap<>();
            map.forEach((k, v) -> out.put(k, toPlain(v)));
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            list.forEach(v -> out.add(toPlain(v)));
            return out;
        }
        return value;
    }

    /** Loads file; a missing, empty or unreadable file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.isFile()) {
            try {
                // RuntimeException is caught too, and each failure prints one line to System.err,
                // where Bukkit logs a severe message with its stack trace.
                config.load(file);
            } catch (IOException | InvalidConfigurationException | RuntimeException e) {
                warn("Cannot load " + file, e);
            }
        }
        return config;
    }

    /** Loads the text read from reader; unreadable or invalid text gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException | RuntimeException e) {
            warn("Cannot load configuration", e);
        }
        return config;
    }

    /** Prints a one-line warning to System.err. */
    private static void warn(String what, Exception e) {
        String message = String.valueOf(e.getMessage()).lines().findFirst().orElse("");
        System.err.println("[YamlConfiguration] " + what + ": " + message);
    }
}
