// Stand-in for the Bukkit API: a player, online or known from an earlier join.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.Permission;

public class Player implements CommandSender, OfflinePlayer {
    private final String name;
    private final World world;
    private final PlayerInventory inventory = new PlayerInventory();
    /** Values set as a permissions plug-in would; children of a set permission follow it. */
    private final Map<String, Boolean> permissions = new HashMap<>();
    private InetSocketAddress address;
    private boolean op;
    private boolean playedBefore;

    public Player(String name, World world) {
        this.name = name;
        this.world = world;
    }

    public String getName() { return name; }

    public UUID getUniqueId() { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    public Player getPlayer() { return address != null ? this : null; }

    public boolean hasPlayedBefore() { return playedBefore; }

    public void sendMessage(String message) { Bukkit.getConsoleSender().sendMessage("[to " + name + "] " + message); }

    public boolean hasPermission(String name) {
        Boolean value = permissions.get(name);
        for (Map.Entry<String, Boolean> set : permissions.entrySet()) {
            if (value == null && isChild(set.getKey(), name)) {
                // The child takes the parent's value as it is, ignoring the true or false in the
                // parent's children map, which Bukkit applies so that a false entry inverts it.
                value = set.getValue();
            }
        }
        // An unset permission falls back to op status alone, unlike Bukkit, which uses the
        // permission's declared default, such as true, false or not op.
        return value != null ? value : op;
    }

    private static boolean isChild(String parent, String name) {
        Permission permission = Bukkit.getPluginManager().getPermission(parent);
        return permission != null && permission.getChildren().keySet().stream().anyMatch(child -> child.equals(name) || isChild(child, name));
    }

    public void setPermission(String name, boolean value) { permissions.put(name, value); }

    public boolean isOp() { return op; }

    public void setOp(boolean op) { this.op = op; }

    /** A "/" line goes through PlayerCommandPreprocessEvent and then runs as this player. */
    public void chat(String message) {
        if (!message.startsWith("/")) {
            Bukkit.getLogger().info("<" + name + "> " + message);
            return;
        }
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(this, message);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled() && !Bukkit.dispatchCommand(this, message.substring(1))) {
            sendMessage("Unknown command. Type \"/help\" for help.");
        }
    }

    /** Null when offline; a join sets it, a quit clears it. */
    public InetSocketAddress getAddress() { return address; }

    public void setAddress(InetSocketAddress address) { this.address = address; }

    public void setPlayedBefore() { playedBefore = true; }

    public PlayerInventory getInventory() { return inventory; }

    public World getWorld() { return world; }

    public Location getLocation() { return new Location(); }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        Bukkit.getConsoleSender().sendMessage("[sound to " + name + "] " + sound);
    }
}
