/*
 * Drives rollback, restore, preview and undo end to end. Each test sets and breaks blocks through
 * server commands, waits until the logged rows reach the database, runs an hp command as a player
 * or the console, then checks the world, the sender's messages and the rows' rolled_back column.
 * The server, its world and the edit plugin start once in start and are shared by every test
 * through the per-class lifecycle. Each test therefore keeps to its own x strip (100, 150, 200 and
 * so on) and its own player names, so a radius or user filter never matches another test's rows.
 * Subclasses supply the engine and the table prefix.
 */
package net.coreprotect.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.destroystokyo.paper.entity.villager.Reputation;
import com.destroystokyo.paper.entity.villager.ReputationType;

import net.coreprotect.TestServer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Villager;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import standin.server.StandInPlayer;
import standin.server.StandInSender;
import standin.server.StandInWorld;
import standin.worldedit.WorldEditStandInPlugin;

/**
 * Rollback, restore, preview (apply, cancel) and undo through the commands, on real rows and the
 * stand-in world; each test works in its own strip of x so radii do not overlap. One subclass per engine.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class RollbackJobs {

    /**
     * Shared by every test method through the per-class lifecycle; closed once in stop.
     */
    private TestServer test;
    private StandInWorld world;

    /**
     * Engine name passed to TestServer; the value "postgresql" also makes awaitRows read the _read
     * tables.
     */
    abstract String engine();

    /**
     * Prefix of every table this class queries; its tables are dropped before the server starts.
     */
    abstract String prefix();

    @BeforeAll
    void start() throws Exception {
        // Drops whatever this prefix holds before the server starts, so earlier runs add no rows
        // to the counts.
        TestServer.dropPrefix(engine(), prefix());
        test = TestServer.start(engine(), prefix());
        // Enables the edit plugin that the "we set" commands in the sign and extras tests go
        // through.
        test.server.getPluginManager().enablePlugin(test.server.loadStandInPlugin("WorldEdit", WorldEditStandInPlugin.class));
        world = test.server.getWorld("world");
    }

    @AfterAll
    void stop() {
        test.close();
    }

    /** An operator standing at (x, 64, 0). */
    private StandInPlayer at(String name, int x) {
        // The player is made an operator first so its hp commands pass permission checks. The
        // teleport sets the position that r:10 is measured from.
        test.run("op " + name);
        StandInPlayer player = test.server.player(name);
        player.teleport(new Location(world, x, 64, 0));
        return player;
    }

    /** Runs the line as the sender and waits for {@code expect} (for a finished run: its last line); gives all it was sent. */
    private String command(StandInSender sender, String line, String expect) {
        // Clears older messages so the wait and the check below see only this command's output.
        sender.messages().clear();
        // Console lines run as written; a player's line is wrapped in "as <name>" so the server
        // dispatches it for that player.
        test.run(sender == test.server.console() ? line : "as " + sender.getName() + " " + line);
        // A finished run prints "Time taken" as its last line. Waiting for that instead of "...
        // completed" lets the summary (for example "Blocks changed: 2") arrive before the text is
        // returned.
        test.awaitMessage(sender, expect.endsWith("completed") ? "Time taken" : expect);
        // The wait may stop at "Time taken", so this checks that expect itself was sent; the
        // message list is the failure text.
        assertTrue(String.join("\n", sender.messages()).contains(expect), sender.messages().toString());
        return String.join("\n", sender.messages());
    }

    private Material type(int x) {
        return world.getBlockAt(x, 64, 0).getType();
    }

    /** Waits for {@code count} rows of the table between x and x + 9 (z 0) with that rolled_back value (null: any). */
    private void awaitRows(int count, String table, int x, Integer rolledBack) {
        // On PostgreSQL the query goes to a table with a _read suffix; other engines read the
        // table itself, so prefix he2_ with table block gives he2_block.
        String read = prefix() + table + (engine().equals("postgresql") ? "_read" : "");
        // The window is x to x + 9 on z 0 at any y. A null rolledBack counts every row, and 1
        // counts only marked rows.
        String sql = "SELECT rowid FROM " + read + " WHERE x >= ? AND x <= ? AND z = 0" + (rolledBack == null ? "" : " AND rolled_back = " + rolledBack);
        // Rows are written asynchronously, so the count is polled until it matches exactly; an SQL
        // error counts as not yet.
        TestServer.await(() -> {
            try {
                return test.column(sql, x, x + 9).size() == count;
            }
            catch (java.sql.SQLException e) {
                return false;
            }
        }, count + " rows of " + sql);
    }

    private void breakBlock(String player, int x, String material) {
        // Setting the block first means the break logs this material under the player's name.
        test.run("setblock world " + x + " 64 0 " + material);
        test.run("break " + player + " world " + x + " 64 0");
    }

    @Test
    void rollbackThenRestoreAndLookupShowsTheMark() {
        StandInPlayer player = at("rb1", 100);
        breakBlock("rb1", 100, "stone");
        breakBlock("rb1", 101, "oak_planks");
        // Both breaks must be stored before the rollback, or it could change fewer than the two
        // blocks asserted.
        awaitRows(2, "block", 100, null);
        assertTrue(command(player, "hp rollback u:rb1 t:1h r:10", "Rollback completed").contains("Blocks changed: 2"));
        assertEquals(List.of(Material.STONE, Material.OAK_PLANKS), List.of(type(100), type(101)));
        // The rollback marks both rows with rolled_back = 1.
        awaitRows(2, "block", 100, 1);
        String lookup = command(player, "hp lookup u:rb1 t:1h r:10", "Page 1/1");
        // Lookup prints marked rows with the §m strikethrough code before the user and each
        // material.
        assertTrue(lookup.contains("§mrb1") && lookup.contains("§mstone") && lookup.contains("§moak_planks"), lookup);

        assertTrue(command(player, "hp restore u:rb1 t:1h r:10", "Restore completed").contains("Blocks changed: 2"));
        // Restore re-applies the breaks, so both spots are air again and the rows go back to 0.
        assertEquals(List.of(Material.AIR, Material.AIR), List.of(type(100), type(101)));
        awaitRows(2, "block", 100, 0);
    }

    @Test
    void rollbackPicksTheUsersUnmarkedRowsInRangeOnly() {
        StandInPlayer player = at("rb2", 150);
        // rb2 breaks stone at 150 and 152 and dirt at 153, other2 breaks 151, and rb2's break at
        // 170 is outside r:10 from x 150.
        breakBlock("rb2", 150, "stone");
        breakBlock("other2", 151, "stone");
        breakBlock("rb2", 170, "stone");
        test.run("setblock world 152 64 0 stone");
        test.run("setblock world 153 64 0 dirt");
        test.run("break rb2 world 152 64 0");
        test.run("break rb2 world 153 64 0");
        // Four rows fall in 150..159 (three by rb2, one by other2); the row at 170 is outside the
        // window.
        awaitRows(4, "block", 150, null);
        // u: drops other2's row at 151, r:10 drops 170 and e:dirt drops 153, which leaves 150 and
        // 152: two blocks changed.
        assertTrue(command(player, "hp rollback u:rb2 t:1h r:10 e:dirt", "Rollback completed").contains("Blocks changed: 2"));
        assertEquals(List.of(Material.STONE, Material.AIR, Material.STONE, Material.AIR), List.of(type(150), type(151), type(152), type(153)));
        assertEquals(Material.AIR, type(170));
        awaitRows(2, "block", 150, 1);
        // Including only stone finds nothing, because rb2's stone rows in range are already
        // marked.
        command(player, "hp rollback u:rb2 t:1h r:10 i:stone", "No data found.");
    }

    @Test
    void previewApplyAndCancel() {
        StandInPlayer player = at("pv1", 200);
        // A second player at the same spot shows that preview block changes go only to the
        // requester.
        StandInPlayer other = at("pv2", 200);
        // With no preview yet, apply and cancel both report none pending.
        command(player, "hp apply", "No pending preview found.");
        command(player, "hp cancel", "No pending preview found.");
        breakBlock("pv1", 200, "stone");
        awaitRows(1, "block", 200, null);

        // #preview sends the rolled-back stone to the requester's client only, while the world
        // block stays air.
        command(player, "hp rollback u:pv1 t:1h r:10 #preview", "Preview completed");
        assertEquals(Material.STONE, player.blockChanges().get("world 200 64 0").getMaterial());
        assertNull(other.blockChanges().get("world 200 64 0"));
        assertEquals(Material.AIR, type(200));
        // Cancel sends the real air block again and leaves the row unmarked.
        command(player, "hp cancel", "The preview has been cancelled.");
        TestServer.await(() -> player.blockChanges().get("world 200 64 0").getMaterial() == Material.AIR, "the real block sent again");
        // The cancel used up the preview, so a second cancel finds none.
        command(player, "hp cancel", "No pending preview found.");
        awaitRows(1, "block", 200, 0);

        command(player, "hp rollback u:pv1 t:1h r:10 #preview", "Preview completed");
        // Apply turns the pending preview into a real rollback: the world gets stone and the row
        // is marked.
        command(player, "hp apply", "Rollback completed");
        assertEquals(Material.STONE, type(200));
        awaitRows(1, "block", 200, 1);
        command(player, "hp apply", "No pending preview found.");
    }

    @Test
    void undoReversesOnlyTheSendersLastRun() {
        StandInPlayer first = at("ud1", 300);
        StandInPlayer second = at("ud2", 300);
        // A player that has run nothing has nothing to undo.
        command(at("ud3", 300), "hp undo", "No pending rollback or restore found.");
        breakBlock("ud1", 300, "stone");
        breakBlock("ud1", 301, "oak_planks");
        awaitRows(2, "block", 300, null);
        // ud1 and ud2 each roll back one of ud1's two breaks, so each sender has its own last run.
        command(first, "hp rollback u:ud1 t:1h r:10 i:stone", "Rollback completed");
        command(second, "hp rollback u:ud1 t:1h r:10 i:oak_planks", "Rollback completed");
        // Both rows are marked now, so even a preview finds nothing.
        command(first, "hp rollback u:ud1 t:1h r:10 #preview", "No data found.");
        assertEquals(List.of(Material.STONE, Material.OAK_PLANKS), List.of(type(300), type(301)));

        // ud1's undo restores only its stone rollback: one block changes and 300 is air again,
        // while ud2's planks at 301 stay.
        assertTrue(command(first, "hp undo", "Restore completed").contains("Blocks changed: 1"));
        assertEquals(List.of(Material.AIR, Material.OAK_PLANKS), List.of(type(300), type(301)));
        awaitRows(1, "block", 300, 0);
    }

    @Test
    void argumentsAndTheConsole() {
        StandInPlayer player = at("ar1", 400);
        StandInSender console = test.server.console();
        // The console has no position, so a numeric radius alone gets Missing parameters.
        command(console, "hp rollback u:ar1 t:1h r:10", "Missing parameters");
        // Preview is refused for the console even with a world radius.
        command(console, "hp rollback u:ar1 t:1h r:#world #preview", "Only players can use this command.");
        // Without t:, or without u:, the rollback does not start.
        command(player, "hp rollback u:ar1 r:10", "Missing parameters");
        command(player, "hp rollback t:1h", "Missing parameters");
        // Malformed values are echoed back in quotes: a non-numeric radius, an action rollback
        // refuses and an unknown world.
        command(player, "hp rollback u:ar1 t:1h r:abc", "Invalid parameter: \"r:abc\"");
        command(player, "hp rollback u:ar1 t:1h a:chat", "Invalid parameter: \"a:chat\"");
        command(player, "hp rollback u:ar1 t:1h r:#nowhere", "Invalid parameter: \"r:#nowhere\"");

        breakBlock("ar1", 400, "stone");
        awaitRows(1, "block", 400, null);
        // With r:#world, a c: centre and an r:3 radius, the console has the location it lacked
        // above, and the stone comes back.
        command(console, "hp rollback u:ar1 t:1h r:#world c:400,64,0 r:3", "Rollback completed");
        assertEquals(Material.STONE, type(400));
    }

    @Test
    void containerContentsComeBackWithTheirBlock() {
        StandInPlayer player = at("ct1", 500);
        // ct0 adds 5 diamonds to slot 0 and ct1 adds 2 gold ingots to slot 1, then ct1 breaks the
        // chest.
        test.run("setblock world 500 64 0 chest");
        test.run("container ct0 world 500 64 0 0 diamond 5");
        test.run("container ct1 world 500 64 0 1 gold_ingot 2");
        test.run("break ct1 world 500 64 0");
        awaitRows(1, "block", 500, null);
        // Waits for the one break row and the four container rows these steps log.
        awaitRows(4, "container", 500, null);
        // Rolling back ct1 alone brings the chest back with its contents but undoes ct1's own
        // gold, so only the 5 diamonds remain.
        command(player, "hp rollback u:ct1 t:1h r:10", "Rollback completed");
        ItemStack[] contents = ((Container) world.getBlockAt(500, 64, 0).getState()).getInventory().getContents();
        List<String> items = new ArrayList<>();
        for (ItemStack item : contents) {
            // Empty slots come back as null or air and are skipped; each other slot is listed as
            // TYPE xAMOUNT.
            if (item != null && !item.getType().isAir()) {
                items.add(item.getType() + " x" + item.getAmount());
            }
        }
        assertEquals(List.of("DIAMOND x5"), items);
    }

    @Test
    void signTextRollsBack() {
        StandInPlayer player = at("sg1", 600);
        // sg0 and then sg1 write text on the same sign through edit commands, which gives two sign
        // rows.
        test.run("we set sg0 world 600 64 0 minecraft:oak_sign lines=Hello|World||");
        test.run("we set sg1 world 600 64 0 minecraft:oak_sign lines=Changed|Text||");
        awaitRows(2, "sign", 600, null);
        // a:sign rolls back only sg1's text change, which leaves sg0's Hello and World.
        command(player, "hp rollback u:sg1 t:1h r:10 a:sign", "Rollback completed");
        Sign sign = (Sign) world.getBlockAt(600, 64, 0).getState();
        assertEquals(List.of("Hello", "World"), List.of(sign.getSide(Side.FRONT).getLine(0), sign.getSide(Side.FRONT).getLine(1)));

        // A player's break of a sign whose text has no row (set through the API) logs it: back with the sign, after a restore too.
        StandInPlayer breaker = at("sg2", 610);
        test.run("setblock world 610 64 0 oak_sign");
        // The state update runs on the server's main thread through callOnMain.
        test.server.getScheduler().callOnMain(() -> {
            Sign placed = (Sign) world.getBlockAt(610, 64, 0).getState();
            placed.getSide(Side.FRONT).setLine(0, "Player");
            return placed.update();
        });
        test.run("break sg2 world 610 64 0");
        awaitRows(2, "sign", 610, null);
        command(breaker, "hp rollback u:sg2 t:1h r:10", "Rollback completed");
        // The rollback marks one of the two sign rows along with the block row.
        awaitRows(1, "sign", 610, 1);
        awaitRows(1, "block", 610, 1);
        command(breaker, "hp restore u:sg2 t:1h r:10", "Restore completed");
        // Restore clears the marks on both sign rows and on the block row.
        awaitRows(2, "sign", 610, 0);
        awaitRows(1, "block", 610, 0);
        // A second rollback after the restore still brings the text back.
        command(breaker, "hp rollback u:sg2 t:1h r:10", "Rollback completed");
        assertEquals("Player", ((Sign) world.getBlockAt(610, 64, 0).getState()).getSide(Side.FRONT).getLine(0));
    }

    @Test
    void bannerHeadAndSignExtrasComeBackWithTheirBlock() {
        StandInPlayer player = at("ex1", 900);
        // Each block gets its tile data first. Positions 900 to 902 are then broken by ex1 and 903
        // to 906 are cleared by edit commands.
        test.run("setblock world 900 64 0 white_banner");
        test.run("tile world 900 64 0 pattern=red:stripe_top");
        test.run("setblock world 901 64 0 player_head");
        test.run("tile world 901 64 0 owner=Notch skin=http://skins.test/notch");
        test.run("setblock world 902 64 0 oak_sign");
        test.run("tile world 902 64 0 lines=Hi color=red glow");
        test.run("setblock world 903 64 0 white_banner");
        test.run("tile world 903 64 0 pattern=blue:border");
        test.run("setblock world 904 64 0 player_head");
        test.run("tile world 904 64 0 owner=Notch");
        test.run("setblock world 905 64 0 oak_sign");
        test.run("tile world 905 64 0 lines=one|two|three|[Private] color=red glow");
        test.run("setblock world 906 64 0 command_block");
        test.run("tile world 906 64 0 command=say_hi");
        for (int x = 900; x <= 902; x++) {
            test.run("break ex1 world " + x + " 64 0");
        }
        // WorldEdit edits that remove a banner, a head, a sign and a command block.
        for (int x = 903; x <= 906; x++) {
            test.run("we set ex1 world " + x + " 64 0 minecraft:air");
        }
        // One block row for each of the seven positions, plus four sign rows.
        awaitRows(7, "block", 900, null);
        awaitRows(4, "sign", 900, null);
        command(player, "hp rollback u:ex1 t:1h r:10", "Rollback completed");
        List<String> tiles = new ArrayList<>();
        for (int x = 900; x <= 906; x++) {
            // With no data given, tile reports the block's tile data; the text up to the last ": "
            // is cut so only the data is left.
            tiles.add(test.run("tile world " + x + " 64 0").replaceFirst(".*: ", ""));
        }
        // Each extra comes back: banner patterns, head owner and skin (null where none was set),
        // sign lines with colour and glow (the [Private] line too) and the command block's
        // command.
        assertEquals(List.of("patterns [RED:minecraft:stripe_top]", "owner Notch, skin http://skins.test/notch", "front [Hi, , , ] RED glowing",
                "patterns [BLUE:minecraft:border]", "owner Notch, skin null", "front [one, two, three, [Private]] RED glowing", "command say hi"), tiles);
        command(player, "hp restore u:ex1 t:1h r:10", "Restore completed");
        // Restore removes the blocks again; four of the seven positions are checked.
        assertEquals(List.of(Material.AIR, Material.AIR, Material.AIR, Material.AIR), List.of(type(900), type(901), type(902), type(905)));
    }

    @Test
    void killedVillagerComesBackWithItsData() {
        StandInPlayer player = at("kl1", 700);
        // Spawning at block centre 700.5, 0.5 keeps its block x at 700 for the search below.
        Villager villager = (Villager) world.spawnEntity(new Location(world, 700.5, 64, 0.5), EntityType.VILLAGER);
        UUID friend = UUID.randomUUID();
        Reputation reputation = new Reputation();
        // Reputation and restock count are the villager data the rollback must bring back.
        reputation.setReputation(ReputationType.MAJOR_POSITIVE, 7);
        villager.setReputations(java.util.Map.of(friend, reputation));
        villager.setRestocksToday(3);
        // Setting the killer ties the death to kl1, the user the rollback names.
        villager.setKiller(player);
        // The death event is fired and the entity removed on the main thread.
        test.server.getScheduler().callOnMain(() -> {
            test.server.getPluginManager().callEvent(new EntityDeathEvent(villager, new ArrayList<>()));
            villager.remove();
            return null;
        });
        // The kill is logged in the block table at x 700.
        awaitRows(1, "block", 700, null);
        assertTrue(command(player, "hp rollback u:kl1 t:1h r:10", "Rollback completed").contains("Entities changed: 1"));
        // Finds the revived villager by its block x.
        Villager back = (Villager) world.getEntities().stream().filter(entity -> entity instanceof Villager && entity.getLocation().getBlockX() == 700)
                .findFirst().orElse(null);
        assertNotNull(back);
        assertEquals(3, back.getRestocksToday());
        assertEquals(7, back.getReputations().get(friend).getReputation(ReputationType.MAJOR_POSITIVE));
    }

    @Test
    void aWorldUnloadedMidRunAbortsIt() {
        StandInWorld nether = test.server.getWorld("world_nether");
        StandInPlayer player = at("ab1", 800);
        // The player moves to the nether copy of x 800, so the rollback's centre is in that world.
        player.teleport(new Location(nether, 800, 64, 0));
        test.run("setblock world_nether 800 64 0 stone");
        test.run("break ab1 world_nether 800 64 0");
        awaitRows(1, "block", 800, null);
        player.messages().clear();
        // The main thread starts the run and holds until its chunk is pinned, then unloads the world before the chunk task runs.
        test.server.getScheduler().callOnMain(() -> {
            test.server.dispatchCommand(player, "hp rollback u:ab1 t:1h r:10");
            // A plugin chunk ticket shows the run has pinned its chunk, so the unload falls in the
            // middle of the run.
            TestServer.await(() -> nether.pluginChunkTicketCount() > 0, "the chunk pinned");
            return test.server.unloadWorld("world_nether", false);
        });
        // An aborted run still ends with its Time taken line.
        test.awaitMessage(player, "Time taken");
        assertTrue(String.join("\n", player.messages()).contains("The rollback was stopped"), player.messages().toString());
        // The block stays air and the row stays unmarked.
        assertEquals(Material.AIR, nether.getBlockAt(800, 64, 0).getType());
        awaitRows(1, "block", 800, 0);
    }
}
