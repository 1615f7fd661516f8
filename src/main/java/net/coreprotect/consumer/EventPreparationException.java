/*
 * Wraps a failure to prepare one queued entry together with that entry, and sorts failures into
 * those worth limiting retries for and transient ones. find locates the wrapper in a failure's
 * cause chain, and isPermanent classifies the wrapped cause with the same rules that
 * shouldLimitRetries applies to whole failures.
 */
package net.coreprotect.consumer;

import java.io.InterruptedIOException;
import java.sql.DataTruncation;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLNonTransientException;
import java.sql.SQLRecoverableException;
import java.sql.SQLTransientException;

import net.coreprotect.database.DatabaseType;
import net.coreprotect.utility.Throwables;

public final class EventPreparationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Typed as Object; the batch helper only acts on it when it is a BatchEntry.
     */
    private final Object entry;

    public EventPreparationException(Object entry, Exception cause) {
        super("Failed to prepare consumer entry", cause);
        this.entry = entry;
    }

    public Object entry() {
        return this.entry;
    }

    /**
     * The cast also accepts null, which callers treat as no wrapper being found.
     */
    public static EventPreparationException find(Throwable failure) {
        return (EventPreparationException) Throwables.find(failure, EventPreparationException.class::isInstance);
    }

    public boolean isPermanent(DatabaseType databaseType) {
        return shouldLimitRetries(getCause(), databaseType);
    }

    public static boolean shouldLimitRetries(Throwable failure, DatabaseType databaseType) {
        if (failure == null) {
            return false;
        }

        final RetryEvidence evidence = new RetryEvidence();
        // The predicate runs on each link that Throwables.anyMatch visits and records evidence as
        // a side effect; returning true marks a transient link.
        boolean transientFailure = Throwables.anyMatch(failure, current -> {
            if (isTransientFailure(current, databaseType)) {
                return true;
            }
            // The SQLNonTransientException case excludes connection failures, which
            // isTransientFailure counts as transient.
            if (current instanceof IllegalArgumentException
                    || current instanceof ClassCastException
                    || current instanceof NullPointerException
                    || current instanceof IndexOutOfBoundsException
                    || current instanceof ArithmeticException
                    || current instanceof DataTruncation
                    || (current instanceof SQLNonTransientException
                            && !(current instanceof SQLNonTransientConnectionException))
                    || (current instanceof SQLException
                            && isPermanentSqlFailure((SQLException) current, databaseType))) {
                evidence.permanent = true;
            }
            // Notes whether any SQLException appeared, so a purely non-SQL failure can be treated
            // as permanent.
            evidence.sqlFailure |= current instanceof SQLException;
            return false;
        });

        if (transientFailure) {
            return false;
        }
        // Example: an NPE wrapped in a RuntimeException yields true. A lone SQLException with a
        // null state on a non-MySQL database yields false and keeps retrying.
        return evidence.permanent || !evidence.sqlFailure;
    }

    private static boolean isTransientFailure(Throwable failure, DatabaseType databaseType) {
        if (failure instanceof SQLNonTransientConnectionException
                || failure instanceof SQLTransientException
                || failure instanceof SQLRecoverableException
                || failure instanceof InterruptedException
                || failure instanceof InterruptedIOException) {
            return true;
        }
        // SQL states with any of these prefixes, or exactly the listed state, count as transient
        // on every database type.
        if (failure instanceof SQLException sql) {
            String sqlState = sql.getSQLState();
            if (sqlState != null && (sqlState.startsWith("08") || sqlState.startsWith("40")
                    || sqlState.startsWith("HYT") || sqlState.equals("57014"))) {
                return true;
            }
            // ER_LOCK_WAIT_TIMEOUT, ER_LOCK_DEADLOCK
            return databaseType == DatabaseType.MYSQL
                    && (sql.getErrorCode() == 1205 || sql.getErrorCode() == 1213);
        }
        return false;
    }

    private static boolean isPermanentSqlFailure(SQLException failure, DatabaseType databaseType) {
        String state = failure.getSQLState();
        // These state prefixes mark a permanent failure on every database type; the codes below
        // apply only to MySQL.
        if (state != null && (state.startsWith("22") || state.startsWith("23"))) {
            return true;
        }
        int code = failure.getErrorCode();
        // WARN_DATA_TRUNCATED, ER_TRUNCATED_WRONG_VALUE_FOR_FIELD
        return databaseType == DatabaseType.MYSQL && (code == 1265 || code == 1366);
    }

    /**
     * A mutable holder, because the lambda cannot assign local variables.
     */
    private static final class RetryEvidence {
        private boolean permanent;
        private boolean sqlFailure;
    }
}
