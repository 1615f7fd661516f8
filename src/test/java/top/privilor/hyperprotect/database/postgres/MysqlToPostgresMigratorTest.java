/*
 * Tests /hp migrate, which copies block rows from MySQL-mode tables into PostgreSQL. Setup runs a
 * MySQL-mode server that logs three breaks at z 7, captures its refusal to migrate, and closes it.
 * JDBC then ages row x1, adds a copy of x2 with an unknown user at x9, and adds 3000 bulk copies.
 * A PostgreSQL server is started last. Each migration test begins with a reset and measures
 * baseline counts in hf5_block, since the tests share the target tables and may run in any order;
 * migrations run asynchronously, and awaitFinished polls isRunning.
 */
package top.privilor.hyperprotect.database.postgres;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Locale;

import net.coreprotect.TestServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;

/**
 * /hp migrate from rows the plug-in wrote in MySQL mode (prefix hf4_ on MariaDB) into PostgreSQL
 * (prefix hf5_): x1 is 60 days old, x9 names an unknown user, x >= 100 are 3000 bulk rows.
 */
class MysqlToPostgresMigratorTest {

    private static TestServer test;
    /**
     * Answer to a migrate command given in MySQL mode, checked by the refusal test.
     */
    private static String mysqlModeAnswer;

    @BeforeAll
    static void start() throws Exception {
        TestServer.dropPrefix("mysql", "hf4_");
        TestServer.dropPrefix("postgresql", "hf5_");
        // The source server is closed before its rows are edited directly below.
        try (TestServer source = TestServer.start("mysql", "hf4_")) {
            source.run("op alice");
            for (int x = 1; x <= 3; x++) {
                source.run("setblock world " + x + " 64 7 stone");
                source.run("break alice world " + x + " 64 7");
            }
            // Waits until all three break rows are written before the migrate command and before
            // the server closes.
            source.awaitRows(3, "SELECT rowid FROM hf4_block WHERE z = 7");
            mysqlModeAnswer = source.run("hp migrate start prefix:hf4_");
        }
        try (Connection connection = TestServer.connect("mysql"); Statement statement = connection.createStatement()) {
            // 60 × 86400 = 5,184,000 seconds moves x1 sixty days back, outside a t:30d window.
            statement.execute("UPDATE hf4_block SET time = time - 60 * 86400 WHERE x = 1");
            // User 999 is unknown, so the clean filter skips this copy of x2 at x9.
            statement.execute("INSERT INTO hf4_block (time, user, wid, x, y, z, type, data, blockdata, action) "
                    + "SELECT time, 999, wid, 9, y, z, type, data, blockdata, action FROM hf4_block WHERE x = 2");
            // seq_1_to_3000 is a MariaDB sequence table giving 1 to 3000, so x = 99 + seq spans
            // 100 to 3099; the rows are two days older and stay inside a 30-day window.
            statement.execute("INSERT INTO hf4_block (time, user, wid, x, y, z, type, data, blockdata, action) "
                    + "SELECT time - 2 * 86400, user, wid, 99 + seq, y, z, type, data, blockdata, action FROM hf4_block, seq_1_to_3000 WHERE x = 2");
        }
        test = TestServer.start("postgresql", "hf5_");
    }

    @AfterAll
    static void stop() {
        test.close();
    }

    /**
     * Counts only the z 7 rows in the PostgreSQL table, which is where the migrated rows land.
     */
    private static long count(String where) throws Exception {
        return ((Number) test.column("SELECT COUNT(*) FROM hf5_block WHERE z = 7 AND " + where).get(0)).longValue();
    }

    private static void awaitFinished() {
        TestServer.await(() -> !MysqlToPostgresMigrator.isRunning(), "the migration to finish");
    }

    /** t:30d leaves x1 out; the clean filter leaves x9 out; a lookup on PostgreSQL shows the copies. */
    @Test
    void migrateCopiesTheWindowAndSkipsInvalidRows() throws Exception {
        // Reset clears any checkpoint so the run starts from the beginning; baselines are taken
        // after it.
        test.run("hp migrate reset");
        long outside = count("x IN (1, 9)");
        long recent = count("x IN (2, 3)");
        long bulk = count("x >= 100");
        assertTrue(test.run("hp migrate start prefix:hf4_ t:30d").contains("Migration from MySQL to PostgreSQL started."));
        awaitFinished();
        MysqlToPostgresMigrator.ProgressSnapshot snapshot = MysqlToPostgresMigrator.snapshot();
        // At least one row, the x9 copy, is counted as skipped.
        assertTrue(snapshot.completed() && snapshot.lastError() == null && snapshot.skippedRows() >= 1, snapshot.toString());
        String status = test.run("hp migrate status");
        // Status shows the migrated row count with grouping separators in the root locale, for
        // example 3,002.
        assertTrue(status.contains("completed") && status.contains("Progress: ") && status.contains(String.format(Locale.ROOT, "%,d", snapshot.migratedRows())), status);
        // x1 is outside the window and x9 is filtered out, so that count is unchanged; x2 and x3
        // gain one row each.
        assertEquals(outside, count("x IN (1, 9)"));
        assertEquals(recent + 2, count("x IN (2, 3)"));
        assertEquals(bulk + 3000, count("x >= 100"));

        StandInPlayer bob = test.server.player("bob");
        test.run("op bob");
        // A lookup on the PostgreSQL server shows alice's copied breaks at x2 and x3.
        test.run("as bob hp lookup u:alice t:30d");
        test.awaitMessage(bob, "Page 1/");
        String shown = String.join("\n", bob.messages());
        assertTrue(shown.contains("alice") && shown.contains("broke") && shown.contains("(x2/y64/z7/world)") && shown.contains("(x3/"), shown);
    }

