// Stand-in for the Bukkit API: the server console, which has every permission.
package org.bukkit.command;

import java.io.PrintStream;

public class ConsoleCommandSender implements CommandSender {
    private final PrintStream out;

    public ConsoleCommandSender(PrintStream out) { this.out = out; }

    public void sendMessage(String message) { out.println(message); }

    public boolean hasPermission(String name) { return true; }

    public String getName() { return "CONSOLE"; }

    public boolean isOp() { return true; }

    public void setOp(boolean op) {}
}
