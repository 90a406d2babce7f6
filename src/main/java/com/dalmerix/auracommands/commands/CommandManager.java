/*
 * Loads custom commands from the plugin's command files and registers each one with its aliases,
 * permissions and executor. It keeps two maps, from a command's name to its file and to its key
 * under "commands". When a command runs, runType reads the section's "type" and sends text or runs
 * commands for the sender, for one named receiver or for a list of receivers. Each line first goes
 * through PlaceholderAPI when that plugin is enabled, then through parsePlaceholders. Player
 * commands prefixed "OP;" get op for that one chat, and the listener cancels any other command
 * from that player while the grant is recorded.
 */
package com.dalmerix.auracommands.commands;

import com.dalmerix.auraapi.AuraAPI;
import com.dalmerix.auracommands.AuraCommandsPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Registered as a listener in its own constructor, so blockOPCommands sees command preprocessing
 * from the moment an instance exists.
 */
public class CommandManager implements Listener {

    private final AuraCommandsPlugin plugin = AuraCommandsPlugin.getPlugin();
    /**
     * Keyed by Command.getName(); the value is the file that defined the command, and
     * getCommandSection reads "commands.<key>" from it.
     */
    private Map<String, FileConfiguration> commandFiles = new ConcurrentHashMap<>();
    /**
     * Same keys as commandFiles; the value is the entry's key under "commands", which may differ
     * from the command name.
     */
    private Map<String, String> commands = new ConcurrentHashMap<>();

    public CommandManager() {
        this.plugin.getServer().getPluginManager().registerEvents(this, plugin);
        for (FileConfiguration file : this.plugin.getCustomCommands().values()) {
            // Every file must have a "commands" section; each key below it is one command entry.
            for (String s : file.getConfigurationSection("commands").getKeys(false)) {
                ConfigurationSection ccmd = file.getConfigurationSection("commands."+s);
                // An entry whose "cmd" does not resolve to a Command is skipped: nothing is
                // stored, given permissions or registered for it.
                Command cmd = AuraAPI.getCommand(this.plugin, ccmd.getString("cmd"));
                if (cmd != null) {
                    // Both maps are keyed by name, so if two entries resolve to the same command,
                    // the later one overwrites the earlier in both maps.
                    this.commandFiles.put(cmd.getName(), file);
                    this.commands.put(cmd.getName(), s);
                    cmd.setAliases(ccmd.getStringList("aliases"));
                    if (ccmd.getString("permission") != null) {
                        Permission mainPerm = new Permission(ccmd.getString("permission"));
                        // With value true, any holder of auracommands.commands.* also holds this
                        // command's permission.
                        mainPerm.addParent("auracommands.commands.*", true);
                        AuraAPI.registerPermission(mainPerm);
                        cmd.setPermission(ccmd.getString("permission"));
                        if (ccmd.getString("permission-message") != null) {
                            cmd.setPermissionMessage(ccmd.getString("permission-message"));
                        }
                    }
                    // Layout is input.<length>.<key>.permission; here those nodes are only
                    // registered with the server.
                    if (ccmd.isConfigurationSection("input")) {
                        for (String length : ccmd.getConfigurationSection("input").getKeys(false)) {
                            for (String key : ccmd.getConfigurationSection("input."+length).getKeys(false)) {
                                if (ccmd.getString("input."+length+"."+key+".permission") != null) {
                                    AuraAPI.registerPermission(new Permission(ccmd.getString("input."+length+"."+key+".permission")));
                                }
                            }
                        }
                    }
                    // Each entry names a "perm" and a "parent"; the link is made only when perm
                    // already exists, and parent is registered first if missing. For example, perm
                    // "x.use" with parent "x.all" gives x.use to anyone holding x.all.
                    if (ccmd.isConfigurationSection("parents")) {
                        for (String perm : ccmd.getConfigurationSection("parents").getKeys(false)) {
                            if (Bukkit.getPluginManager().getPermission(ccmd.getString("parents."+perm+".perm")) != null) {
                                if (Bukkit.getPluginManager().getPermission(ccmd.getString("parents."+perm+".parent")) == null) {
                                    AuraAPI.registerPermission(new Permission(ccmd.getString("parents."+perm+".parent")));
                                }
                                Bukkit.getPluginManager().getPermission(ccmd.getString("parents."+perm+".perm")).addParent(ccmd.getString("parents."+perm+".parent"), true);
                            }
                        }
                    }
                    AuraAPI.registerCommand("auracommands", cmd);
                    // Executor and tab completer each get their own Commands instance.
                    this.plugin.getCommand(cmd.getName()).setExecutor(new Commands(this.plugin));
                    this.plugin.getCommand(cmd.getName()).setTabCompleter(new Commands(this.plugin));
                }
            }
        }
    }

