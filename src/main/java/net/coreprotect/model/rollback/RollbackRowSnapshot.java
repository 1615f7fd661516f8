/*
 * Collects rollback row IDs, each with an optional timestamp, for five table groups and freezes
 * them into an immutable snapshot. Builder.record sends each target code to one of five concurrent
 * maps keyed by row ID, keeps the first non-negative time seen for a row, and widens shared atomic
 * min/max time bounds. build turns each map into a TableRows holding sorted arrays: all IDs, timed
 * IDs with their times in a parallel array ordered by time then ID, and untimed IDs. TableRows
 * accessors return clones, and the batched methods join IDs into comma-separated strings of up to
 * DEFAULT_BATCH_SIZE.
 */
package net.coreprotect.model.rollback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class RollbackRowSnapshot {

    /**
     * Largest number of IDs joined into one string by the batched* accessors.
     */
    public static final int DEFAULT_BATCH_SIZE = 500;

    /**
     * Shared result that build returns whenever all five groups are empty; its times are 0 and
     * hasTimeBounds is false.
     */
    public static final RollbackRowSnapshot EMPTY = new RollbackRowSnapshot(TableRows.EMPTY, TableRows.EMPTY, TableRows.EMPTY, TableRows.EMPTY, TableRows.EMPTY, 0L, 0L, false);

    private final TableRows blockRows;
    private final TableRows containerRows;
    private final TableRows itemRows;
    private final TableRows entityContainerRows;
    private final TableRows signRows;
    private final long minTime;
    private final long maxTime;
    /**
     * True only when at least one recorded row had a non-negative time; when false, minTime and
     * maxTime are both 0 and carry no meaning.
     */
    private final boolean hasTimeBounds;

    private RollbackRowSnapshot(TableRows blockRows, TableRows containerRows, TableRows itemRows, TableRows entityContainerRows, TableRows signRows,
                               long minTime, long maxTime, boolean hasTimeBounds) {
        this.blockRows = blockRows;
        this.containerRows = containerRows;
        this.itemRows = itemRows;
        this.entityContainerRows = entityContainerRows;
        this.signRows = signRows;
        this.minTime = minTime;
        this.maxTime = maxTime;
        this.hasTimeBounds = hasTimeBounds;
    }

    public boolean isEmpty() {
        return blockRows.isEmpty() && containerRows.isEmpty() && itemRows.isEmpty() && entityContainerRows.isEmpty() && signRows.isEmpty();
    }

    public int totalRowCount() {
        return blockRows.size() + containerRows.size() + itemRows.size() + entityContainerRows.size() + signRows.size();
    }

    /**
     * Each call returns a fresh copy in ascending order with no duplicates, so callers may change
     * it freely.
     */
    public long[] blockRowIds() {
        return blockRows.rowIds();
    }

    public long[] containerRowIds() {
        return containerRows.rowIds();
    }

    public long[] itemRowIds() {
        return itemRows.rowIds();
    }

    public long[] entityContainerRowIds() {
        return entityContainerRows.rowIds();
    }

    public long[] signRowIds() {
        return signRows.rowIds();
    }

    public TableRows blockRows() {
        return blockRows;
    }

    public TableRows containerRows() {
        return containerRows;
    }

    public TableRows itemRows() {
        return itemRows;
    }

    public TableRows entityContainerRows() {
        return entityContainerRows;
    }

    public TableRows signRows() {
        return signRows;
    }

    public boolean hasTimeBounds() {
        return hasTimeBounds;
    }

    public long minTime() {
        return minTime;
    }

    public long maxTime() {
        return maxTime;
    }

    /**
     * Passes the internal array without cloning because batchIdLists only reads it; for example,
     * 1,200 block rows give three strings of 500, 500 and 200 IDs.
     */
    public List<String> batchedBlockIds() {
        return batchIdLists(blockRows.allRowIds, DEFAULT_BATCH_SIZE);
    }

    public List<String> batchedContainerIds() {
        return batchIdLists(containerRows.allRowIds, DEFAULT_BATCH_SIZE);
    }

    public List<String> batchedItemIds() {
        return batchIdLists(itemRows.allRowIds, DEFAULT_BATCH_SIZE);
    }

    public List<String> batchedEntityContainerIds() {
        return batchIdLists(entityContainerRows.allRowIds, DEFAULT_BATCH_SIZE);
    }

    public List<String> batchedSignIds() {
        return batchIdLists(signRows.allRowIds, DEFAULT_BATCH_SIZE);
    }

    public static final class TableRows {
        /**
         * Holds four zero-length arrays; shared by every group that recorded nothing.
         */
        public static final TableRows EMPTY = new TableRows(new long[0], new long[0], new long[0], new long[0]);

        private final long[] allRowIds;
        private final long[] timedRowIds;
        /**
         * Parallel to timedRowIds: index i of this array is the time of the row at index i of that
         * array.
         */
        private final long[] timedRowTimes;
        /**
         * Sorted ascending; each ID in allRowIds appears in exactly one of timedRowIds or
         * untimedRowIds.
         */
        private final long[] untimedRowIds;

        private TableRows(long[] allRowIds, long[] timedRowIds, long[] timedRowTimes, long[] untimedRowIds) {
            this.allRowIds = allRowIds;
            this.timedRowIds = timedRowIds;
            this.timedRowTimes = timedRowTimes;
            this.untimedRowIds = untimedRowIds;
        }

        public boolean isEmpty() {
            return allRowIds.length == 0;
        }

        public int size() {
            return allRowIds.length;
        }

        /** Sorted ascending, unique — for callers that need IDs only. */
        public long[] rowIds() {
            return allRowIds.clone();
        }

        /** True when any row was recorded with a non-negative time. */
        public boolean hasTimedPairs() {
            return timedRowIds.length > 0;
        }

        /** Sorted by (time asc, rowid asc). */
        public long[] timedRowIds() {
            return timedRowIds.clone();
        }

        /**
         * Returns a copy in the same order as timedRowIds(), so both must be read together by
         * index.
         */
        public long[] timedRowTimes() {
            return timedRowTimes.clone();
        }

        /** Row IDs recorded without a timestamp. */
        public long[] untimedRowIds() {
            return untimedRowIds.clone();
        }
    }

    /**
     * Returns an empty list for null or empty input, and treats a batchSize below 1 as 1. For
     * example, ids {3, 7, 9} with batchSize 2 give "3,7" and "9".
     */
    public static List<String> batchIdLists(long[] ids, int batchSize) {
        if (ids == null || ids.length == 0) {
            return Collections.emptyList();
        }
        int effectiveBatchSize = Math.max(1, batchSize);
        // Uses ceiling division to size the list: (3 + 2 - 1) / 2 = 2 batches for three IDs.
        List<String> batches = new ArrayList<>((ids.length + effectiveBatchSize - 1) / effectiveBatchSize);
        for (int start = 0; start < ids.length; start += effectiveBatchSize) {
            int end = Math.min(start + effectiveBatchSize, ids.length);
            StringJoiner joiner = new StringJoiner(",");
            for (int index = start; index < end; index++) {
                joiner.add(Long.toString(ids[index]));
            }
            batches.add(joiner.toString());
        }
        return batches;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * Each map goes from row ID to recorded time, with -1 meaning no time; concurrent maps and
         * atomic bounds let record run from several threads without locking.
         */
        private final ConcurrentHashMap<Long, Long> blockRows = new ConcurrentHashMap<>();
        private final ConcurrentHashMap<Long, Long> containerRows = new ConcurrentHashMap<>();
        private final ConcurrentHashMap<Long, Long> itemRows = new ConcurrentHashMap<>();
        private final ConcurrentHashMap<Long, Long> entityContainerRows = new ConcurrentHashMap<>();
        private final ConcurrentHashMap<Long, Long> signRows = new ConcurrentHashMap<>();
        /**
         * Starts at opposite extremes so the first timed value replaces both bounds, and build can
         * tell the bounds were never touched.
         */
        private final AtomicLong minTime = new AtomicLong(Long.MAX_VALUE);
        private final AtomicLong maxTime = new AtomicLong(Long.MIN_VALUE);

        /**
         * Ignores row IDs of zero or below and unknown target codes. BLOCK and BLOCK_INVENTORY
         * share one map, as do CONTAINER and CONTAINER_INVENTORY.
         */
        public void record(int target, long rowId, long time) {
            if (rowId <= 0L) {
                return;
            }
            ConcurrentHashMap<Long, Long> targetMap;
            switch (target) {
                case RollbackUpdateTargets.BLOCK:
                case RollbackUpdateTargets.BLOCK_INVENTORY:
                    targetMap = blockRows;
                    break;
                case RollbackUpdateTargets.CONTAINER:
                case RollbackUpdateTargets.CONTAINER_INVENTORY:
                    targetMap = containerRows;
                    break;
                case RollbackUpdateTargets.ITEM:
                    targetMap = itemRows;
                    break;
                case RollbackUpdateTargets.ENTITY_CONTAINER:
                    targetMap = entityContainerRows;
                    break;
                case RollbackUpdateTargets.SIGN:
                    targetMap = signRows;
                    break;
                default:
                    return;
            }
            // Turns every negative time into -1, so "no time" has exactly one stored value for the
            // merge and for toTableRows.
            long normalizedTime = time >= 0L ? time : -1L;
            // Keep an already known time for a rowid; otherwise take the new value.
            targetMap.merge(rowId, normalizedTime, (prev, next) -> prev >= 0L ? prev : next);
            // The bounds take in every non-negative time passed here, even one the merge above
            // dropped for an already timed row. For example, after times 100 then 200 for row 5,
            // the stored time is 100 but maxTime is 200.
            if (normalizedTime >= 0L) {
                minTime.accumulateAndGet(normalizedTime, Math::min);
                maxTime.accumulateAndGet(normalizedTime, Math::max);
            }
        }

        /**
         * Expects row[0] to be a Number holding the row ID and row[1], if present, a Number
         * holding the time. Null rows, empty rows and rows with a non-numeric ID are skipped, and
         * a missing or non-numeric time counts as no time.
         */
        public void recordRow(int target, Object[] row) {
            if (row == null || row.length == 0 || !(row[0] instanceof Number)) {
                return;
            }
            long rowId = ((Number) row[0]).longValue();
            long time = row.length > 1 && row[1] instanceof Number ? ((Number) row[1]).longValue() : -1L;
            record(target, rowId, time);
        }

        /**
         * A null or empty collection does nothing; null rows inside the collection are skipped by
         * recordRow.
         */
        public void recordRows(int target, Collection<Object[]> rows) {
            if (rows == null || rows.isEmpty()) {
                return;
            }
            for (Object[] row : rows) {
                recordRow(target, row);
            }
        }

        /**
         * Converts each map separately and reads the current contents, so any rows recorded later
         * are not in the result.
         */
        public RollbackRowSnapshot build() {
            TableRows blocks = toTableRows(blockRows);
            TableRows containers = toTableRows(containerRows);
            TableRows items = toTableRows(itemRows);
            TableRows entityContainers = toTableRows(entityContainerRows);
            TableRows signs = toTableRows(signRows);

            if (blocks.isEmpty() && containers.isEmpty() && items.isEmpty() && entityContainers.isEmpty() && signs.isEmpty()) {
                return EMPTY;
            }
            long min = minTime.get();
            long max = maxTime.get();
            // Bounds count only if both sentinels were replaced. For example, times 40 and 10 give
            // min 10 and max 40; if only untimed rows were recorded, both times become 0 and
            // hasBounds is false.
            boolean hasBounds = min != Long.MAX_VALUE && max != Long.MIN_VALUE && min <= max;
            return new RollbackRowSnapshot(blocks, containers, items, entityContainers, signs, hasBounds ? min : 0L, hasBounds ? max : 0L, hasBounds);
        }

        /**
         * Splits the map's entries into timed and untimed rows; a null value counts as untimed.
         */
        private static TableRows toTableRows(Map<Long, Long> rowMap) {
            if (rowMap.isEmpty()) {
                return TableRows.EMPTY;
            }
            List<long[]> timedEntries = new ArrayList<>();
            List<Long> untimedList = new ArrayList<>();
            List<Long> allList = new ArrayList<>(rowMap.size());
            for (Map.Entry<Long, Long> entry : rowMap.entrySet()) {
                Long idObj = entry.getKey();
                if (idObj == null) {
                    continue;
                }
                long id = idObj;
                long t = entry.getValue() != null ? entry.getValue() : -1L;
                allList.add(id);
                if (t >= 0L) {
                    // Stores each pair as {time, id} so the sort below compares time first.
                    timedEntries.add(new long[] {t, id});
                } else {
                    untimedList.add(id);
                }
            }
            if (allList.isEmpty()) {
                return TableRows.EMPTY;
            }
            long[] allRowIds = new long[allList.size()];
            for (int i = 0; i < allList.size(); i++) {
                allRowIds[i] = allList.get(i);
            }
            // Map keys are unique, so after sorting the array is strictly ascending.
            Arrays.sort(allRowIds);

            long[] timedRowIds;
            long[] timedRowTimes;
            if (timedEntries.isEmpty()) {
                timedRowIds = new long[0];
                timedRowTimes = new long[0];
            } else {
                // Orders by time, then by ID to break ties. For example, pairs (20,7), (10,9),
                // (10,3) give times [10,10,20] and IDs [3,9,7].
                timedEntries.sort(Comparator.<long[]>comparingLong(pair -> pair[0]).thenComparingLong(pair -> pair[1]));
                timedRowIds = new long[timedEntries.size()];
                timedRowTimes = new long[timedEntries.size()];
                for (int i = 0; i < timedEntries.size(); i++) {
                    timedRowTimes[i] = timedEntries.get(i)[0];
                    timedRowIds[i] = timedEntries.get(i)[1];
                }
            }
            long[] untimedRowIds;
            if (untimedList.isEmpty()) {
                untimedRowIds = new long[0];
            } else {
                untimedRowIds = new long[untimedList.size()];
                for (int i = 0; i < untimedList.size(); i++) {
                    untimedRowIds[i] = untimedList.get(i);
                }
                // Sorted because map iteration order is not defined.
                Arrays.sort(untimedRowIds);
            }
            return new TableRows(allRowIds, timedRowIds, timedRowTimes, untimedRowIds);
        }
    }
}
