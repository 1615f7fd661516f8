/*
 * Immutable paging position for a lookup: page number, page size, a time/source/row-id anchor and
 * an ordering flag. The full constructor also carries a row total and a branch number. The short
 * constructor marks both as unknown with -1.
 */
package net.coreprotect.model.lookup;

/**
 * Immutable lookup pagination, time, and source position.
 */
public final class LookupCursor {
    private final int page;
    private final int pageSize;
    private final long time;
    private final int source;
    private final long rowId;
    private final boolean orderByTime;
    private final long totalRows;
    private final int lookupBranch;

    public LookupCursor(int page, int pageSize, long time, int source, long rowId, boolean orderByTime) {
        // The short constructor stores one page less than it is given, with a floor of 1: page 3
        // becomes 2, and pages 1 and 2 both become 1.
        this.page = Math.max(1, page - 1);
        this.pageSize = Math.max(1, pageSize);
        this.time = time;
        this.source = source;
        this.rowId = rowId;
        this.orderByTime = orderByTime;
        this.totalRows = -1L;
        this.lookupBranch = -1;
    }

    /**
     * This constructor keeps the page as given, with a floor of 1, and clamps a negative total to
     * 0. Only the short constructor yields -1 totals.
     */
    public LookupCursor(int page, int pageSize, long time, int source, long rowId, boolean orderByTime, long totalRows, int lookupBranch) {
        this.page = Math.max(1, page);
        this.pageSize = Math.max(1, pageSize);
        this.time = time;
        this.source = source;
        this.rowId = rowId;
        this.orderByTime = orderByTime;
        this.totalRows = Math.max(0L, totalRows);
        this.lookupBranch = lookupBranch;
    }

    public int getPage() {
        return page;
    }

    public int getNextPage() {
        // Stops at Integer.MAX_VALUE instead of wrapping to a negative page.
        return page == Integer.MAX_VALUE ? Integer.MAX_VALUE : page + 1;
    }

    public int getPageSize() {
        return pageSize;
    }

    /**
     * Returns the same value as getPageSize.
     */
    public int getRowsPerPage() {
        return pageSize;
    }

    public long getTime() {
        return time;
    }

    public int getSource() {
        return source;
    }

    public long getRowId() {
        return rowId;
    }

    public boolean isOrderByTime() {
        return orderByTime;
    }

    public long getTotalRows() {
        return totalRows;
    }

    public int getLookupBranch() {
        return lookupBranch;
    }
}
