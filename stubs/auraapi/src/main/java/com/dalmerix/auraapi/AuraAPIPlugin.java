// Stand-in for the AuraAPI-Spigot plug-in's main class, with the member AuraCommands calls.
package com.dalmerix.auraapi;

import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;

public class AuraAPIPlugin extends JavaPlugin {
    /** Registers the update permission; the update check needs a site out of reach here, so it is only logged. */
    public static void register(JavaPlugin plugin, int resourceId, Permission permission) {
        AuraAPI.registerPermission(permission);
        plugin.getLogger().info("Update check for resource " + resourceId + " skipped: no network here");
    }
}
