// Stand-in for the Minecraft server: the plug-ins, players, commands and scheduler, driven line by line from a console.
// Start: java -jar server.jar <plug-in jars...>   (data under ./plugins/<name>; see README for the console verbs)
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.SimplePluginManager;

public class Server {
    private record Task(Runnable task, long due) {}

    private final File root;
    private final PrintStream out;
    private final Logger logger;
    private final ConsoleCommandSender console;
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final SimplePluginManager pluginManager = new SimplePluginManager(commandMap);
    private final World world = new World();
    /** Every player seen, by lower-case name; the online ones have an address. */
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    public Server(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        this.logger = createLogger("");
        this.console = new ConsoleCommandSender(out);
        Bukkit.server = this;
        builtIn("say", 1, (sender, args) -> logger.info("[" + sender.getName() + "] " + String.join(" ", args)));
        builtIn("op", 1, (sender, args) -> {
            player(args[0]).setOp(true);
            sender.sendMessage("Made " + args[0] + " a server operator");
        });
        builtIn("deop", 1, (sender, args) -> {
            player(args[0]).setOp(false);
            sender.sendMessage("Made " + args[0] + " no longer a server operator");
        });
        builtIn("give", 2, (sender, args) -> {
            ItemStack stack = new ItemStack(Material.valueOf(args[1].toUpperCase()), args.length > 2 ? Integer.parseInt(args[2]) : 1);
            online(args[0]).getInventory().addItem(stack);
            sender.sendMessage("Gave " + stack + " to " + args[0]);
        });
    }

