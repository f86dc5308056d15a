// Stand-in for the Bukkit type ConfigurationSection, written for the DradaLor stand-in host.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section of a configuration: keyed values, where a value may itself be a section.
 * Paths are dotted ("a.b.c"), each '.' stepping into a nested section.
 */
public interface ConfigurationSection {

    /** Returns a new set of the keys of this section; with deep, every nested path too. */
    Set<String> getKeys(boolean deep);

    /** Returns a new map of key to value (nested sections stay section objects). */
    Map<String, Object> getValues(boolean deep);

    /** True when {@link #get(String)} gives a non-null value. */
    boolean contains(String path);

    Object get(String path);

    Object get(String path, Object def);

    /** Stores value at path, creating missing sections; null removes the key. */
    void set(String path, Object value);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    long getLong(String path);

    long getLong(String path, long def);

    double getDouble(String path);

    double getDouble(String path, double def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    /** Returns a new mutable list of the string (or boxed primitive) elements at path. */
    List<String> getStringList(String path);

    /** Returns a new mutable list of the numeric elements at path. */
    List<Double> getDoubleList(String path);

    /** Returns a new mutable list of the map elements at path. */
    List<Map<?, ?>> getMapList(String path);

    /** Returns the section at path, or null when there is none. */
    ConfigurationSection getConfigurationSection(String path);

    /** Creates an empty section at path, replacing whatever was there. */
    ConfigurationSection createSection(String path);

    /** Creates a section at path filled from map; nested maps become nested sections. */
    ConfigurationSection createSection(String path, Map<?, ?> map);
}
