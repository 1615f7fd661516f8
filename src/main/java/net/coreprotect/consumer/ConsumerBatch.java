/*
 * Drains a bounded slice of a shared queue into a caller's buffer and hands it to a processor in
 * one call. An SQLite busy failure makes it wait with a growing delay and retry the same buffer.
 * Any other failure either discards an entry that keeps failing permanently or halves the next
 * drain size, and the rest goes back to the head of the queue. The per-token failure counts and
 * the drain limit persist across flush calls, so later calls depend on what earlier ones recorded.
 */
package net.coreprotect.consumer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.coreprotect.database.Database;
import net.coreprotect.database.DatabaseType;
import net.coreprotect.utility.ErrorReporter;

/**
 * Framework-independent batch execution helper for a consumer loop.
 *
 * <p>The helper keeps queue draining strictly bounded, retries SQLite busy failures with a bounded
 * backoff, and prepends un-flushed work back into the queue so shutdown and recovery do not lose
 * entries.</p>
 */
public final class ConsumerBatch<T extends BatchEntry> {

    /** Maximum SQLite busy retry attempts within a single flush call. */
    public static final int SQLITE_BUSY_MAX_ATTEMPTS = 30;

    /** Maximum retry attempts for permanently invalid rows before discarding one entry. */
    public static final int MAX_FAILURE_ATTEMPTS = 3;

    private final BatchQueue<T> queue;
    private final Supplier<DatabaseType> databaseTypeSupplier;
    private final BatchProcessor<T> processor;
    private final DiscardHandler<T> discardHandler;
    private final java.util.function.Consumer<Throwable> errorReporter;
    private final Predicate<Throwable> sqliteBusyDetector;
    private final Predicate<Throwable> lockOwnershipDetector;
    private final Predicate<Throwable> recoveryRequester;
    private final BooleanSupplier recoveryPending;
    private final BooleanSupplier persistenceHalted;
    private final BusySleeper busySleeper;
    /**
     * Counts permanent preparation failures per storage token across flush calls; an entry is
     * removed on success or on discard.
     */
    private final Map<UUID, Integer> preparationFailures = new HashMap<>();
    /**
     * Counts failures of a batch already narrowed to one entry, keyed by that entry's storage
     * token.
     */
    private final Map<UUID, Integer> transactionFailures = new HashMap<>();
    /**
     * Zero means no cap; otherwise it caps the next drain. Example: a failing batch of 8 sets it
     * to 4, then 2, then 1; success or a discard resets it to 0.
     */
    private int retryBatchLimit;

    /**
     * Creates a helper with the default error-reporting policy.
     */
    public ConsumerBatch(BatchQueue<T> queue, DatabaseType databaseType, BatchProcessor<T> processor) {
        this(queue, databaseType, processor, null);
    }

    public ConsumerBatch(BatchQueue<T> queue, DatabaseType databaseType, BatchProcessor<T> processor,
            DiscardHandler<T> discardHandler) {
        // The database type is fixed here, and with no busy detector nothing is treated as busy,
        // so no busy retries happen.
        this(queue, () -> databaseType, processor, discardHandler, null, null, null, null);
    }

    public ConsumerBatch(BatchQueue<T> queue, Supplier<DatabaseType> databaseTypeSupplier,
            BatchProcessor<T> processor, DiscardHandler<T> discardHandler,
            java.util.function.Consumer<Throwable> errorReporter, Predicate<Throwable> sqliteBusyDetector, BusySleeper busySleeper,
            BooleanSupplier persistenceHalted) {
        // Lock loss is detected through Database::isLockOwnershipFailure, and recovery is never
        // requested or pending.
        this(queue, databaseTypeSupplier, processor, discardHandler, errorReporter, sqliteBusyDetector,
                Database::isLockOwnershipFailure, failure -> false, () -> false, persistenceHalted,
                busySleeper);
    }

