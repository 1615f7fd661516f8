/*
 * Describes one rollback-marker update for a set of row ids in a table, and carries a future that
 * reports whether it was persisted or failed. The queue claims an entry with markTerminal under
 * its lock, then settles the future with complete or completeExceptionally. isTerminal is also
 * true once the future is done by any other means.
 */
package net.coreprotect.consumer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class RollbackUpdateEntry implements BatchEntry {

    private final UUID storageToken;
    private final int table;
    private final int action;
    private final List<Long> rowIds;
    private final int rolledBack;
    private final long eventTime;
    private final CompletableFuture<Void> completionFuture;
    /**
     * Set before the future is settled so the queue can claim the entry first, and volatile so
     * other threads see that claim.
     */
    private volatile boolean terminal;

    public RollbackUpdateEntry(int table, int action, List<Long> rowIds, int rolledBack) {
        this(table, action, rowIds, rolledBack, 0L);
    }

    public RollbackUpdateEntry(int table, int action, List<Long> rowIds, int rolledBack, long eventTime) {
        this(UUID.randomUUID(), table, action, rowIds, rolledBack, eventTime, new CompletableFuture<>());
    }

    public RollbackUpdateEntry(UUID storageToken, int table, int action, List<Long> rowIds, int rolledBack,
                               CompletableFuture<Void> completionFuture) {
        this(storageToken, table, action, rowIds, rolledBack, 0L, completionFuture);
    }

    public RollbackUpdateEntry(UUID storageToken, int table, int action, List<Long> rowIds, int rolledBack,
                               long eventTime, CompletableFuture<Void> completionFuture) {
        this.storageToken = Objects.requireNonNull(storageToken, "storageToken");
        this.table = table;
        this.action = action;
        this.rowIds = copyDistinctIds(Objects.requireNonNull(rowIds, "rowIds"));
        this.rolledBack = rolledBack;
        // Negative event times are clamped, so -5 becomes 0, and the shorter constructors pass 0.
        this.eventTime = Math.max(0L, eventTime);
        this.completionFuture = Objects.requireNonNull(completionFuture, "completionFuture");
    }

    /**
     * Keeps the first occurrence of each id in order, so [5, 3, 5] becomes [5, 3]. It returns an
     * unmodifiable list and throws on a null id.
     */
    private static List<Long> copyDistinctIds(List<Long> rowIds) {
        Set<Long> unique = new LinkedHashSet<>(rowIds.size());
        for (Long rowId : rowIds) {
            unique.add(Objects.requireNonNull(rowId, "rowId"));
        }
        return List.copyOf(new ArrayList<>(unique));
    }

    @Override
    public UUID storageToken() {
        return storageToken;
    }

    public int table() {
        return table;
    }

    public int action() {
        return action;
    }

    public List<Long> rowIds() {
        return rowIds;
    }

    public int rolledBack() {
        return rolledBack;
    }

    public long eventTime() {
        return eventTime;
    }

    public CompletableFuture<Void> completionFuture() {
        return completionFuture;
    }

    /**
     * Returns the same future as completionFuture.
     */
    public CompletableFuture<Void> completion() {
        return completionFuture;
    }

    boolean isTerminal() {
        return terminal || completionFuture.isDone();
    }

    /**
     * Only sets the flag; the future stays pending until complete or completeExceptionally is
     * called.
     */
    void markTerminal() {
        terminal = true;
    }

    void complete() {
        terminal = true;
        completionFuture.complete(null);
    }

    void completeExceptionally(Throwable failure) {
        Objects.requireNonNull(failure, "failure");
        terminal = true;
        completionFuture.completeExceptionally(failure);
    }
}
