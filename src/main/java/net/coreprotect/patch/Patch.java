/*
 * Reads the first plug-in version stored in the version table, using a read connection that the
 * runtime admits and counts until it is closed.
 */
package net.coreprotect.patch;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import net.coreprotect.config.ConfigHandler;
import net.coreprotect.database.QueryGuard;
import net.coreprotect.database.TablePrefix;
import net.coreprotect.services.CoreProtectRuntime;
import net.coreprotect.utility.ErrorReporter;

import top.privilor.hyperprotect.shaded.hikari.hikari.HikariDataSource;

public final class Patch {

    private Patch() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * The first plug-in version recorded in the version table, i.e. the one that created this
     * database; "" when there is no open database, no row, or the read is refused or fails.
     */
    public static String getFirstVersion() {
        HikariDataSource pool = ConfigHandler.hikariDataSource;
        if (pool == null || !CoreProtectRuntime.canAcquireActiveUnscopedRead()) {
            return "";
        }
        // Ordering by rowid ascending and taking one row gives the row with the lowest rowid.
        String sql = "SELECT version FROM " + TablePrefix.current().quotedTable("version") + " ORDER BY rowid ASC LIMIT 1";
        // The earlier admission check can go stale before the pool hands out a connection; null
        // here means admission closed in between. Try-with-resources closes the connection, which
        // ends its read count.
        try (Connection connection = CoreProtectRuntime.acquirePostOpenReadConnection(pool.getConnection())) {
            if (connection == null) {
                return "";
            }
            try (Statement statement = connection.createStatement()) {
                // The default timeout keeps this read from holding the count open indefinitely.
                QueryGuard.applyDefaultTimeout(statement);
                try (ResultSet results = statement.executeQuery(sql)) {
                    return results.next() ? results.getString(1) : "";
                }
            }
        }
        catch (SQLException | RuntimeException e) {
            ErrorReporter.report(e, false);
            return "";
        }
    }
}