    /** Stop pauses after a batch; start resumes from the checkpoint without copying twice; reset. */
    @Test
    void stopPausesStartResumesResetClears() throws Exception {
        test.run("hp migrate reset");
        long outside = count("x IN (1, 9)");
        long bulk = count("x >= 100");
        // The checkpoint file is passed to the options, so its presence can be checked after the
        // stop and after the reset.
        File checkpoint = test.root.resolve("plugins/HyperProtect/migrate-checkpoint.properties").toFile();
        // With these options nothing is excluded: x1 and x9 are copied too, as the final counts
        // show; the message callback ignores progress.
        assertTrue(MysqlToPostgresMigrator.startRelativeWindowAsync(
                new MysqlToPostgresMigrator.Options("hf4_", 0L, MysqlToPostgresMigrator.FilterMode.NONE, 1, checkpoint), message -> { }));
        // While the run is active, status reports running and both reset and a second start are
        // refused.
        assertTrue(test.run("hp migrate status").contains("running"));
        assertTrue(test.run("hp migrate reset").contains("A migration is running"));
        assertTrue(test.run("hp migrate start prefix:hf4_").contains("already running"));
        assertTrue(test.run("hp migrate stop").contains("Stop requested"));
        // Once stopped, the worker finishes and status reports paused.
        awaitFinished();
        assertTrue(test.run("hp migrate status").contains("paused"));
        long partial = count("x >= 100") - bulk;
        // Fewer than 3000 bulk rows were copied and the checkpoint is kept for the resume.
        assertTrue(partial < 3000 && checkpoint.exists(), "copied before the stop: " + partial);

        // Filter none again, so the resumed run keeps the same rows as the first part.
        assertTrue(test.run("hp migrate start prefix:hf4_ filter:none").contains("started"));
        awaitFinished();
        assertTrue(test.run("hp migrate status").contains("completed"));
        // An exact gain of 3000 shows the resumed run did not copy any row twice.
        assertEquals(bulk + 3000, count("x >= 100"));
        // Without a window or filter, x1 and x9 both arrive: the baseline plus two.
        assertEquals(outside + 2, count("x IN (1, 9)"));

        // Reset deletes the checkpoint file; a second reset reports there is nothing to clear.
        assertTrue(test.run("hp migrate reset").contains("Migration checkpoint cleared."));
        assertFalse(checkpoint.exists());
        assertTrue(test.run("hp migrate reset").contains("There is no migration checkpoint to clear."));
    }

    @Test
    void refusesBadArgumentsAndMissingSource() throws Exception {
        assertTrue(mysqlModeAnswer.contains("Migration needs PostgreSQL as the database type."), mysqlModeAnswer);
        assertTrue(test.run("hp migrate stop").contains("No migration is running."));
        // Each bad argument is refused with its own message, and an unknown argument gets the
        // usage line.
        assertTrue(test.run("hp migrate start p:Bad-").contains("Invalid table prefix: \"Bad-\"."));
        assertTrue(test.run("hp migrate start t:xx").contains("Invalid time: \"t:xx\"."));
        assertTrue(test.run("hp migrate start filter:some").contains("Invalid filter."));
        assertTrue(test.run("hp migrate start q:1").contains("/hp migrate start"));

        Path config = test.root.resolve("plugins/HyperProtect/config.yml");
        String original = Files.readString(config);
        try {
            // An empty MySQL host leaves the source unconfigured after the reload.
            Files.writeString(config, original.replaceFirst("(?m)^mysql-host:.*$", "mysql-host: \"\""));
            reload("carol");
            assertTrue(test.run("hp migrate start prefix:hf4_").contains("The MySQL source is not configured."));
        }
        finally {
            // The original config is restored in finally, so later tests keep a configured source.
            Files.writeString(config, original);
            reload("dave");
        }
    }

    /** A reload by a fresh operator, so no command cooldown of the console gets in the way. */
    private static void reload(String name) {
        // The player is made an operator first and the confirmation is awaited, so the next
        // command sees the reloaded config.
        test.run("op " + name);
        test.run("as " + name + " hp reload");
        test.awaitMessage(test.server.player(name), "reloaded");
    }
}
