package top.privilor.hyperprotect.database.postgres;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import net.coreprotect.model.rollback.RollbackUpdateTargets;

/**
 * Maintains the Postgres {@code rollback_state} side table that tracks
 * rollback/restore state for rollback targets without rewriting the underlying event rows.
 *
 * <p>The side table covers {@code block}, {@code container}, {@code item},
 * {@code entity_container}, {@code sign}, and {@code entity_interaction}, and is
 * keyed by {@code (table_id, event_rowid)}.
 */
public final class PostgresRollbackState {

    /**
     * These ids are stored in rollback_state.table_id, so renumbering one reassigns existing rows.
     * Each name in ROLLBACK_TABLES sits at the index equal to its id. The two switches below must
     * stay in step with these values.
     */
    public static final short TABLE_BLOCK = 0;
    public static final short TABLE_CONTAINER = 1;
    public static final short TABLE_ITEM = 2;
    public static final short TABLE_ENTITY_CONTAINER = 3;
    public static final short TABLE_SIGN = 4;
    public static final short TABLE_ENTITY_INTERACTION = 5;
    public static final List<String> ROLLBACK_TABLES = List.of(
        "block",
        "container",
        "item",
        "entity_container",
        "sign",
        "entity_interaction");

    /**
     * Used both as the array chunk size for multi-event statements and as the JDBC batch flush
     * size.
     */
    public static final int DEFAULT_BATCH_SIZE = 1000;

    /**
     * Immutable event reference used for batch rollback-state updates.
     *
     * @param rowId rowid within the event table
     * @param eventTime event timestamp stored in the {@code time} column
     */
    public record EventRef(long rowId, long eventTime) {
    }

    /**
     * Also blocks instantiation through reflection.
     */
    private PostgresRollbackState() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Resolves the rollback-state table id for a rollback update target constant.
     *
     * @param rollbackUpdateTarget target constant from {@link net.coreprotect.model.rollback.RollbackUpdateTargets}
     * @return compact table id used by {@code rollback_state}
     */
    public static short tableIdForTarget(int rollbackUpdateTarget) {
        // Targets 6 and 5 are checked before the container and item predicates, so they map here
        // whatever those predicates return for them. This method never returns
        // TABLE_ENTITY_INTERACTION; any unmatched target falls through to TABLE_BLOCK.
        if (rollbackUpdateTarget == RollbackUpdateTargets.SIGN) {
            return TABLE_SIGN;
        }
        if (rollbackUpdateTarget == RollbackUpdateTargets.ENTITY_CONTAINER) {
            return TABLE_ENTITY_CONTAINER;
        }
        if (RollbackUpdateTargets.updatesContainerTable(rollbackUpdateTarget)) {
            return TABLE_CONTAINER;
        }
        if (RollbackUpdateTargets.updatesItemTable(rollbackUpdateTarget)) {
            return TABLE_ITEM;
        }
        return TABLE_BLOCK;
    }

    /**
     * Returns {@code true} when {@code tableName} participates in the rollback-state side table.
     *
     * @param tableName logical target table name
     * @return {@code true} for rollback-capable targets
     */
    public static boolean isRollbackTrackedTable(String tableName) {
        return tableName != null && ROLLBACK_TABLES.contains(tableName);
    }

    /**
     * Maps a supported rollback-update table name to the compact table id used in
     * {@code rollback_state}.
     *
     * @param tableName rollback-update table name such as {@code item} or {@code sign}
     * @return compact table id used by {@code rollback_state}
     */
    public static short tableIdForTableName(String tableName) {
        Objects.requireNonNull(tableName, "tableName");
        return switch (tableName) {
            case "block" -> TABLE_BLOCK;
            case "container" -> TABLE_CONTAINER;
            case "item" -> TABLE_ITEM;
            case "entity_container" -> TABLE_ENTITY_CONTAINER;
            case "sign" -> TABLE_SIGN;
            case "entity_interaction" -> TABLE_ENTITY_INTERACTION;
            default -> throw new IllegalArgumentException("Unsupported rollback_state table: " + tableName);
        };
    }

    /**
     * Returns the parameterized upsert SQL used to persist one side-table entry.
     *
     * @param prefix live table prefix
     * @return SQL using {@code (table_id, event_rowid, event_time, rolled_back)}
     */
    public static String upsertSql(String prefix) {
        String p = PostgresSchema.validatePrefix(prefix);
        return "INSERT INTO " + p
            + "rollback_state (table_id, event_rowid, event_time, rolled_back) VALUES (?, ?, ?, ?) "
            + "ON CONFLICT (table_id, event_rowid) DO UPDATE SET rolled_back = EXCLUDED.rolled_back, "
            + "event_time = EXCLUDED.event_time";
    }

