/*
 * Indexes every entry under the "items" section of each command item file by its key, pointing to
 * the file it came from. When an entry sets a permission, that permission is also registered.
 */
package com.dalmerix.auracommands.items;

import com.dalmerix.auraapi.AuraAPI;
import com.dalmerix.auracommands.AuraCommandsPlugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.permissions.Permission;

public class ItemRegister {
    private Map<String, FileConfiguration> itemFiles = new ConcurrentHashMap<>();

    public ItemRegister(AuraCommandsPlugin plugin) {
        for (FileConfiguration file : plugin.getCommandItems().values()) {
            for (String s : file.getConfigurationSection("items").getKeys(false)) {
                // An id present in two files maps to the file read last.
                itemFiles.put(s, file);
                if (file.getString("items." + s + ".permission") != null) {
                    AuraAPI.registerPermission(new Permission(file.getString("items." + s + ".permission")));
                }
            }
        }
    }

    /**
     * Returns the live map rather than a copy, so changes made by callers affect later lookups.
     */
    public Map<String, FileConfiguration> getItemFiles() {
        return itemFiles;
    }

    public FileConfiguration getItemFile(String id) {
        return itemFiles.get(id);
    }
}
