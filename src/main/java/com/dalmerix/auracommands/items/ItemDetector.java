/*
 * Reacts to a player interacting with an item that carries an "itemID" tag, looking up that item's
 * settings through the plugin's item manager under "items.<itemID>.". It checks an optional
 * permission, may consume one item from the stack, then either sends text lines to the player or
 * dispatches commands. Each line is run through PlaceholderAPI when that plugin is loaded, then
 * has {player} replaced and color codes applied.
 */
package com.dalmerix.auracommands.items;

import com.dalmerix.auraapi.AuraAPI;
import com.dalmerix.auraapi.builders.ItemStackBuilder;
import com.dalmerix.auracommands.AuraCommandsPlugin;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

public class ItemDetector implements Listener {
	private AuraCommandsPlugin plugin;
	
	public ItemDetector(AuraCommandsPlugin plugin) {
		this.plugin = plugin;
	}
	
	@EventHandler
	public void itemUsed(PlayerInteractEvent event) {
		// The tag's itemID value is the key that both selects the config file and forms the path
		// prefix for every setting read below.
		String itemID = new ItemStackBuilder(event.getItem()).getTag().getString("itemID");
		FileConfiguration file = plugin.getItemManager().getItemFile(itemID);
		// A null file means no item definition matches this ID, so the interaction is ignored.
		if(file != null) {
			// With no permission key set, anyone may use the item; a player who lacks a set
			// permission gets a message, and nothing is consumed or run.
			if(file.getString("items." + itemID + ".permission") != null && !event.getPlayer().hasPermission(file.getString("items." + itemID + ".permission"))) {
				event.getPlayer().sendMessage(AuraAPI.color("&cYou do not have the permission to use this item!"));
				return;
			}
			if(file.getBoolean("items." + itemID + ".consume")) {
				ItemStack item = event.getItem();
				item.setAmount(item.getAmount() - 1);
				// For example, a stack of 1 drops to 0 and is removed from the inventory rather
				// than written back.
				if(item.getAmount() < 1) {
					event.getPlayer().getInventory().remove(item);
				} else {
					// The reduced stack is written back into the first slot holding an item
					// matching the used one.
					event.getPlayer().getInventory().setItem(event.getPlayer().getInventory().first(event.getItem()), item);
				}
			}
			
			// A type other than "text" or "cmds", or none at all, leaves only the consumption step
			// in effect.
			if("text".equalsIgnoreCase(file.getString("items." + itemID + ".type"))) {
				for(String text: file.getStringList("items." + itemID + ".text")) {
					if(Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
						text = PlaceholderAPI.setPlaceholders(event.getPlayer(), text);
					}
					
					text = text.replace("{player}", event.getPlayer().getName());
					event.getPlayer().sendMessage(AuraAPI.color(text));
				}
			} else if("cmds".equalsIgnoreCase(file.getString("items." + itemID + ".type"))) {
				// Console commands run first, then the p-cmds list is run as the player.
				for(String ccmd: file.getStringList("items." + itemID + ".cmds")) {
					if(Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
						ccmd = PlaceholderAPI.setPlaceholders(event.getPlayer(), ccmd);
					}
						
					ccmd = ccmd.replace("{player}", event.getPlayer().getName());
					Bukkit.dispatchCommand(Bukkit.getConsoleSender(), AuraAPI.color(ccmd));
				}
				
				for(String ccmd: file.getStringList("items." + itemID + ".p-cmds")) {
					if(Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
						ccmd = PlaceholderAPI.setPlaceholders(event.getPlayer(), ccmd);
					}
					
					ccmd = ccmd.replace("{player}", event.getPlayer().getName());
					Bukkit.dispatchCommand(event.getPlayer(), AuraAPI.color(ccmd));
				}
				
				// one randomly chosen console command
				if(!file.getStringList("items." + itemID + ".r-cmds").isEmpty()) {
					String[] rcommands = file.getStringList("items." + itemID + ".r-cmds").toArray(new String[0]);
					// Math.random() is in [0,1), so flooring it times the length gives an index
					// from 0 to length-1; with 3 commands, 0.7 gives 2.1, so index 2.
					String ccmd = rcommands[(int) (Math.floor(Math.random() * rcommands.length))];
					if(Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
						ccmd = PlaceholderAPI.setPlaceholders(event.getPlayer(), ccmd);
					}
					ccmd = ccmd.replace("{player}", event.getPlayer().getName());
					Bukkit.dispatchCommand(Bukkit.getConsoleSender(), AuraAPI.color(ccmd));
				}
				
				// one randomly chosen command run as the player
				if(!file.getStringList("items." + itemID + ".r-p-cmds").isEmpty()) {
					String[] rcommands = file.getStringList("items." + itemID + ".r-p-cmds").toArray(new String[0]);
					// Same pick as above, but the chosen command runs as the player instead of the
					// console.
					String ccmd = rcommands[(int) (Math.floor(Math.random() * rcommands.length))];
					if(Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
						ccmd = PlaceholderAPI.setPlaceholders(event.getPlayer(), ccmd);
					}
					ccmd = ccmd.replace("{player}", event.getPlayer().getName());
					Bukkit.dispatchCommand(event.getPlayer(), AuraAPI.color(ccmd));
				}
			}
		}
	}
}
