/*
 * Applies the behaviour of configured items to player events, recognising them by the
 * "auracommands.item.id" tag or through ItemManager lookups. Items with a "cosmetic" section
 * follow their flags: INVENTORY_MOVE blocks clicks, DROP blocks dropping, and DEATH keeps them out
 * of death drops and restores them on respawn. A "cosmetic.when" of join or first-join places them
 * into "cosmetic.slot" at login. Interactions are forwarded to ItemManager.useItem. Every handler
 * runs at HIGHEST priority.
 */
package com.dalmerix.auracommands.items;

import com.dalmerix.auraapi.AuraAPI;
import com.dalmerix.auraapi.builders.ItemStackBuilder;
import com.dalmerix.auracommands.AuraCommandsPlugin;

import java.util.ArrayList;

import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class ItemEvents implements Listener {

	private AuraCommandsPlugin plugin = AuraCommandsPlugin.getPlugin();

	@EventHandler(priority = EventPriority.HIGHEST)
	public void itemInteracted(PlayerInteractEvent event) {
		if (event.getItem() != null && event.getItem().getType().name() != "AIR") {
			// Cancelling stops the held item's normal use, such as placing or eating, for tagged
			// items only; untagged items still reach useItem, which ignores items it does not
			// recognise.
			if (new ItemStackBuilder(event.getItem()).getTag().hasTag("auracommands.item.id")) {
				event.setCancelled(true);
			}

			plugin.getItemManager().useItem(event.getPlayer(), event.getItem());
		}
	}

	@EventHandler(priority = EventPriority.HIGHEST)
	public void itemClicked(InventoryClickEvent event) {
		if (event.getCurrentItem() != null && event.getCurrentItem().getType().name() != "AIR") {
			ConfigurationSection item = plugin.getItemManager().getItemSection(event.getCurrentItem());

			if (item != null && item.isConfigurationSection("cosmetic") && item.getStringList("cosmetic.flags").contains("INVENTORY_MOVE")) {
				event.setCancelled(true);
			}
		}
	}

	@EventHandler(priority = EventPriority.HIGHEST)
	public void playerJoin(PlayerLoginEvent event) {
		// Every configured item id is checked, so several join items can be given in one login.
		for (String itemID : plugin.getItemManager().getItemFiles().keySet()) {
			ConfigurationSection itemSection = plugin.getItemManager().getItemSection(itemID);

			if (itemSection == null || !itemSection.isConfigurationSection("cosmetic")) {
				continue;
			}

			boolean give = false;

			if ("join".equalsIgnoreCase(itemSection.getString("cosmetic.when"))) {
				give = true;
			} else if ("first-join".equalsIgnoreCase(itemSection.getString("cosmetic.when"))) {
				// hasPlayedBefore is false for a player joining for the first time, which is when
				// first-join items are given.
				if (!plugin.getServer().getOfflinePlayer(event.getPlayer().getUniqueId()).hasPlayedBefore()) {
					give = true;
				}
			}

			if (give) {
				// The write is postponed by one server tick so that it happens after login has
				// completed, not during the login event.
				new BukkitRunnable() {
					public void run() {
						ItemStack oldItem = event.getPlayer().getInventory().getItem(itemSection.getInt("cosmetic.slot"));

						// An untagged item already in the target slot moves to the first empty
						// slot, or is dropped at the player's location when the inventory is full;
						// a tagged item there is simply overwritten.
						if (oldItem != null && oldItem.getType().name() != "AIR" && new ItemStackBuilder(oldItem).getTag().getString("auracommands.item.id") == null) {
							if (event.getPlayer().getInventory().firstEmpty() != -1) {
								event.getPlayer().getInventory().setItem(event.getPlayer().getInventory().firstEmpty(), oldItem);
							} else {
								event.getPlayer().getWorld().dropItem(event.getPlayer().getLocation(), oldItem);
							}
						}

						ItemStackBuilder builder = new ItemStackBuilder(itemSection);
						// Each copy is rebuilt from configuration and tagged with its id so that
						// the other handlers and ItemManager recognise it.
						event.getPlayer().getInventory().setItem(itemSection.getInt("cosmetic.slot"),
								builder.setTag(builder.getTag().setString("auracommands.item.id", itemID)).getItem());
					}
				}.runTaskLater(plugin, 1);
			}
		}
	}

	@EventHandler(priority = EventPriority.HIGHEST)
	public void playerDeath(PlayerDeathEvent event) {
		// Iterates a copy because matching stacks are removed from the live drop list.
		for (ItemStack drop : new ArrayList<>(event.getDrops())) {
			ConfigurationSection item = plugin.getItemManager().getItemSection(drop);

			if (item != null && item.isConfigurationSection("cosmetic") && item.getStringList("cosmetic.flags").contains("DEATH")) {
				event.getDrops().remove(drop);
			}
		}
	}

	@EventHandler(priority = EventPriority.HIGHEST)
	public void playerRespawn(PlayerRespawnEvent event) {
		for (String itemID : plugin.getItemManager().getItemFiles().keySet()) {
			ConfigurationSection itemSection = plugin.getItemManager().getItemSection(itemID);

			if (!itemSection.isConfigurationSection("cosmetic")) {
				continue;
			}

			ItemStackBuilder builder = new ItemStackBuilder(itemSection);

			// Items flagged DEATH were kept out of the drops, so a fresh copy is written into the
			// configured slot on each respawn, replacing whatever is there.
			if (itemSection.getStringList("cosmetic.flags").contains("DEATH")) {
				event.getPlayer().getInventory().setItem(itemSection.getInt("cosmetic.slot"),
						builder.setTag(builder.getTag().setString("auracommands.item.id", itemID)).getItem());
			}
		}
	}

	@EventHandler(priority = EventPriority.HIGHEST)
	public void itemPickup(PlayerPickupItemEvent event) {
		ConfigurationSection item = plugin.getItemManager().getItemSection(event.getItem().getItemStack());

		// A cosmetic item on the ground is not picked up normally: the event is cancelled, the
		// entity removed, and the stack placed straight into its configured slot.
		if (item != null && item.isConfigurationSection("cosmetic")) {
			event.setCancelled(true);
			event.getItem().remove();

			ItemStack oldItem = event.getPlayer().getInventory().getItem(item.getInt("cosmetic.slot"));

			// As at login, a slot occupant that is not a configured item is moved aside or dropped
			// before being replaced.
			if (oldItem != null && !plugin.getItemManager().isItem(oldItem)) {
				if (event.getPlayer().getInventory().firstEmpty() != -1) {
					event.getPlayer().getInventory().setItem(event.getPlayer().getInventory().firstEmpty(), oldItem);
				} else {
					event.getPlayer().getWorld().dropItem(event.getPlayer().getLocation(), oldItem);
				}
			}

			event.getPlayer().getInventory().setItem(item.getInt("cosmetic.slot"), event.getItem().getItemStack());

			String sound = "ENTITY_ITEM_PICKUP";

			// When the server version matches "v1_8", the pickup sound uses the name ITEM_PICKUP;
			// otherwise it uses ENTITY_ITEM_PICKUP. The sound is played by hand because the
			// cancelled event plays none.
			if (AuraAPI.equalsOne(AuraAPI.getServerVersion(), true, new String[]{"v1_8"})) {
				sound = "ITEM_PICKUP";
			}

			event.getPlayer().playSound(event.getPlayer().getLocation(), Sound.valueOf(sound), 1, 1);
		}
	}

	@EventHandler(priority = EventPriority.HIGHEST)
	public void itemDropped(PlayerDropItemEvent event) {
		ConfigurationSection item = plugin.getItemManager().getItemSection(event.getItemDrop().getItemStack());

		if (item != null && item.isConfigurationSection("cosmetic") && item.getStringList("cosmetic.flags").contains("DROP")) {
			event.setCancelled(true);
		}
	}
}
