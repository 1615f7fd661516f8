/*
 * Keeps a queue of rollback-marker updates and tracks every entry from enqueue until its future is
 * settled. A consumer drains entries and then confirms them with complete or fails one with
 * reject. When persistence fails, failAndDrain fails both the queued entries and those drained but
 * never confirmed. All changes to the queue and the tracking set happen under one lock, and
 * futures are settled only after that lock is released.
 */
package net.coreprotect.consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class InMemoryRollbackUpdateQueue extends InMemoryBatchQueue<RollbackUpdateEntry>
        implements RollbackUpdateQueue {
    /**
     * Guards the queue and the outstanding set together, so a check and the update that follows it
     * happen as one step.
     */
    private final Object lock = new Object();
    /**
     * Holds each entry from enqueue or prepend until it is completed, rejected or failed,
     * including entries already drained by a consumer. Membership is by identity, because
     * RollbackUpdateEntry does not override equals.
     */
    private final Set<RollbackUpdateEntry> outstanding = ConcurrentHashMap.newKeySet();

    @Override
    public void enqueue(RollbackUpdateEntry entry) {
        // The result of enqueueIfAbsent is dropped, so a duplicate or finished entry is ignored
        // without any error.
        enqueueIfAbsent(entry);
    }

    /**
     * Returns false without queuing when the entry is terminal or already tracked, so enqueuing
     * the same entry twice leaves one copy in the queue.
     */
    boolean enqueueIfAbsent(RollbackUpdateEntry entry) {
        RollbackUpdateEntry valid = Objects.requireNonNull(entry, "entry");
        synchronized (lock) {
            if (valid.isTerminal() || !outstanding.add(valid)) {
                return false;
            }
            super.enqueue(valid);
            return true;
        }
    }

    boolean isOutstanding(RollbackUpdateEntry entry) {
        if (entry == null) {
            return false;
        }
        synchronized (lock) {
            return outstanding.contains(entry);
        }
    }

    @Override
    public void prepend(List<RollbackUpdateEntry> entries) {
        Objects.requireNonNull(entries, "entries");
        List<RollbackUpdateEntry> valid = new ArrayList<>(entries.size());
        synchronized (lock) {
            for (RollbackUpdateEntry entry : entries) {
                RollbackUpdateEntry nonNull = Objects.requireNonNull(entry, "entry");
                if (!nonNull.isTerminal()) {
                    outstanding.add(nonNull);
                    valid.add(nonNull);
                }
            }
            if (!valid.isEmpty()) {
                super.prepend(valid);
            }
        }
    }

    @Override
    public int size() {
        synchronized (lock) {
            return super.size();
        }
    }

    @Override
    public int drainUpTo(List<RollbackUpdateEntry> target, int maxEntries) {
        synchronized (lock) {
            return super.drainUpTo(target, maxEntries);
        }
    }

    public boolean hasOutstandingUpdates() {
        synchronized (lock) {
            return !outstanding.isEmpty();
        }
    }

    @Override
    public void complete(List<RollbackUpdateEntry> entries) {
        // Terminal state is claimed under the lock and the futures are completed after it is
        // released, so callbacks on those futures never run while the lock is held.
        List<RollbackUpdateEntry> toComplete = markCompleted(entries);
        for (RollbackUpdateEntry entry : toComplete) {
            entry.complete();
        }
    }

    /**
     * Nulls are skipped, and an entry that is already terminal is only untracked. For [a, null, a]
     * the returned list holds a once, because the first pass marks it terminal.
     */
    List<RollbackUpdateEntry> markCompleted(List<RollbackUpdateEntry> entries) {
        Objects.requireNonNull(entries, "entries");
        List<RollbackUpdateEntry> toComplete = new ArrayList<>(entries.size());
        synchronized (lock) {
            for (RollbackUpdateEntry entry : entries) {
                if (entry == null) {
                    continue;
                }
                outstanding.remove(entry);
                if (!entry.isTerminal()) {
                    entry.markTerminal();
                    toComplete.add(entry);
                }
            }
        }
        return toComplete;
    }

    @Override
    public void reject(RollbackUpdateEntry entry, Throwable reason) {
        Objects.requireNonNull(entry, "entry");
        Objects.requireNonNull(reason, "reason");
        if (markRejected(entry)) {
            entry.completeExceptionally(reason);
        }
    }

    /**
     * Returns true only for the call that first marks the entry terminal, so a later reject or
     * complete of the same entry leaves its future alone.
     */
    boolean markRejected(RollbackUpdateEntry entry) {
        Objects.requireNonNull(entry, "entry");
        boolean shouldFail = false;
        synchronized (lock) {
            outstanding.remove(entry);
            if (!entry.isTerminal()) {
                entry.markTerminal();
                shouldFail = true;
            }
        }
        return shouldFail;
    }

    @Override
    public void reportPendingPersistence(Throwable reason) {
        // An existing PersistencePendingException is reused as is, and any other reason, null
        // included, becomes its cause.
        Throwable failure = reason instanceof PersistencePendingException ? reason : new PersistencePendingException(reason);
        failAndDrain(failure);
    }

    @Override
    public void failPendingPublications(Throwable reason) {
        // Unlike reportPendingPersistence, this uses a non-null reason unwrapped and replaces only
        // a null reason with the default.
        failAndDrain(failureOrDefault(reason));
    }

    static Throwable failureOrDefault(Throwable reason) {
        return reason != null ? reason
                : new PersistencePendingException(new IllegalStateException("HyperProtect persistence is unavailable"));
    }

    private void failAndDrain(Throwable failure) {
        List<RollbackUpdateEntry> toFail = drainPendingForFailure();
        for (RollbackUpdateEntry entry : toFail) {
            entry.completeExceptionally(failure);
        }
    }

    /**
     * The first pass empties the queue. The second pass covers entries a consumer drained but
     * never confirmed, which are all that remain in the set once the first pass has removed the
     * queued ones.
     */
    List<RollbackUpdateEntry> drainPendingForFailure() {
        List<RollbackUpdateEntry> drained = new ArrayList<>();
        List<RollbackUpdateEntry> toFail = new ArrayList<>();
        synchronized (lock) {
            super.drainUpTo(drained, Integer.MAX_VALUE);
            for (RollbackUpdateEntry entry : drained) {
                outstanding.remove(entry);
                if (!entry.isTerminal()) {
                    entry.markTerminal();
                    toFail.add(entry);
                }
            }
            for (RollbackUpdateEntry entry : outstanding) {
                if (!entry.isTerminal()) {
                    entry.markTerminal();
                    toFail.add(entry);
                }
            }
            outstanding.clear();
        }
        return toFail;
    }

    @Override
    public void clear() {
        // Both the queue and the set are emptied without settling any future, so waiters on the
        // dropped entries are not notified.
        synchronized (lock) {
            super.clear();
            outstanding.clear();
        }
    }
}
