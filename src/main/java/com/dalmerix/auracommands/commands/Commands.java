/*
 * Runs and tab-completes commands whose behaviour is defined in configuration sections supplied by
 * the command manager. Both methods fetch the command's section, check its "permission" key, then
 * try argument counts from the number typed down to 1, looking for "input.<n>" entries whose
 * "require" map matches the arguments. Execution hands each matching entry to runType. Tab
 * completion instead stops at the first matching input entry and collects "tabbed" strings from
 * "tab-completer.<n>". It then sorts them and filters them by the prefix of the last argument.
 */
package com.dalmerix.auracommands.commands;

import com.dalmerix.auraapi.AuraAPI;
import com.dalmerix.auracommands.AuraCommandsPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class Commands implements CommandExecutor, TabCompleter {

	private AuraCommandsPlugin plugin;

	public Commands(AuraCommandsPlugin plugin) {
		this.plugin = plugin;
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		// The section decides permission, arguments and action for this command; a "permission"
		// key denies the whole command before any argument is examined.
		ConfigurationSection cmd = plugin.getCommandManager().getCommandSection(command);

		if (cmd.getString("permission") != null
				&& !sender.hasPermission(cmd.getString("permission"))) {
			sender.sendMessage(AuraAPI.color("&cYou do not have the permission to execute this command!"));
			return true;
		}

		// With no arguments, no input sections are consulted; the command's own "type" key decides
		// whether runType does anything.
		if (args.length == 0) {
			if ((cmd.getString("permission") == null || (cmd.getString("permission") != null && sender.hasPermission(cmd.getString("permission"))))
					&& cmd.getString("type") != null) {
				plugin.getCommandManager().runType(sender, label, args, cmd);
			}
			return true;
		}

		// Counts are tried longest first, so more specific patterns win; for three arguments the
		// order is 3, 2, 1.
		List<Integer> lengths = new ArrayList<>();

		for (int i = args.length; i > 0; i--) {
			lengths.add(i);
		}

		for (int length : lengths) {
			if (cmd.isConfigurationSection("input." + length)) {
				boolean finished = false;

				// every matching input of this length is run
				for (String key : cmd.getConfigurationSection("input." + length).getKeys(false)) {
					boolean allow = true;

					// Keys under "require" are 1-based argument positions, so key "2" is compared
					// against args[1].
					for (String arg : cmd.getConfigurationSection("input." + length + "." + key + ".require").getKeys(false)) {
						String required = cmd.getString("input." + length + "." + key + ".require." + arg);

						// "{online-player}" accepts any name the server resolves to an online
						// player; other values are expanded with parsePlaceholders and compared
						// ignoring case.
						if (required.equalsIgnoreCase("{online-player}")) {
							if (plugin.getServer().getPlayer(args[Integer.parseInt(arg) - 1]) == null) {
								allow = false;
								break;
							}
						} else if (!args[Integer.parseInt(arg) - 1].equalsIgnoreCase(
								plugin.getCommandManager().parsePlaceholders(sender, sender, label, required, args))) {
							allow = false;
							break;
						}
					}

					ConfigurationSection input = cmd.getConfigurationSection("input." + length + "." + key);

					if (allow) {
						// This entry is gated by its "permission" key. An entry without "type"
						// matches but runs nothing.
						if ((input.getString("permission") == null || (input.getString("permission") != null && sender.hasPermission(input.getString("permission")))) && input.getString("type") != null) {
							plugin.getCommandManager().runType(sender, label, args, input);
						}

						finished = true;
					}
				}

				// Once any entry at this count matched, shorter counts are not tried; if none
				// matched, the loop falls back to the next smaller count.
				if (finished) {
					break;
				}
			}
		}

		// Returning true in every branch stops Bukkit from printing the command's usage message.
		return true;
	}

	@Override
	public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
		ConfigurationSection cmd = plugin.getCommandManager().getCommandSection(command);

		// A null result lets Bukkit fall back to its default completion of player names.
		if (cmd == null || !command.getName().equalsIgnoreCase(cmd.getString("cmd"))) {
			return null;
		}

		if (cmd.getString("permission") != null && !sender.hasPermission(cmd.getString("permission"))) {
			return null;
		}

		ArrayList<String> subCommands = new ArrayList<>();
		List<Integer> lengths = new ArrayList<>();

		for (int i = args.length; i > 0; i--) {
			lengths.add(i);
		}

		for (int length : lengths) {
			// A count is considered only when it has both a tab-completer section and an input
			// section.
			if (cmd.isConfigurationSection("tab-completer." + length) && cmd.isConfigurationSection("input." + length)) {
				boolean finished = false;

				for (String key : cmd.getConfigurationSection("input." + length).getKeys(false)) {
					boolean allow = true;

					for (String arg : cmd.getConfigurationSection("input." + length + "." + key + ".require").getKeys(false)) {
						String required = cmd.getString("input." + length + "." + key + ".require." + arg);

						// A requirement is checked only for arguments already finished, not the
						// one being typed; with args ["give", "St"], key "2" is skipped because 2
						// > 2 is false.
						if (args.length > Integer.parseInt(arg)) {
							if (required.equalsIgnoreCase("{online-player}")) {
								if (plugin.getServer().getPlayer(args[Integer.parseInt(arg) - 1]) == null) {
									allow = false;
									break;
								}
							} else if (!args[Integer.valueOf(arg) - 1].equalsIgnoreCase(
									plugin.getCommandManager().parsePlaceholders(sender, sender, label, required, args))) {
								allow = false;
								break;
							}
						}
					}

					if (!allow) {
						continue;
					}

					// The matched input entry's own permission decides whether its suggestions are
					// offered at all.
					if (cmd.getString("input." + length + "." + key + ".permission") == null || (
							cmd.getString("input." + length + "." + key + ".permission") != null
									&& sender.hasPermission(cmd.getString("input." + length + "." + key + ".permission")))) {
						// Each tab-completer entry at this count has its own "require" map, tested
						// the same way before its "tabbed" list is used.
						for (String tabKey : cmd.getConfigurationSection("tab-completer." + length).getKeys(false)) {
							boolean add = true;

							for (String arg : cmd.getConfigurationSection("tab-completer." + length + "." + tabKey + ".require").getKeys(false)) {
								String required = cmd.getString("tab-completer." + length + "." + tabKey + ".require." + arg);

								if (required.equalsIgnoreCase("{online-player}")) {
									if (plugin.getServer().getPlayer(args[Integer.parseInt(arg) - 1]) == null) {
										add = false;
										break;
									}
								} else if (!args[Integer.parseInt(arg) - 1].equalsIgnoreCase(
										plugin.getCommandManager().parsePlaceholders(sender, sender, label, required, args))) {
									add = false;
									break;
								}
							}

							if (add) {
								for (String tabbed : cmd.getStringList("tab-completer." + length + "." + tabKey + ".tabbed")) {
									// "{online-players}" expands to every online player's name;
									// other entries are placeholder-expanded.
									if (tabbed.equalsIgnoreCase("{online-players}")) {
										for (Player p : Bukkit.getServer().getOnlinePlayers()) {
											subCommands.add(p.getName());
										}
									} else {
										subCommands.add(plugin.getCommandManager().parsePlaceholders(sender, sender, label, tabbed, args));
									}
								}
							}
						}
					}

					// The first input entry that passes its requirements ends the search, even
					// when its permission check failed and added nothing.
					finished = true;
					break;
				}

				if (finished) {
					break;
				}
			}
		}

		Collections.sort(subCommands);

		// Iterates over a copy so that removing from subCommands does not disturb the loop; with
		// last argument "st", "Steve" stays and "alex" is removed.
		for (String subCmd : new ArrayList<>(subCommands)) {
			if (!subCmd.toLowerCase().startsWith(args[args.length - 1].toLowerCase())) {
				subCommands.remove(subCmd);
			}
		}

		return subCommands;
	}
}
