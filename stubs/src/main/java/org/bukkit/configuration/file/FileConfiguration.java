// Stand-in for the Bukkit type FileConfiguration, written for the DradaLor stand-in host.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

/** A root configuration section that can be saved to and loaded from text. */
public abstract class FileConfiguration extends MemorySection {

    protected FileConfiguration() {
        super();
    }

    /** Writes this configuration to file as UTF-8, creating parent folders. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /** Returns this configuration as text. */
    public abstract String saveToString();

    /** Replaces the contents of this configuration with those of the UTF-8 file. */
    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    /** Replaces the contents of this configuration with the text read from reader. */
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[8192];
        for (int n; (n = reader.read(buffer)) != -1; ) {
            text.append(buffer, 0, n);
        }
        loadFromString(text.toString());
    }

    /** Replaces the contents of this configuration with those parsed from contents. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    /** Sets the section consulted for paths this configuration does not hold. */
    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }
}
