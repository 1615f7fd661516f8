/*
 * Checks purging on real databases; each test clears its own prefix, starts its own server and has
 * alice break stone along z = 7. It then ages those rows by rewriting their time column over JDBC.
 * On PostgreSQL it first creates daily partitions with the plug-in's schema builder, so a purge
 * can drop a whole partition as well as delete rows. Results are read both from console messages
 * and by querying the table directly.
 */
package net.coreprotect.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import net.coreprotect.TestServer;
import net.coreprotect.config.Config;
import net.coreprotect.config.ConfigHandler;
import net.coreprotect.database.Database;
import net.coreprotect.database.PurgeFilter;
import net.coreprotect.thread.CacheHandler;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;

import top.privilor.hyperprotect.database.postgres.PostgresSchema;

/** Purge, auto-purge and partition upkeep on real rows; each test starts its own server. */
class PurgeCommandTest {

    /**
     * Seconds per day; times here are Unix seconds, i.e. currentTimeMillis / 1000.
     */
    private static final long DAY = 86400L;

    /** alice breaks a block at x = 1..count, z = 7; waits for the rows. */
    private static void breakBlocks(TestServer test, int count) {
        test.run("op alice");
        for (int x = 1; x <= count; x++) {
            test.run("setblock world " + x + " 64 7 stone");
            test.run("break alice world " + x + " 64 7");
        }
        // The z = 7 filter counts only the rows these breaks wrote.
        test.awaitRows(count, "SELECT rowid FROM " + test.prefix + "block WHERE z = 7");
    }

    private static void age(Connection connection, String prefix, int x, long time) throws Exception {
        try (PreparedStatement statement = connection.prepareStatement("UPDATE " + prefix + "block SET time = ? WHERE x = ? AND z = 7")) {
            statement.setLong(1, time);
            statement.setInt(2, x);
            // Exactly one row per x must change, so breakBlocks has to run first.
            assertEquals(1, statement.executeUpdate());
        }
    }

    private static void partitions(Connection connection, String prefix, long min, long max) throws Exception {
        try (Statement statement = connection.createStatement()) {
            for (String ddl : PostgresSchema.buildNativePartitionStatementsForRange(prefix, "block", min, max, PostgresSchema.SchemaOptions.defaults(true))) {
                statement.execute(ddl);
            }
        }
    }

    private static boolean exists(TestServer test, String relation) throws Exception {
        // to_regclass yields null for a missing relation, so non-null means it exists.
        return test.column("SELECT to_regclass(?)::text", relation).get(0) != null;
    }

    /**
     * t:30d: x1 (60 days old, alone in its own partition on PostgreSQL) and x2 (just before the
     * cutoff, in the partition that straddles it) go; x3 (just after the cutoff) and x4 stay.
     */
    @ParameterizedTest
    @ValueSource(strings = {"postgresql", "mysql"})
    void purgeRemovesRowsOlderThanTheTime(String engine) throws Exception {
        boolean pg = engine.equals("postgresql");
        String prefix = pg ? "hf1_" : "hf2_";
        TestServer.dropPrefix(engine, prefix);
        try (TestServer test = TestServer.start(engine, prefix)) {
            breakBlocks(test, 4);
            long cutoff = System.currentTimeMillis() / 1000L - 30 * DAY;
            // dayStart is the start of the epoch day holding the cutoff, and before and after are
            // clamped into that day. E.g. with the cutoff at 00:30, before is 00:00 and after is
            // 01:30, so x2 and x3 share the cutoff's partition.
            long dayStart = cutoff / DAY * DAY;
            long before = Math.max(dayStart, cutoff - 3600);
            long after = Math.min(dayStart + DAY - 1, cutoff + 3600);
            String oldPartition = PostgresSchema.partitionName(prefix + "block", (cutoff - 30 * DAY) / DAY * DAY);
            try (Connection connection = test.connect()) {
                if (pg) {
                    // Partitions for x1's day and for the cutoff's day exist before the rows are
                    // aged, so the updated rows have somewhere to go.
                    partitions(connection, prefix, cutoff - 30 * DAY, cutoff - 30 * DAY);
                    partitions(connection, prefix, before, after);
                }
                age(connection, prefix, 1, cutoff - 30 * DAY);
                age(connection, prefix, 2, before);
                age(connection, prefix, 3, after);
            }
            if (pg) {
                assertTrue(oldPartition.length() > 21 && exists(test, oldPartition), oldPartition);
            }
            assertTrue(test.run("hp purge t:30d").contains("Purge started"));
            test.awaitMessage(test.server.console(), "Purge completed");
            String rows = test.awaitMessage(test.server.console(), "Rows removed");
            // On PostgreSQL x1 leaves with its dropped partition, which is counted separately, so
            // only x2 is a removed row; MySQL deletes both.
            assertTrue(rows.endsWith(pg ? ": 1" : ": 2"), rows);
            if (pg) {
                assertTrue(test.awaitMessage(test.server.console(), "Partitions or chunks dropped").endsWith(": 1"));
                assertFalse(exists(test, oldPartition));
                // The straddling partition stays because x3 still lives in it.
                assertTrue(exists(test, PostgresSchema.partitionName(prefix + "block", dayStart)));
            }
            assertEquals(List.of(3, 4), test.column("SELECT x FROM " + prefix + "block WHERE z = 7 ORDER BY x"));

            StandInPlayer bob = test.server.player("bob");
            test.run("op bob");
            // Another player's lookup over 90 days confirms the purged rows no longer appear.
            test.run("as bob hp lookup u:alice t:90d");
            test.awaitMessage(bob, "Page 1/1");
            String shown = String.join("\n", bob.messages());
            assertTrue(shown.contains("(x3/") && shown.contains("(x4/") && !shown.contains("(x1/") && !shown.contains("(x2/"), shown);
        }
    }

