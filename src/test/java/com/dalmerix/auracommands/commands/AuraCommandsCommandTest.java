/*
 * Drives the /auracommands admin command from the console and from a joined player. It checks help
 * and its permissions, reload, paged item lists, giving tagged items to one player or to everyone,
 * and tab completion. A new ConsoleRun is built before each test, so every test starts on a fresh
 * data folder with the bundled files.
 */
package com.dalmerix.auracommands.commands;

import com.dalmerix.auracommands.ConsoleRun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuraCommandsCommandTest
{
    /**
     * The denial text is matched exactly, colour code included, as a player receives it.
     */
    private static final String DENIED = "§cYou do not have the permission to execute this command!";

    @TempDir
    File folder;

    private ConsoleRun run;

    @BeforeEach
    void start()
    {
        run = new ConsoleRun(folder);
    }

    @Test
    void helpNeedsTheAdminPermission()
    {
        assertTrue(run.run("auracommands").contains("§9/auracommands reload §7- §fReloads the plugin."));
        assertTrue(run.run("auracommands something").contains("item giveall <item-ID>"));
        // The join logs a line ending in "joined the game"; splitting on it keeps only what the
        // chat printed. Steve has no permissions yet, so he receives only the denial.
        assertEquals("[to Steve] " + DENIED + "\n", run.run("join Steve", "chat Steve /auracommands").split("game\n")[1]);
        // Both the admin permission and admin.help are granted before the header reaches Steve.
        assertTrue(run.run("perm Steve auracommands.admin", "perm Steve auracommands.admin.help", "chat Steve /auracommands")
                .contains("[to Steve] §b-------  §3§lAuraCommands"));
        // admin.help is now set to false while admin stays true, and the help is expected to be
        // denied, so the explicit false wins.
        assertTrue(run.run("perm Steve auracommands.admin.help false", "chat Steve /auracommands").endsWith(DENIED + "\n"));
    }

    @Test
    void reloadReadsTheFilesAgainAndListPagesFollowTheConfig() throws IOException
    {
        File data = new File(folder, "plugins/AuraCommands");
        // Indented by two spaces, gem is added to the items map of the bundled file.
        Files.writeString(new File(data, "items/example.yml").toPath(),
                "  gem:\n    material: EMERALD\n    name: Gem\n    type: text\n    text: [shiny]\n", StandardOpenOption.APPEND);
        // The whole config is replaced, leaving one item per page.
        Files.writeString(new File(data, "config.yml").toPath(), "general:\n  item-list:\n    items-per-page: 1\n");
        assertTrue(run.run("auracommands reload").contains("§aSuccessfully reloaded config files!"));

        String page = run.run("auracommands item list 2");
        // With one item per page, page 2 is expected to be three lines in all, the header among
        // them.
        assertEquals(3, page.split("\n").length, page);
        assertTrue(page.contains("page 2"));
        // With one item per page, pages 1 to 5 together show every item, gem included: menu,
        // guide, reward, note and gem make five, so page 6 is empty.
        String all = run.run("auracommands item list 1", "auracommands item list 3", "auracommands item list 4", "auracommands item list 5");
        assertTrue(all.contains("§9gem §7- §fGem"), all);
        // The empty-page message is expected as the only output, with no header.
        assertTrue(run.run("auracommands item list 6").equals("There are no items on that page.\n"));
        // A page argument that is not a number, or one below 1, is expected to fall back to page
        // 1.
        assertTrue(run.run("auracommands item list zero").contains("page 1 -----"));
        assertTrue(run.run("auracommands item list -3").contains("page 1 -----"));
    }

    @Test
    void giveTaggedStackOrDropWhenFull()
    {
        run.run("join Steve");
        String given = run.run("auracommands item give Steve reward 5");
        assertTrue(given.contains("§aGave 5x §bReward§a to Steve."), given);
        assertTrue(given.contains("[to Steve] §8[§bAuraCommands§8] §aYou received 5x §bReward§a from CONSOLE."));
        // Slot 0 already holds the menu compass given on joining, so the diamonds land in slot 1
        // and carry the item ID in their tag.
        assertTrue(run.run("inv Steve").contains("slot 1: DIAMOND x5 \"§bReward\" {auracommands.item.id=reward}"));
        assertTrue(run.run("auracommands item give Steve reward five").contains("§aGave 1x §bReward§a to Steve."), "no number gives 1");

        // The stone is meant to leave Steve's inventory with no room for the paper.
        for (int i = 0; i < 33; i++)
            run.run("give Steve stone");
        run.run("auracommands item give Steve note 3");
        // With no room, the three notes are expected on the ground rather than in Steve's
        // inventory.
        assertFalse(run.run("inv Steve").contains("PAPER"));
        run.run("join Alex");
        // pickup collects every item lying in the world, so Alex getting PAPER x3 with the tag
        // shows that the dropped stack kept its amount and ID.
        assertTrue(run.run("pickup Alex", "inv Alex").contains("PAPER x3 \"§bWelcome note\" {auracommands.item.id=note}"));
    }

    @Test
    void giveRefusesOfflinePlayersAndUnknownOrCosmeticItems()
    {
        run.run("join Steve", "quit Steve");
        // After quit, Steve is still known to the server but has no address, so he counts as
        // offline.
        assertTrue(run.run("auracommands item give Steve reward").contains("§cThat player is not online!"));
        run.run("join Steve");
        // menu is a cosmetic item, and give is expected to answer as it does for an ID that does
        // not exist at all.
        assertTrue(run.run("auracommands item give Steve menu").contains("§cThat item does not exist!"));
        assertTrue(run.run("auracommands item give Steve missing").contains("§cThat item does not exist!"));
        assertTrue(run.run("auracommands item giveall guide").contains("§cThat item does not exist!"));
    }

    @Test
    void giveallServesOnePlayerAnAddressUnlessAltsIsTrue()
    {
        run.run("join Steve", "join Alex 127.0.0.2", "join Bob 127.0.0.2");
        String once = run.run("auracommands item giveall note 2");
        assertTrue(once.contains("[to Steve] §8[§bAuraCommands§8] §aYou received 2x §bWelcome note§a from CONSOLE."), once);
        // Of the two players sharing an address, only Alex, who joined first, is served.
        assertTrue(once.contains("[to Alex]") && !once.contains("[to Bob]"));
        assertTrue(once.endsWith("§aGave 2x §bWelcome note§a to everyone online.\n"));
        assertTrue(run.run("inv Alex").contains("PAPER x2"));

        assertTrue(run.run("auracommands item giveall note two").endsWith("§aGave 1x §bWelcome note§a to everyone online.\n"), "no number gives 1");
        // A fourth argument of true turns the address check off, so all three players receive the
        // note.
        String alts = run.run("auracommands item giveall note 1 true");
        assertTrue(alts.contains("[to Steve]") && alts.contains("[to Alex]") && alts.contains("[to Bob]"), alts);
    }

    @Test
    void tabCompletionFollowsTheArgumentPosition()
    {
        run.run("join Steve", "join Sam");
        // A trailing space completes an empty first argument, and the console is offered both
        // subcommands.
        assertEquals("[item, reload]\n", run.run("tab console auracommands "));
        assertEquals("[give, giveall]\n", run.run("tab console auracommands item g"));
        // Online names starting with S are offered in sorted order.
        assertEquals("[Sam, Steve]\n", run.run("tab console auracommands item give S"));
        assertEquals("[note, reward]\n", run.run("tab console auracommands item give Steve "));
        assertEquals("[1]\n", run.run("tab console auracommands item give Steve note "));
        assertEquals("[false, true]\n", run.run("tab console auracommands item giveall note 1 "));
        // Steve, who holds no AuraCommands permission, is offered the online player names in join
        // order instead of the subcommands.
        assertEquals("[Steve, Sam]\n", run.run("tab Steve auracommands "));
    }
}