    /**
     * Deletes a reverted-to-forward side-table entry. RolledBack=0 is the default, so
     * the default state is stored by absence rather than by an explicit zero row.
     *
     * @param prefix live table prefix
     * @return SQL using {@code (table_id, event_rowid)}
     */
    public static String deleteSql(String prefix) {
        String p = PostgresSchema.validatePrefix(prefix);
        return "DELETE FROM " + p + "rollback_state WHERE table_id = ? AND event_rowid = ?";
    }

    /**
     * Applies one state update to a batch of rowid-keyed events.
     *
     * @param connection active JDBC connection
     * @param prefix live table prefix
     * @param tableId compact table id
     * @param rolledBack target state value
     * @param events immutable rowid/time pairs already read from the source table
     * @return number of affected side-table rows
     * @throws SQLException when JDBC execution fails
     */
    public static int apply(Connection connection, String prefix, short tableId, int rolledBack,
            List<EventRef> events) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        if (events == null || events.isEmpty()) {
            return 0;
        }
        // This is checked after the empty check, so an empty list with an out-of-range state
        // returns 0 without throwing.
        if (rolledBack < 0 || rolledBack > 3) {
            throw new IllegalArgumentException("Invalid rolled_back state: " + rolledBack);
        }
        // Two or more events use one array-based statement per chunk. A single event goes through
        // the per-row prepared statements below.
        if (events.size() >= 2) {
            String p = PostgresSchema.validatePrefix(prefix);
            String sql = rolledBack == 0
                ? "DELETE FROM " + p + "rollback_state WHERE table_id=? AND event_rowid=ANY(?::bigint[])"
                : "INSERT INTO " + p + "rollback_state(table_id,event_rowid,event_time,rolled_back) "
                    + "SELECT ?,id,t,? FROM unnest(?::bigint[],?::bigint[]) AS u(id,t) "
                    + "ON CONFLICT(table_id,event_rowid) DO UPDATE SET "
                    + "event_time=EXCLUDED.event_time,rolled_back=EXCLUDED.rolled_back";
            int changed = 0;
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                // For example, 2500 events run as chunks [0,1000), [1000,2000) and [2000,2500). A
                // duplicate rowid split across two chunks is written twice, in separate
                // statements.
                for (int from = 0; from < events.size(); from += DEFAULT_BATCH_SIZE) {
                    // Postgres rejects an INSERT ... ON CONFLICT DO UPDATE that hits the same key
                    // twice in one statement, so rowids are de-duplicated per chunk. For a
                    // repeated rowid the last time wins. Insertion order is kept so the ids and
                    // times arrays stay aligned by position.
                    LinkedHashMap<Long, Long> unique = new LinkedHashMap<>();
                    for (EventRef ev : events.subList(from, Math.min(events.size(), from + DEFAULT_BATCH_SIZE))) {
                        unique.put(ev.rowId(), ev.eventTime());
                    }
                    ps.setShort(1, tableId);
                    Array ids = connection.createArrayOf("bigint", unique.keySet().toArray(Long[]::new));
                    Array times = null;
                    try {
                        // The delete form has only two parameters and the upsert form has four, so
                        // the bind indexes differ.
                        if (rolledBack == 0) {
                            ps.setArray(2, ids);
                        } else {
                            times = connection.createArrayOf("bigint", unique.values().toArray(Long[]::new));
                            ps.setShort(2, (short) rolledBack);
                            ps.setArray(3, ids);
                            ps.setArray(4, times);
                        }
                        changed += ps.executeUpdate();
                    } finally {
                        // The arrays are freed after every chunk, even when the update throws.
                        ids.free();
                        if (times != null) {
                            times.free();
                        }
                    }
                }
            }
            return changed;
        }
        if (rolledBack == 0) {
            int deleted = 0;
            try (PreparedStatement ps = connection.prepareStatement(deleteSql(prefix))) {
                int pending = 0;
                for (EventRef event : events) {
                    ps.setShort(1, tableId);
                    ps.setLong(2, event.rowId());
                    ps.addBatch();
                    // Flushes every DEFAULT_BATCH_SIZE rows; the remainder is flushed after the
                    // loop.
                    if (++pending == DEFAULT_BATCH_SIZE) {
                        deleted += sumUpdateCounts(ps.executeBatch());
                        pending = 0;
                    }
                }
                if (pending > 0) {
                    deleted += sumUpdateCounts(ps.executeBatch());
                }
            }
            return deleted;
        }
        int upserted = 0;
        try (PreparedStatement ps = connection.prepareStatement(upsertSql(prefix))) {
            int pending = 0;
            for (EventRef event : events) {
                ps.setShort(1, tableId);
                ps.setLong(2, event.rowId());
                ps.setLong(3, event.eventTime());
                ps.setShort(4, (short) rolledBack);
                ps.addBatch();
                if (++pending == DEFAULT_BATCH_SIZE) {
                    upserted += sumUpdateCounts(ps.executeBatch());
                    pending = 0;
                }
            }
            if (pending > 0) {
                upserted += sumUpdateCounts(ps.executeBatch());
            }
        }
        return upserted;
    }

    /**
     * Passing 0 for both bounds turns the time filter off, so the source table is matched by rowid
     * only.
     */
    public static int applyByRowIds(Connection connection, String prefix, short tableId, int rolledBack,
            Collection<Long> rowIds, long fallbackEventTime) throws SQLException {
        return applyByRowIds(connection, prefix, tableId, rolledBack, rowIds, 0L, 0L, fallbackEventTime);
    }

    /**
     * Applies one forward state by joining to the bounded target event table so the event_time key is
     * copied inside Postgres. Reverts delete the side-table rows by rowid.
     */
    public static int applyByRowIds(Connection connection, String prefix, short tableId, int rolledBack,
            Collection<Long> rowIds, long minTime, long maxTime, long fallbackEventTime) throws SQLException {
        if (rowIds == null || rowIds.isEmpty()) {
            return 0;
        }
        // The revert path deletes by rowid only, so fallbackEventTime fills EventRef but never
        // reaches SQL. Null rowids are skipped here. The revert check comes before the range
        // check.
        if (rolledBack == 0) {
            List<EventRef> refs = new ArrayList<>(rowIds.size());
            for (Long rowId : rowIds) {
                if (rowId != null) {
                    refs.add(new EventRef(rowId, fallbackEventTime));
                }
            }
            return apply(connection, prefix, tableId, rolledBack, refs);
        }
        // Only forward states reach this range check.
        if (rolledBack < 0 || rolledBack > 3) {
            throw new IllegalArgumentException("Invalid rollback state");
        }
        String source = switch (tableId) {
            case TABLE_BLOCK -> "block";
            case TABLE_CONTAINER -> "container";
            case TABLE_ITEM -> "item";
            case TABLE_ENTITY_CONTAINER -> "entity_container";
            case TABLE_SIGN -> "sign";
            case TABLE_ENTITY_INTERACTION -> "entity_interaction";
            default -> throw new IllegalArgumentException("Unknown rollback table");
        };
        String p = PostgresSchema.validatePrefix(prefix);
        // Bounds apply only when minTime is positive and maxTime >= minTime; otherwise no time
        // filter is added. BETWEEN is inclusive at both ends.
        boolean hasTimeBounds = minTime > 0L && maxTime >= minTime;
        // event_time is copied from the source row's time. Rowids missing from the source, or
        // outside the bounds, insert nothing, so the count can be lower than rowIds.size().
        // fallbackEventTime is not used on this path.
        String sql = "INSERT INTO " + p + "rollback_state(table_id,event_rowid,event_time,rolled_back) "
            + "SELECT ?,rowid,time,? FROM " + p + source + " WHERE "
            + (hasTimeBounds ? "time BETWEEN ? AND ? AND " : "")
            + "rowid=ANY(?::bigint[]) ON CONFLICT(table_id,event_rowid) DO UPDATE SET "
            + "event_time=EXCLUDED.event_time,rolled_back=EXCLUDED.rolled_back";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setShort(1, tableId);
            ps.setShort(2, (short) rolledBack);
            // The rowid array index shifts from 3 to 5 when the two time bounds are bound.
            int idIndex = 3;
            if (hasTimeBounds) {
                ps.setLong(3, minTime);
                ps.setLong(4, maxTime);
                idIndex = 5;
            }
            // All rowids go into one array with no chunking, unlike apply.
            Array ids = connection.createArrayOf("bigint", rowIds.toArray(Long[]::new));
            try {
                ps.setArray(idIndex, ids);
                return ps.executeUpdate();
            } finally {
                ids.free();
            }
        }
    }

    public static int applyForRows(Connection connection, String prefix, short tableId, int rolledBack,
            List<Object[]> rows, long fallbackEventTime) throws SQLException {
        if (rows == null || rows.isEmpty()) {
            return 0;
        }
        List<EventRef> refs = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            // Rows without a numeric first element are dropped. A missing or non-numeric second
            // element falls back to fallbackEventTime.
            if (row == null || row.length == 0 || !(row[0] instanceof Number rowIdNumber)) {
                continue;
            }
            long rowId = rowIdNumber.longValue();
            long eventTime = row.length > 1 && row[1] instanceof Number timeNumber
                ? timeNumber.longValue()
                : fallbackEventTime;
            refs.add(new EventRef(rowId, eventTime));
        }
        return apply(connection, prefix, tableId, rolledBack, refs);
    }

    /**
     * Deletes side-table rows older than the retention cutoff for one logical target table.
     *
     * @param connection active JDBC connection
     * @param prefix live table prefix
     * @param tableId compact table id
     * @param cutoffEpochSeconds retention cutoff expressed in seconds
     * @return number of deleted side-table rows
     * @throws SQLException when JDBC execution fails
     */
    public static int deleteBefore(Connection connection, String prefix, short tableId, long cutoffEpochSeconds)
            throws SQLException {
        String p = PostgresSchema.validatePrefix(prefix);
        // This removes entries older than the cutoff whether or not their event still exists.
        String sql = "DELETE FROM " + p + "rollback_state WHERE table_id = ? AND event_time < ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setShort(1, tableId);
            ps.setLong(2, cutoffEpochSeconds);
            return ps.executeUpdate();
        }
    }

    /**
     * Removes state rows older than the cutoff whose matching event no longer exists.
     */
    public static int deleteAllBefore(Connection connection, String prefix, long cutoffEpochSeconds)
            throws SQLException {
        String p = PostgresSchema.validatePrefix(prefix);
        int deleted = 0;
        for (String table : ROLLBACK_TABLES) {
            short tableId = tableIdForTableName(table);
            // Only entries whose event row, matched on both rowid and time, no longer exists are
            // removed. State for surviving events older than the cutoff is kept.
            String sql = "DELETE FROM " + p + "rollback_state rs WHERE rs.table_id = ? AND rs.event_time < ? "
                + "AND NOT EXISTS (SELECT 1 FROM " + p + table + " e WHERE e.time = rs.event_time "
                + "AND e.rowid = rs.event_rowid AND e.time < ?)";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setShort(1, tableId);
                ps.setLong(2, cutoffEpochSeconds);
                ps.setLong(3, cutoffEpochSeconds);
                deleted += ps.executeUpdate();
            }
        }
        return deleted;
    }

    /**
     * Removes orphaned state rows for one event table within the event-time range
     * {@code [startTimeInclusive, endTimeExclusive)}.
     */
    public static int deleteOrphanedInRange(Connection connection, String prefix, String tableName,
            long startTimeInclusive, long endTimeExclusive) throws SQLException {
        // Null and untracked names return 0. Only names from ROLLBACK_TABLES get past this check,
        // and tableName is concatenated into the SQL below.
        if (!isRollbackTrackedTable(tableName)) {
            return 0;
        }
        String p = PostgresSchema.validatePrefix(prefix);
        short tableId = tableIdForTableName(tableName);
        String sql = "DELETE FROM " + p + "rollback_state rs WHERE rs.table_id = ? "
            + "AND rs.event_time >= ? AND rs.event_time < ? AND NOT EXISTS "
            + "(SELECT 1 FROM " + p + tableName + " e WHERE e.time = rs.event_time "
            + "AND e.rowid = rs.event_rowid AND e.time >= ? AND e.time < ?)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setShort(1, tableId);
            ps.setLong(2, startTimeInclusive);
            ps.setLong(3, endTimeExclusive);
            ps.setLong(4, startTimeInclusive);
            ps.setLong(5, endTimeExclusive);
            return ps.executeUpdate();
        }
    }

    /**
     * Builds a raw-SQL {@code LEFT JOIN} fragment that layers the rollback-state side table onto a
     * queried event table alias.
     *
     * @param prefix live table prefix
     * @param eventAlias SQL alias for the event table
     * @param stateAlias SQL alias for the side table
     * @param tableId compact table id
     * @return join fragment suitable for a raw SELECT statement
     */
    public static String leftJoinClause(String prefix, String eventAlias, String stateAlias, short tableId) {
        String p = PostgresSchema.validatePrefix(prefix);
        // tableId is written as a numeric literal. The aliases are inserted exactly as given, so
        // callers must pass valid SQL identifiers.
        return "LEFT JOIN " + p + "rollback_state AS " + stateAlias
            + " ON " + stateAlias + ".table_id = " + tableId
            + " AND " + stateAlias + ".event_rowid = " + eventAlias + ".rowid";
    }

    /**
     * Returns the SQL expression that yields the effective {@code rolled_back} state after joining
     * the rollback-state side table.
     *
     * @param stateAlias side-table alias or join expression used by the caller
     * @return SQL expression defaulting missing rows to zero
     */
    public static String effectiveRolledBackExpression(String stateAlias) {
        // A missing side-table row means state 0, because reverts delete rows instead of storing
        // zero.
        return "COALESCE(" + stateAlias + ".rolled_back, 0)";
    }

    /**
     * SUCCESS_NO_INFO counts as one affected row. Zero and EXECUTE_FAILED add nothing.
     */
    private static int sumUpdateCounts(int[] counts) {
        int total = 0;
        for (int c : counts) {
            if (c > 0) {
                total += c;
            } else if (c == Statement.SUCCESS_NO_INFO) {
                total++;
            }
        }
        return total;
    }
}
