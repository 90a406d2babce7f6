// Stand-in for AuraAPI-Spigot's config updater: adds the keys of a bundled resource that a file lacks.
package com.dalmerix.auraapi.external;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class ConfigUpdater {
    /** Every key of the resource missing from the file is written into it; the user's values stay. */
    public static void update(JavaPlugin plugin, String resource, File file, List<String> ignoredSections) throws IOException {
        YamlConfiguration bundled = YamlConfiguration.loadConfiguration(new InputStreamReader(plugin.getResource(resource), StandardCharsets.UTF_8));
        YamlConfiguration current = new YamlConfiguration();
        try {
            current.load(file);
        } catch (InvalidConfigurationException e) {
            throw new IOException(e);
        }
        boolean changed = false;
        for (String key : bundled.getKeys(true)) {
            if (!bundled.isConfigurationSection(key) && !current.contains(key) && ignoredSections.stream().noneMatch(key::startsWith)) {
                current.set(key, bundled.get(key));
                changed = true;
            }
        }
        if (changed) {
            current.save(file);
        }
    }
}
