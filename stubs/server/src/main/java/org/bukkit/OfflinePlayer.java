// Stand-in for the Bukkit API: a player known to the server, online or not.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    /** The online player, or null when offline. */
    Player getPlayer();

    /** True once the player has joined earlier in this run. */
    boolean hasPlayedBefore();
}
