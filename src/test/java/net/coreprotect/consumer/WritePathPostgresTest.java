/*
 * Runs the shared write-path tests on PostgreSQL and adds tests for the consumer pause, the
 * database lock, a failing connection and a full queue. Helpers edit rows by SQL and rewrite keys
 * in config.yml. They also run hp reload at least 3.2 s apart and wait for its console line and
 * for the consumer reload to end. The pause, port and full-queue tests undo their change in
 * finally blocks so later tests find the consumer running.
 */
package net.coreprotect.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.coreprotect.TestServer;
import net.coreprotect.config.ConfigHandler;
import net.coreprotect.config.MemoryConfig;

import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.junit.jupiter.api.Test;

import standin.server.StandInConsole;

/** The write path on PostgreSQL (binary COPY), with a queue of 8,192 records and no disk spill; the consumer pause, lock and connection paths. */
class WritePathPostgresTest extends WritePathTest {

    /**
     * When the last reload ended, used to space out the next one.
     */
    private long lastReload;

    @Override
    String engine() {
        return "postgresql";
    }

    @Override
    String prefix() {
        return "hb1_";
    }

    @Override
    Map<String, String> settings() {
        return Map.of("  queue", "4m", "  disk-spill", "off");
    }

    static String plain(List<String> messages) {
        // Removes each § code with the character after it, so the checks match plain text.
        return String.join("\n", messages).replaceAll("\u00a7.", "");
    }

    void update(String sql, Object... params) throws Exception {
        // A fresh connection per statement; params are bound in order starting at index 1.
        try (Connection connection = test.connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            statement.executeUpdate();
        }
    }

    void setConfig(String key, String value) throws Exception {
        Path config = test.root.resolve("plugins/HyperProtect/config.yml");
        // (?m) makes ^ and $ match at each line, so only the line starting with the key is
        // replaced; a missing key changes nothing.
        Files.writeString(config, Files.readString(config).replaceFirst("(?m)^" + key + ":.*$", key + ": " + value));
    }

    /** Runs hp reload and waits up to 30 s (the lock wait takes 16 s) for a console message with {@code expected}. */
    void reload(String expected) throws InterruptedException {
        // The console may send one such command per 3 s.
        Thread.sleep(Math.max(0L, lastReload + 3200L - System.currentTimeMillis()));
        StandInConsole console = test.server.console();
        console.messages().clear();
        test.run("hp reload");
        long deadline = System.currentTimeMillis() + 30_000L;
        // Polls every 50 ms and fails with the messages seen once 30 s pass.
        while (console.messages().stream().noneMatch(message -> message.contains(expected))) {
            assertTrue(System.currentTimeMillis() < deadline, "no \"" + expected + "\" in " + console.messages());
            Thread.sleep(50L);
        }
        // The console line may arrive before the reload ends, so this waits for the end before the
        // next step.
        TestServer.await(() -> !Consumer.isDatabaseReloadRunning(), "the reload to end");
        lastReload = System.currentTimeMillis();
    }

    // Consumer pause, the lock and a failing connection take the same path on both engines; they run here only.

    @Test
    void pauseHoldsRowsUntilResumeAndStatusShowsThem() throws Exception {
        try {
            assertTrue(test.run("hp consumer pause").contains("The consumer has been paused."));
            // A second pause is reported, not repeated, and resume is refused from a player.
            assertTrue(test.run("hp consumer pause").contains("The consumer is already paused."));
            assertTrue(test.run("as alice hp consumer resume").contains("Please run this command from the console."));
            test.run("setblock world 20 64 20 stone");
            test.run("break alice world 20 64 20");

            // The player's own command is queued too, and status leaves it out.
            test.run("op opal");
            // Pending is the queue plus both consumer buffers, counted before the status command
            // is queued.
            BoundedDiskSpillQueue queue = Consumer.getIngestQueue();
            long pending = queue.totalPendingCount() + Consumer.getConsumerSize(0) + Consumer.getConsumerSize(1);
            test.run("as opal hp status");
            test.awaitMessage(test.server.player("opal"), "Hooks");
            String status = plain(test.server.player("opal").messages());
            assertTrue(status.contains("PostgreSQL") && status.contains("OK"), status);
            // The gauge counts that one extra record: pending + 1 over the capacity in US
            // grouping, e.g. 8,192.
            assertTrue(status.contains(pending + " pending") && status.contains((pending + 1) + "/" + String.format(Locale.US, "%,d", queue.maxInMemoryCapacity())), status);
            assertTrue(status.matches("(?s).*write \\d+/" + ConfigHandler.hikariDataSource.getMaximumPoolSize() + "  read \\d+/"
                    + ConfigHandler.readOnlyHikariDataSource.getMaximumPoolSize() + ".*"), status);
            assertTrue(status.contains("queue " + MemoryConfig.formatCompactSize(MemoryConfig.active().queueBytes())), status);

            // While paused, nothing reaches the table even after 1.5 s, and the record is still
            // pending.
            Thread.sleep(1500L);
            assertEquals(0, rowCount(20));
            assertTrue(queue.totalPendingCount() >= 1);
        }
        finally {
            // Resumes in finally so a failed check doesn't leave the consumer paused for later
            // tests.
            assertTrue(test.run("hp consumer resume").contains("The consumer has been resumed."));
        }
        assertEquals(List.of("alice|world|20|64|20|minecraft:stone|0"), blockRows(1, 20));
    }

