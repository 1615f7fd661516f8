package net.coreprotect.database.lookup;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.coreprotect.config.ConfigHandler;
import net.coreprotect.database.Database;
import net.coreprotect.database.DatabaseType;
import net.coreprotect.database.Lookup;
import net.coreprotect.database.LookupRaw;
import net.coreprotect.database.QueryGuard;
import net.coreprotect.database.TablePrefix;

import org.bukkit.command.CommandSender;

/**
 * Shared SQL building, pagination and count-resolution helpers for the
 * inspector lookup commands.
 */
public final class InspectorLookup {

    private static final String DEFAULT_NAMESPACE = "minecraft:";
    /**
     * rowid breaks ties between rows with equal time, so the (time, rowid) cursor neither repeats
     * nor skips rows.
     */
    public static final String PG_DESCENDING_EVENT_ORDER = "time DESC, rowid DESC";
    public static final String PG_ASCENDING_EVENT_ORDER = "time ASC, rowid ASC";
    public static final long RECENT_PROBE_WINDOW_SECONDS = 86400L;
    static final int MAX_COUNT_CACHE_ENTRIES = 512;
    static final long COUNT_CACHE_TTL_MILLIS = 300000L;
    /**
     * In an access-ordered map (third argument true) a get() refreshes an entry's recency.
     * removeEldestEntry then drops the least recently used entry once the map passes 512 entries.
     * The map is not synchronized by itself; every access locks on it.
     */
    private static final Map<String, CachedCount> COUNT_CACHE = new LinkedHashMap<String, CachedCount>(64, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CachedCount> eldest) {
            return size() > MAX_COUNT_CACHE_ENTRIES;
        }
    };

    /**
     * lowerBound true means the real total is at least count, because counting was capped or cut
     * short.
     */
    public record CountResolution(long count, boolean lowerBound) {
    }

    /**
     * This holds the (time, rowid) of the last row shown; cursor predicates keep only rows
     * strictly older than it.
     */
    public record PageCursor(long time, long rowId) {
    }

    @FunctionalInterface
    public interface CountSliceQueryBuilder {
        LookupRaw.BoundSql build(long minTime, long maxTimeExclusive, int capLimit);
    }

    @FunctionalInterface
    public interface CursorCountSliceQueryBuilder {
        LookupRaw.BoundSql build(long minTime, long maxTimeExclusive, int capLimit, PageCursor cursor);
    }

    @FunctionalInterface
    public interface CursorSliceCountExecutor {
        long countSlice(Lookup.TimeSlice slice, PageCursor cursor, int remainingCap, int timeoutSeconds) throws SQLException;
    }

    private static final class CachedCount {
        private final String targetKey;
        private final CountResolution resolution;
        private final long expiresAtMillis;

        private CachedCount(String targetKey, CountResolution resolution, long expiresAtMillis) {
            this.targetKey = targetKey;
            this.resolution = resolution;
            this.expiresAtMillis = expiresAtMillis;
        }
    }

    private InspectorLookup() {
    }

    /**
     * Returns the inspector command's descending event-time ORDER BY.
     *
     * PostgreSQL orders by time, then rowid. Other databases use the order
     * configured in ConfigHandler.
     */
    public static String descendingEventOrder(DatabaseType type) {
        if (type != null && type.isPostgreSQL()) {
            return PG_DESCENDING_EVENT_ORDER;
        }
        return ConfigHandler.getDescendingEventOrder();
    }

    /**
     * Normalizes an ORDER BY clause. On PostgreSQL, bare rowid orders are
     * expanded to time + rowid orders.
     */
    public static String normalizeOrder(String order, DatabaseType type) {
        if (type != null && type.isPostgreSQL()) {
            if (order == null || order.isBlank()) {
                return PG_DESCENDING_EVENT_ORDER;
            }
            String trimmed = order.trim();
            // Only a bare "rowid DESC" or "rowid ASC" (case-insensitive) is expanded; any other
            // order passes through trimmed.
            if ("rowid DESC".equalsIgnoreCase(trimmed)) {
                return PG_DESCENDING_EVENT_ORDER;
            }
            if ("rowid ASC".equalsIgnoreCase(trimmed)) {
                return PG_ASCENDING_EVENT_ORDER;
            }
            return trimmed;
        }
        // Outside PostgreSQL a null or blank order falls back to the configured descending order.
        return order != null && !order.isBlank() ? order.trim() : ConfigHandler.getDescendingEventOrder();
    }

    // ----------------------------------------------------------------
    // Pure helpers
    // ----------------------------------------------------------------

    /**
     * Pick the command name (hp/core/coreprotect) to use, based on which
     * permission the sender has.
     */
    static String resolveCommand(String command, CommandSender sender) {
        if (command != null && !command.isEmpty()) {
            return command;
        }
        if (sender.hasPermission("coreprotect.co")) {
            return "hp";
        }
        if (sender.hasPermission("coreprotect.core")) {
            return "core";
        }
        return sender.hasPermission("coreprotect.coreprotect") ? "coreprotect" : "hp";
    }

    /**
     * Strip the default Minecraft namespace for display. Anything with
     * another namespace is left intact.
     */
    static String displayTarget(String target) {
        // target must not be null. Only the exact "minecraft:" prefix is stripped.
        return target.startsWith(DEFAULT_NAMESPACE) ? target.substring(DEFAULT_NAMESPACE.length()) : target;
    }

    /**
     * Number of pages needed to display {@code count} rows at
     * {@code limit} rows per page; returns 0 when count is 0.
     */
    static int totalPages(long count, int limit) {
        // This is ceiling division: 101 rows at 50 per page gives 1 + 100/50 = 3. A limit below 1
        // counts as 1 to avoid dividing by zero, and the result is capped at Integer.MAX_VALUE.
        return count == 0L ? 0 : (int) Math.min(Integer.MAX_VALUE, 1L + ((count - 1L) / Math.max(1, limit)));
    }

    /** Clamp a requested page number to a minimum of 1. */
    static int clampPage(int page) {
        return Math.max(1, page);
    }

    /** Clamp a requested page size to the inspector-wide 1..50 range. */
    static int clampLimit(int limit) {
        // For example, 0 becomes 1 and 100 becomes 50.
        return Math.max(1, Math.min(50, limit));
    }

    /**
     * Return whether inspector paging should first scan bounded recent history:
     * only on PostgreSQL, and only when the recent window starts after the
     * existing minimum time.
     */
    public static boolean shouldProbeRecentWindow(DatabaseType type, int page, long existingMinTime, long nowSeconds) {
        if (type == null || !type.isPostgreSQL() || clampPage(page) < 1) {
            return false;
        }
        // A negative existing minimum counts as 0. The window is 86400 s, so now = 1000000 gives a
        // start of 913600, and the probe runs only if that is after the existing minimum.
        return recentProbeStart(nowSeconds) > Math.max(0L, existingMinTime);
    }

    /** Start timestamp for an inspector's recent-window probe. */
    public static long recentProbeStart(long nowSeconds) {
        // The start is clamped to 0 when now is less than one window.
        return Math.max(0L, nowSeconds - RECENT_PROBE_WINDOW_SECONDS);
    }

    /**
     * Return whether a count is only a lower bound, because it timed out or
     * exceeded the 10000-row count cap.
     */
    public static boolean isLowerBoundCount(long countedRows, boolean timedOut) {
        // The count probe returns up to 10001 rows, so anything above 10000 means the cap was hit.
        return timedOut || countedRows > 10000L;
    }

    /** Return whether a resolved count is only a lower bound. */
    public static boolean isLowerBoundCount(CountResolution resolution) {
        return resolution != null && resolution.lowerBound();
    }

    /** Remove the last known inspector count for a stable lookup identity. */
    public static void clearCountCache(String identity) {
        // A null or empty identity is ignored.
        if (identity == null || identity.isEmpty()) {
            return;
        }
        synchronized (COUNT_CACHE) {
            COUNT_CACHE.remove(identity);
        }
    }

    /** Clear inspector count cache state for isolated tests. */
    public static void clearCountCacheForTesting() {
        synchronized (COUNT_CACHE) {
            COUNT_CACHE.clear();
        }
    }

    static CountResolution getCachedCount(String identity, String targetKey) {
        if (identity == null || identity.isEmpty() || targetKey == null || targetKey.isEmpty()) {
            return null;
        }
        long now = System.currentTimeMillis();
        synchronized (COUNT_CACHE) {
            CachedCount entry = COUNT_CACHE.get(identity);
            if (entry == null) {
                return null;
            }
            // Entries expire 300000 ms (5 minutes) after being stored. Expired entries are removed
            // on read, before the target check, so stale entries are dropped even on a target
            // mismatch.
            if (entry.expiresAtMillis <= now) {
                COUNT_CACHE.remove(identity);
                return null;
            }
            // The same identity with a different target is a miss. The entry stays until the next
            // put overwrites it.
            if (!targetKey.equals(entry.targetKey)) {
                return null;
            }
            return entry.resolution;
        }
    }

    static void putCachedCount(String identity, String targetKey, CountResolution resolution) {
        // Lookups without an identity or target key are never cached.
        if (identity == null || identity.isEmpty() || targetKey == null || targetKey.isEmpty() || resolution == null) {
            return;
        }
        long expiresAt = System.currentTimeMillis() + COUNT_CACHE_TTL_MILLIS;
        synchronized (COUNT_CACHE) {
            COUNT_CACHE.put(identity, new CachedCount(targetKey, resolution, expiresAt));
        }
    }

    /**
     * Append a predicate that keeps only rows strictly before the page cursor
     * in (time, rowid) order. PostgreSQL uses a row-value comparison; other
     * databases use the expanded form.
     */
    public static void appendInspectorCursorPredicate(LookupRaw.SqlBuilder sb, PageCursor cursor, DatabaseType type) {
        if (cursor == null) {
            return;
        }
        if (type != null && type.isPostgreSQL()) {
            // The leading "time <= ?" is implied by the row comparison; it repeats the bound as a
            // plain column predicate. Both branches bind time, time, rowId in placeholder order.
            sb.append("time <= ? AND (time, rowid) < (?, ?)")
                .addLong(cursor.time())
                .addLong(cursor.time())
                .addLong(cursor.rowId());
        } else {
            // This is the expanded equivalent of (time, rowid) < (t, r), and it keeps the same
            // three parameters in the same order.
            sb.append("(time < ? OR (time = ? AND rowid < ?))")
                .addLong(cursor.time())
                .addLong(cursor.time())
                .addLong(cursor.rowId());
        }
    }

    // ----------------------------------------------------------------
    // SQL building
    // ----------------------------------------------------------------

    /**
     * Build a capped {@code SELECT COUNT(*) FROM (SELECT 1 FROM table
     * WHERE ... LIMIT N)} probe with a cap of 10001 rows. A result of
     * 10001 means there are more than 10000 matching rows.
     *
     * @param baseTable   Bare table name (no prefix); prefix is applied
     *                    internally via {@code prefix}.
     * @param index       MySQL force-index hint including
     *                    {@code "FORCE INDEX (...)"}; ignored on
     *                    PostgreSQL. Pass null/empty to omit.
     * @param where       The WHERE clause (without the "WHERE" keyword).
     * @param prefix      Table prefix for this request.
     * @param type        Database dialect for the request.
     * @return bound count SQL ready to prepare/execute
     */
    public static LookupRaw.BoundSql buildCountSql(String baseTable, String index, LookupRaw.BoundSql where,
                                                        TablePrefix prefix, DatabaseType type) {
        // The cap of 10001 is one more than 10000, so a result of 10000 or less is exact and 10001
        // means "more than 10000".
        return buildCountSql(baseTable, index, where, 10001, null, prefix, type);
    }

    /**
     * Build a capped count probe with a caller-provided LIMIT.
     */
    public static LookupRaw.BoundSql buildCountSql(String baseTable, String index, LookupRaw.BoundSql where,
                                                        int capLimit, TablePrefix prefix, DatabaseType type) {
        return buildCountSql(baseTable, index, where, capLimit, null, prefix, type);
    }

    /**
     * Build a capped count probe that, when a cursor is given, only counts rows
     * older than the current inspector cursor.
     */
    public static LookupRaw.BoundSql buildCountSql(String baseTable, String index, LookupRaw.BoundSql where,
                                                        int capLimit, PageCursor cursor, TablePrefix prefix, DatabaseType type) {
        boolean isPg = type != null && type.isPostgreSQL();
        String table = prefix.table(baseTable);
        String hint = (!isPg && index != null) ? index : "";
        // A cap of 0 or less becomes 1, so LIMIT is always positive.
        int effectiveCap = Math.max(1, capLimit);
        LookupRaw.SqlBuilder countSql = new LookupRaw.SqlBuilder();
        countSql.append("SELECT COUNT(*) AS count FROM (SELECT 1 FROM ").append(table).append(' ').append(hint)
                .append("WHERE ").append(where);
        if (cursor != null) {
            countSql.append(" AND ");
            appendInspectorCursorPredicate(countSql, cursor, type);
        }
        // The LIMIT inside the derived table stops the scan at the cap, so COUNT(*) never exceeds
        // it.
        countSql.append(" LIMIT ?) AS capped")
                .addInt(effectiveCap);
        return countSql.build();
    }

    /**
     * Build a capped count over multiple UNION ALL arms. Each arm receives the
     * same row cap as the single-table probe; the derived table then
     * applies the cap across the combined arm result.
     */
    public static LookupRaw.BoundSql buildUnionCountSql(String baseTable, LookupRaw.BoundSql[] armWheres,
                                                             int capLimit, TablePrefix prefix, DatabaseType type) {
        return buildUnionCountSql(baseTable, armWheres, capLimit, null, prefix, type);
    }

    /** Build a capped UNION ALL count that excludes rows at or after the page cursor. */
    public static LookupRaw.BoundSql buildUnionCountSql(String baseTable, LookupRaw.BoundSql[] armWheres,
                                                             int capLimit, PageCursor cursor, TablePrefix prefix, DatabaseType type) {
        String table = prefix.table(baseTable);
        int effectiveCap = Math.max(1, capLimit);
        LookupRaw.SqlBuilder countSql = new LookupRaw.SqlBuilder();
        countSql.append("SELECT COUNT(*) AS count FROM (SELECT 1 FROM (");
        for (int i = 0; i < armWheres.length; i++) {
            if (i > 0) {
                countSql.append(" UNION ALL ");
            }
            // Each arm is capped by itself, so no arm scans past the cap. With three arms and cap
            // 10001 the union yields at most 30003 rows, and the outer LIMIT cuts that to 10001.
            // Parameters bind in text order: arm WHERE, cursor, arm cap, per arm, then the outer
            // cap.
            countSql.append("(SELECT 1 FROM ").append(table).append(" WHERE ").append(armWheres[i]);
            if (cursor != null) {
                countSql.append(" AND ");
                appendInspectorCursorPredicate(countSql, cursor, type);
            }
            countSql.append(" LIMIT ?)").addInt(effectiveCap);
        }
        countSql.append(") AS arms LIMIT ?) AS capped")
                .addInt(effectiveCap);
        return countSql.build();
    }

    /**
     * Build a paginated single-table query plus a count statement. The
     * fetch is LIMIT {@code limit + 1} OFFSET offset: one extra row is
     * requested so callers can detect "has more pages" without
     * running a separate count. The count statement is built with
     * {@link #buildCountSql}.
     *
     * @param baseTable                 Bare base table name.
     * @param index                     MySQL force-index hint (ignored
     *                                  on PostgreSQL).
     * @param where                     WHERE clause (without "WHERE").
     * @param columns                   Column list for the SELECT, e.g.
     *                                  "x, y, z, time, user, action".
     * @param order                     Full ORDER BY clause ("time DESC,
     *                                  rowid DESC"). Usually {@link
     *                                  #descendingEventOrder(DatabaseType)}
     *                                  (ConfigHandler setting on MySQL, time
     *                                  DESC, rowid DESC on PostgreSQL) but may
     *                                  be any consistent ORDER.
     * @param includeRollbackStateJoin  Whether to resolve the effective
     *                                  rollback bit via a LEFT JOIN on the
     *                                  shared {@code rollback_state} side
     *                                  table on PostgreSQL, exposed as
     *                                  {@code effective_rolled_back}. When
     *                                  false, the {@code rolled_back} column
     *                                  is read directly.
     * @param resolveItemMeta           Whether to expose a normalized
     *                                  {@code metadata} column by joining the
     *                                  deduplicated {@code item_meta_map}
     *                                  side table on PostgreSQL. When true,
     *                                  rows must include a {@code meta_id} and
     *                                  inline {@code raw_metadata} column.
     *                                  {@code metadata} is COALESCEd with the
     *                                  inline value.
     * @param page                      1-based page number (clamped to 1).
     * @param limit                     Rows per page (clamped to 1..50).
     * @param prefix                    Table prefix for this request.
     * @param type                      Database dialect for the request.
     * @return {@link PreparedPage} holding the prepared-ready
     *         {@link LookupRaw.BoundSql}s plus a couple of helper fields.
     */
    public static PreparedPage buildPage(String baseTable, String index, LookupRaw.BoundSql where,
                                                   String columns, String order,
                                                   boolean includeRollbackStateJoin, boolean resolveItemMeta,
                                                   int page, int limit,
                                                   TablePrefix prefix, DatabaseType type) {
        return buildPage(baseTable, index, where, columns, order,
                includeRollbackStateJoin, resolveItemMeta, page, limit, -1,
                prefix, type);
    }

    public static PreparedPage buildPage(String baseTable, String index, LookupRaw.BoundSql where,
                                                   String columns, String order,
                                                   boolean includeRollbackStateJoin, boolean resolveItemMeta,
                                                   int page, int limit, int maxFetchRows,
                                                   TablePrefix prefix, DatabaseType type) {
        int safePage = clampPage(page);
        int safeLimit = clampLimit(limit);
        // Long arithmetic keeps large page numbers from overflowing int. For example, page 3 with
        // limit 50 gives end 150, offset 100 and a fetch of 51.
        long end = (long) safePage * safeLimit;
        long offset = end - safeLimit;
        // A positive maxFetchRows can lower the fetch below limit + 1. The extra row that signals
        // another page may then be absent.
        int fetchLimit = maxFetchRows > 0 ? Math.min(safeLimit + 1, maxFetchRows) : (safeLimit + 1);

        boolean isPg = type != null && type.isPostgreSQL();
        String table = prefix.table(baseTable);
        String hint = (!isPg && index != null) ? index : "";

        String effectiveOrder = normalizeOrder(order, type);
        LookupRaw.SqlBuilder innerSql = new LookupRaw.SqlBuilder();
        innerSql.append("SELECT ").append(columns)
                .append(" FROM ").append(table).append(' ').append(hint)
                .append("WHERE ").append(where)
                .append(" ORDER BY ").append(effectiveOrder)
                .append(" LIMIT ? OFFSET ?")
                .addInt(fetchLimit)
                .addLong(offset);
        LookupRaw.BoundSql boundPage = innerSql.build();
        WrappedQuery wrapped = wrapPgDeferredJoins(boundPage, baseTable, effectiveOrder,
                includeRollbackStateJoin, resolveItemMeta, prefix, type);
        // The count uses the same WHERE clause with the 10001 cap and no cursor.
        LookupRaw.BoundSql countQuery = buildCountSql(baseTable, index, where, prefix, type);

        return new PreparedPage(wrapped.query, countQuery, safePage, safeLimit, offset, end,
                wrapped.wrappedRollbackState, isPg);
    }

    /**
     * Build a paginated UNION ALL query over multiple arms of the same table
     * with identical row shapes. Each arm is parenthesized so it can use its
     * own ORDER BY + LIMIT. The outer query applies ORDER BY + LIMIT + OFFSET
     * over the alias {@code u}.
     *
     * @param baseTable                 Bare base table name.
     * @param armWheres                 One WHERE clause (without "WHERE")
     *                                  per UNION arm. All arms must have
     *                                  the same shape and produce the
     *                                  same {@code columns}.
     * @param columns                   Bare column list (no table alias
     *                                  needed; columns must be unique
     *                                  in the SELECT list).
     * @param order                     Full ORDER BY clause applied per-arm
     *                                  and outer.
     * @param includeRollbackStateJoin  Whether to resolve {@code rolled_back}
     *                                  via the shared side table on
     *                                  PostgreSQL.
     * @param resolveItemMeta           Whether to expose normalized
     *                                  {@code metadata} via the shared
     *                                  {@code item_meta_map} table on
     *                                  PostgreSQL.
     * @param page                      1-based page number.
     * @param limit                     Rows per page.
     * @param prefix                    Table prefix for this request.
     * @param type                      Database dialect for the request.
     * @return {@link PreparedPage} for the union query + count.
     */
    public static PreparedPage buildUnionPage(String baseTable, LookupRaw.BoundSql[] armWheres,
                                                        String columns, String order,
                                                        boolean includeRollbackStateJoin, boolean resolveItemMeta,
                                                        int page, int limit,
                                                        TablePrefix prefix, DatabaseType type) {
        int safePage = clampPage(page);
        int safeLimit = clampLimit(limit);
        long end = (long) safePage * safeLimit;
        long offset = end - safeLimit;

        boolean isPg = type != null && type.isPostgreSQL();
        String table = prefix.table(baseTable);

        String effectiveOrder = normalizeOrder(order, type);
        // The outer OFFSET is applied after the arms are merged, and every row of the page may
        // come from one arm. Each arm therefore returns offset + limit + 1 rows. For example, page
        // 3 with limit 50 gives 151 per arm.
        long armLimit = offset + safeLimit + 1L;
        LookupRaw.SqlBuilder unionSql = new LookupRaw.SqlBuilder();
        unionSql.append("SELECT * FROM (");
        for (int i = 0; i < armWheres.length; i++) {
            if (i > 0) {
                unionSql.append(" UNION ALL ");
            }
            unionSql.append("(SELECT ").append(columns)
                    .append(" FROM ").append(table)
                    .append(" WHERE ").append(armWheres[i])
                    .append(" ORDER BY ").append(effectiveOrder)
                    .append(" LIMIT ?)").addLong(armLimit);
        }
        // Outside the arms the order names id instead of rowid, so the column list must expose id.
        // Every "rowid" substring in the order is replaced.
        unionSql.append(") AS u ORDER BY ").append(effectiveOrder.replace("rowid", "id"))
                .append(" LIMIT ? OFFSET ?")
                .addInt(safeLimit + 1)
                .addLong(offset);
        WrappedQuery wrapped = wrapPgDeferredJoins(unionSql.build(), baseTable, effectiveOrder,
                includeRollbackStateJoin, resolveItemMeta, prefix, type);
        // The union count ignores the page and uses the fixed 10001 cap.
        LookupRaw.BoundSql countQuery = buildUnionCountSql(baseTable, armWheres, 10001, prefix, type);

        return new PreparedPage(wrapped.query, countQuery, safePage, safeLimit, offset, end, wrapped.wrappedRollbackState, isPg);
    }

    /**
     * On PostgreSQL, wrap the page query in an outer SELECT that joins the
     * item metadata and rollback state side tables as requested.
     */
    private static WrappedQuery wrapPgDeferredJoins(LookupRaw.BoundSql boundPage, String baseTable,
                                             String effectiveOrder, boolean includeRollbackStateJoin,
                                             boolean resolveItemMeta, TablePrefix prefix,
                                             DatabaseType type) {
        boolean isPg = type != null && type.isPostgreSQL();
        if (!isPg) {
            return new WrappedQuery(boundPage, false);
        }
        // A tableId of -1 means no rollback-state join. The join is only added when requested and
        // LookupRaw.useRollbackStateTable allows it for the type.
        short tableId = includeRollbackStateJoin && LookupRaw.useRollbackStateTable(type) ? LookupRaw.rollbackStateTableId(baseTable) : (short) -1;
        boolean joinMeta = resolveItemMeta;
        boolean joinRollback = tableId >= 0;
        if (!joinMeta && !joinRollback) {
            return new WrappedQuery(boundPage, false);
        }

        LookupRaw.SqlBuilder wrapped = new LookupRaw.SqlBuilder();
        wrapped.append("SELECT q.*");
        if (joinMeta) {
            // The LEFT JOIN yields null when no map row matches, so the inline raw_metadata is
            // used instead.
            wrapped.append(", COALESCE(m.data, q.raw_metadata) AS metadata");
        }
        if (joinRollback) {
            // Events with no side-table row read as not rolled back (0).
            wrapped.append(", COALESCE(rs.rolled_back, 0) AS effective_rolled_back");
        }
        wrapped.append(" FROM (").append(boundPage).append(") AS q");
        if (joinMeta) {
            wrapped.append(" LEFT JOIN ").append(prefix.table("item_meta_map")).append(" m ON m.id = q.meta_id");
        }
        if (joinRollback) {
            // The table_id parameter follows the inner query's parameters because its placeholder
            // comes after the inner SQL text.
            wrapped.append(" LEFT JOIN ").append(prefix.table("rollback_state")).append(" rs ON rs.table_id = ? AND rs.event_rowid = q.id")
                    .addShort(tableId);
        }
        // The outer SELECT reapplies the order because SQL does not guarantee that join output
        // keeps the inner order.
        wrapped.append(" ORDER BY ").append(qualifyOuterOrder(effectiveOrder));
        return new WrappedQuery(wrapped.build(), joinRollback);
    }

    record SlicePage<T>(List<T> rows, boolean hasMore) {
    }

    @FunctionalInterface
    interface DisjointSliceFetcher<T> {
        SlicePage<T> fetch(long minTime, long maxTimeExclusive, int limit) throws SQLException;
    }

    /**
     * Fetch page 1 from time-disjoint stepped slices, newest first. Stops as
     * soon as a slice reports more rows; otherwise fetches the remaining rows
     * from the oldest tail, or probes it for one more row when the page is full.
     */
    static <T> SlicePage<T> fetchDisjointPageOne(long anchorTime, long minTimeFloor, int safeLimit,
            DisjointSliceFetcher<T> fetcher) throws SQLException {
        // The slices are walked newest first. An upper bound of 0 marks the first, open-ended
        // slice, and each later slice ends where the previous one began.
        long[] starts = Lookup.steppedProbeStarts(anchorTime, minTimeFloor, false);
        List<T> collected = new ArrayList<>(safeLimit);
        long upperExclusive = 0L;
        for (long sliceStart : starts) {
            int remaining = safeLimit - collected.size();
            // The page is full, so the loop stops; whether more rows exist is settled after the
            // loop.
            if (remaining == 0) {
                break;
            }
            SlicePage<T> slice = fetcher.fetch(sliceStart, upperExclusive, remaining);
            if (slice != null && slice.rows != null && !slice.rows.isEmpty()) {
                collected.addAll(slice.rows);
            }
            // hasMore from a slice means it had more rows than were still needed. The page is
            // therefore full and more rows exist, so no older slice is read.
            if (slice != null && slice.hasMore) {
                return new SlicePage<>(collected, true);
            }
            // Slices stay disjoint (end exclusive at the prior start), so no row is fetched twice.
            upperExclusive = sliceStart;
        }

        int remaining = safeLimit - collected.size();
        if (remaining <= 0) {
            // The slices filled the page exactly. A one-row probe of the older tail [minTimeFloor,
            // upperExclusive) decides hasMore.
            SlicePage<T> probeMore = fetcher.fetch(minTimeFloor, upperExclusive, 1);
            boolean hasMore = probeMore != null
                    && (probeMore.hasMore || (probeMore.rows != null && !probeMore.rows.isEmpty()));
            return new SlicePage<>(collected, hasMore);
        }

        // The tail covers everything from the floor up to the oldest slice start fetched so far.
        SlicePage<T> tail = fetcher.fetch(minTimeFloor, upperExclusive, remaining);
        if (tail != null && tail.rows != null && !tail.rows.isEmpty()) {
            collected.addAll(tail.rows);
        }
        return new SlicePage<>(collected, tail != null && tail.hasMore);
    }

    // ----------------------------------------------------------------
    // Overloads using the current table prefix and database type
    // ----------------------------------------------------------------

    /**
     * Convenience overload without item metadata resolution or a fetch-row
     * limit.
     */
    static PreparedPage preparePage(String baseTable, String index, LookupRaw.BoundSql where,
                                             String columns, String order,
                                             boolean includeRollbackStateJoin, int page, int limit) {
        return preparePage(baseTable, index, where, columns, order,
                includeRollbackStateJoin, false, -1, page, limit);
    }

    static PreparedPage preparePage(String baseTable, String index, LookupRaw.BoundSql where,
                                             String columns, String order,
                                             boolean includeRollbackStateJoin, boolean resolveItemMeta,
                                             int page, int limit) {
        return preparePage(baseTable, index, where, columns, order,
                includeRollbackStateJoin, resolveItemMeta, -1, page, limit);
    }

    static PreparedPage preparePage(String baseTable, String index, LookupRaw.BoundSql where,
                                             String columns, String order,
                                             boolean includeRollbackStateJoin, boolean resolveItemMeta,
                                             int maxFetchRows, int page, int limit) {
        // Use the current table prefix and the configured database type, defaulting to MySQL.
        TablePrefix prefix = TablePrefix.current();
        // A null configured database type falls back to MySQL.
        DatabaseType type = ConfigHandler.databaseType != null ? ConfigHandler.databaseType : DatabaseType.MYSQL;
        return buildPage(baseTable, index, where, columns, order, includeRollbackStateJoin,
                resolveItemMeta, page, limit, maxFetchRows, prefix, type);
    }

    // ----------------------------------------------------------------
    // Inspector execution-flow helpers
    // ----------------------------------------------------------------

    /**
     * Resolve the total row count of a prepared inspector page using its
     * capped count query, without caching or stepped slicing.
     */
    public static long resolveTotalCount(Statement statement, PreparedPage pageQuery,
                                                    int rowsRead, boolean hasMore) throws SQLException {
        // The builder ignores the slice bounds and always returns the page's own count query.
        // Slicing is off and no cache identity is given, so nothing is cached.
        CountResolution resolution = resolveTotalCount(statement, pageQuery, rowsRead, hasMore, null, null,
                System.currentTimeMillis() / 1000L, 0L, false, (minTime, maxTimeExclusive, capLimit) -> pageQuery.countQuery);
        return resolution.count();
    }

    /**
     * Resolve a prepared inspector page's total count, building each slice's
     * count query without a page cursor.
     */
    public static CountResolution resolveTotalCount(Statement statement, PreparedPage pageQuery,
                                                    int rowsRead, boolean hasMore, String cacheIdentity,
                                                    String targetKey, long anchorSeconds, long existingMinTime,
                                                    boolean allowSteppedSlicing, CountSliceQueryBuilder sliceQueryBuilder) throws SQLException {
        return resolveTotalCount(statement, pageQuery, rowsRead, hasMore, cacheIdentity, targetKey,
                anchorSeconds, existingMinTime, allowSteppedSlicing, null,
                sliceQueryBuilder == null ? null : ((minTime, maxTimeExclusive, capLimit, cursor) ->
                        sliceQueryBuilder.build(minTime, maxTimeExclusive, capLimit)));
    }

    /**
     * Resolve a prepared inspector page's total count by running each slice's
     * count query on the statement's connection, with a 2000 ms budget and a
     * 15 second default query timeout. Without a slice builder, the page's
     * own count query is used.
     */
    public static CountResolution resolveTotalCount(Statement statement, PreparedPage pageQuery,
                                                    int rowsRead, boolean hasMore, String cacheIdentity,
                                                    String targetKey, long anchorSeconds, long existingMinTime,
                                                    boolean allowSteppedSlicing, PageCursor lastRowCursor,
                                                    CursorCountSliceQueryBuilder sliceQueryBuilder) throws SQLException {
        return resolveTotalCountWithCursorExecutor(pageQuery, rowsRead, hasMore, cacheIdentity,
                targetKey, anchorSeconds, existingMinTime, allowSteppedSlicing, QueryGuard.PAGINATION_COUNT_DEADLINE_MILLIS, lastRowCursor,
                (slice, cursor, remainingCap, timeoutSeconds) -> {
                    LookupRaw.BoundSql countSql = sliceQueryBuilder != null
                            ? sliceQueryBuilder.build(slice.startTime(), slice.endTime(), remainingCap, cursor)
                            : pageQuery.countQuery;
                    // A timeout of zero or less becomes 15 seconds.
                    int effectiveTimeout = timeoutSeconds > 0 ? timeoutSeconds : QueryGuard.DEFAULT_QUERY_TIMEOUT_SECONDS;
                    // Resources close in reverse order, so the QueryGuard permit is released only
                    // after the result set and statement are closed.
                    try (QueryGuard.Permit ignored = QueryGuard.acquire();
                         PreparedStatement countStmt = countSql.prepare(statement.getConnection(), effectiveTimeout);
                         ResultSet results = countStmt.executeQuery()) {
                        // An empty result counts as zero rows.
                        return results.next() ? results.getLong("count") : 0L;
                    }
                });
    }

    /** Resolve a prepared page with a caller-provided bounded slice executor. */
    public static CountResolution resolveTotalCountWithExecutor(PreparedPage pageQuery, int rowsRead,
                                                                boolean hasMore, String cacheIdentity,
                                                                String targetKey, long anchorSeconds,
                                                                long existingMinTime, boolean allowSteppedSlicing,
                                                                long deadlineMillis,
                                                                Lookup.SliceCountExecutor executor) throws SQLException {
        return resolveTotalCountWithCursorExecutor(pageQuery, rowsRead, hasMore, cacheIdentity,
                targetKey, anchorSeconds, existingMinTime, allowSteppedSlicing, deadlineMillis, null,
                (slice, cursor, remainingCap, timeoutSeconds) -> executor.countSlice(slice, remainingCap, timeoutSeconds));
    }

    public static CountResolution resolveTotalCountWithCursorExecutor(PreparedPage pageQuery, int rowsRead,
                                                                     boolean hasMore, String cacheIdentity,
                                                                     String targetKey, long anchorSeconds,
                                                                     long existingMinTime,
                                                                     boolean allowSteppedSlicing, long deadlineMillis,
                                                                     PageCursor lastRowCursor,
                                                                     CursorSliceCountExecutor executor) throws SQLException {
        // The count is exact when nothing follows this page and the page either returned rows or
        // is page 1. For example, page 3 with limit 50 and 20 rows read gives 120. An empty page 1
        // yields an exact 0 and drops any cached count.
        if (!hasMore && (rowsRead > 0 || pageQuery.page == 1)) {
            long exact = pageQuery.offset + rowsRead;
            CountResolution resolution = new CountResolution(exact, false);
            if (exact > 0L) {
                putCachedCount(cacheIdentity, targetKey, resolution);
            } else {
                clearCountCache(cacheIdentity);
            }
            return resolution;
        }

        // This branch handles a page past the end: no rows read, page greater than 1. A cached
        // count is reused only if it is positive and no larger than the offset, which agrees with
        // the page being empty. Otherwise only existence is checked, giving (1, lower bound) if
        // any row exists or an exact 0.
        if (!hasMore) {
            CountResolution cached = getCachedCount(cacheIdentity, targetKey);
            if (cached != null && cached.count() > 0L && cached.count() <= pageQuery.offset) {
                return cached;
            }
            List<Lookup.TimeSlice> slices = pageQuery.postgres && allowSteppedSlicing
                    ? Lookup.steppedCountSlices(existingMinTime, 0L, anchorSeconds, false)
                    : List.of(new Lookup.TimeSlice(existingMinTime, 0L));
            // A deadline of 0 means no time budget; only PostgreSQL gets one.
            long existenceDeadline = pageQuery.postgres ? deadlineMillis : 0L;
            return checkExistenceInSlices(slices, existenceDeadline,
                    (slice, remainingCap, timeoutSeconds) -> executor.countSlice(slice, null, remainingCap, timeoutSeconds),
                    pageQuery.postgres);
        }

        // pageFloor is one past the rows shown, because hasMore proves at least one further row
        // exists. For example, page 2 with limit 50 and 50 rows read gives pageEndRows 100 and
        // floor 101.
        long pageEndRows = pageQuery.offset + rowsRead;
        long pageFloor = pageEndRows + 1L;
        if (pageQuery.page > 1) {
            CountResolution cached = getCachedCount(cacheIdentity, targetKey);
            if (cached != null) {
                // An exact cached count that still covers the floor is returned unchanged.
                if (!cached.lowerBound() && cached.count() >= pageFloor) {
                    return cached;
                }
                if (cached.lowerBound()) {
                    // This continuation runs only when all of these hold: PostgreSQL, a known
                    // last-row cursor, a cached lower bound of at least 10000, a page at or past
                    // that bound, and fewer than 50000 rows shown so far. Only rows older than the
                    // cursor are counted, capped at min(10000, 50000 - pageEndRows). For example,
                    // 12000 rows shown gives a cap of 10000, and 45000 gives a cap of 5000.
                    if (pageQuery.postgres && lastRowCursor != null && cached.count() >= 10_000L
                            && pageEndRows >= cached.count() && pageEndRows < 50_000L) {
                        int remainingCap = (int) Math.min(10_000L, 50_000L - pageEndRows);
                        List<Lookup.TimeSlice> continuationSlices = allowSteppedSlicing
                                ? Lookup.steppedCountSlices(existingMinTime, 0L, lastRowCursor.time(), false)
                                : List.of(new Lookup.TimeSlice(existingMinTime, 0L));
                        Lookup.CountResult older = Lookup.executeSteppedCount(continuationSlices, remainingCap, deadlineMillis,
                                (slice, sliceRemainingCap, timeoutSeconds) -> {
                                    // Only the open-ended newest slice (endTime 0) can hold rows
                                    // at or after the cursor, so the cursor predicate is applied
                                    // to that slice alone.
                                    PageCursor sliceCursor = slice.endTime() == 0L ? lastRowCursor : null;
                                    return executor.countSlice(slice, sliceCursor, sliceRemainingCap, timeoutSeconds);
                                }, true);
                        CountResolution expanded;
                        // The count is exact only if the older count finished within its cap. The
                        // total is then the rows shown so far plus the older rows.
                        if (!older.lowerBound() && older.rows() <= remainingCap) {
                            expanded = new CountResolution(pageEndRows + Math.max(0L, older.rows()), false);
                        } else {
                            // Otherwise the lower bound grows by at most remainingCap. It never
                            // falls below pageFloor or the previously cached bound.
                            long advance = Math.min(Math.max(0L, older.rows()), remainingCap);
                            expanded = new CountResolution(Math.max(pageFloor,
                                    Math.max(cached.count(), pageEndRows + advance)), true);
                        }
                        putCachedCount(cacheIdentity, targetKey, expanded);
                        return expanded;
                    }
                    // Without a continuation, a cached lower bound is reused, raised to at least
                    // pageFloor.
                    return new CountResolution(Math.max(pageFloor, cached.count()), true);
                }
            }
        }

        List<Lookup.TimeSlice> slices = pageQuery.postgres && allowSteppedSlicing
                ? Lookup.steppedCountSlices(existingMinTime, 0L, anchorSeconds, false)
                : List.of(new Lookup.TimeSlice(existingMinTime, 0L));
        long effectiveDeadline = pageQuery.postgres ? deadlineMillis : 0L;
        // The full count is capped at 10000 rows; it is sliced by time and deadline-bounded only
        // on PostgreSQL.
        Lookup.CountResult counted = Lookup.executeSteppedCount(slices, 10000, effectiveDeadline,
                (slice, remainingCap, timeoutSeconds) -> executor.countSlice(slice, null, remainingCap, timeoutSeconds),
                pageQuery.postgres);
        final CountResolution resolution;
        // An exact count below pageFloor contradicts hasMore, so the floor is reported as a lower
        // bound instead.
        if (!counted.lowerBound() && counted.rows() <= 10000L) {
            if (counted.rows() >= pageFloor) {
                resolution = new CountResolution(counted.rows(), false);
            } else {
                resolution = new CountResolution(pageFloor, true);
            }
        } else {
            // A capped or timed-out count is clamped to 10000 and never drops below pageFloor.
            resolution = new CountResolution(Math.max(pageFloor, Math.min(counted.rows(), 10000L)), true);
        }
        // Lower-bound results are cached too, so later pages can take the cached branches above.
        putCachedCount(cacheIdentity, targetKey, resolution);
        return resolution;
    }

    private static CountResolution checkExistenceInSlices(List<Lookup.TimeSlice> slices, long deadlineMillis,
                                                          Lookup.SliceCountExecutor executor, boolean bestEffort)
            throws SQLException {
        // The deadline is converted to nanoTime. The per-query timeout ceiling rounds milliseconds
        // up to whole seconds, for example 2000 ms gives 2 s and 2001 ms gives 3 s.
        long deadlineNanos = deadlineMillis > 0L
                ? System.nanoTime() + deadlineMillis * 1_000_000L
                : 0L;
        int maxTimeoutSeconds = deadlineMillis > 0L
                ? (int) Math.max(1L, (deadlineMillis + 999L) / 1000L)
                : -1;
        for (int i = 0; i < slices.size(); i++) {
            int timeoutSeconds = -1;
            if (deadlineNanos > 0L) {
                long remainingMs = (deadlineNanos - System.nanoTime()) / 1_000_000L;
                // The budget is spent, or less than 50 ms remain after the first slice. The answer
                // is then reported as "at least one row" rather than overrunning. The first slice
                // always runs if any time remains.
                if (remainingMs <= 0L || (i > 0 && remainingMs < 50L)) {
                    return new CountResolution(1L, true);
                }
                // Remaining milliseconds are rounded up to seconds and kept between 1 and the
                // ceiling. For example, 1200 ms left gives a 2 s timeout.
                timeoutSeconds = (int) Math.max(1L, Math.min(maxTimeoutSeconds, (remainingMs + 999L) / 1000L));
            }
            try {
                // A cap of 1 is enough because only existence matters here.
                if (executor.countSlice(slices.get(i), 1, timeoutSeconds) <= 0L) {
                    continue;
                }
                return new CountResolution(1L, true);
            } catch (QueryGuard.QueryBusyException busy) {
                // In best-effort mode a busy guard or a failed query is treated as "rows may
                // exist" (1, lower bound) rather than thrown. Timeouts are not reported as
                // database failures.
                if (bestEffort) {
                    return new CountResolution(1L, true);
                }
                throw busy;
            } catch (SQLException sqlEx) {
                if (bestEffort) {
                    if (!QueryGuard.isTimeoutException(sqlEx)) {
                        Database.reportDatabaseFailure(sqlEx);
                    }
                    return new CountResolution(1L, true);
                }
                throw sqlEx;
            }
        }
        // Every slice returned no rows, so the result is an exact zero.
        return new CountResolution(0L, false);
    }

    private static String qualifyOuterOrder(String order) {
        // This is plain substring replacement, so every "rowid" and "time" in the clause is
        // rewritten. rowid is replaced first; "q.id" contains no "time", so nothing is prefixed
        // twice.
        return order.replace("rowid", "q.id").replace("time", "q.time");
    }

    static int readRolledBack(ResultSet results, PreparedPage pageQuery) throws SQLException {
        // The joined column exists only when the PostgreSQL wrapper added the rollback-state join.
        return pageQuery.wrappedRollbackState ? results.getInt("effective_rolled_back") : results.getInt("rolled_back");
    }

    // ----------------------------------------------------------------
    // Result holder
    // ----------------------------------------------------------------

    /**
     * Page query, possibly wrapped with PostgreSQL side-table joins, and
     * whether the rollback state is read from the joined column.
     */
    private static final class WrappedQuery {
        private final LookupRaw.BoundSql query;
        private final boolean wrappedRollbackState;

        private WrappedQuery(LookupRaw.BoundSql query, boolean wrappedRollbackState) {
            this.query = query;
            this.wrappedRollbackState = wrappedRollbackState;
        }
    }

    /**
     * Bundle of bound query + count SQL plus the pagination math so
     * callers can emit the correct header and footer.
     */
    public static final class PreparedPage {

        /** Full paginated SELECT (already bound). */
        public final LookupRaw.BoundSql query;

        /** Matching capped count statement (already bound). */
        public final LookupRaw.BoundSql countQuery;

        /** 1-based page number, clamped to at least 1. */
        public final int page;

        /** Rows per page, clamped to 1..50. */
        public final int limit;

        /** {@code (page - 1) * limit} OFFSET clause value. */
        public final long offset;

        /** {@code page * limit}. */
        public final long end;

        /**
         * This is true only when the query selects effective_rolled_back; it is read through
         * readRolledBack.
         */
        public final boolean wrappedRollbackState;

        /**
         * This flag enables stepped time slicing and deadlines during count resolution.
         */
        public final boolean postgres;

        private PreparedPage(LookupRaw.BoundSql query, LookupRaw.BoundSql countQuery,
                             int page, int limit, long offset, long end, boolean wrappedRollbackState, boolean postgres) {
            this.query = query;
            this.countQuery = countQuery;
            this.page = page;
            this.limit = limit;
            this.offset = offset;
            this.end = end;
            this.wrappedRollbackState = wrappedRollbackState;
            this.postgres = postgres;
        }
    }
}
