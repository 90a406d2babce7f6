/*
 * Builds a runtime command for each entry under the "commands" section of every custom command
 * file the plugin holds, registers it in the server's command map under the "auracommands" prefix,
 * and sends execution and tab completion to Commands. Each entry's "cmd" value becomes the command
 * name, and its optional aliases, permission and permission message are read from the same entry.
 * Two lookups keyed by that command name record which file and which section key it came from, so
 * later handlers can read the entry's settings back.
 */
package com.dalmerix.auracommands.commands;

import com.dalmerix.auraapi.AuraAPI;
import com.dalmerix.auracommands.AuraCommandsPlugin;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.SimplePluginManager;

public class CommandRegister {
    /**
     * Maps a command name to the file that defined it; if two files define the same name, the one
     * processed last is kept.
     */
    private Map<String, FileConfiguration> commandFiles = new ConcurrentHashMap<>();
    /**
     * Maps a command name to its section key, so an entry "commands.heal" with cmd "restore"
     * stores "restore" to "heal".
     */
    private Map<String, String> commands = new ConcurrentHashMap<>();

    public CommandRegister(AuraCommandsPlugin plugin) {
        try {
            // The server's command map is not exposed publicly, so it is read from the plugin manager by reflection
            Field f = SimplePluginManager.class.getDeclaredField("commandMap");
            f.setAccessible(true);
            SimpleCommandMap map = (SimpleCommandMap) f.get(Bukkit.getPluginManager());
            // Holding the map's lock for the whole loop keeps other code that synchronizes on the
            // same map from interleaving with these registrations.
            synchronized (map) {
                for (FileConfiguration file : plugin.getCustomCommands().values()) {
                    for (String s : file.getConfigurationSection("commands").getKeys(false)) {
                        Command cmd = this.getCommand(file.getString("commands." + s + ".cmd"), plugin);
                        // A null here means reflection failed in getCommand, which has already
                        // logged the error, so the entry is skipped.
                        if (cmd != null) {
                            commandFiles.put(cmd.getName(), file);
                            commands.put(cmd.getName(), s);

                            // Aliases are set before map.register so they are registered together
                            // with the name.
                            cmd.setAliases(file.getStringList("commands." + s + ".aliases"));
                            // Without a permission value, no permission is registered and none is
                            // set on the command.
                            if (file.getString("commands." + s + ".permission") != null) {
                                AuraAPI.registerPermission(new Permission(file.getString("commands." + s + ".permission")));
                                if (plugin.getConfig().getBoolean("general.debug")) {
                                    plugin.getLogger().info("Registered permission: " + file.getString("commands." + s + ".permission"));
                                }
                                cmd.setPermission(file.getString("commands." + s + ".permission"));
                            }
                            if (file.getString("commands." + s + ".permission-message") != null) {
                                cmd.setPermissionMessage(file.getString("commands." + s + ".permission-message"));
                            }

                            map.register("auracommands", cmd);
                            // This lookup comes after map.register so the server can find the
                            // newly added command by its name.
                            plugin.getCommand(cmd.getName()).setExecutor(new Commands(plugin));
                            plugin.getCommand(cmd.getName()).setTabCompleter(new Commands(plugin));
                            if (plugin.getConfig().getBoolean("general.debug")) {
                                plugin.getLogger().info("Registered command: " + cmd.getName());
                            }
                        }
                    }
                }
            }
        } catch (NoSuchFieldException ex) {
            plugin.getLogger().severe("commandMap field does not exist in SimplePluginManager!");
        } catch (SecurityException ex) {
            plugin.getLogger().severe("SecurityException accessing commandMap in SimplePluginManager!");
        } catch (IllegalArgumentException ex) {
            plugin.getLogger().severe("Bad arguments passed to register method in SimplePluginManager!");
        } catch (IllegalAccessException ex) {
            plugin.getLogger().severe("IllegalAccessException in SimplePluginManager!");
        }
    }

    // PluginCommand's constructor is protected, so a new instance is created by reflection
    private PluginCommand getCommand(String name, Plugin plugin) {
        PluginCommand command = null;
        try {
            Constructor<PluginCommand> c = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
            c.setAccessible(true);
            command = c.newInstance(name, plugin);
        } catch (SecurityException | IllegalArgumentException | IllegalAccessException | InstantiationException | InvocationTargetException | NoSuchMethodException e) {
            plugin.getLogger().severe(e.toString());
        }
        return command;
    }

    /**
     * Returns null for a name that was never registered here.
     */
    public FileConfiguration getCommandFile(String cmd) {
        return commandFiles.get(cmd);
    }

    /**
     * Returns the section key, not the command name, and null for an unknown name.
     */
    public String getCommand(String cmd) {
        return commands.get(cmd);
    }

}
