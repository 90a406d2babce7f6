/*
 * Starts the server with the plug-in jars in a temporary folder and checks how AuraCommands starts
 * and stops. It covers the data files it writes, the banner of loaded commands, how bundled keys
 * are merged into a user's own lang.yml and config.yml, and how it disables itself when
 * AuraAPI-Spigot is not loaded. Each test builds its own ConsoleRun and reads that run's captured
 * console output.
 */
package com.dalmerix.auracommands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuraCommandsPluginTest
{
    @TempDir
    File folder;

    @Test
    void enableWritesTheFilesAndLogsTheBanner()
    {
        ConsoleRun run = new ConsoleRun(folder);
        File data = new File(folder, "plugins/AuraCommands");
        assertTrue(run.all().contains("Loaded Commands:\n§b     - example\n"), run.all());
        assertTrue(run.all().contains("§b     - menu\n") && run.all().contains("§b     - reward\n"));
        for (String file : new String[] {"config.yml", "lang.yml", "commands/example.yml", "items/example.yml"})
            assertTrue(new File(data, file).isFile(), file);

        run.server.stop();
        // The expected disable order is the reverse of the load order AuraAPI, PlaceholderAPI,
        // AuraCommands that ConsoleRun passes in.
        assertTrue(run.all().endsWith("[AuraCommands] Disabling AuraCommands\n[PlaceholderAPI] Disabling PlaceholderAPI\n[AuraAPI-Spigot] Disabling AuraAPI-Spigot\n"));
    }

    @Test
    void missingLangAndConfigKeysAreAddedAndTheUsersValuesStay() throws IOException
    {
        File data = new File(folder, "plugins/AuraCommands");
        data.mkdirs();
        // These files are written before the server starts, as a user's own copies would be; each
        // holds one value of its own that must survive the merge.
        Files.writeString(new File(data, "lang.yml").toPath(), "general:\n  prefix: '&7[Mine] '\n");
        Files.writeString(new File(data, "config.yml").toPath(), "general:\n  debug: true\n");

        ConsoleRun run = new ConsoleRun(folder);
        String lang = Files.readString(new File(data, "lang.yml").toPath());
        assertTrue(lang.contains("prefix: '&7[Mine] '") && lang.contains("page-empty:"), lang);
        assertFalse(lang.contains("invalid-player"), "only general.item.list is added to lang.yml");
        String config = Files.readString(new File(data, "config.yml").toPath());
        // items-per-page appears with its bundled value of 10 next to the user's debug flag, and
        // the item list still works on the merged file.
        assertTrue(config.contains("debug: true") && config.contains("items-per-page: 10"), config);
        assertTrue(run.run("auracommands item list").contains("Command items, page 1"));

        run.server.stop();
        // The closing quote is left out, so this YAML does not parse; the second start must leave
        // the file exactly as written.
        String broken = "general:\n  prefix: '&7[Mine]\n";
        Files.writeString(new File(data, "lang.yml").toPath(), broken);
        // A new run on the same folder; only the file it leaves behind is checked.
        new ConsoleRun(folder);
        assertEquals(broken, Files.readString(new File(data, "lang.yml").toPath()), "a lang.yml that fails to parse is not written over");
    }

    @Test
    void withoutAuraApiThePluginDisablesItself()
    {
        // Only AuraCommands is loaded, so its dependency on AuraAPI cannot be met.
        ConsoleRun run = new ConsoleRun(folder, ConsoleRun.AURA_COMMANDS);
        assertTrue(run.all().contains("[SEVERE] [AuraCommands] AuraAPI is not installed!"));
        assertTrue(run.all().contains("[AuraCommands] Disabling AuraCommands"));
        assertFalse(run.all().contains("Loaded Commands"));
        // No commands folder is expected, so nothing is written to disk once the check fails.
        assertFalse(new File(folder, "plugins/AuraCommands/commands").exists());
        // The command name still reaches the server, but the disabled plug-in answers with the
        // server's internal-error message rather than help text.
        assertTrue(run.run("auracommands").contains("An internal error occurred"));
    }
}
