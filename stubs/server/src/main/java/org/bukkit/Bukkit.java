// Stand-in for the Bukkit API's static entry point: every call goes to the running stand-in Server.
package org.bukkit;

import java.util.logging.Logger;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.plugin.SimplePluginManager;

public final class Bukkit {
    static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    public static Logger getLogger() { return server.getLogger(); }

    public static SimplePluginManager getPluginManager() { return server.getPluginManager(); }

    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }
}
