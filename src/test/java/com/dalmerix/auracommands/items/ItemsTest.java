/*
 * Uses the command and cosmetic items of the bundled items/example.yml through the console verbs
 * use, click, drop, die, respawn and pickup. It checks text and cmds items, item permissions,
 * consuming stacks, cosmetic items given on join, and the flags that keep cosmetic items in place.
 * Steve joins before each test, so his inventory starts with the menu and the guide.
 */
package com.dalmerix.auracommands.items;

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

/** The command and cosmetic items of the bundled items/example.yml. */
class ItemsTest
{
    /**
     * Right after a first join, slot 0 holds the menu and slot 8 the guide; both strings are
     * compared exactly.
     */
    private static final String MENU = "slot 0: COMPASS x1 \"§bMenu\" {auracommands.item.id=menu}\n";
    private static final String GUIDE = "slot 8: BOOK x1 \"§bGuide\" {auracommands.item.id=guide}\n";

    @TempDir
    File folder;

    private ConsoleRun run;

    @BeforeEach
    void start()
    {
        run = new ConsoleRun(folder);
        run.run("join Steve");
    }

    @Test
    void textItemSendsItsTextWithPlaceholders()
    {
        run.run("auracommands item give Steve note");
        // The text is sent with %player_name% expanded, and the use event ends cancelled.
        assertEquals("[to Steve] §aWelcome, Steve! PlaceholderAPI calls you Steve.\nuse cancelled: true\n", run.run("use Steve 1"));
    }

    @Test
    void cmdsItemRunsItsCommandsAndIsConsumedToTheLast()
    {
        // auracommands.items.* is the parent permission that grants each item's own permission.
        run.run("perm Steve auracommands.items.*", "auracommands item give Steve reward 2");
        String first = run.run("use Steve 1");
        assertTrue(first.startsWith("[CONSOLE] Steve claimed a reward\nGave "), first);
        assertTrue(first.contains(" x1 to Steve\n[Steve] Steve feels "), "one r-cmd, then one r-p-cmd with op");
        // The OP; p-cmd is scheduled, so it prints after the event result, in the tick that line()
        // runs afterwards.
        assertTrue(first.endsWith("use cancelled: true\n[Steve] Steve opened a reward\n"), "the OP; p-cmd runs on the next tick");
        assertTrue(run.run("inv Steve").contains("slot 1: DIAMOND x1 \"§bReward\""));

        // The second use consumes the last diamond, so the slot empties.
        run.run("use Steve 1");
        assertFalse(run.run("inv Steve").contains("DIAMOND"));
        assertTrue(run.run("chat Steve /say hi").contains("do not have permission"), "Steve is not op afterwards");
    }

    @Test
    void itemPermissionRefusesAndKeepsTheItemUntilGrantedThroughItsParent()
    {
        run.run("auracommands item give Steve reward 2");
        // Without permission the use is cancelled and both diamonds stay.
        assertEquals("[to Steve] §cYou do not have the permission to use this item!\nuse cancelled: true\n", run.run("use Steve 1"));
        assertTrue(run.run("inv Steve").contains("DIAMOND x2"));
        run.run("perm Steve auracommands.items.*");
        assertTrue(run.run("use Steve 1").contains("claimed a reward"));
    }

    @Test
    void untaggedItemIsLeftAlone()
    {
        run.run("give Steve stone");
        // A stack without the ID tag leaves every event uncancelled.
        assertEquals("use cancelled: false\n", run.run("use Steve 1"));
        assertEquals("click cancelled: false\n", run.run("click Steve 1"));
        assertEquals("drop cancelled: false\n", run.run("drop Steve 1"));
    }

    @Test
    void cosmeticItemsAreGivenOnJoinAndFirstJoin() throws IOException
    {
        assertEquals(MENU + GUIDE, run.run("inv Steve"));
        run.run("die Steve", "give Steve dirt", "quit Steve", "join Steve");
        // After dying, only the menu comes back on rejoin, and the dirt takes slot 1 next to it.
        assertEquals(MENU + "slot 1: DIRT x1\n", run.run("inv Steve"), "the menu comes back at every join, the guide only at the first");

        // The badge has a cosmetic section with no when key.
        Files.writeString(new File(folder, "plugins/AuraCommands/items/badge.yml").toPath(),
                "items:\n  badge:\n    material: NAME_TAG\n    cosmetic:\n      slot: 4\n      flags: [DROP]\n");
        // The split keeps what followed Alex's join line, which is Alex's first-join items only.
        assertEquals(MENU + GUIDE, run.run("auracommands reload", "join Alex", "inv Alex").split("game\n")[1], "an item without when is not given and stops no other");
    }

    @Test
    void cosmeticFlagsHoldTheItems()
    {
        // Both cosmetic items resist inventory clicks, and the menu also resists dropping.
        assertEquals("click cancelled: true\nclick cancelled: true\n", run.run("click Steve 0", "click Steve 8"));
        assertEquals("drop cancelled: true\n", run.run("drop Steve 0"));

        run.run("die Steve");
        // Only the guide was on the ground, so the menu is kept out of the death drops. The sound
        // line comes from the pickup.
        assertEquals("[sound to Steve] ENTITY_ITEM_PICKUP\n" + GUIDE, run.run("pickup Steve", "inv Steve"), "the menu is not among the drops");
        run.run("respawn Steve");
        // Respawning gives the menu back.
        assertEquals(MENU + GUIDE, run.run("inv Steve"));

        run.run("give Steve stone 8", "drop Steve 8", "drop Steve 1");
        // After the pickup, the stone sits in slot 1 and the guide in slot 8, with the menu still
        // in slot 0.
        assertEquals("[sound to Steve] ENTITY_ITEM_PICKUP\n" + MENU + "slot 1: STONE x8\n" + GUIDE, run.run("pickup Steve", "inv Steve"));
    }
}
