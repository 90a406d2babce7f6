/*
 * Loads the plugin's YAML files and hands them to the rest of the plugin. On enable it stops
 * unless AuraAPI-Spigot is enabled, registers with bStats and AuraAPI, brings config.yml and
 * lang.yml up to date, and loads the files in the commands and items folders into maps keyed by
 * file name. Only after that does it build the command and item managers, the item listener and
 * the command handler. The lang field and the four file maps are shared state that the reload and
 * save methods read and replace in place. Those methods rely on langFile and the file maps that
 * the saveDefault methods fill, so the saveDefault methods must run first.
 */
package com.dalmerix.auracommands;

import com.dalmerix.auraapi.AuraAPI;
import com.dalmerix.auraapi.AuraAPIPlugin;
import com.dalmerix.auraapi.external.BStats;
import com.dalmerix.auraapi.external.ConfigUpdater;
import com.dalmerix.auracommands.commands.AuraCommandsCommand;
import com.dalmerix.auracommands.commands.CommandManager;
import com.dalmerix.auracommands.items.ItemEvents;
import com.dalmerix.auracommands.items.ItemManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.HandlerList;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;

public class AuraCommandsPlugin extends JavaPlugin
{
    /**
     * Returns the instance the server created for this class, so handlers built with no arguments
     * can reach the plugin.
     */
    public static AuraCommandsPlugin getPlugin()
    {
        return getPlugin(AuraCommandsPlugin.class);
    }

    private CommandManager commandManager;
    private ItemManager itemManager;