    public FileConfiguration getCommandFile(String cmd) {
        return this.commandFiles.get(cmd);
    }

    public Map<String, String> getCommands() {
        return this.commands;
    }

    public String getCommand(String cmd) {
        return this.commands.get(cmd);
    }

    /**
     * Returns null for a command this manager did not load, since one of the two lookups then
     * misses.
     */
    public ConfigurationSection getCommandSection(Command command) {
        FileConfiguration file = this.getCommandFile(command.getName());
        String cmd = this.getCommand(command.getName());
        if (file != null && cmd != null) {
            return file.getConfigurationSection("commands."+cmd);
        }
        return null;
    }

    public List<String> parsePlaceholders(CommandSender receiver, CommandSender sender, String label, List<String> text, String[] args) {
        List<String> newText = new ArrayList<>();
        for (String msg : text) {
            newText.add(this.parsePlaceholders(receiver, sender, label, msg, args));
        }
        return newText;
    }

    /**
     * Replaces {player} with the receiver's name, {sender} with the sender's name and {cmd} with
     * the label, then argument placeholders; the loops repeat only while a token is still present
     * after a replace.
     */
    public String parsePlaceholders(CommandSender receiver, CommandSender sender, String label, String text, String[] args) {
        while (text.contains("{player}")) {
            text = text.replace("{player}", receiver.getName());
        }
        while (text.contains("{sender}")) {
            text = text.replace("{sender}", sender.getName());
        }
        while (text.contains("{cmd}")) {
            text = text.replace("{cmd}", label);
        }
        // The bracket positions are taken once, from the text as it stands before any argument
        // replacement in this loop.
        for (int index : (List<Integer>) (List) AuraAPI.getBrackets(text)) {
            // The check is case-insensitive; "{args[" never matches here because its fifth
            // character is 's', not '['.
            if (text.regionMatches(true, index, "{arg[", 0, 5)) {
                int newIndex = index+5;
                // Scans forward to the first "]}" after the opening, so "{arg[2]}" yields the
                // number text "2".
                while (!text.substring(newIndex, newIndex+2).equals("]}")) {
                    newIndex += 1;
                }
                // Integer.valueOf throws NumberFormatException when the text between the brackets
                // is not a whole number. With args ["a","b"], "{arg[2]}" becomes "b".
                int arg = Integer.valueOf(text.substring(index+5, newIndex));
                // Like {args[...]}, a placeholder past the typed arguments stays as it is
                if (args.length >= arg) {
                    text = text.substring(0, index) + args[arg-1] + text.substring(newIndex+2);
                }
            } else if (text.regionMatches(true, index, "{args[", 0, 6)) {
                int newIndex = index+6;
                while (!text.substring(newIndex, newIndex+2).equals("]}")) {
                    newIndex += 1;
                }
                String arg = text.substring(index+6, newIndex);
                // Argument numbers are 1-based
                List<Integer> arguments = new ArrayList<>();
                // ", " is tested before "," so "1, 3" splits cleanly; "1,3" falls to the next
                // branch. Both give [1, 3].
                if (arg.contains(", ")) {
                    for (String argument : arg.split(", ")) {
                        arguments.add(Integer.parseInt(argument));
                    }
                } else if (arg.contains(",")) {
                    for (String argument : arg.split(",")) {
                        arguments.add(Integer.parseInt(argument));
                    }
                } else if (arg.contains(">=")) {
                    // Only the text after the operator is used. With 4 arguments, ">=2" gives [2,
                    // 3, 4].
                    int argument = Integer.parseInt(arg.split(">=")[1]);
                    while (argument <= args.length) {
                        arguments.add(argument);
                        argument += 1;
                    }
                } else if (arg.contains("<=")) {
                    // Counts down and inserts at the front, so "<=3" gives [1, 2, 3] whatever the
                    // argument count; missing ones are dropped below.
                    int argument = Integer.parseInt(arg.split("<=")[1]);
                    while (argument >= 1) {
                        arguments.add(0, argument);
                        argument -= 1;
                    }
                } else if (arg.contains(">")) {
                    // Strictly greater: with 4 arguments, ">2" gives [3, 4].
                    int argument = Integer.parseInt(arg.split(">")[1]) + 1;
                    while (argument <= args.length) {
                        arguments.add(argument);
                        argument += 1;
                    }
                } else if (arg.contains("<")) {
                    // Strictly less: "<3" gives [1, 2].
                    int argument = Integer.parseInt(arg.split("<")[1]) - 1;
                    while (argument >= 1) {
                        arguments.add(0, argument);
                        argument -= 1;
                    }
                }
                // The first listed argument must exist or the placeholder stays as it is; later
                // ones that are missing are skipped. With args a b c, "{args[2,5]}" becomes "b". A
                // bare number such as "{args[2]}" matches no branch, leaves the list empty and
                // stays unchanged.
                if (!arguments.isEmpty() && args.length >= arguments.get(0)) {
                    StringBuilder msg = new StringBuilder(args[arguments.get(0)-1]);
                    arguments.remove(0);
                    for (int argument : arguments) {
                        if (args.length >= argument) {
                            msg.append(" ").append(args[argument-1]);
                        }
                    }
                    // The joined words are trimmed and spliced in over the whole placeholder,
                    // including its closing "]}".
                    text = text.substring(0, index) + msg.toString().trim() + text.substring(newIndex+2);
                }
            }
        }
        return text;
    }