    /**
     * A prefix longer than a few characters: partitions made ahead on start and again by the upkeep,
     * a purge of one world, the periodic auto-purge, and the refusals of purge, reload and consumer.
     */
    @Test
    void autoPurgeUpkeepAndRefusals() throws Exception {
        String prefix = "hf3_longer_prefix_";
        TestServer.dropPrefix("postgresql", prefix);
        try (TestServer test = TestServer.start("postgresql", prefix, Map.of("auto-purge", "30d"))) {
            long now = System.currentTimeMillis() / 1000L;
            // A partition three days ahead must already exist after start; once dropped by hand,
            // ensureNativePartitions must recreate it.
            String ahead = PostgresSchema.partitionName(prefix + "block", (now + 3 * DAY) / DAY * DAY);
            assertTrue(exists(test, ahead), ahead);
            try (Connection connection = test.connect(); Statement statement = connection.createStatement()) {
                statement.execute("DROP TABLE " + ahead);
            }
            Database.ensureNativePartitions();
            assertTrue(exists(test, ahead), ahead);

            // One nether row at x 3, z 7, so the z = 7 rows become x 1 and x 2 in world and x 3 in
            // world_nether.
            test.run("setblock world_nether 3 64 7 stone");
            test.run("break alice world_nether 3 64 7");
            breakBlocks(test, 2);
            test.awaitRows(3, "SELECT rowid FROM " + prefix + "block WHERE z = 7");
            try (Connection connection = test.connect()) {
                age(connection, prefix, 1, now - 60 * DAY);
                age(connection, prefix, 3, now - 60 * DAY);
            }
            // A purge of one world removes only that world's old rows.
            test.run("hp purge t:30d r:#world_nether");
            // Only the nether row x 3 goes; x 1 is just as old but lies in world.
            assertTrue(test.awaitMessage(test.server.console(), "Rows removed").endsWith(": 1"));
            assertEquals(List.of(1, 2), test.column("SELECT x FROM " + prefix + "block WHERE z = 7 ORDER BY x"));
            // "30d" in config becomes 30 × 86400 = 2592000 seconds.
            assertEquals(30 * DAY, Config.getGlobal().autoPurgeRetentionSeconds());
            // Setting the flag directly makes purge return null and purge, reload and consumer
            // pause refuse; finally clears it so the rest of the test runs.
            ConfigHandler.purgeRunning = true;
            try {
                assertNull(PurgeCommand.purge(new PurgeFilter(0L, now - 30 * DAY, 0)));
                for (String line : List.of("hp purge t:30d", "hp reload", "hp consumer pause")) {
                    assertTrue(test.run(line).contains("A purge is in progress"), line);
                }
            }
            finally {
                ConfigHandler.purgeRunning = false;
            }
            // Runnable::run runs the auto-purge on this thread, so x 1 is already gone when the
            // next line queries.
            CacheHandler.dispatchPeriodicAutoPurge(6 * 60 * 60, ConfigHandler.databaseType, Config.getGlobal().autoPurgeRetentionSeconds(), Runnable::run);
            assertEquals(List.of(2), test.column("SELECT x FROM " + prefix + "block WHERE z = 7"));
            test.awaitMessage(test.server.console(), "Auto-purge: 1 rows removed");

            assertTrue(test.run("hp purge").contains("Missing parameters"));
            // Purges younger than one day are refused.
            assertTrue(test.run("hp purge t:1h").contains("Only data older than 1d can be purged."));
            assertTrue(test.run("hp purge t:2d u:alice").contains("Invalid parameter: \"u:alice\""));
        }
    }
}
