/*
 * Runs the custom commands of the bundled commands/example.yml, and of an extra file added in some
 * tests, from the console and from joined players. It checks aliases and the plugin prefix,
 * permissions, how an input entry is picked by argument count and required words, argument
 * placeholders, each command type, PlaceholderAPI expansion, and OP; commands run on a later tick.
 * Steve and Alex join before each test.
 */
package com.dalmerix.auracommands.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalmerix.auracommands.ConsoleRun;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The custom commands of the bundled commands/example.yml. */
class CommandsTest
{
    @TempDir
    File folder;

    private ConsoleRun run;

    /** A second commands file, added as a user would and loaded with /auracommands reload. */
    private void addMore() throws IOException
    {
        // Keys under input are argument counts. At count 2, require ties argument 1 to a word, so
        // "more twice y" and "more op y" reach different entries. The stray '{' at the end of the
        // first text checks that an unclosed brace is left as it is.
        Files.writeString(new File(folder, "plugins/AuraCommands/commands/more.yml").toPath(), """
                commands:
                  more:
                    cmd: more
                    input:
                      1:
                        said:
                          require: {}
                          type: text
                          text: ['Said {arg[1]} {arg[2]} :{']
                      2:
                        twice:
                          require:
                            1: twice
                          type: text
                          text: ['{arg[2]} {arg[1]} {arg[2]}', '{args[>=2]} {arg[1]} {args[>=2]}']
                        op:
                          require:
                            1: op
                          type: cmds
                          p-cmds: ['OP;say &a{arg[2]} later']
                          r-p-cmds: ['OP;say &bnow']
                """);
        // reload is expected to load the new file without a restart.
        run.run("auracommands reload");
    }

    @BeforeEach
    void start()
    {
        // Both players join in this order, so they are online for every test and any list of
        // players comes in join order.
        run = new ConsoleRun(folder);
        run.run("join Steve", "join Alex");
    }

    @Test
    void registeredByNameAliasesAndPrefixWithPermissionAndParent()
    {
        // The name, the alias ex and the prefixed name run the same entry, and each output shows
        // the label that was typed.
        assertEquals("§aHello CONSOLE! Try /example help.\n§aHello CONSOLE! Try /ex help.\n§aHello CONSOLE! Try /auracommands:example help.\n",
                run.run("example", "ex", "auracommands:example"));
        // exmpl is another alias. Steve lacks example.vip, so he gets the command's own
        // no-permission text.
        assertEquals("[to Steve] You may not use /example.\n", run.run("chat Steve /exmpl"));
        run.run("perm Steve example.vip");
        assertEquals("[to Steve] §aHello Steve! Try /exmpl help.\n", run.run("chat Steve /exmpl"));
    }

    @Test
    void longestMatchingInputCountWinsByValueAndOnlinePlayer()
    {
        // Two arguments are typed, and the two-argument entry matches because Alex is online.
        assertEquals("[to Alex] §bCONSOLE says hello to you, Alex.\n", run.run("example tell Alex"));
        assertEquals("§cUsage: /example tell <online player>\n", run.run("example tell Nobody"), "an offline name does not match");
        assertTrue(run.run("example help me").startsWith("§b/example all | roll"), "input.2 has no match, so input.1 runs");
        // When no entry matches, nothing at all is printed.
        assertEquals("", run.run("example nothing"));
    }

    @Test
    void inputPermissionGatesItsEntry()
    {
        run.run("perm Steve auracommands.commands.example");
        // With only the command permission, the reward entry is skipped without any message. Its
        // own permission is the command permission plus the entry name.
        assertEquals("", run.run("chat Steve /example reward Alex"));
        run.run("perm Steve auracommands.commands.example.reward");
        assertEquals("[CONSOLE] Steve rewards Alex\n", run.run("chat Steve /example reward Alex"));
    }

    @Test
    void eachTypeReachesItsReceivers()
    {
        run.run("join Bob");
        // group sends one message to each named player, filled with that player's name.
        assertEquals("[to Steve] §bCONSOLE added you, Steve, to a group.\n[to Bob] §bCONSOLE added you, Bob, to a group.\n",
                run.run("example group Steve Bob"));
        // shout runs one console command for each named player.
        assertEquals("[CONSOLE] CONSOLE shouts at Alex\n[CONSOLE] CONSOLE shouts at Bob\n", run.run("example shout Alex Bob"));
        assertEquals("[CONSOLE] CONSOLE rewards Bob\n", run.run("example reward Bob"));
        // Once Steve is op, all sends each online player a greeting with that player's name.
        String all = run.run("op Steve", "chat Steve /example all");
        assertTrue(all.endsWith("[to Steve] §bSteve greets everyone, Steve!\n[to Alex] §bSteve greets everyone, Alex!\n[to Bob] §bSteve greets everyone, Bob!\n"), all);
    }

