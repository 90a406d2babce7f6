// Stand-in for AuraAPI-Spigot's metrics service: there is no metrics site here, so it does nothing.
package com.dalmerix.auraapi.external;

import org.bukkit.plugin.java.JavaPlugin;

public class BStats {
    public BStats(JavaPlugin plugin, int pluginId) {}
}
