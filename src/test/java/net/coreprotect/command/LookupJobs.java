/*
 * Lookup tests shared by two engine subclasses, each of which supplies the engine name and its own
 * table prefix. Setup clears that prefix and starts one server, makes four players operators and
 * builds a fixed data set of block breaks and chest changes. It then waits until 17 block rows and
 * 11 container rows are written. Tests send commands through ask, which clears the sender's
 * messages and clicks, waits for a complete answer, strips colour codes and retries while
 * throttled. assertOrder then checks that the expected fragments appear in sequence. Every test
 * reads the same rows on the same server.
 */
package net.coreprotect.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import net.coreprotect.TestServer;
import standin.server.StandInPlayer;
import standin.server.StandInSender;

/**
 * Lookup, page, near, inspector paging, teleport and give, on rows the consumer wrote from broken
 * blocks and container changes. Run on each engine by its subclass.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class LookupJobs {

    /**
     * Set in start and shared by every test, which the per-class lifecycle allows.
     */
    private TestServer test;
    private StandInSender console;

    /**
     * Passed to TestServer, which treats "mysql" as MySQL and anything else as PostgreSQL.
     */
    abstract String engine();

    /**
     * Must differ between subclasses so their tables never collide.
     */
    abstract String prefix();

    /**
     * Under the PER_CLASS lifecycle this may be an instance method, which it needs in order to
     * call engine() and prefix().
     */
    @BeforeAll
    void start() throws Exception {
        TestServer.dropPrefix(engine(), prefix());
        test = TestServer.start(engine(), prefix());
        console = test.server.console();
        for (String name : List.of("alice", "bob", "carol", "erin")) {
            test.run("op " + name);
        }
        // alice breaks stone, dirt, oak_log, stone and glass at x 10 to 14, so both x 10 and x 13
        // are stone.
        String[] materials = { "stone", "dirt", "oak_log", "stone", "glass" };
        for (int i = 0; i < materials.length; i++) {
            breakAt("alice", (10 + i) + " 64 10", materials[i]);
        }
        // bob's sand at x 15 lies next to alice's row, while 200 64 200 is far from it.
        breakAt("bob", "15 64 10", "sand");
        breakAt("bob", "200 64 200", "stone");
        for (int i = 0; i < 10; i++) {
            // Even i breaks stone and odd i breaks dirt at one block, so the newest of the ten (i
            // = 9) is dirt.
            breakAt("erin", "40 64 40", i % 2 == 0 ? "stone" : "dirt");
        }
        test.run("setblock world 3 64 1 chest");
        test.run("container alice world 3 64 1 0 diamond 5");
        test.run("setblock world 41 64 40 chest");
        for (int slot = 0; slot < 10; slot++) {
            // Slot n receives n + 1 gold ingots, so the ten rows carry amounts 1 to 10, with 10
            // the newest.
            test.run("container erin world 41 64 40 " + slot + " gold_ingot " + (slot + 1));
        }
        // 17 = 5 from alice + 2 from bob + 10 from erin; 11 = 1 diamond change + 10 gold changes.
        test.awaitRows(17, "SELECT rowid FROM " + prefix() + "block");
        test.awaitRows(11, "SELECT rowid FROM " + prefix() + "container");
    }

    @AfterAll
    void stop() {
        test.close();
    }

    private void breakAt(String player, String xyz, String material) {
        // The block is placed first so the break records that material.
        test.run("setblock world " + xyz + " " + material);
        test.run("break " + player + " world " + xyz);
    }

    /** Runs a line and returns the sender's answer without colours, once complete; retried while throttled. */
    private String ask(StandInSender sender, String line) throws InterruptedException {
        for (int attempt = 0; ; attempt++) {
            // Clearing before each attempt keeps earlier replies out of this answer.
            sender.messages().clear();
            sender.clicks().clear();
            test.run(line);
            // Waits for a page footer, or for a line with the plug-in's name other than the
            // results header, i.e. an error or notice.
            TestServer.await(() -> sender.messages().stream().anyMatch(message -> message.contains("Page ")
                    || message.contains("HyperProtect") && !message.contains("Lookup Results")), "an answer to " + line);
            // § plus one character is a colour code; removing it lets assertions match plain text.
            String answer = String.join("\n", sender.messages()).replaceAll("\u00A7.", "");
            // After 21 throttled attempts the last answer is returned anyway.
            if (!answer.contains("too quickly") || attempt == 20) {
                return answer;
            }
            Thread.sleep(300L);
        }
    }

    private static void assertOrder(String answer, String... parts) {
        // from moves past each match, so parts must appear in the given order without overlapping.
        int from = 0;
        for (String part : parts) {
            int at = answer.indexOf(part, from);
            assertTrue(at >= 0, "\"" + part + "\" after index " + from + " in " + answer);
            from = at + part.length();
        }
    }

    @Test
    void lookupListsThePlayersActionsNewestFirst() throws Exception {
        String answer = ask(console, "hp lookup u:alice t:1h a:block");
        assertOrder(answer, "Lookup Results", "alice broke glass", "(x14/y64/z10/world)", "alice broke stone", "alice broke oak_log",
                "alice broke dirt", "Page 1/2 (5 rows)");
        assertFalse(answer.contains("bob"), answer);
        // Newest first, alice's five rows run glass, stone (x13), oak_log, dirt, stone (x10). Page
        // 1 shows the first four and page 2 only the x10 stone.
        assertOrder(ask(console, "hp page 2"), "alice broke stone", "(x10/y64/z10/world)", "Page 2/2 (5 rows)");
        // "2:2" asks for page 2 at two rows per page, i.e. rows 3 and 4 out of 3 pages.
        assertOrder(ask(console, "hp page 2:2"), "alice broke oak_log", "alice broke dirt", "Page 2/3 (5 rows)");
        assertTrue(ask(console, "hp page 4").contains("No data found."));
    }

    @Test
    void filtersFollowTheParsers() throws Exception {
        String all = ask(console, "hp lookup t:1h u:alice rows:6");
        // alice has six rows in all: five breaks plus the diamond change.
        assertTrue(all.contains("(6 rows)") && all.contains("diamond") && !all.contains("bob"), all);
        String container = ask(console, "hp lookup u:alice t:1h a:container");
        assertTrue(container.contains("alice added 5 diamond") && container.contains("(1 rows)"), container);
        // Stone matches x 10 and x 13.
        assertTrue(ask(console, "hp lookup u:alice t:1h i:stone").contains("(2 rows)"));
        // The two stones plus the glass make three.
        assertTrue(ask(console, "hp lookup u:alice t:1h a:-block i:stone,glass").contains("(3 rows)"));
        String excluded = ask(console, "hp lookup u:alice,bob t:1h e:stone,dirt");
        // alice's oak_log, glass and diamond rows plus bob's sand make four once stone and dirt
        // are excluded.
        assertTrue(excluded.contains("(4 rows)") && excluded.contains("bob broke sand") && !excluded.contains("broke stone"), excluded);
        // Excluding the user alice leaves bob's two breaks.
        assertTrue(ask(console, "hp lookup u:alice,bob t:1h e:alice").contains("(2 rows)"));
        String chests = ask(console, "hp lookup t:1h #container");
        assertTrue(chests.contains("(11 rows)") && !chests.contains("broke"), chests);
        // t:2h-1h covers two to one hours ago, and every row is newer than that.
        assertTrue(ask(console, "hp lookup u:alice t:2h-1h").contains("No data found."));
        assertTrue(ask(console, "hp lookup u:nobody t:1h").contains("No data found."));
        // erin has 10 breaks and 10 chest changes, so 20 rows fit on one page.
        assertTrue(ask(console, "hp lookup u:erin t:1h rows:20").contains("Page 1/1 (20 rows)"));
    }

    @Test
    void radiusAndNearLookAroundThePlayer() throws Exception {
        StandInPlayer carol = test.server.player("carol");
        carol.teleport(new Location(test.server.getWorld("world"), 12.5, 64, 10.5));
        // Standing in block x 12, r:1 covers x 11 to 13: dirt, oak_log and stone; the glass at x
        // 14 falls outside.
        String radius = ask(carol, "as carol hp lookup r:1 t:1h");
        assertTrue(radius.contains("(3 rows)") && radius.contains("oak_log") && !radius.contains("glass"), radius);
        assertTrue(ask(carol, "as carol hp lookup r:1x0x3 t:1h").contains("(3 rows)"));
        String near = ask(carol, "as carol hp near");
        // near finds alice's five breaks and bob's sand at x 15, six rows over two pages.
        assertTrue(near.contains("Page 1/2 (6 rows)") && near.contains("bob broke sand"), near);
        // The console has no location for a radius.
        assertTrue(ask(console, "hp lookup r:5 t:1h").contains("Only players can use this command."));

        StandInPlayer dave = test.server.player("dave");
        // dave holds only the near permission: near and paging work, but a radius or a plain
        // lookup are refused.
        dave.addPermission("coreprotect.lookup.near", true);
        dave.teleport(new Location(test.server.getWorld("world"), 12.5, 64, 10.5));
        assertTrue(ask(dave, "as dave hp near").contains("Page 1/2 (6 rows)"));
        assertTrue(ask(dave, "as dave hp page 2").contains("Page 2/2 (6 rows)"));
        assertTrue(ask(dave, "as dave hp near r:3").contains("You do not have permission"));
        assertTrue(ask(dave, "as dave hp lookup u:alice").contains("You do not have permission"));
    }

    @Test
    void errorsAnswerTheirPhrases() throws Exception {
        assertTrue(ask(console, "hp lookup u:alice t:1h foo:bar").contains("Invalid parameter: \"foo:bar\"."));
        assertTrue(ask(console, "hp lookup u:alice t:1x").contains("Invalid parameter: \"t:1x\"."));
        assertTrue(ask(console, "hp lookup u:alice t:1h-0h").contains("Invalid parameter: \"t:1h-0h\"."));
        assertTrue(ask(console, "hp lookup u:alice a:nosuch").contains("That action is not supported."));
        assertTrue(ask(console, "hp lookup i:nosuchblock").contains("Invalid parameter: \"i:nosuchblock\"."));
        assertTrue(ask(console, "hp lookup u:alice r:x").contains("Invalid parameter: \"r:x\"."));
        assertTrue(ask(console, "hp lookup").contains("Missing parameters"));
        assertTrue(ask(test.server.player("bob"), "as bob hp page 2").contains("No lookup to page. Run a lookup first."));
    }

    @Test
    void inspectorPagesTheClickedHistory() throws Exception {
        StandInPlayer erin = test.server.player("erin");
        ask(erin, "as erin hp inspect on");
        assertOrder(ask(erin, "click erin world 40 64 40"), "erin broke dirt", "erin broke stone", "Page 1/2 (10 rows)");
        assertOrder(ask(erin, "as erin hp inspect 2"), "erin broke dirt", "erin broke stone", "Page 2/2 (10 rows)");
        assertOrder(ask(erin, "click erin world 41 64 40"), "erin added 10 gold_ingot", "erin added 3 gold_ingot", "Page 1/2 (10 rows)");
        String page = ask(erin, "as erin hp page 2:3");
        // At three rows per page, newest first, the amounts run 10 9 8 | 7 6 5 | 4 3 2 | 1, so
        // page 2 holds 7 to 5 and no 4.
        assertOrder(page, "erin added 7 gold_ingot", "erin added 5 gold_ingot", "Page 2/4 (10 rows)");
        assertFalse(page.contains("added 4 "), page);
    }

    @Test
    void teleportMovesThePlayerThrottled() throws Exception {
        StandInPlayer bob = test.server.player("bob");
        bob.messages().clear();
        test.run("as bob hp tp world 100 70 -20");
        // The second teleport arrives at once and is refused as too quick.
        test.run("as bob hp tp world 5 70 5");
        test.awaitMessage(bob, "Teleported to world 100 70 -20.");
        test.awaitMessage(bob, "too quickly");
        Location at = bob.getLocation();
        // The player stands at the first target, at the block centre: -20 + 0.5 = -19.5.
        assertEquals(List.of(100.5, 70.0, -19.5), List.of(at.getX(), at.getY(), at.getZ()));
        // Waiting 600 ms lets the throttle pass, so the same teleport then succeeds.
        Thread.sleep(600L);
        test.run("as bob hp tp world 5 70 5");
        test.awaitMessage(bob, "Teleported to world 5 70 5.");
        assertTrue(test.run("hp tp world 1 2 3").contains("Only players"));
    }

    @Test
    void containerLinesGiveTheirItem() throws Exception {
        StandInPlayer alice = test.server.player("alice");
        ask(alice, "as alice hp lookup u:alice t:1h a:container");
        // Container lines carry clickable commands: a give link with an item ID and a teleport to
        // the chest.
        String link = alice.clicks().stream().filter(click -> click.startsWith("/hp give #")).findFirst().orElseThrow();
        assertTrue(alice.clicks().contains("/hp teleport world 3 64 1"), alice.clicks().toString());
        // The leading slash is dropped because run takes a console line.
        test.run("as alice " + link.substring(1));
        test.awaitMessage(alice, "You received 5 x ");
        ItemStack given = Arrays.stream(alice.getInventory().getContents()).filter(Objects::nonNull)
                .filter(item -> item.getType() == Material.DIAMOND).findFirst().orElse(null);
        assertNotNull(given);
        assertEquals(5, given.getAmount());

        StandInPlayer bob = test.server.player("bob");
        test.run("as bob " + link.substring(1));
        // The same ID sent by bob is answered as invalid or expired.
        test.awaitMessage(bob, "That item ID is invalid or has expired.");
        test.run("as alice hp give #zzzzzzzzzz");
        test.awaitMessage(alice, "That item ID is invalid or has expired.");
    }
}