    /**
     * "type" is compared case-insensitively; a type with no matching branch, or a receiver that
     * does not resolve to an online player, runs nothing.
     */
    public void runType(CommandSender sender, String label, String[] args, ConfigurationSection cmd) {
        if (cmd.getString("type").equalsIgnoreCase("text")) {
            this.sendText(sender, sender, label, args, cmd.getStringList("text"));
        } else if (cmd.getString("type").equalsIgnoreCase("text-receiver") && cmd.getString("receiver") != null && Bukkit.getServer().getPlayer(this.parsePlaceholders(null, sender, label, cmd.getString("receiver"), args)) != null) {
            this.sendText(Bukkit.getServer().getPlayer(this.parsePlaceholders(null, sender, label, cmd.getString("receiver"), args)), sender, label, args, cmd.getStringList("text"));
        } else if (cmd.getString("type").equalsIgnoreCase("text-receivers") && cmd.getStringList("receivers") != null) {
            List<Player> players = new ArrayList<>();
            for (String p : cmd.getStringList("receivers")) {
                // An entry may be "{online-players}" (every online player), an argument
                // placeholder (expanded, split on spaces, each online name added) or a literal
                // player name. A player reached by two entries is added twice and is served twice.
                if (p.equalsIgnoreCase("{online-players}")) {
                    for (Player player : Bukkit.getServer().getOnlinePlayers()) {
                        players.add(player);
                    }
                } else if (p.startsWith("{arg")) {
                    for (String player : this.parsePlaceholders(null, sender, label, p, args).split(" ")) {
                        if (Bukkit.getServer().getPlayer(player) != null) {
                            players.add(Bukkit.getServer().getPlayer(player));
                        }
                    }
                } else {
                    if (Bukkit.getServer().getPlayer(p) != null) {
                        players.add(Bukkit.getServer().getPlayer(p));
                    }
                }
            }
            this.sendText(players, sender, label, args, cmd.getStringList("text"));
        } else if (cmd.getString("type").equalsIgnoreCase("cmds")) {
            // Runs for the sender itself; a console sender goes to the console overload, which has
            // no p-cmds or r-p-cmds.
            this.runCommands(sender, sender, label, args, cmd.getStringList("cmds"), cmd.getStringList("r-cmds"), cmd.getStringList("p-cmds"), cmd.getStringList("r-p-cmds"));
        } else if (cmd.getString("type").equalsIgnoreCase("cmds-receiver") && cmd.getString("receiver") != null && Bukkit.getServer().getPlayer(this.parsePlaceholders(null, sender, label, cmd.getString("receiver"), args)) != null) {
            this.runCommands(Bukkit.getServer().getPlayer(this.parsePlaceholders(null, sender, label, cmd.getString("receiver"), args)), sender, label, args, cmd.getStringList("cmds"), cmd.getStringList("r-cmds"), cmd.getStringList("p-cmds"), cmd.getStringList("r-p-cmds"));
        } else if (cmd.getString("type").equalsIgnoreCase("cmds-receivers") && cmd.getStringList("receivers") != null) {
            List<Player> players = new ArrayList<>();
            for (String p : cmd.getStringList("receivers")) {
                if (p.equalsIgnoreCase("{online-players}")) {
                    for (Player player : Bukkit.getServer().getOnlinePlayers()) {
                        players.add(player);
                    }
                } else if (p.startsWith("{arg")) {
                    for (String player : this.parsePlaceholders(null, sender, label, p, args).split(" ")) {
                        if (Bukkit.getServer().getPlayer(player) != null) {
                            players.add(Bukkit.getServer().getPlayer(player));
                        }
                    }
                } else {
                    if (Bukkit.getServer().getPlayer(p) != null) {
                        players.add(Bukkit.getServer().getPlayer(p));
                    }
                }
            }
            this.runCommands(players, sender, label, args, cmd.getStringList("cmds"), cmd.getStringList("r-cmds"), cmd.getStringList("p-cmds"), cmd.getStringList("r-p-cmds"));
        }
    }

