// Stand-in for the Bukkit API: a command owned by a plug-in, run through its executor.
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin plugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    protected PluginCommand(String name, Plugin plugin) {
        super(name);
        this.plugin = plugin;
    }

    public Plugin getPlugin() { return plugin; }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    /** Usage is shown when the executor is missing or returns false. */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Cannot execute command '" + label + "' in plugin " + plugin.getName() + " - plugin is disabled.");
        }
        if (testPermission(sender) && (executor == null || !executor.onCommand(sender, this, label, args))) {
            sender.sendMessage("Usage: /" + label);
        }
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        return completer == null ? null : completer.onTabComplete(sender, this, label, args);
    }
}
