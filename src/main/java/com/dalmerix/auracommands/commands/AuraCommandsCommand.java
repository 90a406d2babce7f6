/*
 * Handles the admin command and its tab completion. onCommand first checks the base admin
 * permission and then dispatches on the arguments. reload restarts the plugin through onDisable
 * and onEnable, item list pages through the item manager's item IDs, and item give and item
 * giveall build a stack from the item's section, tag it with its ID and put it in inventories or
 * drop it. Anything else shows help, and every branch returns true. Messages come from the
 * plugin's lang file with placeholders replaced, so the lang keys used with replace must be
 * present. onTabComplete suggests words by argument position, sorted and filtered by the typed
 * prefix.
 */
package com.dalmerix.auracommands.commands;

import com.dalmerix.auraapi.AuraAPI;
import com.dalmerix.auraapi.builders.ItemStackBuilder;
import com.dalmerix.auracommands.AuraCommandsPlugin;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class AuraCommandsCommand implements CommandExecutor, TabCompleter
{
    /**
     * The instance the server created, taken once when this handler is built.
     */
    private final AuraCommandsPlugin plugin;

    public AuraCommandsCommand()
    {
        plugin = AuraCommandsPlugin.getPlugin();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
    {
        // Each branch below also checks its own finer permission. To give an item, for example, a
        // sender needs auracommands.admin, auracommands.admin.item and
        // auracommands.admin.item.give.
        if (!sender.hasPermission("auracommands.admin"))
        {
            sender.sendMessage(AuraAPI.color("&cYou do not have the permission to execute this command!"));
            return true;
        }

        if (args.length >= 1 && args[0].equalsIgnoreCase("reload"))
        {
            if (!sender.hasPermission("auracommands.admin.reload"))
            {
                sender.sendMessage(AuraAPI.color("&cYou do not have the permission to execute this command!"));
                return true;
            }

            // Unless onEnable's AuraAPI check stops it, this reloads every file from disk, builds
            // new managers and registers a new listener and new command handlers. This handler
            // instance still finishes the call and sends the message.
            plugin.onDisable();
            plugin.onEnable();

            sender.sendMessage(AuraAPI.color("&aSuccessfully reloaded config files!"));
        }

        else if (args.length >= 1 && args[0].equalsIgnoreCase("item"))
        {
            if (!sender.hasPermission("auracommands.admin.item"))
            {
                sender.sendMessage(AuraAPI.color("&cYou do not have the permission to execute this command!"));
                return true;
            }

            if (args.length >= 2 && args[1].equalsIgnoreCase("list"))
            {
                if (!sender.hasPermission("auracommands.admin.item.list")) {
                    sender.sendMessage(AuraAPI.color("&cYou do not have the permission to execute this command!"));
                    return true;
                }

                // A page that is missing or not a number stays 1, and zero or a negative page is
                // raised to 1.
                int page = 1;

                if (args.length >= 3)
                {
                    try { page = Integer.parseInt(args[2]); } catch (Exception ignored) {}
                }

                if (page < 1)
                {
                    page = 1;
                }

                // getInt gives 0 for a missing key, and the check below turns that into 10.
                int itemsPerPage = plugin.getConfig().getInt("general.item-list.items-per-page");
                if (itemsPerPage < 1)
                {
                    itemsPerPage = 10;
                }

                List<Integer> positions = new ArrayList<>();

                // Builds the 1-based positions of this page, from (page - 1) * itemsPerPage + 1 to
                // page * itemsPerPage. For example, 10 per page and page 3 give 21 to 30.
                for (int i = 1; i <= itemsPerPage; i++)
                {
                    positions.add(i + ((page - 1) * itemsPerPage));
                }

                List<Integer> items = new ArrayList<>();

                // Keeps only the positions that exist. With 23 item files and 10 per page, page 3
                // keeps 21, 22 and 23, while page 4 keeps none and sends the page-empty message.
                for (int item : positions)
                {
                    if (plugin.getItemManager().getItemFiles().keySet().size() >= item)
                    {
                        items.add(item);
                    }
                }

                if (items.isEmpty())
                {
                    sender.sendMessage(plugin.getLang().getString("general.item.list.page-empty"));
                    return true;
                }

                sender.sendMessage(AuraAPI.color(plugin.getLang().getString("general.item.list.header").replace("{page}", String.valueOf(page))));

                for (int item : items)
                {
                    // Positions index into the iteration order of the item file map's keys, which
                    // is turned into an array for each line, so position 21 is the key at index
                    // 20.
                    String itemID = plugin.getItemManager().getItemFiles().keySet().toArray(new String[0])[item - 1];

                    // The name is read from items.<ID>.name in that item's own file, and the line
                    // shows Unknown when it is absent.
                    String itemName = plugin.getItemManager().getItemFile(itemID).getString("items." + itemID + ".name");
                    if (itemName == null)
                    {
                        itemName = "Unknown";
                    }

                    sender.sendMessage(AuraAPI.color(plugin.getLang().getString("general.item.list.item").replace("{itemID}", itemID).replace("{itemName}", itemName)));
                }

                sender.sendMessage(AuraAPI.color(plugin.getLang().getString("general.item.list.footer")));
            }

            else if (args.length >= 2 && args[1].equalsIgnoreCase("give"))
            {
                if (!sender.hasPermission("auracommands.admin.item.give"))
                {
                    sender.sendMessage(AuraAPI.color("&cYou do not have the permission to execute this command!"));
                    return true;
                }

                // getPlayer returns null for anyone not online, so this rejects offline names as
                // well as a missing argument.
                if (args.length < 3 || plugin.getServer().getPlayer(args[2]) == null)
                {
                    sender.sendMessage(AuraAPI.color(plugin.getLang().getString("general.prefix") + plugin.getLang().getString("general.invalid-player")));
                    return true;
                }

                // An item is valid only if its file is loaded and has no items.<ID>.cosmetic
                // section. The same argument is both the key passed to getItemFile and the section
                // name under items.
                if (args.length < 4 || plugin.getItemManager().getItemFile(args[3]) == null || plugin.getItemManager().getItemFile(args[3]).isConfigurationSection("items." + args[3] + ".cosmetic"))
                {
                    sender.sendMessage(AuraAPI.color(plugin.getLang().getString("general.prefix") + plugin.getLang().getString("general.item.invalid-item")));
                    return true;
                }

                int amount = 1;

                // Amounts outside 1 to 64, and text that is no number, leave the default of 1.
                if (args.length >= 5)
                {
                    try
                    {
                        if (Integer.parseInt(args[4]) > 0 && Integer.parseInt(args[4]) <= 64)
                        {
                            amount = Integer.parseInt(args[4]);
                        }
                    } catch (NumberFormatException ignored)
                    {
                    }
                }

                // The stack is built from the items.<ID> section of that item's file.
                ConfigurationSection itemSection = plugin.getItemManager().getItemFile(args[3]).getConfigurationSection("items." + args[3]);
                ItemStackBuilder builder = new ItemStackBuilder(itemSection);

                // Stamps the item ID into the stack's tag under auracommands.item.id, so the stack
                // records which item it was made from.
                builder.setTag(builder.getTag().setString("auracommands.item.id", args[3]));
                ItemStack item = builder.getItem();
                item.setAmount(amount);

                // The stack goes into the inventory only when there is an empty slot. Otherwise it
                // is dropped at the player's location, even if a matching stack in the inventory
                // has room.
                if (plugin.getServer().getOfflinePlayer(args[2]).getPlayer().getInventory().firstEmpty() != -1)
                    plugin.getServer().getOfflinePlayer(args[2]).getPlayer().getInventory().addItem(item);

                else if (plugin.getServer().getPlayer(args[2]) != null)
                {
                    plugin.getServer().getPlayer(args[2]).getWorld().dropItem(plugin.getServer().getPlayer(args[2]).getLocation(), item);
                }

                // In this message to the sender, {player} is the receiver. In the receiver's
                // message below, {player} is the sender's name. {name} falls back to the item ID
                // when the section has no name.
                sender.sendMessage(AuraAPI.color(
                        plugin.getLang().getString("general.prefix") +
                        plugin.getLang().getString("general.item.give")
                            .replace("{name}", itemSection.getString("name") != null ? itemSection.getString("name") : args[3])
                            .replace("{amount}", String.valueOf(amount))
                            .replace("{player}", plugin.getServer().getOfflinePlayer(args[2]).getPlayer().getName())
                ));

                plugin.getServer().getOfflinePlayer(args[2]).getPlayer().sendMessage(AuraAPI.color(
                        plugin.getLang().getString("general.prefix") +
                        plugin.getLang().getString("general.item.received")
                            .replace("{name}", itemSection.getString("name") != null ? itemSection.getString("name") : args[3])
                            .replace("{amount}", String.valueOf(amount))
                            .replace("{player}", sender.getName())
                ));
            }

            else if (args.length >= 2 && args[1].equalsIgnoreCase("giveall"))
            {
                if (!sender.hasPermission("auracommands.admin.item.giveall"))
                {
                    sender.sendMessage(AuraAPI.color("&cYou do not have the permission to execute this command!"));
                    return true;
                }

                // Addresses already served during this run, used only when alts are filtered.
                List<InetAddress> ips = new ArrayList<>();

                // Same validity rules as give, except that the item ID is the third argument.
                if (args.length < 3 || plugin.getItemManager().getItemFile(args[2]) == null || plugin.getItemManager().getItemFile(args[2]).isConfigurationSection("items." + args[2] + ".cosmetic"))
                {
                    sender.sendMessage(AuraAPI.color(plugin.getLang().getString("general.prefix") + plugin.getLang().getString("general.item.invalid")));
                    return true;
                }

                // Here any amount of at least 1 is accepted, unlike the 1 to 64 range for give. Text
                // that is no number leaves the default of 1, as for give.
                int amount = 1;

                if (args.length >= 4)
                {
                    try
                    {
                        if (Integer.valueOf(args[3]) >= 1)
                        {
                            amount = Integer.valueOf(args[3]);
                        }
                    } catch (NumberFormatException ignored)
                    {
                    }
                }

                // One stack is built and tagged once, then handed to every player in turn.
                ConfigurationSection itemSection = plugin.getItemManager().getItemFile(args[2]).getConfigurationSection("items." + args[2]);
                ItemStackBuilder builder = new ItemStackBuilder(itemSection);

                builder.setTag(builder.getTag().setString("auracommands.item.id", args[2]));
                ItemStack item = builder.getItem();
                item.setAmount(amount);

                // Addresses are filtered only when the sender has
                // auracommands.admin.item.giveall.alts and the fifth argument is absent or
                // anything other than true in any case, since Boolean.valueOf returns true only
                // for that word. For example, with three players, two sharing one address, and no
                // fifth argument, the first of the pair in online order and the third player get
                // the item, while the other one of the pair gets neither the item nor a message.
                for (Player p : plugin.getServer().getOnlinePlayers())
                {
                    // Skip further players sharing an already served address
                    if (sender.hasPermission("auracommands.admin.item.giveall.alts") && ((args.length >= 5 && !Boolean.valueOf(args[4])) || args.length < 5))
                    {
                        if (ips.contains(p.getAddress().getAddress()))
                        {
                            continue;
                        } else
                        {
                            ips.add(p.getAddress().getAddress());
                        }
                    }

                    // Same rule as give: with no empty slot, the stack is dropped at the player's
                    // location.
                    if (p.getInventory().firstEmpty() != -1)
                        p.getInventory().addItem(item);

                    else p.getWorld().dropItem(p.getLocation(), item);

                    p.sendMessage(AuraAPI.color(
                            plugin.getLang().getString("general.prefix") +
                            plugin.getLang().getString("general.item.received")
                                .replace("{name}", itemSection.getString("name") != null ? itemSection.getString("name") : args[2])
                                .replace("{amount}", String.valueOf(amount))
                                .replace("{player}", sender.getName())
                    ));
                }

                // The sender gets one summary, and the giveall text fills only {name} and
                // {amount}.
                sender.sendMessage(AuraAPI.color(
                        plugin.getLang().getString("general.prefix") +
                        plugin.getLang().getString("general.item.giveall")
                            .replace("{name}", itemSection.getString("name") != null ? itemSection.getString("name") : args[2])
                            .replace("{amount}", String.valueOf(amount))
                ));
            }

            else
            {
                sender.sendMessage(AuraAPI.color("&cYou need to specify a valid argument!"));
            }
        }

        else
        {
            // Reached for any other first argument or for none, and help needs its own permission.
            if (!sender.hasPermission("auracommands.admin.help"))
            {
                sender.sendMessage(AuraAPI.color("&cYou do not have the permission to execute this command!"));
                return true;
            }

            sender.sendMessage(AuraAPI.color("&b-------  &3&lAuraCommands  &b-------"));
            sender.sendMessage(AuraAPI.color("&9/" + label + " reload &7- &fReloads the plugin."));
            sender.sendMessage(AuraAPI.color("&9/" + label + " item give <player> <item-ID> [amount] &7- &fGives a player a command item."));
            sender.sendMessage(AuraAPI.color("&9/" + label + " item giveall <item-ID> [amount] [alts] &7- &fGives a player a command item."));
            sender.sendMessage(AuraAPI.color("&b---------------------------------"));
        }

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args)
    {
        // Suggestions are given only for this command name and to a sender with the base admin
        // permission; otherwise the method returns null.
        if (command.getName().equalsIgnoreCase("auracommands") && sender.hasPermission("auracommands.admin"))
        {
            ArrayList<String> subCommands = new ArrayList<>();

            // args.length includes the word being typed, so length 1 means the first argument is
            // being completed.
            if (args.length == 1)
            {
                subCommands.add("reload");
                subCommands.add("item");
            }

            else if (args.length >= 2 && args[0].equalsIgnoreCase("item"))
            {
                if (args.length == 2)
                {
                    subCommands.add("give");
                    subCommands.add("giveall");
                }

                else if (args.length >= 3 && args[1].equalsIgnoreCase("give")) //specific player
                {
                    if (args.length == 3)
                    {
                        for (Player p : plugin.getServer().getOnlinePlayers())
                            subCommands.add(p.getName());
                    }

                    else if (args.length == 4)
                    {
                        // Cosmetic items are left out, matching the checks that give and giveall
                        // apply.
                        for (String key : plugin.getItemManager().getItemFiles().keySet())
                        {
                            if (!plugin.getItemManager().getItemFile(key).isConfigurationSection("items." + key + ".cosmetic"))
                            {
                                subCommands.add(key);
                            }
                        }
                    }

                    else if (args.length == 5)
                    {
                        // Only the sample amount 1 is offered, but any number can be typed.
                        subCommands.add("1");
                    }
                }

                else if (args.length >= 3 && args[1].equalsIgnoreCase("giveall")) //everyone
                {
                    if (args.length == 3)
                    {
                        for (String key : plugin.getItemManager().getItemFiles().keySet())
                        {
                            if (!plugin.getItemManager().getItemFile(key).isConfigurationSection("items." + key + ".cosmetic"))
                            {
                                subCommands.add(key);
                            }
                        }
                    }

                    else if (args.length == 4)
                    {
                        subCommands.add("1");
                    }

                    else if (args.length == 5)
                    {
                        // For the alts flag, true gives to every player. Anything else filters
                        // repeated addresses when the sender has the alts permission.
                        subCommands.add("true");
                        subCommands.add("false");
                    }
                }
            }

            // Sorting happens before filtering, so the words that remain stay in order.
            Collections.sort(subCommands);

            // Loops over a copy because removing from the list being iterated would throw
            // ConcurrentModificationException. A word is kept when it starts with the typed text,
            // ignoring case, so an empty last argument keeps every word.
            for (String cmd: new ArrayList<>(subCommands))
            {
                if (!cmd.toLowerCase().startsWith(args[args.length - 1].toLowerCase()))
                {
                    subCommands.remove(cmd);
                }
            }

            return subCommands;
        }

        return null;
    }
}