    /**
     * Picks the overload by the receiver's runtime type; any other kind of CommandSender gets
     * nothing.
     */
    public void sendText(CommandSender receiver, CommandSender sender, String label, String[] args, List<String> text) {
        if (receiver instanceof Player) {
            this.sendText(((Player)receiver), sender, label, args, text);
        } else if (receiver instanceof ConsoleCommandSender) {
            this.sendText(((ConsoleCommandSender)receiver), sender, label, args, text);
        }
    }

    public void runCommands(CommandSender receiver, CommandSender sender, String label, String[] args, List<String> cmds, List<String> rcmds, List<String> pcmds, List<String> rpcmds) {
        if (receiver instanceof Player) {
            this.runCommands(((Player)receiver), sender, label, args, cmds, rcmds, pcmds, rpcmds);
        } else if (receiver instanceof ConsoleCommandSender) {
            this.runCommands(((ConsoleCommandSender)receiver), sender, label, args, cmds, rcmds);
        }
    }

    /**
     * PlaceholderAPI gets no player here, and the lines go to the sender.
     */
    public void sendText(ConsoleCommandSender receiver, CommandSender sender, String label, String[] args, List<String> text) {
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            text = PlaceholderAPI.setPlaceholders(null, text);
        }
        for (String msg : text) {
            sender.sendMessage(AuraAPI.color(this.parsePlaceholders(receiver, sender, label, msg, args)));
        }
    }

    /**
     * PlaceholderAPI is applied for this player before the plugin's own placeholders, and the
     * colored lines go to the player.
     */
    public void sendText(Player p, CommandSender sender, String label, String[] args, List<String> text) {
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            text = PlaceholderAPI.setPlaceholders(p, text);
        }
        for (String msg : text) {
            p.sendMessage(AuraAPI.color(this.parsePlaceholders(p, sender, label, msg, args)));
        }
    }

    public void sendText(List<Player> players, CommandSender sender, String label, String[] args, List<String> text) {
        for (Player p : players) {
            this.sendText(p, sender, label, args, text);
        }
    }

    /**
     * Every entry in cmds is dispatched as the console, then one entry from rcmds chosen at
     * random.
     */
    public void runCommands(ConsoleCommandSender receiver, CommandSender sender, String label, String[] args, List<String> cmds, List<String> rcmds) {
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            cmds = PlaceholderAPI.setPlaceholders(null, cmds);
            rcmds = PlaceholderAPI.setPlaceholders(null, rcmds);
        }
        cmds = this.parsePlaceholders(receiver, sender, label, cmds, args);
        rcmds = this.parsePlaceholders(receiver, sender, label, rcmds, args);
        for (String cmd : cmds) {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), AuraAPI.color(cmd.replace("{player}", sender.getName())));
        }
        if (!rcmds.isEmpty()) {
            // floor(random × size) gives an index from 0 to size − 1; with 3 entries and a random
            // value of 0.7, index 2 is chosen.
            String cmd = rcmds.toArray(new String[0])[(int) Math.floor(Math.random() * rcmds.size())];
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), AuraAPI.color(cmd.replace("{player}", sender.getName())));
        }
    }

    /**
     * Order of effects: every cmds entry runs as the console at once, each pcmds entry is
     * scheduled one tick later, then one random r-cmd runs as the console, then one random r-p-cmd
     * is chatted at once. The scheduled p-cmds therefore run after the random ones.
     */
    public void runCommands(Player p, CommandSender sender, String label, String[] args, List<String> cmds, List<String> rcmds, List<String> pcmds, List<String> rpcmds) {
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            cmds = PlaceholderAPI.setPlaceholders(p, cmds);
            rcmds = PlaceholderAPI.setPlaceholders(p, rcmds);
            pcmds = PlaceholderAPI.setPlaceholders(p, pcmds);
            rpcmds = PlaceholderAPI.setPlaceholders(p, rpcmds);
        }
        cmds = this.parsePlaceholders(p, sender, label, cmds, args);
        rcmds = this.parsePlaceholders(p, sender, label, rcmds, args);
        pcmds = this.parsePlaceholders(p, sender, label, pcmds, args);
        rpcmds = this.parsePlaceholders(p, sender, label, rpcmds, args);
        for (String cmd : cmds) {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), AuraAPI.color(cmd.replace("{player}", p.getName())));
        }
        for (String cmd : pcmds) {
            boolean op = false;
            // Op is granted only to a player who is not already op, so an existing op is never
            // removed afterwards.
            if (cmd.startsWith("OP;")) {
                if (!p.isOp()) {
                    op = true;
                }
                cmd = cmd.substring(3);
            }
            // The leading slash makes p.chat run the text as a command rather than send it as
            // chat.
            if (!cmd.startsWith("/")) {
                cmd = "/" + cmd;
            }
            // Effectively final copies, so the anonymous runnable can capture them.
            String runCmd = cmd;
            boolean runOp = op;
            // The record and the grant are made in the delayed run, right before its chat
            new BukkitRunnable(){
                @Override
                public void run() {
                    runPlayerCommand(p, runCmd, runOp);
                }
            }.runTaskLater(Bukkit.getPluginManager().getPlugin("AuraCommands"), 1);
        }
        if (!rcmds.isEmpty()) {
            String cmd = rcmds.toArray(new String[0])[(int) Math.floor(Math.random() * rcmds.size())];
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), AuraAPI.color(cmd.replace("{player}", p.getName())));
        }
        if (!rpcmds.isEmpty()) {
            String cmd = rpcmds.toArray(new String[0])[(int) Math.floor(Math.random() * rpcmds.size())];
            boolean op = false;
            if (cmd.startsWith("OP;")) {
                if (!p.isOp()) {
                    op = true;
                }
                cmd = cmd.substring(3);
            }
            if (!cmd.startsWith("/")) {
                cmd = "/" + cmd;
            }
            this.runPlayerCommand(p, cmd, op);
        }
    }

    // Records the command as it is chatted and, with op, grants op for this chat alone; both are undone right after it
    private void runPlayerCommand(Player p, String cmd, boolean op) {
        // The stored command is the colored form with the player's name filled in; blockOPCommands
        // compares event messages against this exact string.
        cmd = AuraAPI.color(cmd.replace("{player}", p.getName()));
        if (this.opCmd.get(p) == null) {
            this.opCmd.put(p, cmd);
        } else {
            this.opCmd.replace(p, cmd);
        }
        try {
            if (op) {
                isOP.put(p, true);
                p.setOp(true);
            }
            // The chat runs synchronously, so the listener sees its preprocess event while the
            // flag and the record are set. The finally block revokes op and clears the flag even
            // if chat throws.
            p.chat(cmd);
            opCmd.remove(p);
        } finally {
            if (op) {
                p.setOp(false);
                isOP.remove(p);
            }
        }
    }

    /**
     * Each player is handled by a separate call, so the random r-cmds and r-p-cmds are picked anew
     * for every player.
     */
    public void runCommands(List<Player> players, CommandSender sender, String label, String[] args, List<String> cmds, List<String> rcmds, List<String> pcmds, List<String> rpcmds) {
        for (Player p : players) {
            this.runCommands(p, sender, label, args, cmds, rcmds, pcmds, rpcmds);
        }
    }

    /**
     * isOP marks players who hold op through runPlayerCommand right now; opCmd holds the one
     * command string each may run.
     */
    private Map<Player, Boolean> isOP = new ConcurrentHashMap<>();
    private Map<Player, String> opCmd = new ConcurrentHashMap<>();

    // While a player is temporarily opped, only the granted command may run
    @EventHandler
    public void blockOPCommands(PlayerCommandPreprocessEvent event) {
        // Cancels only when both a flag and a recorded command exist and the message is not
        // exactly that command; the comparison is case-sensitive.
        if (this.isOP.get(event.getPlayer()) != null && this.isOP.get(event.getPlayer())) {
            if (this.opCmd.get(event.getPlayer()) != null && !this.opCmd.get(event.getPlayer()).equals(event.getMessage())) {
                event.setCancelled(true);
            }
        }
    }
}
