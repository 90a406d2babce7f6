// Stand-in for the Bukkit API: the server's commands by label, alias and prefix:label.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class SimpleCommandMap {
    private final Map<String, Command> known = new HashMap<>();

    /** The label and each alias where still free; prefix:label always. */
    public boolean register(String prefix, Command command) {
        String label = command.getName().toLowerCase();
        known.put(prefix.toLowerCase() + ":" + label, command);
        for (String alias : command.getAliases()) {
            known.putIfAbsent(alias.toLowerCase(), command);
        }
        return known.putIfAbsent(label, command) == null;
    }

    /** The commands of a plug-in's plugin.yml, under its name as prefix. */
    public void registerAll(Plugin plugin, Collection<String> names) {
        names.forEach(name -> register(plugin.getName(), new PluginCommand(name, plugin)));
    }

    public Command getCommand(String name) { return known.get(name.toLowerCase()); }

    /** False when no command has that label. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] args = commandLine.split(" ");
        Command command = getCommand(args[0]);
        if (command == null) {
            return false;
        }
        try {
            command.execute(sender, args[0], Arrays.copyOfRange(args, 1, args.length));
        } catch (RuntimeException e) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            Bukkit.getLogger().log(java.util.logging.Level.SEVERE, "Unhandled exception executing '" + commandLine + "'", e);
        }
        return true;
    }

    /** Completions of the last word; online player names where the command gives none. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] args = commandLine.split(" ", -1);
        Command command = getCommand(args[0]);
        if (command == null || args.length < 2) {
            return new ArrayList<>();
        }
        List<String> result = command.tabComplete(sender, args[0], Arrays.copyOfRange(args, 1, args.length));
        if (result == null) {
            result = new ArrayList<>();
            for (Player p : Bukkit.getServer().getOnlinePlayers()) {
                if (p.getName().toLowerCase().startsWith(args[args.length - 1].toLowerCase())) {
                    result.add(p.getName());
                }
            }
        }
        return result;
    }
}
