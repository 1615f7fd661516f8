package net.coreprotect.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;

import net.coreprotect.TestServer;
import net.coreprotect.config.ConfigHandler;
import net.coreprotect.config.MemoryConfig;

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

import standin.server.StandInConsole;
import standin.server.StandInWorld;

/** The write path on one engine, through the started plug-in: records become rows by the consumer. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class WritePathTest {

    protected TestServer test;
    private long lastReload;

    abstract String engine();

    abstract String prefix();

    /** A connection setting that fails, as key and value of config.yml. */
    abstract String[] badConnection();

    Map<String, String> settings() {
        return Map.of();
    }

    @BeforeAll
    void start() throws Exception {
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
        String user = engine().equals("mysql") ? "`user`" : "\"user\"";
        return test.awaitRows(count, "SELECT concat_ws('|', u." + user + ", w.world, b.x, b.y, b.z, m.material, b.action) FROM " + p + "block b JOIN "
                + p + "user u ON u.rowid = b." + user + " JOIN " + p + "world w ON w.id = b.wid JOIN " + p + "material_map m ON m.id = b.type WHERE b.x = ? ORDER BY b.rowid", x);
    }

    int rowCount(int x) throws Exception {
        return test.column("SELECT rowid FROM " + prefix() + "block WHERE x = ?", x).size();
    }

    StandInWorld world() {
        return test.server.getWorld("world");
    }

    void call(Event event) {
        test.server.scheduler().callOnMain(() -> {
            test.server.getPluginManager().callEvent(event);
            return null;
        });
    }

    void update(String sql, Object... params) throws Exception {
        try (Connection connection = test.connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            statement.executeUpdate();
        }
    }

    void setConfig(String key, String value) throws Exception {
        Path config = test.root.resolve("plugins/HyperProtect/config.yml");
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
        while (console.messages().stream().noneMatch(message -> message.contains(expected))) {
            assertTrue(System.currentTimeMillis() < deadline, "no \"" + expected + "\" in " + console.messages());
            Thread.sleep(50L);
        }
        TestServer.await(() -> !Consumer.isDatabaseReloadRunning(), "the reload to end");
        lastReload = System.currentTimeMillis();
    }

    static String plain(List<String> messages) {
        return String.join("\n", messages).replaceAll("\u00a7.", "");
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
        call(new BlockIgniteEvent(air, BlockIgniteEvent.IgniteCause.SPREAD, world().getBlockAt(31, 64, 30)));
        test.run("setblock world 32 64 30 water");
        BlockState drained = world().getBlockAt(32, 64, 30).getState();
        drained.setType(Material.AIR);
        call(new SpongeAbsorbEvent(world().getBlockAt(33, 64, 30), List.of(drained)));
        assertEquals(List.of("#fire|world|30|64|30|minecraft:fire|1"), blockRows(1, 30));
        assertEquals(List.of("#sponge|world|32|64|30|minecraft:water|0"), blockRows(1, 32));
    }

    @Test
    void pauseHoldsRowsUntilResumeAndStatusShowsThem() throws Exception {
        StandInConsole console = test.server.console();
        try {
            assertTrue(test.run("hp consumer pause").contains("The consumer has been paused."));
            assertTrue(test.run("hp consumer pause").contains("The consumer is already paused."));
            assertTrue(test.run("as alice hp consumer resume").contains("Please run this command from the console."));
            test.run("setblock world 20 64 20 stone");
            test.run("break alice world 20 64 20");

            // The player's own command is queued too, and status leaves it out.
            test.run("op opal");
            BoundedDiskSpillQueue queue = Consumer.getIngestQueue();
            long pending = queue.totalPendingCount() + Consumer.getConsumerSize(0) + Consumer.getConsumerSize(1);
            test.run("as opal hp status");
            test.awaitMessage(test.server.player("opal"), "Hooks");
            String status = plain(test.server.player("opal").messages());
            assertTrue(status.contains((engine().equals("mysql") ? "MySQL" : "PostgreSQL")) && status.contains("OK"), status);
            assertTrue(status.contains(pending + " pending") && status.contains((pending + 1) + "/" + String.format(java.util.Locale.US, "%,d", queue.maxInMemoryCapacity())), status);
            assertTrue(status.matches("(?s).*write \\d+/" + ConfigHandler.hikariDataSource.getMaximumPoolSize() + "  read \\d+/"
                    + ConfigHandler.readOnlyHikariDataSource.getMaximumPoolSize() + ".*"), status);
            assertTrue(status.contains("queue " + MemoryConfig.formatCompactSize(MemoryConfig.active().queueBytes())), status);

            Thread.sleep(1500L);
            assertEquals(0, rowCount(20));
            assertTrue(queue.totalPendingCount() >= 1);
        }
        finally {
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
        String host = engine().equals("mysql") ? "mysql-host" : "postgres-host";
        setConfig(host, "localhost");
        reload("give this server its own database");
        String refused = plain(console.messages());
        assertTrue(refused.contains("The database is locked by another server.") && refused.contains("Unable to claim the database lock")
                && refused.contains("Only one server at a time") && refused.contains("give this server its own database"), refused);
        assertEquals(0, rowCount(40));

        // The other server stops: a reload claims the lock again and the held record lands.
        update("UPDATE " + p + "database_lock SET status = 0, time = 0 WHERE rowid = 1");
        setConfig(host, "127.0.0.1");
        reload("reloaded");
        assertEquals(List.of("alice|world|40|64|40|minecraft:stone|0"), blockRows(1, 40));
        assertEquals(List.of(1), test.column("SELECT status FROM " + p + "database_lock").stream().map(v -> ((Number) v).intValue()).toList());
    }

    @Test
    void aFailingConnectionIsReportedAndRecordsWait() throws Exception {
        StandInConsole console = test.server.console();
        String[] bad = badConnection();
        String good = Files.readString(test.root.resolve("plugins/HyperProtect/config.yml")).replaceFirst("(?s).*?\n" + bad[0] + ": ([^\n]*).*", "$1");
        setConfig(bad[0], bad[1]);
        reload("Unable to open");
        try {
            assertTrue(plain(console.messages()).contains("Unable to open the " + (engine().equals("mysql") ? "MySQL" : "PostgreSQL") + " database"),
                    plain(console.messages()));
            test.run("setblock world 50 64 50 stone");
            test.run("break alice world 50 64 50");
            test.run("as alice hp status");
            test.awaitMessage(test.server.player("alice"), "UNREACHABLE");
            Thread.sleep(1000L);
            assertEquals(0, rowCount(50));
        }
        finally {
            setConfig(bad[0], good);
            reload("reloaded");
        }
        assertEquals(List.of("alice|world|50|64|50|minecraft:stone|0"), blockRows(1, 50));
    }

    @Test
    void aRecordThatCannotBeWrittenIsDiscardedAndItsBatchMapsRowsAgain() throws Exception {
        // The long name fails the batch (user is VARCHAR(100)) after the oak log break drew a new
        // material id; that map row must be written again when the batch is retried without it.
        test.run("hp consumer pause");
        try {
            test.run("setblock world 60 64 60 oak_log");
            test.run("break alice world 60 64 60");
            Queue.queueBlockBreak("x".repeat(150), world().getBlockAt(61, 64, 60).getState(), Material.STONE, null, 0);
        }
        finally {
            test.run("hp consumer resume");
        }
        assertEquals(List.of("alice|world|60|64|60|minecraft:oak_log|0"), blockRows(1, 60));
        assertEquals(0, rowCount(61));
    }
}
