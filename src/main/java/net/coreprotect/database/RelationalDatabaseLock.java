/*
 * Keeps a single-owner lease on a database in row 1 of a prefixed database_lock table, storing a
 * status and an epoch-second time that change only through compare-and-set updates matching the
 * expected status and time. claim retries a conditional update until it wins or a wait deadline
 * passes, then builds the lock, whose daemon heartbeat renews the time every refresh period.
 * Callers bracket work with beginInProcessWork and LeaseScope, which keep the lease counted as
 * owned while work runs and renew it when the last scope closes; commit-time, explicit and SQLite
 * schema renewals use the same update. Every renewal path shares ownedTime, owned, busyDeferred
 * and refreshFailure under the object monitor, and losing the lease stops the heartbeat and runs
 * onLockLost at most once. In pooled mode each update borrows a new connection from the factory,
 * and those updates are serialized on a separate lock.
 */
package net.coreprotect.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import net.coreprotect.language.Phrase;
import net.coreprotect.utility.Chat;
import net.coreprotect.utility.Color;
import net.coreprotect.utility.Throwables;

/**
 * Implements AutoCloseable so try-with-resources releases the lease through close(true).
 */
public final class RelationalDatabaseLock implements AutoCloseable {

    /**
     * Status values stored in the lock row's status column; claims and renewals compare against
     * them in SQL.
     */
    public static final int INACTIVE = 0;
    public static final int ACTIVE = 1;
    /**
     * A row holding this status blocks both enabled and disabled claims with
     * DatabaseMigrationIncompleteException.
     */
    public static final int MIGRATION_INCOMPLETE = 2;
    /**
     * A lease counts as expired once now minus its time is strictly greater than this value, so a
     * time of 1000 is still owned at 1015 and expired at 1016.
     */
    public static final long EXPIRY_SECONDS = 15L;
    /**
     * Converted to milliseconds for the heartbeat delay in claim, which gives about three renewals
     * inside one expiry window.
     */
    public static final long REFRESH_SECONDS = 4L;

    /**
     * Waiting one second past the expiry window (16 s) means a row last renewed by a stopped
     * holder right before startup has expired before the deadline.
     */
    private static final long STARTUP_WAIT_NANOS = TimeUnit.SECONDS.toNanos(EXPIRY_SECONDS + 1L);
    private static final long STARTUP_RETRY_NANOS = TimeUnit.SECONDS.toNanos(1L);

    @FunctionalInterface
    public interface ConnectionFactory {
        Connection open() throws SQLException;
    }

    @FunctionalInterface
    public interface SchemaChangeWork<T> {
        T execute(Connection schemaConnection) throws SQLException;
    }

    /**
     * Unchecked, so requireCurrent, beginInProcessWork and the renewal methods can throw it
     * without declaring it.
     */
    public static final class DatabaseLockOwnershipException extends IllegalStateException {

        private static final long serialVersionUID = 1L;

        public DatabaseLockOwnershipException(String message) {
            super(message);
        }

        /**
         * Wraps the last refresh failure when one is recorded, so callers see why renewal stopped.
         */
        public DatabaseLockOwnershipException(Throwable cause) {
            super("The HyperProtect database lock lease is no longer owned", cause);
        }

    }

    public static final class DatabaseMigrationIncompleteException extends SQLException {

        private static final long serialVersionUID = 1L;

        public DatabaseMigrationIncompleteException() {
            super("The selected HyperProtect database contains an incomplete HyperProtect migration and cannot be activated.");
        }

        public DatabaseMigrationIncompleteException(String message) {
            super(message);
        }

    }

    /**
     * Raised by claim when row 1 is absent or its status is SQL NULL.
     */
    public static final class DatabaseLockMissingRowException extends SQLException {

        private static final long serialVersionUID = 1L;

        public DatabaseLockMissingRowException(String message) {
            super(message);
        }

    }

    /**
     * currentStatus is the status read after the last failed claim attempt; ACTIVE means an
     * unexpired holder still had the row.
     */
    public static final class DatabaseLockClaimException extends SQLException {

        private static final long serialVersionUID = 1L;
        private final int currentStatus;

        public DatabaseLockClaimException(int currentStatus, String message) {
            super(message);
            this.currentStatus = currentStatus;
        }

        public int getCurrentStatus() {
            return currentStatus;
        }

    }

    /**
     * Handed out once per successful tryBeginInProcessWork; the released flag makes close
     * idempotent, so each scope lowers the work counter at most once.
     */
    public final class LeaseScope implements AutoCloseable {

        private final AtomicBoolean released = new AtomicBoolean(false);

        @Override
        public void close() {
            close((Connection) null);
        }

        /**
         * The idle connection lets the final scope renew on the caller's connection instead of the
         * lease connection or a borrowed one.
         */
        public void close(Connection idleConnection) {
            if (released.compareAndSet(false, true)) {
                endInProcessWork(idleConnection);
            }
        }

    }

    private final ConnectionFactory factory;
    /**
     * Base update on row 1; executeOwnedUpdate and the claim query append their own WHERE
     * conditions to it.
     */
    private final String updateSql;
    private final Runnable onLockLost;
    private final LongSupplier epochSeconds;
    /**
     * Single daemon thread, so heartbeats never overlap and never keep the JVM alive.
     */
    private final ScheduledExecutorService heartbeat;
    private final boolean pooledConnection;
    /**
     * When present and true, a pooled renewal is postponed (busyDeferred) rather than treated as a
     * lost lease.
     */
    private final BooleanSupplier connectionBusyCheck;
    /**
     * Non-pooled counterpart of connectionBusyCheck, consulted only by heartbeat.
     */
    private final BooleanSupplier sqliteBusyDeferral;
    /**
     * Serializes every pooled update, including the release in close, so two borrowed connections
     * never race with the same expected time.
     */
    private final Object pooledUpdateLock = new Object();
    /**
     * Dedicated lease connection for non-pooled mode; null in pooled mode, or after a connection
     * error until it is reopened.
     */
    private Connection connection;
    private volatile boolean owned;
    private volatile boolean closed;
    /**
     * Time last written to the row by this holder; every compare-and-set expects it, so it must
     * change only after a confirmed update.
     */
    private volatile long ownedTime;
    /**
     * Starts as ACTIVE and is passed as both the expected and the next status, so renewals change
     * only the time.
     */
    private volatile int ownedStatus = ACTIVE;
    private volatile java.sql.SQLException refreshFailure;
    /**
     * Count of open LeaseScopes; while above zero the lease is treated as owned regardless of its
     * age.
     */
    private volatile int activeInProcessWork;
    /**
     * Set when a renewal could not run because the connection was busy; it suspends expiry checks
     * until a renewal succeeds.
     */
    private volatile boolean busyDeferred;
    /**
     * Guarded by the object monitor; ensures onLockLost fires once and is set by close so closing
     * never triggers it.
     */
    private boolean lockLostNotified;