    @Test
    void aSecondOwnerTakesTheLockAndIsRefusedBack() throws Exception {
        String p = prefix();
        StandInConsole console = test.server.console();
        // Another server takes the lease: this one notices at its next heartbeat and stops writing.
        update("UPDATE " + p + "database_lock SET status = 1, time = ? WHERE rowid = 1", System.currentTimeMillis() / 1000L + 3600L);
        test.awaitMessage(console, "The database lock was lost");
        test.run("setblock world 40 64 40 stone");
        test.run("break alice world 40 64 40");
        setConfig("postgres-host", "localhost");
        reload("give this server its own database");
        String refused = plain(console.messages());
        assertTrue(refused.contains("The database is locked by another server.") && refused.contains("Unable to claim the database lock")
                && refused.contains("Only one server at a time") && refused.contains("give this server its own database"), refused);
        // The break made after the lock was lost is held, not written.
        assertEquals(0, rowCount(40));

        // The other server stops: a reload claims the lock again and the held record lands.
        update("UPDATE " + p + "database_lock SET status = 0, time = 0 WHERE rowid = 1");
        setConfig("postgres-host", "127.0.0.1");
        reload("reloaded");
        assertEquals(List.of("alice|world|40|64|40|minecraft:stone|0"), blockRows(1, 40));
        // This server holds the lock again: the single lock row has status 1.
        assertEquals(List.of(1), test.column("SELECT status FROM " + p + "database_lock").stream().map(v -> ((Number) v).intValue()).toList());
    }

    @Test
    void aFailingConnectionIsReportedAndRecordsWait() throws Exception {
        StandInConsole console = test.server.console();
        // Reads the current port out of config.yml so finally can put it back.
        String good = Files.readString(test.root.resolve("plugins/HyperProtect/config.yml")).replaceFirst("(?s).*?\npostgres-port: ([^\n]*).*", "$1");
        // The local cluster trusts every password, so the host is made unreachable instead.
        setConfig("postgres-port", "1");
        reload("Unable to open");
        try {
            assertTrue(plain(console.messages()).contains("Unable to open the PostgreSQL database"), plain(console.messages()));
            test.run("setblock world 50 64 50 stone");
            test.run("break alice world 50 64 50");
            test.run("as alice hp status");
            // Status reports the database as UNREACHABLE while the port is wrong.
            test.awaitMessage(test.server.player("alice"), "UNREACHABLE");
            Thread.sleep(1000L);
            // The break waits instead of being written.
            assertEquals(0, rowCount(50));
        }
        finally {
            // Putting the port back and reloading lets the held break be written.
            setConfig("postgres-port", good);
            reload("reloaded");
        }
        assertEquals(List.of("alice|world|50|64|50|minecraft:stone|0"), blockRows(1, 50));
    }

    @Test
    void aFullQueueDropsMachineRecordsKeepsPlayersThenRefuses() throws Exception {
        BoundedDiskSpillQueue queue = Consumer.getIngestQueue();
        int capacity = queue.maxInMemoryCapacity();
        BlockState filler = world().getBlockAt(80, 64, 80).getState();
        test.run("hp consumer pause");
        try {
            while (queue.totalPendingCount() < capacity) {
                // Fills memory to capacity while paused, so nothing drains.
                Queue.queueBlockBreak("filler", filler, Material.STONE, null, 0);
            }
            Queue.queueBlockBreak("#fire", world().getBlockAt(81, 64, 80).getState(), Material.STONE, null, 0);
            // At capacity the "#fire" record is dropped and counted.
            assertEquals(1L, queue.droppedMachineCount());
            // A player's record is still taken past capacity.
            Queue.queueBlockBreak("late", world().getBlockAt(82, 64, 80).getState(), Material.STONE, null, 0);
            // Filled to twice capacity, where even player records are refused.
            while (queue.totalPendingCount() < 2L * capacity) {
                Queue.queueBlockBreak("filler", filler, Material.STONE, null, 0);
            }
            Queue.queueBlockBreak("refused", world().getBlockAt(83, 64, 80).getState(), Material.STONE, null, 0);
            // The refused record leaves the total at exactly 2 × capacity.
            assertEquals(2L * capacity, queue.totalPendingCount());
            // The status command of a player is itself refused by the full queue; the memory figures show.
            test.run("op olga");
            test.run("as olga hp status");
            String status = plain(List.of(test.awaitMessage(test.server.player("olga"), "dropped")));
            // Pending over capacity, e.g. 16,384/8,192 for a capacity of 8,192, and the one drop.
            assertTrue(status.contains(String.format(Locale.US, "%,d/%,d", 2L * capacity, capacity)) && status.contains("1 dropped"), status);
        }
        finally {
            test.run("hp consumer resume");
        }
        // Of the three named records only late is written.
        assertEquals(List.of("late|world|82|64|80|minecraft:stone|0"), blockRows(1, 82));
        TestServer.await(() -> queue.totalPendingCount() == 0 && Consumer.getConsumerSize(0) + Consumer.getConsumerSize(1) == 0, "the queue to drain");
        // Neither the dropped record nor the refused one is ever stored.
        assertEquals(0, rowCount(81) + rowCount(83));
    }
}
