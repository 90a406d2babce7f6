// Stand-in for the Bukkit API: a plug-in loaded from its jar (or class folder) by its plugin.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    /** One class loader a plug-in; each also finds the classes of the others, as on the server. */
    private static final class Loader extends URLClassLoader {
        private static final List<Loader> LOADERS = new ArrayList<>();

        Loader(URL url) {
            super(new URL[] {url}, JavaPlugin.class.getClassLoader());
            LOADERS.add(this);
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return own(name);
            } catch (ClassNotFoundException e) {
                for (Loader other : LOADERS) {
                    try {
                        return other.own(name);
                    } catch (ClassNotFoundException ignored) {
                        // not in that plug-in either
                    }
                }
                throw e;
            }
        }

        synchronized Class<?> own(String name) throws ClassNotFoundException {
            Class<?> loaded = findLoadedClass(name);
            return loaded != null ? loaded : super.findClass(name);
        }
    }

    private Loader loader;
    private YamlConfiguration description;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;
    private FileConfiguration config;

    public static JavaPlugin load(File file) throws Exception {
        Loader loader = new Loader(file.toURI().toURL());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) {
            throw new IllegalArgumentException(file + " has no plugin.yml");
        }
        YamlConfiguration description = YamlConfiguration.loadConfiguration(new InputStreamReader(yml.openStream(), StandardCharsets.UTF_8));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getString("main")).getDeclaredConstructor().newInstance();
        plugin.loader = loader;
        plugin.description = description;
        plugin.dataFolder = new File(Bukkit.getServer().getWorldContainer(), "plugins/" + plugin.getName());
        plugin.logger = Bukkit.getServer().createLogger("[" + plugin.getName() + "] ");
        return plugin;
    }

    public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
        // The first loaded plug-in that is an instance of the class is returned, where Bukkit
        // returns the plug-in whose class loader defined that class.
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            if (clazz.isInstance(plugin)) {
                return clazz.cast(plugin);
            }
        }
        throw new IllegalArgumentException(clazz + " is not a loaded plug-in");
    }

    public void onEnable() {}

    public void onDisable() {}

    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            logger.info((enabled ? "Enabling " : "Disabling ") + getName());
            if (enabled) onEnable(); else onDisable();
        }
    }

    public boolean isEnabled() { return enabled; }

    public String getName() { return description.getString("name"); }

    public YamlConfiguration getDescription() { return description; }

    public Logger getLogger() { return logger; }

    public Server getServer() { return Bukkit.getServer(); }

    public File getDataFolder() { return dataFolder; }

    /** From this plug-in's own jar only; null when it has no such file. */
    public InputStream getResource(String name) {
        try {
            URL url = loader.findResource(name);
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            return null;
        }
    }

    public void saveResource(String path, boolean replace) {
        File target = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            }
            // An existing file with replace false is kept silently here, where Bukkit also logs a
            // warning that it could not be saved.
            if (replace || !target.exists()) {
                target.getParentFile().mkdirs();
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not save " + target, e);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    /** config.yml from disk, with the jar's config.yml as defaults. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** The command of that name if this plug-in owns it, else its prefixed one. */
    public PluginCommand getCommand(String name) {
        PluginCommand command = getServer().getPluginCommand(name);
        if (command == null || command.getPlugin() != this) {
            command = getServer().getPluginCommand(getName().toLowerCase() + ":" + name);
        }
        // A command owned by another plug-in is still returned and the name is not lower-cased,
        // where Bukkit lower-cases it and returns null for a command this plug-in does not own.
        return command;
    }
}
