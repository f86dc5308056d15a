// Stand-in for the Bukkit type MemorySection, written for the DradaLor stand-in host.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A configuration section held in memory, in insertion order. Each section knows its root
 * and its own path from the root; the root's defaults are consulted for absent paths.
 */
public class MemorySection implements ConfigurationSection {

    /** Values of this section; a value may be a nested section. */
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String path;
    /** Fallback values; only used on a root section. */
    protected ConfigurationSection defaults;

    /** Creates a root section. */
    protected MemorySection() {
        this.root = this;
        this.path = "";
    }

    /** Creates a child section named name under parent. */
    protected MemorySection(MemorySection parent, String name) {
        this.root = parent.root;
        this.path = parent.path.isEmpty() ? name : parent.path + "." + name;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        // Only this section's own keys are gathered; Bukkit also adds the keys of the defaults
        // when the root copies defaults.
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection child) {
                for (String sub : child.getKeys(true)) {
                    keys.add(e.getKey() + "." + sub);
                }
            }
        }
        return keys;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        if (!deep) {
            values.putAll(map);
        } else {
            for (String key : getKeys(true)) {
                values.put(key, get(key));
            }
        }
        return values;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, null);
    }

    @Override
    public Object get(String path, Object def) {
        Object value = lookup(path);
        if (value == null && root.defaults != null) {
            // Defaults are consulted even when a def was passed, and so by getString and the other
            // typed getters that take a def; Bukkit returns an explicit def without looking at the
            // defaults.
            value = root.defaults.get(this.path.isEmpty() ? path : this.path + "." + path);
        }
        return value != null ? value : def;
    }

    /** Follows the dotted path through sections only, without defaults. */
    private Object lookup(String path) {
        Object current = this;
        // The separator is always '.', where Bukkit lets the options change it; an empty path
        // looks up an empty key instead of giving this section, as Bukkit does.
        for (String part : path.split("\\.", -1)) {
            if (current instanceof MemorySection section) {
                current = section.map.get(part);
            } else if (current instanceof ConfigurationSection other) {
                current = other.get(part);
            } else {
                return null;
            }
        }
        return current;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        ConfigurationSection parent = dot < 0 ? this : parentOf(path.substring(0, dot), value != null);
        // An empty path stores or removes an empty key, and createSection does the same, where
        // Bukkit throws IllegalArgumentException.
        String key = path.substring(dot + 1);
        if (parent instanceof MemorySection section) {
            if (value == null) {
                section.map.remove(key);
            } else {
                section.map.put(key, value);
            }
        } else if (parent != null) {
            parent.set(key, value);
        }
    }

    /** Returns the section at the dotted path, creating missing ones when create is set. */
    private ConfigurationSection parentOf(String path, boolean create) {
        ConfigurationSection current = this;
        for (String part : path.split("\\.", -1)) {
            if (current instanceof MemorySection section) {
                Object child = section.map.get(part);
                if (!(child instanceof ConfigurationSection)) {
                    if (!create) {
                        return null;
                    }
                    child = new MemorySection(section, part);
                    section.map.put(part, child);
                }
                current = (ConfigurationSection) child;
            } else {
                ConfigurationSection child = current.getConfigurationSection(part);
                if (child == null) {
                    if (!create) {
                        return null;
                    }
                    child = current.createSection(part);
                }
                current = child;
            }
        }
        return current;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, 0L);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, 0.0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    result.add(o.toString());
                }
            }
        }
        return result;
    }

    @Override
    public List<Double> getDoubleList(String path) {
        List<Double> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                // Character elements are skipped, while Bukkit adds each one's char code as a
                // double.
                if (o instanceof Number n) {
                    result.add(n.doubleValue());
                } else if (o instanceof String s) {
                    try {
                        result.add(Double.parseDouble(s.trim()));
                    } catch (NumberFormatException ignored) {
                        // not a number: skipped
                    }
                }
            }
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) {
                    result.add(m);
                }
            }
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        // When only the defaults hold a section at path, that default section itself is returned;
        // Bukkit creates a new empty section at path instead.
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        ConfigurationSection parent = dot < 0 ? this : parentOf(path.substring(0, dot), true);
        String key = path.substring(dot + 1);
        if (parent instanceof MemorySection section) {
            MemorySection child = new MemorySection(section, key);
            section.map.put(key, child);
            return child;
        }
        return parent.createSection(key);
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> map) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> e : map.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> nested) {
                section.createSection(key, nested);
            } else {
                section.set(key, e.getValue());
            }
        }
        return section;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + path + "', " + map + "]";
    }
}
