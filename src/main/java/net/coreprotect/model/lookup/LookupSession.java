/*
 * Immutable record of one standard lookup: its request, per-category row counts, cursor, update
 * timestamp and optional entity container id. The counts array is copied on the way in and on
 * every read.
 */
package net.coreprotect.model.lookup;

import java.util.concurrent.atomic.AtomicLong;

public final class LookupSession {

    public static final int STANDARD_LOOKUP = 5;

    private static final AtomicLong LAST_TIMESTAMP = new AtomicLong();

    public static long nextTimestamp() {
        // Strictly increasing across threads: the wall clock is used unless it would not exceed
        // the previous value. Two calls within millisecond 1000 yield 1000 and then 1001.
        return LAST_TIMESTAMP.updateAndGet(previous -> Math.max(System.currentTimeMillis(), previous + 1L));
    }

    public final StandardLookupRequest request;
    private final Long[] rowCounts;
    public final LookupCursor cursor;
    public final long updatedAt;
    public final Integer entityContainerId;

    public LookupSession(StandardLookupRequest request, Long[] rowCounts, LookupCursor cursor) {
        this(request, rowCounts, cursor, nextTimestamp(), null);
    }

    public LookupSession(StandardLookupRequest request, Long[] rowCounts, LookupCursor cursor, long updatedAt,
            Integer entityContainerId) {
        this.request = request;
        // Null counts become five zeros; otherwise a copy is kept, so the caller's array cannot
        // change the session.
        this.rowCounts = rowCounts == null
                ? new Long[] { 0L, 0L, 0L, 0L, 0L }
                : rowCounts.clone();
        this.cursor = cursor;
        this.updatedAt = updatedAt;
        this.entityContainerId = entityContainerId;
    }

    public Long[] rowCounts() {
        return rowCounts.clone();
    }

    public long updatedAt() {
        return updatedAt;
    }

    public Integer entityContainerId() {
        return entityContainerId;
    }

    /**
     * True only when the request and its filters exist and the user list contains the literal
     * "#container".
     */
    public boolean targetsContainer() {
        return request != null
                && request.filters != null
                && request.filters.users.contains("#container");
    }
}