    public static void main(String[] args) throws IOException {
        Server server = new Server(new File("."), System.out);
        server.start(Arrays.stream(args).map(File::new).toList());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            server.line(line);
        }
        server.stop();
    }

    public void start(List<File> plugins) {
        for (File file : plugins) {
            try {
                pluginManager.loadPlugin(file);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Could not load " + file, e);
            }
        }
        pluginManager.enablePlugins();
        logger.info("Done! Type a console line; \"stop\" ends the server.");
    }

    public void stop() {
        logger.info("Stopping the server");
        pluginManager.disablePlugins();
    }

    /** One console line, then the tasks that fall due. */
    public void line(String line) {
        try {
            console(line);
        } catch (IllegalArgumentException e) {
            out.println(e.getMessage());
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Error on console line '" + line + "'", e);
        }
        // Each console line advances exactly one tick in this stub, while a real server ticks on
        // its own about twenty times a second. A task given delay 1 during a line therefore runs
        // as soon as that line ends.
        runTasks();
    }

    public void console(String line) {
        String[] words = line.stripLeading().split(" ", 3);
        boolean playerVerb = List.of("join", "quit", "chat", "perm", "inv", "use", "click", "drop", "die", "respawn", "pickup").contains(words[0]);
        if (playerVerb && words.length < 2) {
            throw new IllegalArgumentException("Usage: " + words[0] + " <player> ...");
        }
        Player player = !playerVerb ? null : words[0].equals("join") || words[0].equals("perm") ? player(words[1]) : online(words[1]);
        int slot = words.length > 2 && words[2].trim().matches("\\d+") ? Integer.parseInt(words[2].trim()) : -1;
        switch (words[0]) {
            case "join" -> {
                String ip = words.length > 2 ? words[2].trim() : "127.0.0.1";
                if (!ip.matches("127(\\.\\d{1,3}){3}|::1")) {
                    throw new IllegalArgumentException("Only loopback addresses are allowed");
                }
                try {
                    player.setAddress(new InetSocketAddress(InetAddress.getByName(ip), 25565));
                } catch (IOException e) {
                    throw new IllegalArgumentException(e.getMessage());
                }
                call(new PlayerLoginEvent(player));
                player.setPlayedBefore();
                logger.info(player.getName() + " joined the game");
            }
            case "quit" -> {
                player.setAddress(null);
                logger.info(player.getName() + " left the game");
            }
            case "chat" -> player.chat(words.length > 2 ? words[2] : "");
            case "perm" -> {
                String[] perm = words[2].split(" ");
                boolean value = perm.length < 2 || Boolean.parseBoolean(perm[1]);
                player.setPermission(perm[0], value);
                out.println("Set " + perm[0] + " to " + value + " for " + player.getName());
            }
            case "tab" -> {
                CommandSender sender = words[1].equalsIgnoreCase("console") ? console : online(words[1]);
                out.println(commandMap.tabComplete(sender, words.length > 2 ? words[2].replaceFirst("^/", "") : ""));
            }
            case "inv" -> {
                for (int i = 0; i < 36; i++) {
                    if (player.getInventory().getItem(i) != null) {
                        out.println("slot " + i + ": " + player.getInventory().getItem(i));
                    }
                }
            }
            case "use" -> out.println("use cancelled: " + call(new PlayerInteractEvent(player, player.getInventory().getItem(slot))));
            case "click" -> out.println("click cancelled: " + call(new InventoryClickEvent(player.getInventory().getItem(slot))));
            case "drop" -> {
                ItemStack stack = player.getInventory().getItem(slot);
                if (stack == null) {
                    throw new IllegalArgumentException("Slot " + slot + " is empty");
                }
                Item item = new Item(world, stack);
                boolean cancelled = call(new PlayerDropItemEvent(player, item));
                if (!cancelled) {
                    player.getInventory().setItem(slot, null);
                    world.getItems().add(item);
                }
                out.println("drop cancelled: " + cancelled);
            }
            case "die" -> {
                List<ItemStack> drops = new ArrayList<>();
                for (int i = 0; i < 36; i++) {
                    if (player.getInventory().getItem(i) != null) {
                        drops.add(player.getInventory().getItem(i));
                    }
                }
                call(new PlayerDeathEvent(drops));
                player.getInventory().clear();
                drops.forEach(drop -> world.dropItem(player.getLocation(), drop));
                logger.info(player.getName() + " died; " + drops.size() + " stack(s) on the ground");
            }
            case "respawn" -> {
                call(new PlayerRespawnEvent(player));
                logger.info(player.getName() + " respawned");
            }
            case "pickup" -> {
                for (Item item : new ArrayList<>(world.getItems())) {
                    if (!call(new PlayerPickupItemEvent(player, item))) {
                        player.getInventory().addItem(item.getItemStack());
                        item.remove();
                    }
                }
            }
            default -> {
                if (!dispatchCommand(console, line.trim().replaceFirst("^/", ""))) {
                    out.println("Unknown command. Type \"/help\" for help.");
                }
            }
        }
    }

    /** Fires the event; true when it ends cancelled. */
    private boolean call(Event event) {
        pluginManager.callEvent(event);
        return event.isCancelled();
    }

    /** Advances one tick and runs every task due by then. */
    public void runTasks() {
        tick++;
        for (Task task = due(); task != null; task = due()) {
            tasks.remove(task);
            task.task().run();
        }
    }

    private Task due() { return tasks.stream().filter(task -> task.due() <= tick).findFirst().orElse(null); }

    public void runTaskLater(Runnable task, long delay) { tasks.add(new Task(task, tick + delay)); }

    private void builtIn(String name, int arguments, BiConsumer<CommandSender, String[]> action) {
        Command command = new Command(name) {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                if (testPermission(sender)) {
                    if (args.length < arguments) sender.sendMessage("Usage: /" + label + " <" + arguments + " argument(s)>");
                    else action.accept(sender, args);
                }
                return true;
            }
        };
        command.setPermission("minecraft.command." + name);
        commandMap.register("minecraft", command);
    }

    private Player player(String name) {
        return players.computeIfAbsent(name.toLowerCase(), key -> new Player(name, world));
    }

    private Player online(String name) {
        if (getPlayer(name) == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return getPlayer(name);
    }

    /** A log line printed as it is, a stack trace after it; levels other than INFO are named. */
    public Logger createLogger(String prefix) {
        Logger created = Logger.getAnonymousLogger();
        created.setUseParentHandlers(false);
        created.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println((record.getLevel() == Level.INFO ? "" : "[" + record.getLevel() + "] ") + prefix + record.getMessage());
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(out);
                }
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        return created;
    }

    public Logger getLogger() { return logger; }

    public SimplePluginManager getPluginManager() { return pluginManager; }

    public ConsoleCommandSender getConsoleSender() { return console; }

    public boolean dispatchCommand(CommandSender sender, String commandLine) { return commandMap.dispatch(sender, commandLine); }

    public PluginCommand getPluginCommand(String name) {
        return commandMap.getCommand(name) instanceof PluginCommand command ? command : null;
    }

    public File getWorldContainer() { return root; }

    /**
     * This is a fixed string, whereas a real server reports the version it runs. AuraAPI's
     * getServerVersion turns it into v1_20_4: "1.20.4" before the first dash, with dots becoming
     * underscores.
     */
    public String getBukkitVersion() { return "1.20.4-R0.1-SNAPSHOT"; }

    /** Online only, by exact name ignoring case. */
    public Player getPlayer(String name) {
        // This stub matches the whole name only, unlike Bukkit's server, which falls back to an
        // online player whose name starts with the given text.
        Player player = players.get(name.toLowerCase());
        return player == null ? null : player.getPlayer();
    }

    /** Never null: a name not seen before gives a player who has not played. */
    public OfflinePlayer getOfflinePlayer(String name) { return player(name); }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(uuid)).findFirst().orElse(new Player(uuid.toString(), world));
    }

    public List<Player> getOnlinePlayers() {
        return players.values().stream().filter(player -> player.getPlayer() != null).toList();
    }
}
