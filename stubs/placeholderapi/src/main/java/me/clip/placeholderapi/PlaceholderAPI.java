// Stand-in for the PlaceholderAPI plug-in: its main class, expanding %player_name%.
package me.clip.placeholderapi;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPI extends JavaPlugin {
    /** %player_name% becomes the player's name; without a player the text stays as it is. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        return player == null ? text : text.replace("%player_name%", player.getName());
    }

    public static List<String> setPlaceholders(OfflinePlayer player, List<String> text) {
        List<String> result = new ArrayList<>();
        text.forEach(line -> result.add(setPlaceholders(player, line)));
        return result;
    }
}
