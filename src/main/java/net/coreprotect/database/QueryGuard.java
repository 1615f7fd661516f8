package net.coreprotect.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Hardening guard for untrusted read/query paths.
 *
 * <p>Responsibilities:
 * <ul>
 *   <li>Apply per-statement JDBC query timeouts so a single pathological
 *       query cannot hold a pooled connection indefinitely.</li>
 *   <li>Cap the number of concurrently-executing read queries via a
 *       {@link Semaphore}.</li>
 *   <li>Provide a row / byte budget helper that callers can consult while
 *       streaming large {@code ResultSet}s, so memory growth is bounded even
 *       when a caller does not explicitly paginate.</li>
 * </ul>
 *
 * <p>This class is intentionally stateless outside of the shared concurrency
 * semaphore and metric counters. It is safe to call from any thread.
 */
public final class QueryGuard {

    /** Default JDBC query timeout applied to every guarded read statement. */
    public static final int DEFAULT_QUERY_TIMEOUT_SECONDS = 15;

    /** Summary query timeout. */
    public static final int DEFAULT_SUMMARY_TIMEOUT_SECONDS = 30;

    /**
     * Tighter timeout for the optional COUNT(*) query the pagination
     * helpers execute before the data query.
     */
    public static final int PAGINATION_COUNT_TIMEOUT_SECONDS = 2;

    /**
     * Wall-clock deadline (milliseconds) for the optional pagination COUNT(*),
     * independent of the JDBC timeout.
     */
    public static final long PAGINATION_COUNT_DEADLINE_MILLIS = 2_000L;

    /**
     * Maximum rows the HTTP API will ever stream in a single response,
     * regardless of client-requested {@code limit}.
     */
    public static final int DEFAULT_API_MAX_ROWS = 10_000;

    /**
     * Maximum rows the lookup renderer will consume from one query. Higher
     * than the HTTP API cap, but still bounded by the default 16 MiB
     * byte budget.
     */
    public static final int DEFAULT_LOOKUP_MAX_ROWS = 50_000;

    /** Default cap on estimated transferred row bytes per guarded read. */
    public static final long DEFAULT_MAX_BYTES = 16L * 1024L * 1024L;

    /**
     * Fetch-size hint applied to read prepared statements. MySQL and MariaDB
     * only honor this when the connection autocommit is disabled.
     */
    public static final int DEFAULT_FETCH_SIZE = 256;

    /** Default timeout used by {@link #acquire()}. */
    public static final long DEFAULT_ACQUIRE_TIMEOUT_MILLIS = 150L;

    /**
     * Maximum number of concurrent guarded reads. Defaults to 2x available
     * processors, clamped to [8, 32].
     */
    private static volatile int maxConcurrentQueries = computeDefaultMaxConcurrentQueries();

    /**
     * Fair ordering hands permits to timed waiters in arrival order. The untimed tryAcquire()
     * ignores fairness and can take a free permit ahead of queued waiters.
     */
    private static volatile Semaphore readPermits = new Semaphore(maxConcurrentQueries, true);

    /**
     * Counts permits granted and not yet closed. REJECTED_QUERIES counts timeouts, interrupts and
     * null returns from tryAcquire. TRUNCATED_QUERIES grows at most once per RowBudget.
     */
    private static final AtomicInteger ACTIVE_QUERIES = new AtomicInteger(0);
    private static final AtomicLong REJECTED_QUERIES = new AtomicLong(0);
    private static final AtomicLong TRUNCATED_QUERIES = new AtomicLong(0);

    private QueryGuard() {
    }

    /**
     * Example: 4 cores give 8, which meets the floor of 8; 24 cores give 48, which is cut to 32.
     * availableProcessors is floored at 1, so the product is never zero.
     */
    private static int computeDefaultMaxConcurrentQueries() {
        int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
        int candidate = cores * 2;
        return Math.max(8, Math.min(32, candidate));
    }

