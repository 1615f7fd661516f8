/*
 * Runs the logging write path end to end on one database engine, which a subclass chooses by
 * supplying engine(), prefix() and, if it wants, settings(). The per-class lifecycle lets start()
 * and stop() be instance methods that run once for all tests. start() clears the prefix, starts
 * the server with the plug-in and ops the acting player. Each test acts through commands or
 * main-thread events, then polls the block table joined to the user, world and material map tables
 * until the expected rows appear.
 */
package net.coreprotect.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import net.coreprotect.TestServer;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.SpongeAbsorbEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import standin.server.StandInWorld;

/** The write path on one engine, through the started plug-in: records become rows by the consumer. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class WritePathTest {

    protected TestServer test;

    abstract String engine();

    abstract String prefix();

    Map<String, String> settings() {
        return Map.of();
    }

    @BeforeAll
    void start() throws Exception {
        // Dropping first keeps rows from an earlier run under the same prefix from satisfying
        // awaitRows or inflating rowCount.
        TestServer.dropPrefix(engine(), prefix());
        test = TestServer.start(engine(), prefix(), settings());
        test.run("op alice");
    }

    @AfterAll
    void stop() {
        test.close();
    }

    /** user|world|x|y|z|material|action of the block rows at x (ordered by row id). */
    List<Object> blockRows(int count, int x) {
        String p = prefix();
        // The user column is quoted in each engine's own style: backticks for mysql and double
        // quotes otherwise.
        String user = engine().equals("mysql") ? "`user`" : "\"user\"";
        // Each test works at its own x, so the x filter keeps tests from seeing each other's rows,
        // and ordering by rowid makes the list follow write order.
        return test.awaitRows(count, "SELECT concat_ws('|', u." + user + ", w.world, b.x, b.y, b.z, m.material, b.action) FROM " + p + "block b JOIN "
                + p + "user u ON u.rowid = b." + user + " JOIN " + p + "world w ON w.id = b.wid JOIN " + p + "material_map m ON m.id = b.type WHERE b.x = ? ORDER BY b.rowid", x);
    }

    int rowCount(int x) throws Exception {
        // Counts without waiting, so a zero only proves absence after a later write has been
        // awaited, as the last test does.
        return test.column("SELECT rowid FROM " + prefix() + "block WHERE x = ?", x).size();
    }

    StandInWorld world() {
        return test.server.getWorld("world");
    }

    void call(Event event) {
        // Events go through callOnMain so listeners run on the main thread, as they would in game.
        test.server.scheduler().callOnMain(() -> {
            test.server.getPluginManager().callEvent(event);
            return null;
        });
    }

    @Test
    void brokenBlockBecomesARow() {
        test.run("setblock world 10 64 10 oak_planks");
        test.run("break alice world 10 64 10");
        assertEquals(List.of("alice|world|10|64|10|minecraft:oak_planks|0"), blockRows(1, 10));
    }

    @Test
    void machineRecordsAreWrittenUnderTheirActor() {
        test.run("setblock world 30 63 30 netherrack");
        Block air = world().getBlockAt(30, 64, 30);
        // Fire spreading from 31 into the air above the netherrack at 30 is expected under #fire
        // with action 1.
        call(new BlockIgniteEvent(air, BlockIgniteEvent.IgniteCause.SPREAD, world().getBlockAt(31, 64, 30)));
        test.run("setblock world 32 64 30 water");
        BlockState drained = world().getBlockAt(32, 64, 30).getState();
        // The state is turned to air before the event so the sponge's change reads as water
        // drained, expected under #sponge with action 0.
        drained.setType(Material.AIR);
        call(new SpongeAbsorbEvent(world().getBlockAt(33, 64, 30), List.of(drained)));
        assertEquals(List.of("#fire|world|30|64|30|minecraft:fire|1"), blockRows(1, 30));
        assertEquals(List.of("#sponge|world|32|64|30|minecraft:water|0"), blockRows(1, 32));
    }

    @Test
    void aRecordThatCannotBeWrittenIsDiscardedAndItsBatchMapsRowsAgain() throws Exception {
        // The long name fails the batch (user is VARCHAR(100)) after the oak log break drew a new
        // material id; that map row must be written again when the batch is retried without it.
        test.run("hp consumer pause");
        try {
            test.run("setblock world 60 64 60 oak_log");
            test.run("break alice world 60 64 60");
            // Queued straight into the paused consumer, so it shares a batch with the oak log
            // break at 60.
            Queue.queueBlockBreak("x".repeat(150), world().getBlockAt(61, 64, 60).getState(), Material.STONE, null, 0);
        }
        finally {
            // Resuming in finally keeps the consumer running for the other tests even if a step
            // above throws.
            test.run("hp consumer resume");
        }
        assertEquals(List.of("alice|world|60|64|60|minecraft:oak_log|0"), blockRows(1, 60));
        // Checked only after the row at 60 has been awaited, so a count of zero shows the failing
        // record was dropped rather than merely not yet written.
        assertEquals(0, rowCount(61));
    }
}