    public ConsumerBatch(BatchQueue<T> queue, Supplier<DatabaseType> databaseTypeSupplier,
            BatchProcessor<T> processor, DiscardHandler<T> discardHandler,
            java.util.function.Consumer<Throwable> errorReporter, Predicate<Throwable> sqliteBusyDetector,
            Predicate<Throwable> lockOwnershipDetector, Predicate<Throwable> recoveryRequester,
            BooleanSupplier recoveryPending, BooleanSupplier persistenceHalted, BusySleeper busySleeper) {
        this.queue = Objects.requireNonNull(queue, "queue");
        this.databaseTypeSupplier = Objects.requireNonNull(databaseTypeSupplier, "databaseTypeSupplier");
        this.processor = Objects.requireNonNull(processor, "processor");
        this.discardHandler = discardHandler != null ? discardHandler : (entry, failure) -> {};
        this.errorReporter = errorReporter != null ? errorReporter : failure -> ErrorReporter.report(failure, false);
        this.sqliteBusyDetector = sqliteBusyDetector != null ? sqliteBusyDetector : failure -> false;
        this.lockOwnershipDetector = lockOwnershipDetector != null ? lockOwnershipDetector : failure -> false;
        this.recoveryRequester = recoveryRequester != null ? recoveryRequester : failure -> false;
        this.recoveryPending = recoveryPending != null ? recoveryPending : () -> false;
        this.persistenceHalted = persistenceHalted != null ? persistenceHalted : Consumer::isPersistenceHalted;
        this.busySleeper = busySleeper != null ? busySleeper : Thread::sleep;
    }

    /**
     * Drains up to {@code maxBatchSize} entries and flushes them with bounded busy retries.
     *
     * @return number of drained entries, {@code 0} when nothing was drained, or {@code -1} when the batch
     *         was prepended for retry/shutdown
     */
    public int flush(List<T> buffer, int maxBatchSize) {
        return flush(buffer, maxBatchSize, 0L, Consumer::isShutdownDrainStopped);
    }

    /**
     * Flushes durable entries unless shutdown/deadline conditions stop the retry loop.
     */
    public int flush(List<T> buffer, int maxBatchSize, long shutdownDeadlineMillis,
            BooleanSupplier stopRequested) {
        Objects.requireNonNull(buffer, "buffer");
        // Cleared first so the buffer holds only this call's entries; it is not cleared on return,
        // and after a prepend it still holds the entries that went back.
        buffer.clear();
        // Example: maxBatchSize 500 with retryBatchLimit 4 drains at most 4 entries.
        int queueBatchSize = retryBatchLimit == 0 ? maxBatchSize : Math.min(maxBatchSize, retryBatchLimit);
        if (queueBatchSize <= 0) {
            return 0;
        }
        int drained = queue.drainUpTo(buffer, queueBatchSize);
        if (drained <= 0) {
            return 0;
        }

        // Runs at most 30 processor attempts and stops early once interrupt, stop or deadline
        // makes canAttempt false; leaving the loop reaches the prepend below.
        for (int attempt = 1; attempt <= SQLITE_BUSY_MAX_ATTEMPTS && canAttempt(stopRequested, shutdownDeadlineMillis); attempt++) {
            try {
                processor.process(buffer);
                // Success lifts the drain cap and forgets these tokens' counts, so their future
                // failures start again from zero.
                retryBatchLimit = 0;
                clearFailureTracking(buffer);
                return drained;
            } catch (Exception e) {
                // A busy failure retries the same buffer after a sleep while attempts remain; the
                // 30th busy failure falls through with sqliteBusy still true.
                boolean sqliteBusy = sqliteBusyDetector.test(e);
                if (sqliteBusy) {
                    // A stop or an expired deadline during busy retries breaks out to the
                    // post-loop prepend rather than sleeping again.
                    if (!canAttempt(stopRequested, shutdownDeadlineMillis)) {
                        break;
                    }
                    if (attempt < SQLITE_BUSY_MAX_ATTEMPTS) {
                        sleepWithBackoff(attempt, shutdownDeadlineMillis);
                        continue;
                    }
                }

                boolean recoveryRequested = recoveryRequester.test(e);
                boolean lockLost = lockOwnershipDetector.test(e);
                // Discarding is considered only for a failure that is not busy, not a lock loss
                // and not recovery-related, and only while persistence is not halted; otherwise
                // the whole buffer is kept.
                if (!sqliteBusy && !lockLost && !recoveryRequested && !recoveryPending.getAsBoolean()
                        && !persistenceHalted.getAsBoolean()) {
                    DatabaseType databaseType = effectiveDatabaseType();
                    // The preparation path goes first; when it returns true (even below its
                    // threshold), the batch is not halved. Otherwise a failure that classifies as
                    // permanent halves the batch or counts the lone entry.
                    if (!discardFailedPreparation(buffer, e)
                            && EventPreparationException.shouldLimitRetries(e, databaseType)) {
                        discardFailedTransaction(buffer, e);
                    }
                }
                // The buffer is empty only after a discard removed every entry, which counts as
                // handled and returns the drained count.
                if (buffer.isEmpty()) {
                    return drained;
                }

                // Prepending puts the failed entries back at the head in their order, so the next
                // flush retries them first.
                queue.prepend(buffer);
                // Recovery-requested failures go unreported; an exhausted busy budget is wrapped
                // with the drained count.
                if (!recoveryRequested) {
                    if (sqliteBusy) {
                        errorReporter.accept(new IllegalStateException("HyperProtect consumer exceeded SQLite busy retry budget while flushing (drained=" + drained + ").", e));
                    }
                    else {
                        errorReporter.accept(e);
                    }
                }
                return -1;
            }
        }

        queue.prepend(buffer);
        // Reports only when the loop ended because a positive deadline passed, not when it stopped
        // on an interrupt or a stop request.
        if (!Thread.currentThread().isInterrupted() && (stopRequested == null || !stopRequested.getAsBoolean())
                && shutdownDeadlineMillis > 0L && System.currentTimeMillis() >= shutdownDeadlineMillis) {
            errorReporter.accept(new IllegalStateException("HyperProtect consumer shutdown flush budget expired with " + drained + " entries remaining."));
        }
        return -1;
    }

