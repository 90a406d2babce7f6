// Stand-in for the Bukkit API: loads, enables and disables plug-ins, and holds their listeners and permissions.
package org.bukkit.plugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;

public class SimplePluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler info) {}

    private final SimpleCommandMap commandMap;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Set<JavaPlugin> started = new HashSet<>();
    private final Map<String, Permission> permissions = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public SimplePluginManager(SimpleCommandMap commandMap) { this.commandMap = commandMap; }

    public void loadPlugin(File file) throws Exception { plugins.add(JavaPlugin.load(file)); }

    public List<JavaPlugin> getPlugins() { return plugins; }

    public Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equals(name)).findFirst().orElse(null);
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    /** Each plug-in after the soft dependencies it has here. */
    public void enablePlugins() { new ArrayList<>(plugins).forEach(this::enablePlugin); }

    private void enablePlugin(JavaPlugin plugin) {
        if (!started.add(plugin)) {
            return;
        }
        // Only softdepend is read, so this stub still enables a plug-in whose depend entries are
        // missing, which Bukkit refuses to load.
        for (String name : plugin.getDescription().getStringList("softdepend")) {
            if (getPlugin(name) != null) {
                enablePlugin((JavaPlugin) getPlugin(name));
            }
        }
        if (plugin.getDescription().isConfigurationSection("commands")) {
            commandMap.registerAll(plugin, plugin.getDescription().getConfigurationSection("commands").getKeys(false));
        }
        plugin.setEnabled(true);
    }

    public void disablePlugins() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            disablePlugin(plugins.get(i));
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            ((JavaPlugin) plugin).setEnabled(false);
            // Only listeners are dropped here, where Bukkit's disablePlugin also cancels the
            // plug-in's scheduled tasks and unregisters its services.
            unregisterAll(plugin);
        }
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned and a disabled plug-in is not refused, where Bukkit also
        // takes non-public handlers and throws for a plug-in that is not enabled.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method, info));
            }
        }
    }

    public void unregisterAll(Plugin plugin) { handlers.removeIf(handler -> handler.plugin() == plugin); }

    /** Listeners by priority, LOWEST first; ignoreCancelled ones skip a cancelled event. */
    public void callEvent(Event event) {
        List<Handler> list = new ArrayList<>(handlers);
        list.sort(Comparator.comparing(handler -> handler.info().priority()));
        for (Handler handler : list) {
            if (!handler.method().getParameterTypes()[0].isInstance(event) || handler.info().ignoreCancelled() && event.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                Bukkit.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + handler.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Throws when a permission of that name exists. */
    public void addPermission(Permission permission) {
        if (permissions.putIfAbsent(permission.getName(), permission) != null) {
            throw new IllegalArgumentException("The permission " + permission.getName() + " is already defined!");
        }
    }

    public Permission getPermission(String name) { return permissions.get(name); }
}