    /**
     * Re-align the read-permit semaphore with the configured connection-pool
     * size, clamped to [1, 32]. Active permits already granted before the swap
     * remain valid because callers release back to the same semaphore instance
     * they acquired from.
     */
    public static void alignWithReadPoolSize(int readPoolSize) {
        // The lower bound here is 1, not the default's 8, so a pool of 4 yields 4 permits. Zero or
        // negative yields 1, and 64 yields 32.
        int clamped = Math.max(1, Math.min(32, readPoolSize));
        // An unchanged size keeps the current semaphore, so queued waiters and outstanding permits
        // stay on one instance.
        if (clamped == maxConcurrentQueries) {
            return;
        }
        maxConcurrentQueries = clamped;
        // The new semaphore starts with all permits free. Reads still holding permits from the old
        // instance release there and are not counted against the new limit.
        readPermits = new Semaphore(clamped, true);
    }

    /**
     * Attempts to acquire a read-query permit within {@code timeoutMillis}.
     * Returns a {@link Permit} that the caller MUST release in a finally
     * block on success. Throws {@link QueryBusyException} if the permit
     * cannot be acquired in time.
     */
    public static Permit acquire(long timeoutMillis) {
        // Read the volatile field once so the Permit releases to the same semaphore it was taken
        // from, even if the field is swapped meanwhile.
        Semaphore semaphore = readPermits;
        boolean granted;
        try {
            // A zero or negative timeout means a single non-blocking attempt rather than an
            // indefinite wait.
            granted = (timeoutMillis <= 0) ? semaphore.tryAcquire() : semaphore.tryAcquire(timeoutMillis, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException interrupted) {
            // Restore the interrupt flag that the wait cleared, so callers further up still see
            // the interruption.
            Thread.currentThread().interrupt();
            REJECTED_QUERIES.incrementAndGet();
            throw new QueryBusyException("Read query interrupted while waiting for permit");
        }
        if (!granted) {
            REJECTED_QUERIES.incrementAndGet();
            // The reported limit is read at throw time and may differ from the semaphore that was
            // tried if a swap happened in between.
            throw new QueryBusyException("Read query concurrency limit reached (" + maxConcurrentQueries + ")");
        }
        // Counted only after a grant. Every Permit returned here must be closed to undo both this
        // increment and the semaphore permit.
        ACTIVE_QUERIES.incrementAndGet();
        return new Permit(semaphore);
    }

    public static Permit acquire() {
        return acquire(DEFAULT_ACQUIRE_TIMEOUT_MILLIS);
    }

    /**
     * Non-blocking acquire. Returns {@code null} when no permit is free.
     */
    public static Permit tryAcquire() {
        Semaphore semaphore = readPermits;
        // Same semantics as acquire(0), but returns null instead of throwing; callers must
        // null-check before use.
        if (!semaphore.tryAcquire()) {
            REJECTED_QUERIES.incrementAndGet();
            return null;
        }
        ACTIVE_QUERIES.incrementAndGet();
        return new Permit(semaphore);
    }

    /**
     * Applies the default statement timeout to the supplied JDBC statement.
     * Drivers without server-side query timeout support silently no-op
     * via the {@link SQLFeatureNotSupportedException} suppression.
     */
    public static void applyDefaultTimeout(Statement statement) {
        applyTimeout(statement, DEFAULT_QUERY_TIMEOUT_SECONDS);
    }

    public static void applyTimeout(Statement statement, int timeoutSeconds) {
        // A null statement or a non-positive timeout leaves the statement untouched. JDBC treats 0
        // as unlimited, so passing 0 does not clear an existing timeout.
        if (statement == null || timeoutSeconds <= 0) {
            return;
        }
        try {
            // SQLFeatureNotSupportedException extends SQLException, so its catch must come first.
            // Both are swallowed, and the statement keeps whatever timeout it had before.
            statement.setQueryTimeout(timeoutSeconds);
        }
        catch (SQLFeatureNotSupportedException ignored) {
            // Some drivers/pools do not expose query-timeout support.
        }
        catch (SQLException ignored) {
            // Best-effort.
        }
    }

    /**
     * Classifies a throwable as a JDBC query-timeout cancellation. PostgreSQL
     * raises {@code SQLSTATE 57014} when a statement is cancelled for
     * exceeding its declared timeout; some drivers only surface a generic
     * {@link SQLException} with a matching message.
     */
    public static boolean isTimeoutException(Throwable throwable) {
        Throwable current = throwable;
        int depth = 0;
        // The depth cap ends the walk on cyclic or very long cause chains; at most 16 causes are
        // inspected.
        while (current != null && depth < 16) {
            if (current instanceof SQLTimeoutException) {
                return true;
            }
            if (current instanceof SQLException sqlException) {
                if (isTimeoutSqlException(sqlException)) {
                    return true;
                }

                // Also inspect the chained next-exception list.
                SQLException next = sqlException.getNextException();
                int walked = 0;
                // The self-reference check and the cap of 8 stop a next-exception list that loops
                // back or grows without bound.
                while (next != null && next != sqlException && walked < 8) {
                    if (isTimeoutSqlException(next)) {
                        return true;
                    }
                    next = next.getNextException();
                    walked++;
                }
            }
            current = current.getCause();
            depth++;
        }
        return false;
    }

    private static boolean isTimeoutSqlException(SQLException sqlException) {
        if (sqlException instanceof SQLTimeoutException) {
            return true;
        }
        String sqlState = sqlException.getSQLState();
        // 57014 is the PostgreSQL cancellation state; HYT00 and HYT01 are the ODBC-style timeout
        // states some drivers report.
        if ("57014".equals(sqlState) || "HYT00".equals(sqlState) || "HYT01".equals(sqlState)) {
            return true;
        }
        String message = sqlException.getMessage();
        if (message == null) {
            return false;
        }
        String lower = message.toLowerCase(Locale.ROOT);
        return lower.contains("canceling statement due to")
            || lower.contains("statement timeout")
            || lower.contains("query timeout")
            || lower.contains("timed out");
    }

    /**
     * Prepares a read-only statement with bounded timeout and a streaming
     * fetch-size hint. Callers still close it via try-with-resources.
     */
    public static java.sql.PreparedStatement prepareRead(Connection connection, String sql, int timeoutSeconds) throws SQLException {
        java.sql.PreparedStatement preparedStatement = connection.prepareStatement(sql);
        // A non-positive timeout falls back to 15 seconds here, so statements from prepareRead
        // always carry a timeout.
        applyTimeout(preparedStatement, (timeoutSeconds > 0) ? timeoutSeconds : DEFAULT_QUERY_TIMEOUT_SECONDS);
        try {
            // If the fetch size is rejected, the driver default stays and the statement is still
            // returned usable.
            preparedStatement.setFetchSize(DEFAULT_FETCH_SIZE);
        }
        catch (SQLException ignored) {
            // Some JDBC drivers reject setFetchSize for certain result-set shapes.
        }
        return preparedStatement;
    }

    public static java.sql.PreparedStatement prepareRead(Connection connection, String sql) throws SQLException {
        return prepareRead(connection, sql, DEFAULT_QUERY_TIMEOUT_SECONDS);
    }

    /**
     * Prepares a streaming read statement. Uses {@link java.sql.ResultSet#TYPE_FORWARD_ONLY}
     * and {@link java.sql.ResultSet#CONCUR_READ_ONLY}, plus a fetch-size hint so the JDBC
     * driver pulls rows in chunks instead of buffering the full cursor into heap. MySQL and
     * MariaDB only honor the fetch-size on non-autocommit connections.
     *
     * <p>The caller MUST set {@code connection.setAutoCommit(false)}
     * for the MySQL family before executing. Use {@link #withStreamingRead} for a
     * safer scoped helper.
     */
    public static java.sql.PreparedStatement prepareStreamingRead(Connection connection, String sql, int timeoutSeconds, int fetchSize) throws SQLException {
        java.sql.PreparedStatement preparedStatement;
        try {
            // Forward-only, read-only is also the JDBC default, so the plain fallback below yields
            // the same cursor shape. Other SQLExceptions propagate to the caller.
            preparedStatement = connection.prepareStatement(sql, java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY);
        }
        catch (SQLFeatureNotSupportedException unsupported) {
            preparedStatement = connection.prepareStatement(sql);
        }
        // Unlike prepareRead, a non-positive timeout here applies no timeout at all and leaves the
        // driver default.
        if (timeoutSeconds > 0) {
            applyTimeout(preparedStatement, timeoutSeconds);
        }
        // Example: a fetchSize of 0 or -1 becomes 256; 1000 is passed through.
        int resolvedFetch = (fetchSize > 0) ? fetchSize : DEFAULT_FETCH_SIZE;
        try {
            preparedStatement.setFetchSize(resolvedFetch);
        }
        catch (SQLException ignored) {
            // Driver may reject setFetchSize for this result-set shape; read still completes.
        }
        return preparedStatement;
    }

    public static java.sql.PreparedStatement prepareStreamingRead(Connection connection, String sql, int timeoutSeconds) throws SQLException {
        return prepareStreamingRead(connection, sql, timeoutSeconds, DEFAULT_FETCH_SIZE);
    }

    /**
     * Disables auto-commit and returns a scope that, on close, finishes the
     * transaction and restores the original auto-commit state.
     */
    public static StreamingScope beginStreamingRead(Connection connection) throws SQLException {
        if (connection == null) {
            // A null connection yields an inert scope whose close does nothing.
            return new StreamingScope(null, false);
        }
        boolean previousAutoCommit = connection.getAutoCommit();
        // Only a connection that was in auto-commit is switched. One already inside a transaction
        // is left alone, and its scope will not commit on close.
        if (previousAutoCommit) {
            connection.setAutoCommit(false);
        }
        return new StreamingScope(connection, previousAutoCommit);
    }

    /**
     * Runs {@code work} inside a streaming-read scope and restores the
     * connection state afterwards.
     */
    public static <T> T withStreamingRead(Connection connection, SqlFunction<T> work) throws SQLException {
        try (StreamingScope scope = beginStreamingRead(connection)) {
            // The scope closes after work returns or throws, and either way close commits. A close
            // failure after a throw is attached to the work's exception as suppressed.
            return work.execute(connection);
        }
    }

    /** Functional interface for {@link #withStreamingRead}. */
    @FunctionalInterface
    public interface SqlFunction<T> {
        T execute(Connection connection) throws SQLException;
    }

    /** AutoCloseable that restores auto-commit on scope exit. */
    public static final class StreamingScope implements AutoCloseable {
        private final Connection connection;
        private final boolean restoreAutoCommit;
        private boolean closed;

        private StreamingScope(Connection connection, boolean restoreAutoCommit) {
            this.connection = connection;
            this.restoreAutoCommit = restoreAutoCommit;
        }

        @Override
        public void close() throws SQLException {
            // Marking the scope closed even on the no-op path makes a second close a no-op too.
            if (closed || connection == null || !restoreAutoCommit) {
                closed = true;
                return;
            }
            // Set before any JDBC call, so a close that throws is not retried by a later close.
            closed = true;
            // A closed connection cannot commit or change auto-commit, so restoration is skipped.
            if (connection.isClosed()) {
                return;
            }
            SQLException failure = null;
            try {
                // Commit ends the read transaction. On failure, rollback is attempted and any
                // rollback failure is attached as suppressed.
                connection.commit();
            }
            catch (SQLException commitFailure) {
                failure = commitFailure;
                try {
                    connection.rollback();
                }
                catch (SQLException rollbackFailure) {
                    failure.addSuppressed(rollbackFailure);
                }
            }
            finally {
                try {
                    // Auto-commit is restored whether or not commit succeeded. The first failure
                    // is thrown and later ones are suppressed onto it.
                    connection.setAutoCommit(true);
                }
                catch (SQLException restoreFailure) {
                    if (failure == null) {
                        failure = restoreFailure;
                    }
                    else {
                        failure.addSuppressed(restoreFailure);
                    }
                }
            }
            if (failure != null) {
                throw failure;
            }
        }
    }

    /**
     * Creates a {@link RowBudget} with the provided row and byte limits.
     */
    public static RowBudget newRowBudget(int maxRows, long maxEstimatedBytes) {
        return new RowBudget(maxRows, maxEstimatedBytes);
    }

    public static RowBudget newApiRowBudget() {
        // 16 MiB is 16,777,216 bytes, which allows 262,144 rows at the 64-byte minimum. The
        // 10,000-row cap therefore binds first unless rows average above about 1,677 bytes.
        return new RowBudget(DEFAULT_API_MAX_ROWS, DEFAULT_MAX_BYTES);
    }

    /**
     * Row budget for lookup rendering. Same byte ceiling as the
     * HTTP API path, higher row ceiling.
     */
    public static RowBudget newLookupRowBudget() {
        // With the same 16,777,216 bytes, the 50,000-row cap binds first unless rows average above
        // about 335 bytes.
        return new RowBudget(DEFAULT_LOOKUP_MAX_ROWS, DEFAULT_MAX_BYTES);
    }

    /**
     * Returns the number of currently-acquired read permits.
     */
    public static int activeQueries() {
        return ACTIVE_QUERIES.get();
    }

    public static long rejectedQueries() {
        return REJECTED_QUERIES.get();
    }

    public static long truncatedQueries() {
        return TRUNCATED_QUERIES.get();
    }

    public static int maxConcurrentQueries() {
        return maxConcurrentQueries;
    }

    /**
     * Testing-only overrides. Allows reconfigure-limit scenarios without
     * leaking semaphore state across test runs. MUST ONLY BE CALLED FROM
     * TESTS.
     */
    public static void configureMaxConcurrentQueriesForTesting(int limit) {
        // There is only a floor of 1 here; unlike alignWithReadPoolSize, there is no upper cap of
        // 32.
        int clamped = Math.max(1, limit);
        maxConcurrentQueries = clamped;
        readPermits = new Semaphore(clamped, true);
        // Resets the gauge to match the fresh, fully free semaphore.
        ACTIVE_QUERIES.set(0);
    }

    public static void resetForTesting() {
        maxConcurrentQueries = computeDefaultMaxConcurrentQueries();
        readPermits = new Semaphore(maxConcurrentQueries, true);
        ACTIVE_QUERIES.set(0);
        REJECTED_QUERIES.set(0);
        TRUNCATED_QUERIES.set(0);
    }

    /**
     * Held for the lifetime of a guarded read query. Always release in a
     * finally block; {@link #close()} is idempotent to guard against
     * double-close bugs.
     */
    public static final class Permit implements AutoCloseable {
        private final Semaphore semaphore;
        private final AtomicBoolean released = new AtomicBoolean(false);

        private Permit(Semaphore semaphore) {
            this.semaphore = semaphore;
        }

        @Override
        public void close() {
            // compareAndSet lets exactly one close decrement the gauge and return the permit, even
            // when closed twice or from two threads.
            if (released.compareAndSet(false, true)) {
                ACTIVE_QUERIES.decrementAndGet();
                semaphore.release();
            }
        }
    }

    /**
     * Bounded-row + approximate-byte budget. Consumers call
     * {@link #tryConsumeRow(int)} while iterating a {@link java.sql.ResultSet};
     * once the budget is exhausted the remaining rows should be skipped by
     * breaking out of the loop (rather than continuing to drain the cursor,
     * which defeats the point of bounding).
     *
     * <p>The estimated-bytes calculation is conservative – each row counts
     * at least 64 bytes. Exact row-bytes are not required; the goal
     * is to bound worst-case memory, not to account for real memory usage.
     */
    public static final class RowBudget {
        private final int maxRows;
        private final long maxEstimatedBytes;
        /**
         * The counters are plain fields, so a budget is meant to be driven by one reading thread.
         */
        private int rowsConsumed;
        private long bytesConsumed;
        private boolean truncated;

        private RowBudget(int maxRows, long maxEstimatedBytes) {
            // Zero or negative limits are raised to 1 row and 1024 bytes.
            this.maxRows = Math.max(1, maxRows);
            this.maxEstimatedBytes = Math.max(1024L, maxEstimatedBytes);
        }

        public boolean tryConsumeRow(int estimatedRowBytes) {
            // Zero, negative or small estimates are charged as 64 bytes, so an under-reporting
            // caller still uses up the byte budget.
            int safeBytes = Math.max(64, estimatedRowBytes);
            // A rejected row changes no counters, so later calls keep returning false. The metric
            // counts one truncation per budget, however many rows are refused.
            if (rowsConsumed >= maxRows || bytesConsumed + safeBytes > maxEstimatedBytes) {
                if (!truncated) {
                    truncated = true;
                    TRUNCATED_QUERIES.incrementAndGet();
                }
                return false;
            }
            rowsConsumed++;
            bytesConsumed += safeBytes;
            return true;
        }

        public int rowsConsumed() {
            return rowsConsumed;
        }

        public long bytesConsumed() {
            return bytesConsumed;
        }

        public boolean isTruncated() {
            return truncated;
        }

        public int maxRows() {
            return maxRows;
        }

        public long maxEstimatedBytes() {
            return maxEstimatedBytes;
        }
    }

    /**
     * Thrown when a guarded read cannot acquire a permit within the configured
     * timeout, or is interrupted while waiting for one.
     */
    public static final class QueryBusyException extends RuntimeException {
        public QueryBusyException(String message) {
            super(message);
        }

        private static final long serialVersionUID = 1L;
    }
}