    /**
     * Called only after claim has written ownedTime to the row, so the lease begins owned.
     */
    private RelationalDatabaseLock(ConnectionFactory factory, Connection connection, String updateSql, long ownedTime, Runnable onLockLost,
            LongSupplier epochSeconds, long refreshMillis, boolean pooledConnection, BooleanSupplier connectionBusyCheck,
            BooleanSupplier sqliteBusyDeferral) {
        this.factory = factory;
        this.connection = connection;
        this.updateSql = updateSql;
        this.ownedTime = ownedTime;
        this.owned = true;
        this.onLockLost = onLockLost;
        this.epochSeconds = epochSeconds;
        this.pooledConnection = pooledConnection;
        this.connectionBusyCheck = connectionBusyCheck;
        this.sqliteBusyDeferral = sqliteBusyDeferral;
        // The thread factory names the thread and marks it daemon.
        this.heartbeat = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "HyperProtect-Database-Lease");
            thread.setDaemon(true);
            return thread;
        });
        // A refresh of zero or less schedules nothing, leaving renewals to explicit calls;
        // otherwise the first heartbeat runs one full delay after claiming.
        if (refreshMillis > 0L) {
            heartbeat.scheduleWithFixedDelay(this::heartbeat, refreshMillis, refreshMillis, TimeUnit.MILLISECONDS);
        }
    }

    public static RelationalDatabaseLock claim(ConnectionFactory factory, String prefix, boolean enabled, Long retainedTime,
            boolean wait, Runnable onLockLost) throws SQLException {
        // Public entry point: non-pooled, with no busy checks.
        return claim(factory, prefix, enabled, retainedTime, wait, onLockLost, false, null, null);
    }

    static RelationalDatabaseLock claim(ConnectionFactory factory, String prefix, boolean enabled, Long retainedTime,
            boolean wait, Runnable onLockLost, boolean pooledConnection, BooleanSupplier connectionBusyCheck,
            BooleanSupplier sqliteBusyDeferral) throws SQLException {
        // Uses the wall clock in seconds, a 16 s wait, 1 s retries and a 4000 ms refresh.
        return claim(factory, prefix, enabled, retainedTime, wait, onLockLost, () -> System.currentTimeMillis() / 1000L, STARTUP_WAIT_NANOS,
                STARTUP_RETRY_NANOS, REFRESH_SECONDS * 1000L, pooledConnection, connectionBusyCheck, sqliteBusyDeferral);
    }

    /**
     * Takes an injectable clock and timings, always in non-pooled mode.
     */
    static RelationalDatabaseLock claim(ConnectionFactory factory, String prefix, boolean enabled, Long retainedTime,
            boolean wait, Runnable onLockLost, LongSupplier epochSeconds, long waitNanos, long retryNanos, long refreshMillis)
            throws SQLException {
        return claim(factory, prefix, enabled, retainedTime, wait, onLockLost, epochSeconds, waitNanos, retryNanos,
                refreshMillis, false, null, null);
    }

    static RelationalDatabaseLock claim(ConnectionFactory factory, String prefix, boolean enabled, Long retainedTime,
            boolean wait, Runnable onLockLost, LongSupplier epochSeconds, long waitNanos, long retryNanos, long refreshMillis,
            boolean pooledConnection, BooleanSupplier connectionBusyCheck, BooleanSupplier sqliteBusyDeferral) throws SQLException {
        // A factory returning null makes the claim return null without touching the table.
        Connection initialConnection = factory.open();
        if (initialConnection == null) {
            return null;
        }

        // A null prefix yields the bare table name database_lock.
        String normalizedPrefix = prefix == null ? "" : prefix;
        String table = normalizedPrefix + "database_lock";
        // status is the first column and time is the second; the lock lives in row 1.
        String updateSql = "UPDATE " + table + " SET status=?,time=? WHERE rowid=1";
        // With the lock disabled, only a migration-incomplete row is reported; otherwise null is
        // returned and the connection closed.
        if (!enabled) {
            try {
                Integer status = readStatus(initialConnection, table);
                if (status != null && status == MIGRATION_INCOMPLETE) {
                    throw new DatabaseMigrationIncompleteException();
                }
                return null;
            }
            finally {
                closeQuietly(initialConnection, null);
            }
        }

        // Tells the finally block whether the connection now belongs to the lock or must be closed
        // here.
        boolean leaseTransferred = false;
        try {
            // Claim when inactive, or when active but expired or still holding the retained time.
            String claimSql = updateSql + " AND (status=? OR (status=? AND "
                    + (retainedTime == null ? "time<?" : "(time<? OR time=?)") + "))";
            // A negative wait is clamped to zero, giving a single attempt.
            long deadline = System.nanoTime() + Math.max(0L, waitNanos);
            boolean reportedWait = false;
            Integer status;
            while (true) {
                final long now = epochSeconds.getAsLong();
                boolean acquired;
                try (PreparedStatement statement = initialConnection.prepareStatement(claimSql)) {
                    // Parameters 1–2 are the new status and time; 3–6 fill the inactive, active,
                    // expiry-cutoff and retained-time tests of the condition.
                    statement.setInt(1, ACTIVE);
                    statement.setLong(2, now);
                    statement.setInt(3, INACTIVE);
                    statement.setInt(4, ACTIVE);
                    // With now = 1000 the cutoff is 985: a row with time 984 is claimed, one with
                    // 985 is not.
                    statement.setLong(5, now - EXPIRY_SECONDS);
                    if (retainedTime != null) {
                        // Only bound when the condition contains the extra time=? test, matching
                        // the parameter count.
                        statement.setLong(6, retainedTime);
                    }
                    // rowid=1 limits the update to one row, so exactly one updated row means the
                    // lease was won.
                    acquired = statement.executeUpdate() == 1;
                }
                if (acquired) {
                    // Publishes the claim time to the consumer process's shared lastLockUpdate
                    // field.
                    net.coreprotect.consumer.process.Process.lastLockUpdate = (int) now;
                    // In pooled mode the claim connection is closed right away; later updates
                    // borrow new ones from the factory.
                    if (pooledConnection) {
                        closeQuietly(initialConnection, null);
                        initialConnection = null;
                        leaseTransferred = true;
                    }
                    RelationalDatabaseLock lock = new RelationalDatabaseLock(factory, pooledConnection ? null : initialConnection, updateSql, now, onLockLost,
                            epochSeconds, refreshMillis, pooledConnection, connectionBusyCheck, sqliteBusyDeferral);
                    leaseTransferred = true;
                    return lock;
                }

                // A failed update is classified by reading the current status.
                status = readStatus(initialConnection, table);
                if (status != null && status == MIGRATION_INCOMPLETE) {
                    throw new DatabaseMigrationIncompleteException();
                }
                if (status == null) {
                    throw new DatabaseLockMissingRowException("The selected HyperProtect database is missing its database lock row.");
                }
                // Any value other than the three known statuses is rejected rather than waited on.
                if (status != ACTIVE && status != INACTIVE) {
                    throw new SQLException("The selected HyperProtect database has an invalid database lock row.");
                }

                long remaining = deadline - System.nanoTime();
                // Without wait, or once the deadline passes, the loop exits with status holding
                // the last value read.
                if (!wait || remaining <= 0L) {
                    break;
                }
                // The waiting message goes to the console once per claim, not once per retry.
                if (!reportedWait) {
                    Chat.sendConsoleMessage("[HyperProtect] " + Phrase.build(Phrase.DATABASE_LOCKED_1));
                    reportedWait = true;
                }
                // Sleeps the shorter of the remaining time and the retry interval; with 2.5 s left
                // and a 1 s retry it sleeps 1 s, and a non-positive retry sleeps until the
                // deadline.
                long sleepNanos = retryNanos > 0L ? Math.min(remaining, retryNanos) : remaining;
                try {
                    TimeUnit.NANOSECONDS.sleep(sleepNanos);
                }
                catch (InterruptedException exception) {
                    // Restores the interrupt flag before converting the interruption into an
                    // SQLException.
                    Thread.currentThread().interrupt();
                    throw new SQLException("Interrupted while waiting for the HyperProtect database lock", exception);
                }
            }

            // The three failure lines are printed only when the caller asked to wait.
            if (wait) {
                Chat.sendConsoleMessage(Color.RED + "[HyperProtect] " + Phrase.build(Phrase.DATABASE_LOCKED_2));
                Chat.sendConsoleMessage(Color.GREY + "[HyperProtect] " + Phrase.build(Phrase.DATABASE_LOCKED_3));
                Chat.sendConsoleMessage(Color.GREY + "[HyperProtect] " + Phrase.build(Phrase.DATABASE_LOCKED_4));
            }
            // status is non-null here, because a null read has already thrown.
            throw new DatabaseLockClaimException(status,
                    status == ACTIVE ? "The selected HyperProtect database is locked by another instance."
                            : "Unable to acquire the HyperProtect database lock");
        }
        finally {
            // Runs on every exit, so the claim connection is closed on every path where it was not
            // handed to the lock.
            if (!leaseTransferred && initialConnection != null) {
                closeQuietly(initialConnection, null);
            }
        }
    }

    public boolean isPooledConnection() {
        return pooledConnection;
    }

    public boolean isOwned() {
        // Owned while work is open, renewal is deferred or the connection is busy; otherwise only
        // while the lease age is at most EXPIRY_SECONDS.
        return !closed && owned && (activeInProcessWork > 0 || busyDeferred || isConnectionBusyLocked()
                || epochSeconds.getAsLong() - ownedTime <= EXPIRY_SECONDS);
    }

    /**
     * Reads the volatile time without the monitor, so it may be outdated by one concurrent
     * renewal.
     */
    public long ownedTime() {
        return ownedTime;
    }

    public void requireCurrent() {
        // The thrown exception carries refreshFailure as its cause when a renewal error was
        // recorded.
        if (!isOwned()) {
            throw new DatabaseLockOwnershipException(refreshFailure);
        }
    }

    /**
     * On refusal it marks the lease lost and runs the callback before throwing, even if the
     * heartbeat has not noticed the expiry yet.
     */
    public LeaseScope beginInProcessWork() {
        LeaseScope scope = tryBeginInProcessWork();
        if (scope != null) {
            return scope;
        }

        final boolean notifyLost;
        final SQLException failureCause;
        synchronized (this) {
            notifyLost = markLostLocked();
            failureCause = refreshFailure;
        }
        notifyLockLost(notifyLost);
        throw ownershipLostException(failureCause);
    }

    /**
     * Applies the isOwned test under the monitor, so the check and the counter increment cannot be
     * split by a concurrent loss; returns null instead of throwing.
     */
    LeaseScope tryBeginInProcessWork() {
        synchronized (this) {
            final long now = epochSeconds.getAsLong();
            if (closed || !owned || (activeInProcessWork == 0 && !busyDeferred
                    && !isConnectionBusyLocked() && (now - ownedTime) > EXPIRY_SECONDS)) {
                return null;
            }
            activeInProcessWork++;
            return new LeaseScope();
        }
    }

    /**
     * Writes the new time through the caller's connection but leaves ownedTime unchanged; the
     * caller commits and then passes the returned time to completeCommitRenewal. If that commit
     * fails, later updates still expect the old time.
     */
    public long prepareCommitRenewal(Connection target) throws java.sql.SQLException {
        if (target == null) {
            throw new IllegalArgumentException("Commit connection cannot be null");
        }

        final boolean notifyLost;
        final SQLException failureCause;
        synchronized (this) {
            long now = epochSeconds.getAsLong();
            if (closed || !owned || (activeInProcessWork == 0 && !busyDeferred && !isConnectionBusyLocked()
                    && (now - ownedTime) > EXPIRY_SECONDS)) {
                notifyLost = markLostLocked();
                failureCause = refreshFailure;
            }
            else {
                // Zero rows means the status or time in the row no longer match, so another writer
                // changed it and the lease is lost with no cause.
                int updated = executeOwnedUpdate(target, ownedStatus, now, ownedStatus, ownedTime);
                if (updated == 1) {
                    return now;
                }
                notifyLost = markLostLocked();
                failureCause = null;
            }
        }
        notifyLockLost(notifyLost);
        throw ownershipLostException(failureCause);
    }

    /**
     * Ignores times older than ownedTime, so a late completion cannot move the lease backward;
     * closed or lost locks are left unchanged.
     */
    public void completeCommitRenewal(long renewedTime) {
        synchronized (this) {
            if (closed || !owned || renewedTime < ownedTime) {
                return;
            }
            ownedTime = renewedTime;
            refreshFailure = null;
            busyDeferred = false;
            net.coreprotect.consumer.process.Process.lastLockUpdate = (int) renewedTime;
        }
    }

    /**
     * Renews the lease with a compare-and-set update on the given connection, or
     * revalidates on the lease connection when no connection is given.
     */
    public void renewOnConnection(Connection target) {
        if (target == null) {
            revalidate();
            return;
        }

        // Results are collected under the monitor and acted on after it, so onLockLost never runs
        // while the monitor is held.
        boolean notifyLost = false;
        boolean failed = false;
        SQLException failureCause = null;
        synchronized (this) {
            long now = epochSeconds.getAsLong();
            if (closed || !owned || (activeInProcessWork == 0 && !busyDeferred && !isConnectionBusyLocked()
                    && (now - ownedTime) > EXPIRY_SECONDS)) {
                notifyLost = markLostLocked();
                failed = true;
                failureCause = refreshFailure;
            }
            else {
                try {
                    int updated = executeOwnedUpdate(target, ownedStatus, now, ownedStatus, ownedTime);
                    if (updated == 1) {
                        ownedTime = now;
                        refreshFailure = null;
                        busyDeferred = false;
                        net.coreprotect.consumer.process.Process.lastLockUpdate = (int) now;
                    }
                    else {
                        notifyLost = markLostLocked();
                        failed = true;
                        failureCause = refreshFailure;
                    }
                }
                catch (java.sql.SQLException exception) {
                    refreshFailure = exception;
                    failureCause = exception;
                    failed = true;
                    if ((epochSeconds.getAsLong() - ownedTime) > EXPIRY_SECONDS) {
                        busyDeferred = false;
                        notifyLost = markLostLocked();
                    }
                }
            }
        }
        notifyLockLost(notifyLost);
        if (failed) {
            throw ownershipLostException(failureCause);
        }
    }

    public void revalidate() {
        // Pooled mode renews on a borrowed connection outside the monitor instead of a lease
        // connection.
        if (pooledConnection) {
            revalidatePooled();
            return;
        }

        boolean notifyLost = false;
        boolean failed = false;
        SQLException failureCause = null;
        synchronized (this) {
            long now = epochSeconds.getAsLong();
            // This check ignores open work and the busy check; only deferral or age within
            // EXPIRY_SECONDS allows the update.
            if (closed || !owned || (!busyDeferred && (now - ownedTime) > EXPIRY_SECONDS)) {
                notifyLost = markLostLocked();
                failed = true;
                failureCause = refreshFailure;
            }
            else {
                try {
                    int updated = executeRevalidateUpdateWithRetry(now);
                    if (updated == 1) {
                        // The clock is read again after the update; if it took over 15 s (now
                        // 1000, finished 1016) the written time was already expired, so the lease
                        // is still treated as lost.
                        long renewedTime = epochSeconds.getAsLong();
                        // Stores now rather than renewedTime because now is the value written to
                        // the row.
                        ownedTime = now;
                        refreshFailure = null;
                        busyDeferred = false;
                        net.coreprotect.consumer.process.Process.lastLockUpdate = (int) now;
                        if ((renewedTime - now) > EXPIRY_SECONDS) {
                            notifyLost = markLostLocked();
                            failed = true;
                        }
                    }
                    else {
                        notifyLost = markLostLocked();
                        failed = true;
                        failureCause = refreshFailure;
                    }
                }
                catch (java.sql.SQLException exception) {
                    refreshFailure = exception;
                    failureCause = exception;
                    failed = true;
                    if ((epochSeconds.getAsLong() - ownedTime) > EXPIRY_SECONDS) {
                        busyDeferred = false;
                        notifyLost = markLostLocked();
                    }
                }
            }
        }

        notifyLockLost(notifyLost);
        if (failed) {
            throw ownershipLostException(failureCause);
        }
    }

    /**
     * Runs schema work in a single SQLite transaction that first confirms the
     * current lease with a compare-and-set update and then advances the lease time
     * before committing. If ownership cannot be confirmed or the work fails, the
     * whole transaction is rolled back.
     */
    public <T> T runSqliteSchemaChange(Connection schemaConnection, SchemaChangeWork<T> work) throws java.sql.SQLException {
        Objects.requireNonNull(work, "work");
        if (schemaConnection == null) {
            throw new IllegalArgumentException("SQLite schema connection cannot be null");
        }
        // A read-only connection could not write the lease row in the same transaction.
        if (schemaConnection.isReadOnly()) {
            throw new IllegalArgumentException("SQLite schema connection cannot be read-only");
        }
        // Auto-commit must be on so this method alone starts and ends the transaction.
        if (!schemaConnection.getAutoCommit()) {
            throw new IllegalStateException("SQLite schema changes must own their transaction");
        }

        boolean notifyLost = false;
        try {
            synchronized (this) {
                final long now;
                now = epochSeconds.getAsLong();
                // Stricter than the other paths: open work, deferral and busy state do not extend
                // the lease here.
                if (closed || !owned || (now - ownedTime) > EXPIRY_SECONDS) {
                    notifyLost = markLostLocked();
                    throw ownershipLostException(refreshFailure);
                }

                final long expectedTime = ownedTime;
                final int expectedStatus = ownedStatus;
                boolean restoreAutoCommit = false;
                Throwable primaryFailure = null;
                try {
                    schemaConnection.setAutoCommit(false);
                    restoreAutoCommit = true;
                    // The first update rewrites the same status and time, which confirms ownership
                    // and makes this transaction a writer before the work runs; expiry is checked
                    // both before and after it.
                    if ((epochSeconds.getAsLong() - ownedTime) > EXPIRY_SECONDS
                            || executeOwnedUpdate(schemaConnection, expectedStatus, expectedTime, expectedStatus, expectedTime) != 1
                            || (epochSeconds.getAsLong() - ownedTime) > EXPIRY_SECONDS) {
                        notifyLost = markLostLocked();
                        throw ownershipLostException(refreshFailure);
                    }

                    // Any exception from the work reaches the catch below and rolls back both the
                    // work and the lease update.
                    final T result = work.execute(schemaConnection);

                    final long renewedTime = epochSeconds.getAsLong();
                    // The earlier update left the time unchanged, so this one still expects
                    // expectedTime while writing renewedTime.
                    if (executeOwnedUpdate(schemaConnection, expectedStatus, renewedTime, expectedStatus, expectedTime) != 1) {
                        notifyLost = markLostLocked();
                        throw ownershipLostException(null);
                    }

                    // Persist the advanced lease time in the same SQLite transaction
                    // as the schema work. The lease time is published only after
                    // this commit succeeds.
                    schemaConnection.commit();
                    ownedTime = renewedTime;
                    refreshFailure = null;
                    net.coreprotect.consumer.process.Process.lastLockUpdate = (int) renewedTime;
                    return result;
                }
                catch (Throwable failure) {
                    primaryFailure = failure;
                    try {
                        schemaConnection.rollback();
                    }
                    catch (Throwable rollbackFailure) {
                        failure.addSuppressed(rollbackFailure);
                    }

                    if (failure instanceof java.sql.SQLException) {
                        throw (java.sql.SQLException) failure;
                    }
                    if (failure instanceof RuntimeException) {
                        throw (RuntimeException) failure;
                    }
                    if (failure instanceof Error) {
                        throw (Error) failure;
                    }
                    // Only checked non-SQL throwables reach here and are wrapped.
                    throw new java.sql.SQLException("SQLite schema change failed", failure);
                }
                finally {
                    // A failure to restore auto-commit is thrown only when nothing else failed;
                    // otherwise it is suppressed onto the primary failure.
                    if (restoreAutoCommit) {
                        try {
                            schemaConnection.setAutoCommit(true);
                        }
                        catch (Throwable restoreFailure) {
                            if (primaryFailure == null) {
                                if (restoreFailure instanceof java.sql.SQLException) {
                                    throw (java.sql.SQLException) restoreFailure;
                                }
                                if (restoreFailure instanceof RuntimeException) {
                                    throw (RuntimeException) restoreFailure;
                                }
                                if (restoreFailure instanceof Error) {
                                    throw (Error) restoreFailure;
                                }
                                throw new java.sql.SQLException("Unable to restore auto-commit after SQLite schema change", restoreFailure);
                            }
                            primaryFailure.addSuppressed(restoreFailure);
                        }
                    }
                }
            }
        }
        finally {
            // Runs after the monitor is released, so the callback never executes while the lock is
            // held.
            notifyLockLost(notifyLost);
        }
    }

    /**
     * Runs the lease compare-and-set update on the lease connection, retrying once
     * on a fresh connection when the failure is a connection error.
     */
    private int executeRevalidateUpdateWithRetry(long now) throws java.sql.SQLException {
        // Caller holds the monitor; the lease connection is opened lazily after an earlier
        // connection error cleared it.
        if (connection == null) {
            openLeaseConnection();
        }

        try {
            return executeOwnedUpdate(connection, ownedStatus, now, ownedStatus, ownedTime);
        }
        catch (java.sql.SQLException exception) {
            // Only connection-class errors are retried; constraint or syntax errors propagate
            // unchanged.
            if (!isConnectionError(exception)) {
                throw exception;
            }

            // The broken connection is cleared before closing, so a failed reopen still leaves
            // null and the next attempt reopens.
            Connection broken = connection;
            connection = null;
            closeQuietly(broken, exception);
            if (factory == null) {
                throw exception;
            }
            try {
                openLeaseConnection();
                return executeOwnedUpdate(connection, ownedStatus, now, ownedStatus, ownedTime);
            }
            catch (java.sql.SQLException retryException) {
                // The first failure is kept as suppressed so both errors reach the caller.
                retryException.addSuppressed(exception);
                if (isConnectionError(retryException)) {
                    Connection retryBroken = connection;
                    connection = null;
                    closeQuietly(retryBroken, retryException);
                }
                throw retryException;
            }
        }
    }

    private void openLeaseConnection() throws java.sql.SQLException {
        // A missing factory and a factory returning null both fail with the same SQLException.
        if (factory == null) {
            throw new java.sql.SQLException("Unable to reopen the HyperProtect database lock connection");
        }
        connection = factory.open();
        if (connection == null) {
            throw new java.sql.SQLException("Unable to reopen the HyperProtect database lock connection");
        }
    }

    /**
     * True when any throwable that Throwables.anyMatch visits from root is an SQLException whose
     * SQLState starts with 08, the standard connection-exception class.
     */
    private static boolean isConnectionError(java.sql.SQLException root) {
        return Throwables.anyMatch(root, throwable -> {
            if (!(throwable instanceof java.sql.SQLException)) {
                return false;
            }
            String sqlState = ((java.sql.SQLException) throwable).getSQLState();
            return sqlState != null && sqlState.startsWith("08");
        });
    }

    /**
     * Called once per LeaseScope; only the scope that brings the counter to zero may renew, and
     * only if the lease is deferred or already past its window.
     */
    private void endInProcessWork(Connection idleConnection) {
        boolean notifyLost = false;
        boolean needsPooledRenew = false;
        long pooledNow = 0L;
        int pooledStatus = 0;
        long pooledExpectedTime = 0L;
        synchronized (this) {
            // Clamped at zero so an extra decrement cannot make the counter negative.
            activeInProcessWork = Math.max(0, activeInProcessWork - 1);
            if (activeInProcessWork > 0 || closed || !owned) {
                return;
            }
            final long now = epochSeconds.getAsLong();
            // A fresh, undeferred lease needs no renewal when work ends.
            if (!busyDeferred && (now - ownedTime) <= EXPIRY_SECONDS) {
                return;
            }
            // The idle connection is used only when open and in auto-commit, so the update commits
            // right away instead of joining an open transaction.
            if (isUsableIdleConnection(idleConnection)) {
                try {
                    int updated = executeOwnedUpdate(idleConnection, ownedStatus, now, ownedStatus, ownedTime);
                    if (updated == 1) {
                        ownedTime = now;
                        refreshFailure = null;
                        busyDeferred = false;
                        net.coreprotect.consumer.process.Process.lastLockUpdate = (int) now;
                    }
                    else {
                        notifyLost = markLostLocked();
                    }
                }
                catch (java.sql.SQLException exception) {
                    refreshFailure = exception;
                    // In pooled mode a busy connection defers renewal instead of losing the lease.
                    if (pooledConnection && isConnectionBusyLocked()) {
                        busyDeferred = true;
                    }
                    else if ((epochSeconds.getAsLong() - ownedTime) > EXPIRY_SECONDS && !isConnectionBusyLocked()) {
                        busyDeferred = false;
                        notifyLost = markLostLocked();
                    }
                }
            }
            else if (!pooledConnection) {
                try {
                    int updated = executeRevalidateUpdateWithRetry(now);
                    if (updated == 1) {
                        ownedTime = now;
                        refreshFailure = null;
                        busyDeferred = false;
                        net.coreprotect.consumer.process.Process.lastLockUpdate = (int) now;
                    }
                    else {
                        notifyLost = markLostLocked();
                    }
                }
                catch (java.sql.SQLException exception) {
                    refreshFailure = exception;
                    if ((epochSeconds.getAsLong() - ownedTime) > EXPIRY_SECONDS) {
                        busyDeferred = false;
                        notifyLost = markLostLocked();
                    }
                }
            }
            else if (!isConnectionBusyLocked()) {
                // Renew on a freshly borrowed pooled connection outside this monitor.
                needsPooledRenew = true;
                pooledNow = now;
                pooledStatus = ownedStatus;
                pooledExpectedTime = ownedTime;
            }
            else {
                // Busy pooled connection: defer so the heartbeat or a later renewal tries again.
                busyDeferred = true;
            }
        }

        boolean loss = notifyLost;
        if (needsPooledRenew) {
            // Called with failOnException false: failures are only recorded, and just a confirmed
            // loss triggers the callback.
            loss = executePooledUpdateOutsideMonitor(pooledNow, pooledStatus, pooledExpectedTime, false).notifyLost;
        }
        notifyLockLost(loss);
    }

    /**
     * Snapshots the expected status and time under the monitor, then updates outside it so
     * factory.open never runs while the monitor is held.
     */
    private void revalidatePooled() {
        final long now;
        int expectedStatus = 0;
        long expectedTime = 0L;
        boolean notifyLost = false;
        SQLException failureCause = null;
        boolean failedPreCheck = false;
        synchronized (this) {
            now = epochSeconds.getAsLong();
            if (closed || !owned || (!busyDeferred && !isConnectionBusyLocked() && (now - ownedTime) > EXPIRY_SECONDS)) {
                notifyLost = markLostLocked();
                failureCause = refreshFailure;
                failedPreCheck = true;
            }
            else {
                expectedStatus = ownedStatus;
                expectedTime = ownedTime;
            }
        }
        if (failedPreCheck) {
            notifyLockLost(notifyLost);
            throw ownershipLostException(failureCause);
        }

        PooledUpdateOutcome outcome = executePooledUpdateOutsideMonitor(now, expectedStatus, expectedTime, true);
        notifyLockLost(outcome.notifyLost);
        if (outcome.failed) {
            throw ownershipLostException(outcome.failureCause);
        }
    }

    /**
     * Waits only on pooledUpdateLock during the connection borrow and update; the monitor is held
     * just long enough to check and publish state.
     */
    private PooledUpdateOutcome executePooledUpdateOutsideMonitor(long now, int expectedStatus,
            long expectedTime, final boolean failOnException) {
        synchronized (pooledUpdateLock) {
            int updated;
            java.sql.SQLException failure;
            Connection borrowedConnection;
            synchronized (this) {
                if (closed || !owned) {
                    return new PooledUpdateOutcome(false, failOnException, refreshFailure);
                }
                long currentNow = epochSeconds.getAsLong();
                if (ownedTime != expectedTime) {
                    // Another renewal already advanced the local lease time. Skip this
                    // update unless the lease is deferred or expired, in which case
                    // retry against the current value.
                    if (!busyDeferred && (currentNow - ownedTime) <= EXPIRY_SECONDS) {
                        return new PooledUpdateOutcome(false, false, null);
                    }
                    expectedTime = ownedTime;
                    expectedStatus = ownedStatus;
                }
                // Never writes a time older than the caller's snapshot.
                now = Math.max(now, currentNow);
                updated = 0;
                failure = null;
                borrowedConnection = null;
            }
            PooledUpdateOutcome outcome;
            try {
                try {
                    borrowedConnection = factory != null ? factory.open() : null;
                    if (borrowedConnection == null) {
                        throw new java.sql.SQLException("Unable to open pooled database lock connection");
                    }
                    // Takes the clock again after factory.open, since borrowing can take time.
                    now = Math.max(now, epochSeconds.getAsLong());
                    updated = executeOwnedUpdate(borrowedConnection, expectedStatus, now, expectedStatus, expectedTime);
                }
                catch (java.sql.SQLException exception) {
                    failure = exception;
                }
                synchronized (this) {
                    if (!owned) {
                        return new PooledUpdateOutcome(false, failOnException, refreshFailure);
                    }
                    // ownedTime moved while the update ran (for example through
                    // completeCommitRenewal), so this result is discarded.
                    if (ownedTime != expectedTime) {
                        return new PooledUpdateOutcome(false, false, null);
                    }
                    if (updated == 1) {
                        ownedTime = now;
                        refreshFailure = null;
                        busyDeferred = false;
                        net.coreprotect.consumer.process.Process.lastLockUpdate = (int) now;
                        if (!closed && activeInProcessWork <= 0) {
                            // Only revalidatePooled treats a write that was already expired when
                            // written as a loss.
                            if (failOnException && (epochSeconds.getAsLong() - ownedTime) > EXPIRY_SECONDS) {
                                return new PooledUpdateOutcome(markLostLocked(), true, null);
                            }
                            return new PooledUpdateOutcome(false, false, null);
                        }
                        return new PooledUpdateOutcome(false, false, null);
                    }
                    else {
                        if (closed) {
                            return new PooledUpdateOutcome(false, failOnException, refreshFailure);
                        }
                        // Open work keeps the lease alive, so a failed update is not reported
                        // while scopes remain.
                        if (activeInProcessWork > 0) {
                            return new PooledUpdateOutcome(false, false, null);
                        }
                        // SQL failure: a busy connection defers, an expired and idle one loses the
                        // lease, and otherwise the error is reported according to failOnException.
                        if (failure != null) {
                            refreshFailure = failure;
                            boolean busyNow = isConnectionBusyLocked();
                            boolean expiredNow = (epochSeconds.getAsLong() - ownedTime) > EXPIRY_SECONDS;
                            if (expiredNow && !busyNow) {
                                busyDeferred = false;
                                return new PooledUpdateOutcome(markLostLocked(), failOnException, failure);
                            }
                            if (busyNow) {
                                busyDeferred = true;
                            }
                            return new PooledUpdateOutcome(false, failOnException, failure);
                        }
                        // Zero rows without an exception means another writer changed the row, so
                        // the lease is lost whatever failOnException is.
                        outcome = new PooledUpdateOutcome(markLostLocked(), true, refreshFailure);
                    }
                }
            }
            finally {
                // The borrowed connection is closed on every exit, including the early returns
                // above.
                closeQuietly(borrowedConnection, null);
            }
            return outcome;
        }
    }

    /**
     * Result of one pooled update; notifyLost is true only when markLostLocked returned true, and
     * failed tells revalidatePooled to throw.
     */
    private static final class PooledUpdateOutcome {

        private final boolean notifyLost;
        private final boolean failed;
        private final java.sql.SQLException failureCause;

        private PooledUpdateOutcome(boolean notifyLost, boolean failed, java.sql.SQLException failureCause) {
            this.notifyLost = notifyLost;
            this.failed = failed;
            this.failureCause = failureCause;
        }

    }

    private boolean isConnectionBusyLocked() {
        // No check configured means never busy.
        return connectionBusyCheck != null && connectionBusyCheck.getAsBoolean();
    }

    /**
     * Any error while inspecting the connection makes it unusable rather than failing the renewal.
     */
    private static boolean isUsableIdleConnection(Connection idleConnection) {
        if (idleConnection == null) {
            return false;
        }
        try {
            return !idleConnection.isClosed() && idleConnection.getAutoCommit();
        }
        catch (java.sql.SQLException ignored) {
            return false;
        }
    }

    private boolean isExpired(long now) {
        // Strictly greater, so with ownedTime 1000 the lease expires at 1016, not 1015.
        return now - ownedTime > EXPIRY_SECONDS;
    }

    /**
     * Caller must hold the monitor; a closed lock returns false so closing never fires the
     * callback, and only the first loss returns true.
     */
    private boolean markLostLocked() {
        if (closed) {
            return false;
        }
        owned = false;
        // Stopping the heartbeat here means no further automatic renewals after a loss.
        heartbeat.shutdown();
        if (!lockLostNotified) {
            lockLostNotified = true;
            return true;
        }
        return false;
    }

    private void notifyLockLost(boolean notifyLost) {
        // Callers invoke this after leaving the monitor, so the callback cannot deadlock with
        // lease threads.
        if (notifyLost && onLockLost != null) {
            onLockLost.run();
        }
    }

    private static DatabaseLockOwnershipException ownershipLostException(java.sql.SQLException cause) {
        return cause != null ? new DatabaseLockOwnershipException(cause)
                             : new DatabaseLockOwnershipException("The HyperProtect database lock lease is no longer owned");
    }

    /**
     * Run by the scheduler every refresh period; it skips while scopes are open because
     * endInProcessWork renews when the last one closes.
     */
    void heartbeat() {
        if (pooledConnection) {
            final boolean notifyLost;
            final int expectedStatus;
            final long expectedTime;
            final long now;
            synchronized (this) {
                if (closed || !owned || activeInProcessWork > 0) {
                    return;
                }
                // Busy pooled connection: mark deferred and try again at the next tick instead of
                // expiring.
                if (isConnectionBusyLocked()) {
                    busyDeferred = true;
                    return;
                }

                now = epochSeconds.getAsLong();
                // An undeferred lease already past its window is lost without trying an update.
                if (!busyDeferred && (now - ownedTime) > EXPIRY_SECONDS) {
                    notifyLost = markLostLocked();
                    expectedStatus = 0;
                    expectedTime = 0L;
                }
                else {
                    notifyLost = false;
                    expectedStatus = ownedStatus;
                    expectedTime = ownedTime;
                }
            }
            if (notifyLost) {
                notifyLockLost(true);
                return;
            }

            PooledUpdateOutcome outcome = executePooledUpdateOutsideMonitor(now, expectedStatus, expectedTime, false);
            notifyLockLost(outcome.notifyLost);
            return;
        }

        boolean notifyLost = false;
        synchronized (this) {
            if (closed || !owned || activeInProcessWork > 0) {
                return;
            }
            // Non-pooled deferral comes from the SQLite busy supplier rather than
            // connectionBusyCheck.
            boolean sqliteBusyActive = sqliteBusyDeferral != null && sqliteBusyDeferral.getAsBoolean();
            // Still deferred and still busy: skip this tick entirely, leaving ownedTime and the
            // deferral unchanged.
            if (busyDeferred && sqliteBusyActive) {
                return;
            }
            long now = epochSeconds.getAsLong();
            // Expiry ends the lease only when neither deferral nor SQLite busy state applies.
            if (!busyDeferred && !sqliteBusyActive && (now - ownedTime) > EXPIRY_SECONDS) {
                notifyLost = markLostLocked();
            }
            else {
                try {
                    // Reopens the lease connection dropped after an earlier connection error.
                    if (connection == null) {
                        connection = factory.open();
                        if (connection == null) {
                            throw new java.sql.SQLException("Unable to reopen the HyperProtect database lock connection");
                        }
                    }
                    int updated = executeOwnedUpdate(connection, ownedStatus, now, ownedStatus, ownedTime);
                    if (updated == 1) {
                        ownedTime = now;
                        refreshFailure = null;
                        busyDeferred = false;
                        net.coreprotect.consumer.process.Process.lastLockUpdate = (int) now;
                    }
                    else {
                        notifyLost = markLostLocked();
                    }
                }
                catch (java.sql.SQLException exception) {
                    refreshFailure = exception;
                    // A connection error drops the lease connection so the next tick reopens it.
                    if (isConnectionError(exception)) {
                        Connection broken = connection;
                        connection = null;
                        closeQuietly(broken, exception);
                    }
                    // A busy database defers instead of losing the lease; otherwise only an
                    // expired lease is marked lost.
                    if (sqliteBusyActive) {
                        busyDeferred = true;
                    }
                    else if (epochSeconds.getAsLong() - ownedTime > EXPIRY_SECONDS) {
                        busyDeferred = false;
                        notifyLost = markLostLocked();
                    }
                }
            }
        }

        notifyLockLost(notifyLost);
    }

    /**
     * With releaseOwnership, an active owner sets the row to INACTIVE through the same
     * compare-and-set, so a row taken by another instance is left alone.
     */
    public void close(boolean releaseOwnership) throws java.sql.SQLException {
        final boolean shouldRelease;
        long expectedTime;
        int expectedStatus;
        final Connection connectionToClose;
        synchronized (this) {
            if (closed) {
                return;
            }

            // Release only while still the active owner; pooled engines check the
            // owned flag directly, others also require an unexpired lease.
            shouldRelease = releaseOwnership && ownedStatus == ACTIVE
                    && (pooledConnection ? owned : isOwned());
            expectedTime = ownedTime;
            expectedStatus = ownedStatus;
            closed = true;
            // Setting this stops any later markLostLocked result from firing onLockLost.
            lockLostNotified = true;
            // A pooled lock that will release keeps owned true so an in-flight pooled update can
            // still publish its time before the release reads it.
            if (!pooledConnection || !shouldRelease) {
                owned = false;
            }
            heartbeat.shutdown();

            connectionToClose = connection;
            connection = null;
        }

        if (pooledConnection) {
            // Pooled locks normally hold no lease connection; any present is closed before
            // releasing.
            closeQuietly(connectionToClose, null);
            if (!shouldRelease) {
                return;
            }
            synchronized (pooledUpdateLock) {
                synchronized (this) {
                    // Re-read under both locks so the release expects the time written by any
                    // pooled update that just finished.
                    expectedStatus = ownedStatus;
                    expectedTime = ownedTime;
                    owned = false;
                }
                // A missing factory or a null connection skips the release, leaving the row to
                // expire.
                Connection closeable = factory != null ? factory.open() : null;
                if (closeable != null) {
                    try (Connection target = closeable) {
                        // The updated row count is ignored; zero rows means the row already
                        // changed hands.
                        executeOwnedUpdate(target, INACTIVE, epochSeconds.getAsLong(), expectedStatus, expectedTime);
                    }
                }
            }
            return;
        }

        // Non-pooled: reuse the lease connection, or open one only when a release is needed; the
        // connection is closed either way.
        Connection target = connectionToClose != null ? connectionToClose : (shouldRelease ? factory.open() : null);
        if (target != null) {
            try (Connection closeable = target) {
                if (shouldRelease) {
                    executeOwnedUpdate(closeable, INACTIVE, epochSeconds.getAsLong(), expectedStatus, expectedTime);
                }
            }
        }
    }

    @Override
    public void close() throws java.sql.SQLException {
        // Releases ownership by default.
        close(true);
    }

    /**
     * Compare-and-set on row 1: returns 1 only when the row still holds expectedStatus and
     * expectedTime, else 0; a new statement is prepared on each call.
     */
    private int executeOwnedUpdate(Connection target, int nextStatus, long nextTime, int expectedStatus, long expectedTime)
            throws java.sql.SQLException {
        try (PreparedStatement statement = target.prepareStatement(updateSql + " AND status=? AND time=?")) {
            statement.setInt(1, nextStatus);
            statement.setLong(2, nextTime);
            statement.setInt(3, expectedStatus);
            statement.setLong(4, expectedTime);
            return statement.executeUpdate();
        }
    }

    /**
     * Returns null both when row 1 is missing and when its status is SQL NULL.
     */
    private static Integer readStatus(Connection connection, String table) throws java.sql.SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT status FROM " + table + " WHERE rowid=1");
                ResultSet resultSet = statement.executeQuery()) {
            if (!resultSet.next()) {
                return null;
            }
            int value = resultSet.getInt(1);
            return resultSet.wasNull() ? null : Integer.valueOf(value);
        }
    }

    /**
     * Close errors are attached to the primary failure when one is given and otherwise dropped.
     */
    private static void closeQuietly(Connection connection, Throwable primaryFailure) {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        }
        catch (java.sql.SQLException closeFailure) {
            if (primaryFailure != null) {
                primaryFailure.addSuppressed(closeFailure);
            }
        }
    }

}
