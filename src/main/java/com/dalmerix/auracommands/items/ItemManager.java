/*
 * Indexes configured items by id and carries out what happens when one is used. The constructor
 * scans each file from getCommandItems. It maps every key under "items" to its file, so a later
 * file wins on a duplicate id, and registers any item permission. ItemStacks are matched to their
 * configuration through the "auracommands.item.id" tag. useItem checks the permission, optionally
 * consumes one item, then sends text or runs commands according to "type".
 */
package com.dalmerix.auracommands.items;

import com.dalmerix.auraapi.AuraAPI;
import com.dalmerix.auraapi.builders.ItemStackBuilder;
import com.dalmerix.auracommands.AuraCommandsPlugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.Permission;

public class ItemManager {

	private AuraCommandsPlugin plugin = AuraCommandsPlugin.getPlugin();
	/**
	 * Maps item id to the file defining it; getItemFiles returns this same map, so callers see and
	 * share its contents.
	 */
	private Map<String, FileConfiguration> itemFiles = new ConcurrentHashMap<>();

	public ItemManager() {
		for (FileConfiguration file : plugin.getCommandItems().values()) {
			for (String s : file.getConfigurationSection("items").getKeys(false)) {
				itemFiles.put(s, file);

				if (file.getString("items." + s + ".permission") != null) {
					Permission perm = new Permission(file.getString("items." + s + ".permission"));
					// Making the permission a child of auracommands.items.* with value true means
					// granting the wildcard grants every item permission.
					perm.addParent("auracommands.items.*", true);
					AuraAPI.registerPermission(perm);
				}

			}
		}
	}

	public Map<String, FileConfiguration> getItemFiles() {
		return itemFiles;
	}

	public FileConfiguration getItemFile(String id) {
		return itemFiles.get(id);
	}

	public ConfigurationSection getItemSection(String id) {
		FileConfiguration file = getItemFile(id);

		if (file == null) {
			return null;
		}

		return file.getConfigurationSection("items." + id);
	}

	public ConfigurationSection getItemSection(ItemStack item) {
		// The isItem check guarantees that getItemFile below finds a file for the tag's id.
		if (!isItem(item)) {
			return null;
		}

		String itemID = new ItemStackBuilder(item).getTag().getString("auracommands.item.id");
		return getItemFile(itemID).getConfigurationSection("items." + itemID);
	}

	public boolean isItem(ItemStack item) {
		// An item counts only if its tag names an id still present in the loaded files; a stale id
		// is rejected.
		String itemID = new ItemStackBuilder(item).getTag().getString("auracommands.item.id");

		if (itemID != null && getItemFile(itemID) != null) {
			return true;
		}

		return false;
	}

	public void useItem(Player p, ItemStack item) {
		ConfigurationSection itemSection = getItemSection(item.clone());

		if (itemSection != null) {
			if (itemSection.getString("permission") != null && !p.hasPermission(itemSection.getString("permission"))) {
				p.sendMessage(AuraAPI.color("&cYou do not have the permission to use this item!"));
				return;
			}

			if (itemSection.getBoolean("consume")) {
				// Consuming removes one from the stack; a stack that drops below 1 is removed from
				// the inventory, otherwise it is written back to the first slot holding an equal
				// stack.
				item.setAmount(item.getAmount() - 1);

				if (item.getAmount() < 1) {
					p.getInventory().remove(item);
				} else {
					p.getInventory().setItem(p.getInventory().first(item), item);
				}
			}

			// The two "type" checks are independent and case-insensitive; label and args are null
			// because no command was typed.
			if ("text".equalsIgnoreCase(itemSection.getString("type"))) {
				plugin.getCommandManager().sendText(p, p, null, null, itemSection.getStringList("text"));
			}

			if ("cmds".equalsIgnoreCase(itemSection.getString("type"))) {
				// Four lists are passed through under the keys cmds, r-cmds, p-cmds and r-p-cmds;
				// how each list is run is decided by runCommands.
				plugin.getCommandManager().runCommands(p, p, null, null,
						itemSection.getStringList("cmds"), itemSection.getStringList("r-cmds"),
						itemSection.getStringList("p-cmds"), itemSection.getStringList("r-p-cmds"));
			}
		}
	}
}
