package com.dalmerix.auracommands;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.bukkit.Server;

/**
 * The stand-in server started in a test folder with the plug-in jars, as the README's start line
 * does; AuraCommands comes from target/classes. Console lines go in, their output comes back.
 */
public final class ConsoleRun
{
    public static final File AURA_API = new File("stubs/auraapi/target/AuraAPI-Spigot.jar");
    public static final File PLACEHOLDER_API = new File("stubs/placeholderapi/target/PlaceholderAPI.jar");
    public static final File AURA_COMMANDS = new File("target/classes");

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    public final Server server;

    public ConsoleRun(File folder, File... plugins)
    {
        server = new Server(folder, new PrintStream(output, true, StandardCharsets.UTF_8));
        server.start(List.of(plugins));
    }

    /** With AuraAPI-Spigot and PlaceholderAPI. */
    public ConsoleRun(File folder)
    {
        this(folder, AURA_API, PLACEHOLDER_API, AURA_COMMANDS);
    }

    public String all()
    {
        return output.toString(StandardCharsets.UTF_8);
    }

    /** Runs each line as the console would and gives what they printed. */
    public String run(String... lines)
    {
        int from = all().length();
        for (String line : lines)
            server.line(line);
        return all().substring(from);
    }
}