    @Override
    public void onEnable()
    {
        // The steps below use AuraAPI classes, so without AuraAPI the plugin disables itself and
        // returns before any file, listener or command is set up.
        if (!getServer().getPluginManager().isPluginEnabled("AuraAPI-Spigot"))
        {
            getLogger().severe("AuraAPI is not installed! This is required for functions of the plugin!");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        new BStats(this, 7668);
        AuraAPIPlugin.register(this, 81122, new Permission("auracommands.update"));

        saveDefaultConfig();
        updateConfig();
        // updateLang reads the lang field that saveDefaultLang sets, so these two calls must stay
        // in this order.
        saveDefaultLang();
        updateLang();
        saveDefaultCustomCommand();
        saveDefaultCommandItem();

        commandManager = new CommandManager();
        itemManager = new ItemManager();

        // The reload subcommand calls onDisable and then this method, and onDisable removes all
        // listeners first, so ItemEvents is registered once per enable rather than stacking. The
        // executor and the tab completer are two separate handler instances.
        getServer().getPluginManager().registerEvents(new ItemEvents(), this);
        getCommand("auracommands").setExecutor(new AuraCommandsCommand());
        getCommand("auracommands").setTabCompleter(new AuraCommandsCommand());

        Bukkit.getLogger().info(AuraAPI.color("&b-----------------------------------"));
        Bukkit.getLogger().info(AuraAPI.color(" "));
        Bukkit.getLogger().info(AuraAPI.color("     &3&nAuraCommands"));
        Bukkit.getLogger().info(AuraAPI.color(" "));
        Bukkit.getLogger().info(AuraAPI.color("&9     Loaded Commands:"));

        // Lists the values of the command manager's map but the keys of the item manager's file
        // map.
        for (String cmdID: commandManager.getCommands().values())
            Bukkit.getLogger().info(AuraAPI.color("&b     - " + cmdID));

        Bukkit.getLogger().info(AuraAPI.color(" "));
        Bukkit.getLogger().info(AuraAPI.color("&9     Loaded Items:"));

        for (String itemID: itemManager.getItemFiles().keySet())
            Bukkit.getLogger().info(AuraAPI.color("&b     - " + itemID));

        Bukkit.getLogger().info(AuraAPI.color(" "));
        Bukkit.getLogger().info(AuraAPI.color("&b-----------------------------------"));
    }

    @Override
    public void onDisable()
    {
        // Removes every listener this plugin registered, which lets onEnable register ItemEvents
        // again after a reload.
        HandlerList.unregisterAll(this);
    }

    public CommandManager getCommandManager()
    {
        return commandManager;
    }

    public ItemManager getItemManager()
    {
        return itemManager;
    }

    private File langFile;
    private FileConfiguration lang;

    public FileConfiguration getLang() { return lang; }

    /**
     * langFile is only set by saveDefaultLang, so this and saveLang need that method to have run
     * first.
     */
    public void reloadLang() { this.lang = YamlConfiguration.loadConfiguration(langFile); }

    public void saveLang()
    {
        try
        {
            lang.save(langFile);
        }

        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void saveDefaultLang()
    {
        langFile = new File(getDataFolder(), "lang.yml");
        if (!langFile.exists())
        {
            langFile.getParentFile().mkdirs();
            // The bundled lang.yml is copied only when no lang.yml exists, so an edited copy on
            // disk is kept.
            saveResource("lang.yml", false);
        }

        lang = new YamlConfiguration();
        try { lang.load(langFile); }
        catch (IOException | InvalidConfigurationException e)
        {
            e.printStackTrace();
        }
    }

    // Custom Command File Loader

    private Map<String, File> commandFiles = new ConcurrentHashMap<>();
    /**
     * Parsed command files keyed by file name with extension, such as example.yml, using the same
     * keys as commandFiles.
     */
    private Map<String, FileConfiguration> commands = new ConcurrentHashMap<>();

    public Map<String, FileConfiguration> getCustomCommands()
    {
        return this.commands;
    }

    public FileConfiguration getCustomCommand(String name)
    {
        return this.commands.get(name);
    }

    public void reloadCustomCommands()
    {
        // replace only updates keys already in commands, so a file added to the folder since the
        // last saveDefaultCustomCommand is not picked up. The key written is the file's name,
        // which equals its commandFiles key.
        commandFiles.keySet().forEach(key -> commands.replace(
                commandFiles.get(key).getName(),
                YamlConfiguration.loadConfiguration(commandFiles.get(key))
        ));
    }

    /**
     * name must be a key that saveDefaultCustomCommand stored, that is, a file name with its
     * extension, such as example.yml.
     */
    public void reloadCustomCommand(String name)
    {
        commands.replace(
                name,
                YamlConfiguration.loadConfiguration(commandFiles.get(name))
        );
    }

    public void saveCustomCommands()
    {
        // Each configuration is written back to the file stored under the same key. A failing
        // write prints its trace and the remaining files are still saved.
        commands.keySet().forEach(key -> {
            try
            {
                commands.get(key).save(commandFiles.get(key));
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        });
    }

    public void saveCustomCommand(String name)
    {
        try
        {
            commands.get(name).save(commandFiles.get(name));
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void saveDefaultCustomCommand()
    {
        // Both maps are cleared first, so this is a full reload and files removed from the folder
        // drop out.
        commandFiles.clear();
        commands.clear();

        // listFiles returns null when the folder does not exist, and only then is the bundled
        // example.yml copied. An existing but empty folder gives an empty array, so nothing is
        // copied and both maps stay empty.
        if (new File(getDataFolder() + "/commands").listFiles() != null)
        {
            for (File f : new File(getDataFolder() + "/commands").listFiles())
            {
                commandFiles.put(f.getName(), f);
            }
        } else
        {
            File exampleFile = new File(getDataFolder() + "/commands", "example.yml");
            exampleFile.getParentFile().mkdirs();
            saveResource("commands/" + exampleFile.getName(), false);
            commandFiles.put(exampleFile.getName(), exampleFile);
        }

        // The folder is listed again, so an example copied just above is loaded as well. Each
        // entry is stored under its file name even when loading failed and printed a trace. For
        // example, a folder holding a.yml and b.yml gives the keys a.yml and b.yml in both maps.
        for (File f : new File(getDataFolder() + "/commands").listFiles())
        {
            FileConfiguration config = new YamlConfiguration();

            try
            {
                config.load(f);
            } catch (IOException | InvalidConfigurationException e)
            {
                e.printStackTrace();
            }

            commands.put(f.getName(), config);
        }
    }

    // Command Item File Load

    private Map<String, File> commandItemFiles = new ConcurrentHashMap<>();
    /**
     * Same scheme as the command maps, but for the items folder.
     */
    private Map<String, FileConfiguration> commandItems = new ConcurrentHashMap<>();

    public Map<String, FileConfiguration> getCommandItems()
    {
        return this.commandItems;
    }

    public FileConfiguration getCommandItem(String name)
    {
        return this.commandItems.get(name);
    }

    public void reloadCommandItems()
    {
        commandItemFiles.keySet().forEach(key -> commandItems.replace(
                commandItemFiles.get(key).getName(),
                YamlConfiguration.loadConfiguration(commandItemFiles.get(key))
        ));
    }

    public void reloadCommandItem(String name)
    {
        commandItems.replace(
                name,
                YamlConfiguration.loadConfiguration(commandItemFiles.get(name))
        );
    }

    public void saveCommandItems()
    {
        commandItems.keySet().forEach(key -> {
            try
            {
                commandItems.get(key).save(commandItemFiles.get(key));
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        });
    }

    public void saveCommandItem(String name)
    {
        try
        {
            commandItems.get(name).save(commandItemFiles.get(name));
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as saveDefaultCustomCommand, using the items folder and the bundled
     * items/example.yml.
     */
    public void saveDefaultCommandItem()
    {
        commandItemFiles.clear();
        commandItems.clear();

        if (new File(getDataFolder() + "/items").listFiles() != null)
        {
            for (File f : new File(getDataFolder() + "/items").listFiles())
            {
                commandItemFiles.put(f.getName(), f);
            }
        } else
        {
            File exampleFile = new File(getDataFolder() + "/items", "example.yml");
            exampleFile.getParentFile().mkdirs();
            saveResource("items/" + exampleFile.getName(), false);
            commandItemFiles.put(exampleFile.getName(), exampleFile);
        }

        for (File f : new File(getDataFolder() + "/items").listFiles())
        {
            FileConfiguration config = new YamlConfiguration();

            try
            {
                config.load(f);
            } catch (IOException | InvalidConfigurationException e)
            {
                e.printStackTrace();
            }

            commandItems.put(f.getName(), config);
        }
    }

    public void updateConfig()
    {
        try
        {
            ConfigUpdater.update(
                    this,
                    "config.yml",
                    new File(getDataFolder(), "config.yml"),
                    Arrays.asList()
            );
        } catch (IOException e)
        {
            e.printStackTrace();
        }

        // Runs even when the update threw, so getConfig reflects whatever config.yml now holds on
        // disk.
        reloadConfig();
    }

    /**
     * Runs only when the general.item.list section is absent. It copies just those four keys from
     * the bundled lang.yml, and every other key keeps the user's value. A lang.yml that failed to
     * parse leaves lang empty, and then the file is not written over.
     */
    public void updateLang()
    {
        if (!lang.getKeys(false).isEmpty() && !lang.isConfigurationSection("general.item.list"))
        {
            FileConfiguration newLang = YamlConfiguration.loadConfiguration(new InputStreamReader(getResource("lang.yml")));
            lang.set("general.item.list.header", newLang.getString("general.item.list.header"));
            lang.set("general.item.list.item", newLang.getString("general.item.list.item"));
            lang.set("general.item.list.footer", newLang.getString("general.item.list.footer"));
            lang.set("general.item.list.page-empty", newLang.getString("general.item.list.page-empty"));
            // The file is written and then read back, so the lang held in memory matches what was
            // saved.
            saveLang();
            reloadLang();
        }
    }
}
