/*
 * Drives RelationalDatabaseLock through its lease lifecycle against a one-row lock table built by
 * hand in the PostgreSQL test database. Every claim is given a fake clock in seconds and a counter
 * of ownership-loss callbacks. Expiry is therefore reached by setting the clock rather than by
 * waiting. All steps share one test because each one starts from the row state the previous step
 * left. The table is dropped both before and after.
 */
package net.coreprotect.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.coreprotect.TestServer;

import org.junit.jupiter.api.Test;

/** Claim, expiry, loss and release of the lease row, on a lock table of the PostgreSQL test database. */
class RelationalDatabaseLockTest {

    private static final String PREFIX = "hb4_";
    /**
     * Starts at 1000 so the time the first claim writes can be checked against a known value.
     */
    private final AtomicLong clock = new AtomicLong(1_000L);
    private final AtomicInteger lost = new AtomicInteger();

    private static void sql(String sql, Object... params) throws Exception {
        try (Connection connection = TestServer.connect("postgresql"); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            statement.execute();
        }
    }

    private static long[] row() throws Exception {
        try (Connection connection = TestServer.connect("postgresql"); Statement statement = connection.createStatement();
                var results = statement.executeQuery("SELECT status, time FROM " + PREFIX + "database_lock WHERE rowid = 1")) {
            // Returns the status and time of row 1, or null once the row has been deleted.
            return results.next() ? new long[] { results.getLong(1), results.getLong(2) } : null;
        }
    }

    private RelationalDatabaseLock claim() throws Exception {
        // Every claim opens connections through the supplier. lost counts the loss callbacks,
        // which the later asserts read.
        return RelationalDatabaseLock.claim(() -> TestServer.connect("postgresql"), PREFIX, true, null, false, lost::incrementAndGet, clock::get, 0L, 0L, 0L);
    }

    @Test
    void claimExpiryLossAndRelease() throws Exception {
        TestServer.dropPrefix("postgresql", PREFIX);
        sql("CREATE TABLE " + PREFIX + "database_lock (rowid INT PRIMARY KEY, status SMALLINT NOT NULL, time BIGINT NOT NULL)");
        sql("INSERT INTO " + PREFIX + "database_lock VALUES (1, 0, 0)");

        RelationalDatabaseLock first = claim();
        assertEquals(1_000L, row()[1]);
        RelationalDatabaseLock.DatabaseLockClaimException refused = assertThrows(RelationalDatabaseLock.DatabaseLockClaimException.class, this::claim);
        // The refused claim reports the row as ACTIVE, since first still holds it.
        assertEquals(RelationalDatabaseLock.ACTIVE, refused.getCurrentStatus());

        // 15 s without renewal: the lease still holds; at 16 s it has expired and another claim wins.
        clock.set(1_015L);
        assertThrows(RelationalDatabaseLock.DatabaseLockClaimException.class, this::claim);
        clock.set(1_016L);
        // At 1016, 16 s after the write at 1000, first already reports itself unowned before
        // anyone else claims.
        assertFalse(first.isOwned());
        RelationalDatabaseLock second = claim();
        assertThrows(RelationalDatabaseLock.DatabaseLockOwnershipException.class, first::revalidate);
        assertThrows(RelationalDatabaseLock.DatabaseLockOwnershipException.class, first::beginInProcessWork);
        // After the isOwned, revalidate and beginInProcessWork checks on first, the callback count
        // is 1.
        assertEquals(1, lost.get());
        first.close();

        // A renewal whose row was taken by another owner meanwhile fails its compare-and-set.
        clock.set(1_020L);
        second.revalidate();
        assertEquals(1_020L, row()[1]);
        // Writing 1021 behind second's back stands in for another owner renewing, so second's
        // renewal no longer finds the 1020 it wrote.
        sql("UPDATE " + PREFIX + "database_lock SET time = 1021 WHERE rowid = 1");
        clock.set(1_022L);
        assertThrows(RelationalDatabaseLock.DatabaseLockOwnershipException.class, second::revalidate);
        assertEquals(2, lost.get());
        second.close();

        // Status is put back to the value the row was inserted with, so a fresh claim can succeed.
        sql("UPDATE " + PREFIX + "database_lock SET status = 0 WHERE rowid = 1");
        RelationalDatabaseLock third = claim();
        // close(true) leaves the row INACTIVE.
        third.close(true);
        assertEquals(RelationalDatabaseLock.INACTIVE, row()[0]);

        sql("UPDATE " + PREFIX + "database_lock SET status = 2 WHERE rowid = 1");
        // Status 2 is refused as an incomplete migration. A missing row gets its own exception,
        // and the claim doesn't recreate the row.
        assertThrows(RelationalDatabaseLock.DatabaseMigrationIncompleteException.class, this::claim);
        sql("DELETE FROM " + PREFIX + "database_lock");
        assertThrows(RelationalDatabaseLock.DatabaseLockMissingRowException.class, this::claim);
        assertTrue(row() == null);
        TestServer.dropPrefix("postgresql", PREFIX);
    }
}