    /**
     * Resets every counter and the drain cap at once.
     */
    public void clearFailureTracking() {
        preparationFailures.clear();
        transactionFailures.clear();
        retryBatchLimit = 0;
    }

    /**
     * Package-level views of the retry state; a token with no entry reads as zero.
     */
    int retryBatchLimit() {
        return retryBatchLimit;
    }

    int preparationFailureCount(UUID token) {
        Integer count = preparationFailures.get(token);
        return count == null ? 0 : count;
    }

    int transactionFailureCount(UUID token) {
        Integer count = transactionFailures.get(token);
        return count == null ? 0 : count;
    }

    private DatabaseType effectiveDatabaseType() {
        return databaseTypeSupplier.get();
    }

    /**
     * Null tokens are skipped.
     */
    private void clearFailureTracking(List<T> entries) {
        for (T entry : entries) {
            UUID token = entry.storageToken();
            if (token != null) {
                preparationFailures.remove(token);
                transactionFailures.remove(token);
            }
        }
    }

    /**
     * Returns true whenever the failure names a permanent preparation failure of an entry present
     * in this batch, even before the third failure. That keeps flush from also halving the batch.
     */
    boolean discardFailedPreparation(List<T> entries, Exception failure) {
        EventPreparationException preparation = EventPreparationException.find(failure);
        if (preparation == null || !preparation.isPermanent(effectiveDatabaseType())
                || !(preparation.entry() instanceof BatchEntry)) {
            return false;
        }
        BatchEntry failed = (BatchEntry) preparation.entry();
        UUID token = failed.storageToken();
        if (token == null) {
            return false;
        }
        boolean present = false;
        for (T entry : entries) {
            if (token.equals(entry.storageToken())) {
                present = true;
                break;
            }
        }
        if (!present) {
            return false;
        }
        // merge returns the updated count, so the third failure (3 >= 3) removes every buffered
        // entry sharing the token and hands each to the discard handler.
        if (preparationFailures.merge(token, 1, Integer::sum) >= MAX_FAILURE_ATTEMPTS) {
            // The handler gets the wrapped cause when there is one, else the whole failure.
            Throwable reason = preparation.getCause() != null ? preparation.getCause() : failure;
            Iterator<T> iterator = entries.iterator();
            while (iterator.hasNext()) {
                T entry = iterator.next();
                if (token.equals(entry.storageToken())) {
                    iterator.remove();
                    discardHandler.onDiscard(entry, reason);
                }
            }
            preparationFailures.remove(token);
            transactionFailures.remove(token);
            errorReporter.accept(new IllegalStateException("Discarded a consumer entry after three permanent preparation failures.", failure));
        }
        return true;
    }

