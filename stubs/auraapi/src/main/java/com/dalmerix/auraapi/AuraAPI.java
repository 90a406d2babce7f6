// Stand-in for AuraAPI-Spigot's helper class, with the members AuraCommands calls.
package com.dalmerix.auraapi;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.SimplePluginManager;

public class AuraAPI {
    /** &-colour codes to the game's section sign. */
    public static String color(String text) {
        return text.replaceAll("&([0-9a-fk-orA-FK-OR])", "\u00a7$1");
    }

    /** The positions of "{" in text, last first, so that replacing from them leaves the others in place. */
    public static List<Integer> getBrackets(String text) {
        List<Integer> positions = new ArrayList<>();
        for (int i = text.lastIndexOf('{'); i >= 0; i = text.lastIndexOf('{', i - 1)) {
            positions.add(i);
        }
        return positions;
    }

    /** The running server's version, such as v1_20_4. */
    public static String getServerVersion() {
        return "v" + Bukkit.getServer().getBukkitVersion().split("-")[0].replace('.', '_');
    }

    /** Whether value starts with (or, with startsWith false, equals) one of the options. */
    public static boolean equalsOne(String value, boolean startsWith, String[] options) {
        for (String option : options) {
            if (startsWith ? value.startsWith(option) : value.equals(option)) {
                return true;
            }
        }
        return false;
    }

    /** A new command owned by plugin, through PluginCommand's protected constructor. */
    public static PluginCommand getCommand(Plugin plugin, String name) {
        try {
            Constructor<PluginCommand> constructor = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
            constructor.setAccessible(true);
            return constructor.newInstance(name, plugin);
        } catch (ReflectiveOperationException e) {
            plugin.getLogger().severe(e.toString());
            return null;
        }
    }

    /** Into the server's command map, which the plug-in manager keeps private. */
    public static void registerCommand(String prefix, Command command) {
        try {
            Field field = SimplePluginManager.class.getDeclaredField("commandMap");
            field.setAccessible(true);
            ((SimpleCommandMap) field.get(Bukkit.getPluginManager())).register(prefix, command);
        } catch (ReflectiveOperationException e) {
            Bukkit.getLogger().severe(e.toString());
        }
    }

    /** Adds the permission unless one of that name exists (a reload registers again). */
    public static void registerPermission(Permission permission) {
        if (Bukkit.getPluginManager().getPermission(permission.getName()) == null) {
            Bukkit.getPluginManager().addPermission(permission);
        }
    }
}