    @Test
    void argumentPlaceholdersExpandFromTheTypedArguments() throws IOException
    {
        // Typing b c instead of a b changes every part of the output in the same way, so each part
        // comes from the typed arguments.
        assertEquals("a | a b | a b | echo a | a b | echo a\n", run.run("example echo a b"));
        assertEquals("b | b c | b c | echo b | b c | echo b\n", run.run("ex echo b c"));
        addMore();
        assertEquals("Said x {arg[2]} :{\n", run.run("more x"), "past the typed arguments a placeholder stays");
        // {arg[2]} {arg[1]} {arg[2]} gives "y twice y", and {args[>=2]} joins the arguments from
        // the second on, here only y.
        assertEquals("y twice y\ny twice y\n", run.run("more twice y"), "each of a repeated placeholder");
    }

    @Test
    void placeholderApiExpandsOnlyWhenLoaded()
    {
        assertTrue(run.run("example all").contains("[to Alex] §bCONSOLE greets everyone, Alex!"));
        // Each Server sets itself as Bukkit's static server, so the first is stopped before a
        // second one, without PlaceholderAPI, starts in a subfolder.
        run.server.stop();
        ConsoleRun without = new ConsoleRun(new File(folder, "without"), ConsoleRun.AURA_API, ConsoleRun.AURA_COMMANDS);
        assertTrue(without.run("join Alex", "example all").contains("[to Alex] §bCONSOLE greets everyone, %player_name%!"));
    }

    @Test
    void cmdsRunOneRandomCommandAndPlayerCommands()
    {
        // roll runs one command picked at random from its list.
        String roll = run.run("op Steve", "chat Steve /example roll");
        assertTrue(roll.contains("[CONSOLE] Steve rolls a die\n[CONSOLE] Steve rolled "), roll);
        // Splitting on "rolled " gives one more piece than there are roll lines, so this checks
        // that exactly one ran.
        assertEquals(1, roll.split("rolled ").length - 1);
        assertTrue(roll.endsWith("[to Steve] §b/example all | roll | op | tell <player> | reward <player> | echo <a> <b> | group <p1> <p2> | shout <p1> <p2>\n"),
                "the p-cmd runs as Steve");
    }

    @Test
    void opCommandsAreEachGrantedRightBeforeTheyRun() throws IOException
    {
        run.run("perm Steve example.vip");
        int from = run.all().length();
        // console() skips the tick that line() adds, so the tasks scheduled by /example op stay
        // pending until runTasks.
        run.server.console("chat Steve /example op");
        // /say typed in the same tick runs before any OP; command, with Steve's own permissions.
        run.server.console("chat Steve /say early");
        assertTrue(run.all().substring(from).contains("do not have permission"), "typed before the tick, it runs with Steve's own permissions");
        from = run.all().length();
        // One runTasks call advances one tick and runs both scheduled op commands.
        run.server.runTasks();
        assertEquals("[Steve] Steve used an op-only command\n[Steve] Steve used it again\n", run.all().substring(from), "each OP; command runs with op");
        assertTrue(run.run("chat Steve /say hi").contains("do not have permission"), "Steve is no longer op");
        addMore();
        // In more.yml both OP; commands run with op and their & codes become section signs; the
        // r-p-cmd line is expected first.
        assertEquals("[Steve] §bnow\n[Steve] §ahi later\n", run.run("chat Steve /more op hi"), "colour codes and all, the granted command is the one chatted");
    }

    @Test
    void tabCompletesFromTheTabCompleterEntries()
    {
        // Every entry name of the command is offered, sorted.
        assertEquals("[all, echo, group, help, op, reward, roll, shout, tell]\n", run.run("tab console example "));
        assertEquals("[reward, roll]\n", run.run("tab console ex r"));
        assertEquals("[Alex, Steve]\n", run.run("tab console example tell "));
        // After echo nothing is offered.
        assertEquals("[]\n", run.run("tab console example echo "));
    }
}
