// Stand-in for the Bukkit API: a section of a YAML configuration, read and written by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    /** Keys in file order; nested maps are sections. */
    protected final Map<String, Object> map = new LinkedHashMap<>();
    /** Read where this section lacks a path (set on a root only). */
    protected ConfigurationSection defaults;

    public Object get(String path) {
        int dot = path.indexOf('.');
        Object value = dot < 0 ? map.get(path)
                : map.get(path.substring(0, dot)) instanceof ConfigurationSection section ? section.get(path.substring(dot + 1)) : null;
        // Only a section with its own defaults falls back to them, and those are set only on a
        // root, so a section taken from inside a root never sees the root's defaults, unlike
        // Bukkit, where any section falls back to the root's defaults.
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    /** Creates the sections on the way; null removes the key. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) map.remove(path); else map.put(path, wrap(value));
            return;
        }
        String key = path.substring(0, dot);
        if (!(map.get(key) instanceof ConfigurationSection)) {
            map.put(key, new ConfigurationSection());
        }
        ((ConfigurationSection) map.get(key)).set(path.substring(dot + 1), value);
    }

    public boolean contains(String path) { return get(path) != null; }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection section) {
                section.getKeys(true).forEach(sub -> keys.add(key + "." + sub));
            }
        });
        return keys;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? null : value.toString();
    }

    /** Empty when the path holds no list. */
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            // Every element goes through String.valueOf, so a null or a nested map also shows up
            // as text, unlike Bukkit, which keeps only strings and primitive wrappers.
            values.forEach(value -> list.add(String.valueOf(value)));
        }
        return list;
    }

    public int getInt(String path) { return get(path) instanceof Number number ? number.intValue() : 0; }

    public boolean getBoolean(String path) { return get(path) instanceof Boolean value && value; }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    /** Maps become sections, their keys strings (so 1 reads as "1"). */
    protected static Object wrap(Object value) {
        if (value instanceof Map<?, ?> values) {
            ConfigurationSection section = new ConfigurationSection();
            values.forEach((key, sub) -> section.map.put(String.valueOf(key), wrap(sub)));
            return section;
        }
        return value;
    }

    protected Map<String, Object> toMap() {
        Map<String, Object> result = new LinkedHashMap<>();
        map.forEach((key, value) -> result.put(key, value instanceof ConfigurationSection section ? section.toMap() : value));
        return result;
    }
}