    /**
     * Returns true only when it discarded the lone entry.
     */
    boolean discardFailedTransaction(List<T> entries, Exception failure) {
        if (entries.isEmpty()) {
            return false;
        }
        if (entries.size() > 1) {
            // Narrows the next drain instead of discarding. Example: 7 entries set the cap to 3,
            // and 2 or 3 entries set it to 1.
            retryBatchLimit = Math.max(1, entries.size() / 2);
            return false;
        }

        T isolated = entries.get(0);
        UUID token = isolated.storageToken();
        if (token == null) {
            return false;
        }
        // A lone entry is retried until its third permanent failure.
        if (transactionFailures.merge(token, 1, Integer::sum) < MAX_FAILURE_ATTEMPTS) {
            return false;
        }
        clearFailureTracking(entries);
        // Emptying the buffer makes flush return the drained count instead of prepending.
        entries.clear();
        retryBatchLimit = 0;
        discardHandler.onDiscard(isolated, failure);
        errorReporter.accept(new IllegalStateException("Discarded an isolated consumer entry after three permanent transaction failures.", failure));
        return true;
    }

    private void sleepWithBackoff(int attempt, long shutdownDeadlineMillis) {
        // An interrupted sleep restores the interrupt flag, so the next canAttempt returns false
        // and the retries stop.
        long sleepMillis = computeBusyBackoffMillis(attempt, shutdownDeadlineMillis, System.currentTimeMillis());
        if (sleepMillis <= 0L) {
            return;
        }
        try {
            busySleeper.sleep(sleepMillis);
        }
        catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns whether a busy retry should continue.
     *
     * <p>The interrupt flag is sampled but deliberately left intact so the caller can still observe
     * it.</p>
     */
    public static boolean canAttempt(BooleanSupplier stopRequested, long shutdownDeadlineMillis) {
        if (Thread.currentThread().isInterrupted()) {
            return false;
        }
        if (stopRequested != null && stopRequested.getAsBoolean()) {
            return false;
        }
        // A deadline of zero or less means there is no deadline.
        return shutdownDeadlineMillis <= 0L || System.currentTimeMillis() < shutdownDeadlineMillis;
    }

    public static long computeBusyBackoffMillis(int attempt, long shutdownDeadlineMillis, long nowMillis) {
        // Delay grows as 10 * n^2 ms with n clamped to 1..10: attempt 1 gives 10 ms, attempt 3
        // gives 90 ms, and attempt 10 or later gives 1000 ms. A deadline trims it to the time
        // left, or to 0 once passed.
        long clampedAttempt = Math.min(10L, Math.max(1L, attempt));
        long sleepMillis = Math.min(1_000L, 10L * clampedAttempt * clampedAttempt);
        if (shutdownDeadlineMillis > 0L) {
            long remaining = shutdownDeadlineMillis - nowMillis;
            if (remaining <= 0L) {
                return 0L;
            }
            sleepMillis = Math.min(sleepMillis, remaining);
        }
        return sleepMillis;
    }

    /**
     * Same delay as the instance path but always sleeps through Thread.sleep, for loops that have
     * no instance.
     */
    public static void sleepBusyBackoff(int attempt, long shutdownDeadlineMillis) {
        long sleepMillis = computeBusyBackoffMillis(attempt, shutdownDeadlineMillis, System.currentTimeMillis());
        if (sleepMillis <= 0L) {
            return;
        }
        try {
            Thread.sleep(sleepMillis);
        }
        catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    @FunctionalInterface
    public interface BatchProcessor<T> {
        /**
         * Any Exception thrown here is caught by flush and classified.
         */
        void process(List<T> entries) throws Exception;
    }

    @FunctionalInterface
    public interface DiscardHandler<T> {
        /**
         * Called once per discarded entry, with the reason for the discard.
         */
        void onDiscard(T entry, Throwable failure);
    }

    @FunctionalInterface
    public interface BusySleeper {
        /**
         * Used for busy waits so the delay can be swapped; throwing InterruptedException restores
         * the interrupt flag.
         */
        void sleep(long millis) throws InterruptedException;
    }
}
