package top.privilor.hyperprotect.database.postgres;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.coreprotect.config.ConfigHandler;
import net.coreprotect.database.Database;
import net.coreprotect.database.DatabaseType;
import net.coreprotect.database.PurgeFilter;
import net.coreprotect.database.TablePrefix;

/**
 * Utility helpers for executing online purge operations.
 */
public final class PostgresPurgeExecutor {

    private static final Logger LOGGER = Logger.getLogger("HyperProtect");

    public static final int DEFAULT_DELETE_BATCH_SIZE = 10_000;
    /** Mutable heap tables used by the VACUUM ANALYZE sweep. */
    public static final List<String> MUTABLE_HEAP_TABLES = List.of("rollback_state", "entity_spawn", "entity", "skull");
    /** Optional dictionary/dedup GC tables, vacuumed only when explicitly requested. */
    public static final List<String> DEDUP_GC_TABLES = List.of("item_meta_map", "skull_profile_map");
    /**
     * The quotes around each number are optional and negative values are allowed. Both groups must
     * fit in a long.
     */
    private static final Pattern RANGE_BOUND_PATTERN = Pattern.compile(
            "FOR\\s+VALUES\\s+FROM\\s+\\(\\s*'?(-?\\d+)'?\\s*\\)\\s+TO\\s+\\(\\s*'?(-?\\d+)'?\\s*\\)",
            Pattern.CASE_INSENSITIVE);
    /**
     * The identifier must be a letter or underscore followed by letters, digits or underscores, so
     * it needs no quoting.
     */
    private static final Pattern SAFE_PG_IDENTIFIER = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9_]*$");

    /** lock_timeout applied to purge lock acquisitions. */
    private static final String PURGE_LOCK_TIMEOUT = "2s";
    /** Number of retries (after the initial attempt) when a lock_timeout surfaces 55P03. */
    private static final int MAX_LOCK_RETRIES = 3;

    public record PartitionRange(String partitionName, long fromInclusive, long toExclusive) {
    }

    public record TimescaleChunk(String chunkSchema, String chunkName, long fromInclusive, long toExclusive,
                                 boolean compressed) {
    }

    /**
     * Protected slices are counted apart from dropped ones, so a dropped count of 0 together with
     * protected slices means all candidate slices were kept.
     */
    public record PurgeSummary(long chunksOrPartitionsDropped, long rowsDeleted, long rollbackStateRowsDeleted,
                               long protectedSlicesWithTargetedDelete) {
    }

    /** Cached entity_spawn liveness used to skip expensive active-ref probes for inactive references. */
    record ActiveEntitySpawnPresence(boolean hasAnyActive, boolean hasActiveBlockRef, boolean hasActiveKillRef) {
        /**
         * ALL is the cautious default: every reference arm is probed.
         */
        static final ActiveEntitySpawnPresence ALL = new ActiveEntitySpawnPresence(true, true, true);
        static final ActiveEntitySpawnPresence NONE = new ActiveEntitySpawnPresence(false, false, false);
    }

    @FunctionalInterface
    public interface CancellationCheck {
        void check() throws InterruptedException;
    }

    /**
     * The constructor throws so that even reflective instantiation fails.
     */
    private PostgresPurgeExecutor() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * True when the filter is a cutoff-only purge (no start time, positive end time) that also purges
     * entities by time, which is what the online partition/chunk drop path requires.
     */
    public static boolean canRunOnline(PurgeFilter filter) {
        // startTime <= 0 means there is no lower bound, which the drop path needs because it
        // removes everything below the cutoff.
        return filter != null && filter.purgesEntitiesByTime()
                && filter.startTime() <= 0L && filter.endTime() > 0L;
    }

    public static PurgeSummary executeOnlinePurge(Connection connection, DatabaseType databaseType,
                                                  String prefix, PurgeFilter filter,
                                                  CancellationCheck cancellationCheck)
            throws SQLException, InterruptedException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(databaseType, "databaseType");
        Objects.requireNonNull(filter, "filter");
        if (!databaseType.isPostgreSQL()) {
            throw new IllegalArgumentException("PostgresPurgeExecutor requires PostgreSQL or TimescaleDB");
        }
        final String p = PostgresSchema.validatePrefix(prefix);
        if (!canRunOnline(filter)) {
            throw new IllegalArgumentException("Partition drops require an unrestricted cutoff purge");
        }
        // Cutoff in the same units as the time column. It is positive by canRunOnline.
        final long cutoff = filter.endTime();

        long droppedSlices = 0L;
        long deletedRows = 0L;
        long protectedSlices = 0L;
        for (String table : PostgresSchema.ALL_EVENT_TABLES) {
            checkCancelled(cancellationCheck);
            String fullTable = p + table;
            String condition = buildEventTableDeleteCondition(filter, table, p, databaseType);
            List<TimescaleChunk> chunks = databaseType.isTimescaleDB()
                    ? findTimescaleChunksBefore(connection, fullTable, cutoff) : List.of();
            if (!chunks.isEmpty()) {
                // Hypertables are handled per chunk. Plain tables, and hypertables with no chunk
                // below the cutoff, fall through to native partitions below.

                List<TimescaleChunk> targetedDeleteChunks = new ArrayList<>();
                for (TimescaleChunk chunk : chunks) {
                    checkCancelled(cancellationCheck);
                    // Only a chunk ending at or before the cutoff can be dropped whole. With
                    // cutoff 1500, [0, 1000) is a drop candidate, [1000, 2000) straddles the
                    // cutoff, and [1500, 2000) is never returned by the query.
                    if (chunk.toExclusive() <= cutoff) {
                        long dropped = dropIfUnreferenced(connection, p, table,
                                quoteIdentifier(chunk.chunkSchema())
                                        + "." + quoteIdentifier(chunk.chunkName()),
                                chunk.fromInclusive(), chunk.toExclusive(),
                                () -> dropTimescaleChunk(connection, fullTable, chunk));
                        // A result of -1 means an active entity_spawn still references the chunk.
                        // The chunk is kept and its rows are trimmed by a targeted DELETE instead.
                        if (dropped < 0) {
                            protectedSlices++;
                            targetedDeleteChunks.add(chunk);
                        } else {
                            droppedSlices += dropped;
                        }
                    } else if (chunk.fromInclusive() < cutoff) {
                        // This chunk straddles the cutoff, so only its part below the cutoff is
                        // deleted.
                        targetedDeleteChunks.add(chunk);
                    }
                }
                for (TimescaleChunk chunk : targetedDeleteChunks) {
                    checkCancelled(cancellationCheck);
                    // A chunk straddling the cutoff or protected from a drop uses an exact DELETE slice.
                    long sliceFrom = Math.max(filter.startTime(), chunk.fromInclusive());
                    // canRunOnline guarantees startTime <= 0, so the slice starts at the chunk
                    // start. For chunk [1000, 2000) with cutoff 1500 the slice is [1000, 1500).
                    long sliceTo = Math.min(cutoff, chunk.toExclusive());
                    if (sliceFrom < sliceTo && condition != null) {
                        String sliceCondition = boundConditionToTimeRange(condition, sliceFrom, sliceTo);
                        // The cheap existence probe skips a compressed chunk with no matching
                        // rows, so no DELETE is issued against it.
                        if (chunk.compressed() && !hasMatchingRows(connection, fullTable, sliceCondition)) {
                            continue;
                        }
                        long chunkDeleted = deleteBatched(connection, fullTable, sliceCondition,
                                sliceFrom, sliceTo, DEFAULT_DELETE_BATCH_SIZE, cancellationCheck,
                                requiresActiveEntitySpawnCheck(table) ? p + "entity_spawn" : null);
                        deletedRows += chunkDeleted;
                        // Recompression runs only when rows were actually removed. A recompression
                        // failure is ignored.
                        if (chunk.compressed() && chunkDeleted > 0L) {
                            recompressTimescaleChunkQuietly(connection, chunk);
                        }
                    }
                }
            } else {
                // Only partitions wholly below the cutoff are dropped. Partitions that straddle
                // the cutoff or are protected are handled by the DELETE below.
                List<PartitionRange> expired = findExpiredNativePartitions(connection, fullTable, cutoff);
                for (PartitionRange part : expired) {
                    checkCancelled(cancellationCheck);
                    long dropped = dropIfUnreferenced(connection, p, table,
                            quoteIdentifier(part.partitionName()),
                            part.fromInclusive(), part.toExclusive(),
                            () -> {
                                detachAndDropPartition(connection, fullTable, part.partitionName());
                                return 1L;
                            });
                    if (dropped < 0) {
                        // A protected slice is counted separately, never as dropped.
                        protectedSlices++;
                    } else {
                        droppedSlices += dropped;
                    }
                }
                // startTime <= 0 here, so the outer bound is just time < cutoff. This removes rows
                // in straddling and protected partitions, and any rows outside parsed partitions.
                if (condition != null) {
                    deletedRows += deleteBatched(connection, fullTable, condition,
                            filter.startTime(), cutoff, DEFAULT_DELETE_BATCH_SIZE, cancellationCheck,
                            requiresActiveEntitySpawnCheck(table) ? p + "entity_spawn" : null);
                }
            }
        }

        // entity and skull rows are removed after the event tables, using the filter's own
        // conditions and rowid batches because these tables have no time column.
        checkCancelled(cancellationCheck);
        String entityCondition = filter.deleteCondition("entity", p, databaseType);
        if (entityCondition != null) {
            deletedRows += deleteBatchedByRowId(connection, p + "entity", entityCondition,
                    DEFAULT_DELETE_BATCH_SIZE, cancellationCheck);
        }
        checkCancelled(cancellationCheck);
        String skullCondition = filter.deleteCondition("skull", p, databaseType);
        if (skullCondition != null) {
            deletedRows += deleteBatchedByRowId(connection, p + "skull", skullCondition,
                    DEFAULT_DELETE_BATCH_SIZE, cancellationCheck);
        }

        checkCancelled(cancellationCheck);
        // Rollback state is cleared last, with the same cutoff, after all event rows are gone.
        long rollbackStateDeleted = PostgresRollbackState.deleteAllBefore(connection, p, cutoff);
        return new PurgeSummary(droppedSlices, deletedRows, rollbackStateDeleted, protectedSlices);
    }

    /**
     * Executes DELETE statements for specific tables using the provided purge filter.
     *
     * @param connection active connection
     * @param prefix fully qualified table prefix
     * @param filter purge filter with cutoff information
     * @param tables list of table names to delete from
     * @param cancellationCheck optional cancellation check
     * @return total number of rows deleted
     */
    public static long executeScopedPurge(Connection connection, String prefix,
                                          PurgeFilter filter, List<String> tables,
                                          CancellationCheck cancellationCheck)
            throws SQLException, InterruptedException {
        return executeScopedPurge(connection, DatabaseType.POSTGRESQL, prefix, filter, tables, cancellationCheck);
    }

    public static long executeScopedPurge(Connection connection, DatabaseType databaseType, String prefix,
                                          PurgeFilter filter, List<String> tables,
                                          CancellationCheck cancellationCheck)
            throws SQLException, InterruptedException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(filter, "filter");
        // A null or non-PostgreSQL type falls back to plain POSTGRESQL, so TimescaleDB-specific
        // conditions are never built for it.
        DatabaseType resolvedType = databaseType != null && databaseType.isPostgreSQL() ? databaseType : DatabaseType.POSTGRESQL;
        final String p = PostgresSchema.validatePrefix(prefix);
        long totalRemoved = 0L;
        for (String table : tables) {
            checkCancelled(cancellationCheck);
            String condition = buildEventTableDeleteCondition(filter, table, p, resolvedType);
            if (condition == null) {
                continue;
            }

            // When kills are removed but entities are not purged by time, also remove entity rows
            // belonging to purged kill events so they are not left behind.
            if (table.equals("block") && filter.removesKills() && !filter.purgesEntitiesByTime()) {
                String entityKillWhere = filter.purgedKillEntityWhereCondition(resolvedType, p);
                totalRemoved += deleteBatchedByRowId(connection, p + "entity", entityKillWhere,
                        DEFAULT_DELETE_BATCH_SIZE, cancellationCheck);
            }

            // Batches in this method never take the entity_spawn lock, unlike the online path.
            if ("entity".equals(table) || "skull".equals(table)) {
                totalRemoved += deleteBatchedByRowId(connection, p + table, condition,
                        DEFAULT_DELETE_BATCH_SIZE, cancellationCheck);
            } else {
                // Event tables (block, container, item, etc.) have time columns for
                // efficient time-bounded deletion. entity and skull lack time columns,
                // so they use rowid-based deletion instead.
                totalRemoved += deleteBatched(connection, p + table, condition,
                        filter.startTime(), filter.endTime(), DEFAULT_DELETE_BATCH_SIZE,
                        cancellationCheck);
            }
            // Orphaned rollback state is removed for the same window after each tracked table.
            if (PostgresRollbackState.isRollbackTrackedTable(table)) {
                checkCancelled(cancellationCheck);
                totalRemoved += PostgresRollbackState.deleteOrphanedInRange(
                        connection, p, table, filter.startTime(), filter.endTime());
            }
        }
        return totalRemoved;
    }

    /**
     * Deletes rows in batches until the supplied predicate is exhausted.
     *
     * @param connection active connection
     * @param fullTable fully qualified table name
     * @param whereClause predicate starting after WHERE
     * @param batchSize batch size (values below 1 are treated as 1)
     * @param cancellationCheck optional cancellation check
     * @return total number of rows removed
     */
    public static long deleteBatched(Connection connection, String fullTable,
                                     String whereClause, int batchSize,
                                     CancellationCheck cancellationCheck)
            throws SQLException, InterruptedException {
        // Zero bounds add no time predicate, so the DELETE scans the whole table.
        return deleteBatched(connection, fullTable, whereClause, 0L, 0L, batchSize, cancellationCheck);
    }

    /**
     * Time-bounded batched delete. Adding {@code timeStartInclusive <= time < timeEndExclusive}
     * to the predicate lets the planner skip chunks/partitions wholly outside the window.
     *
     * @param connection active connection
     * @param fullTable fully qualified table name
     * @param whereClause predicate
     * @param timeStartInclusive inclusive lower bound on {@code time} (use {@code <= 0} for none)
     * @param timeEndExclusive exclusive upper bound on {@code time} (use {@code <= 0} for none)
     * @param batchSize batch size (values below 1 are treated as 1)
     * @return total number of rows removed
     */
    public static long deleteBatched(Connection connection, String fullTable,
                                     String whereClause, long timeStartInclusive, long timeEndExclusive,
                                     int batchSize, CancellationCheck cancellationCheck)
            throws SQLException, InterruptedException {
        return deleteBatched(connection, fullTable, whereClause, timeStartInclusive, timeEndExclusive,
                batchSize, cancellationCheck, null);
    }

    private static long deleteBatched(Connection connection, String fullTable,
                                     String whereClause, long timeStartInclusive, long timeEndExclusive,
                                     int batchSize, CancellationCheck cancellationCheck,
                                     String trackingTable)
            throws SQLException, InterruptedException {
        // A batch size of 0 or less becomes 1, so the loop always makes progress and can end.
        int limit = Math.max(1, batchSize);
        String outerTimeBound = buildOuterTimeBounds(timeStartInclusive, timeEndExclusive);
        // Constant outer time bounds plus an inner key-only selection let the planner prune
        // chunks/partitions outside the window.
        String sql = "DELETE FROM " + fullTable + " WHERE "
                + (outerTimeBound.isEmpty() ? "" : outerTimeBound + " AND ")
                + "(time, rowid) IN (SELECT time, rowid FROM " + fullTable
                + " WHERE " + whereClause + " LIMIT " + limit + ")";
        long total = 0L;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            while (true) {
                checkCancelled(cancellationCheck);
                // With a tracking table, each batch is its own locked unit, so the NOT EXISTS test
                // against entity_spawn and the DELETE see the same frozen entity_spawn. In
                // auto-commit mode each batch commits on its own.
                int affected = trackingTable == null ? ps.executeUpdate() : withReferenceLock(connection,
                        trackingTable, null, ps::executeUpdate);
                total += affected;
                // A short batch means the predicate is exhausted. A batch of exactly limit rows
                // costs one more round. With limit 10,000, 25,000 rows take 10,000 + 10,000 +
                // 5,000 rows, while 20,000 rows take 10,000 + 10,000 + 0.
                if (affected < limit) {
                    break;
                }
            }
        }
        return total;
    }

    /**
     * Renders the time bounds as numeric epoch-second literals rather than bind parameters so the
     * planner can prune by them. Returns an empty string when neither bound is positive.
     */
    static String buildOuterTimeBounds(long timeStartInclusive, long timeEndExclusive) {
        // Zero or negative means no bound. (0, 1500) gives "time < 1500", and (1000, 1500) gives
        // "time >= 1000 AND time < 1500".
        if (timeStartInclusive > 0 && timeEndExclusive > 0) {
            return "time >= " + timeStartInclusive + " AND time < " + timeEndExclusive;
        } else if (timeEndExclusive > 0) {
            return "time < " + timeEndExclusive;
        } else if (timeStartInclusive > 0) {
            return "time >= " + timeStartInclusive;
        }
        return "";
    }

    /**
     * Batch-deletes rows from a table that lacks a time column, using PK-based subselection.
     * Selects matching PK values in a subquery, deletes by PK, repeats until exhausted.
     */
    public static long deleteBatchedByRowId(Connection connection, String fullTable,
                                            String whereClause, int batchSize,
                                            CancellationCheck cancellationCheck) throws SQLException, InterruptedException {
        return deleteBatchedByKey(connection, fullTable, "rowid", whereClause, batchSize, cancellationCheck);
    }

    /**
     * Key-column variant of {@link #deleteBatchedByRowId}. The {@code keyColumn} is interpolated into
     * the SQL and must come from internal purge code, never from user input.
     */
    static long deleteBatchedByKey(Connection connection, String fullTable, String keyColumn,
                                          String whereClause, int batchSize,
                                          CancellationCheck cancellationCheck) throws SQLException, InterruptedException {

        // A batch size of 0 or less becomes 1, so the loop always makes progress.
        int limit = Math.max(1, batchSize);
        // keyColumn appears in the SQL text twice, and the loop stops on a short batch, as in
        // deleteBatched.
        String sql = "DELETE FROM " + fullTable
                + " WHERE " + keyColumn + " IN (SELECT " + keyColumn + " FROM " + fullTable
                + " WHERE " + whereClause + " LIMIT " + limit + ")";

        long total = 0L;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            while (true) {
                checkCancelled(cancellationCheck);
                int affected = ps.executeUpdate();
                total += affected;
                if (affected < limit) {
                    break;
                }
            }
        }
        return total;
    }

    /**
     * Removes entity rows inside the purge window that are referenced neither by a kill block row
     * in the window nor by an active entity_spawn kill reference.
     */
    public static long sweepOrphanedEntities(Connection connection, String prefix, PurgeFilter filter,
            CancellationCheck cancellationCheck) throws SQLException, InterruptedException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(filter, "filter");
        final String p = PostgresSchema.validatePrefix(prefix);
        // The unaliased entityTable name is what the correlated subqueries below refer to, so the
        // DELETE must also use it unaliased.
        final String entityTable = p + "entity";
        // Correlated EXISTS anti-joins instead of NOT IN: a NULL row_id would otherwise make NOT IN
        // return UNKNOWN for every candidate (deleting nothing). The b.time bounds are constants,
        // so block chunks outside the window can be pruned.
        String where = "time < " + filter.endTime() + " AND time >= " + filter.startTime()
                + " AND NOT EXISTS (SELECT 1 FROM " + p + "block b"
                + " WHERE b.time >= " + filter.startTime() + " AND b.time < " + filter.endTime()
                + " AND b.time = " + entityTable + ".time"
                + " AND b.action = 3 AND b.type <> 0 AND b.data = " + entityTable + ".rowid)"
                + " AND NOT EXISTS (SELECT 1 FROM " + p + "entity_spawn es"
                + " WHERE es.removed = 0 AND es.kill_rowid IS NOT NULL"
                + " AND es.kill_rowid = " + entityTable + ".rowid)";
        // The literal time bounds include startTime as given. A start of 0 yields time >= 0.
        return deleteBatchedByRowId(connection, entityTable, where, DEFAULT_DELETE_BATCH_SIZE, cancellationCheck);
    }

    /**
     * Removes {@code skull_profile_map} and {@code item_meta_map} dictionary entries that no
     * surviving event row references, then clears the dictionary caches. Intended to be called while
     * the replication consumer is paused, so the reference scan cannot race a producer inserting a
     * map row before its referencing event row is visible.
     */
    public static long gcOrphanedDedupMaps(Connection connection, String prefix,
            CancellationCheck cancellationCheck) throws SQLException, InterruptedException {
        return gcOrphanedDedupMaps(connection, ConfigHandler.databaseType, prefix, cancellationCheck,
                Database.deduplicationStore()::clearCaches);
    }

    /** Variant with an explicit database type. */
    public static long gcOrphanedDedupMaps(Connection connection, DatabaseType databaseType,
            String prefix, CancellationCheck cancellationCheck) throws SQLException, InterruptedException {
        return gcOrphanedDedupMaps(connection, databaseType, prefix, cancellationCheck,
                Database.deduplicationStore()::clearCaches);
    }

    /** Variant with an explicit cache-clearing callback. */
    static long gcOrphanedDedupMaps(Connection connection, String prefix,
            CancellationCheck cancellationCheck, Runnable clearDictionaryCaches)
            throws SQLException, InterruptedException {
        return gcOrphanedDedupMaps(connection, ConfigHandler.databaseType, prefix,
                cancellationCheck, clearDictionaryCaches);
    }

    static long gcOrphanedDedupMaps(Connection connection, DatabaseType databaseType,
            String prefix, CancellationCheck cancellationCheck, Runnable clearDictionaryCaches)
            throws SQLException, InterruptedException {
        Objects.requireNonNull(connection, "connection");
        final String p = PostgresSchema.validatePrefix(prefix);
        Runnable dictionaryClear = Objects.requireNonNull(clearDictionaryCaches, "clearDictionaryCaches");
        // Rows from the skull_profile_map pass stay counted even when the item pass is skipped,
        // and the finally block clears the caches on every exit path.
        try {
            long removed = 0L;

            checkCancelled(cancellationCheck);
            // Remove skull profiles that no skull row references.
            String skullMapTable = p + "skull_profile_map";
            String skullOrphanWhere = "NOT EXISTS (SELECT 1 FROM " + p + "skull s"
                    + " WHERE s.profile_id = " + skullMapTable + ".id)";
            removed += deleteBatchedByKey(connection, skullMapTable, "id",
                    skullOrphanWhere, DEFAULT_DELETE_BATCH_SIZE, cancellationCheck);

            checkCancelled(cancellationCheck);
            // On TimescaleDB the item_meta_map probes have no time predicate, so with compressed
            // chunks they would scan every compressed chunk of the four referencing tables; skip then.
            if (shouldSkipItemMetaGcForCompressedChunks(connection, databaseType, p)) {
                LOGGER.info("[HyperProtect] Skipping " + p + "item_meta_map orphan GC on TimescaleDB"
                        + " because compressed cold chunks exist (avoids 4 unindexed full-hypertable"
                        + " cold-chunk decompression scans while Consumer is paused).");
                // Returns only the skull_profile_map removals. item_meta_map is left untouched.
                return removed;
            }
            String itemMapTable = p + "item_meta_map";
            String itemOrphanWhere = "NOT EXISTS (SELECT 1 FROM " + p + "block b"
                    + " WHERE b.meta_id = " + itemMapTable + ".id)"
                    + " AND NOT EXISTS (SELECT 1 FROM " + p + "container c"
                    + " WHERE c.meta_id = " + itemMapTable + ".id)"
                    + " AND NOT EXISTS (SELECT 1 FROM " + p + "item i"
                    + " WHERE i.meta_id = " + itemMapTable + ".id)"
                    + " AND NOT EXISTS (SELECT 1 FROM " + p + "entity_container ec"
                    + " WHERE ec.meta_id = " + itemMapTable + ".id)";
            removed += deleteBatchedByKey(connection, itemMapTable, "id",
                    itemOrphanWhere, DEFAULT_DELETE_BATCH_SIZE, cancellationCheck);

            return removed;
        } finally {
            // Keep the lookup cache coherent with both deletes, including when the pass is cancelled,
            // times out, or loses its connection after removing some rows.
            dictionaryClear.run();
        }
    }

    /**
     * Predicts whether compressed-chunk liveness probes for {@code item_meta_map} should be skipped.
     * Probe failures also return true: this opportunistic GC is never allowed to run an unknown plan.
     */
    static boolean shouldSkipItemMetaGcForCompressedChunks(Connection connection,
            DatabaseType databaseType, String prefix) {
        if (databaseType == null || !databaseType.isTimescaleDB()) {
            return false;
        }
        // One matching compressed chunk among the four referencing tables is enough to skip the
        // item_meta_map pass.
        String sql = "SELECT 1 FROM timescaledb_information.chunks"
                + " WHERE hypertable_schema = current_schema()"
                + " AND hypertable_name IN (?, ?, ?, ?)"
                + " AND COALESCE(is_compressed, false) = true LIMIT 1";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            // A statement that cannot be prepared counts as "skip", the same as a probe error.
            if (ps == null) {
                return true;
            }
            // The prefix is lowercased to match the folded hypertable names stored in the catalog.
            String lowerPrefix = prefix.toLowerCase(Locale.ROOT);
            ps.setString(1, lowerPrefix + "block");
            ps.setString(2, lowerPrefix + "container");
            ps.setString(3, lowerPrefix + "item");
            ps.setString(4, lowerPrefix + "entity_container");
            try (ResultSet rs = ps.executeQuery()) {
                return rs != null && rs.next();
            }
        } catch (SQLException e) {
            LOGGER.warning("[HyperProtect] Unable to inspect TimescaleDB chunk compression state"
                    + " before item_meta_map GC (" + e.getMessage() + "); skipping item_meta_map GC to protect availability.");
            return true;
        }
    }

    /**
     * VACUUM ANALYZEs the mutable non-hypertable tables so they do not accumulate dead
     * tuples from churn. A plain (non-FULL) VACUUM cannot execute inside a transaction block, so
     * in that case it falls back to ANALYZE only, which still refreshes planner statistics.
     *
     * @param includeDedupTables also process the dedup dictionary tables
     * @param renewLock optional callback invoked after each table
     */
    public static void vacuumAnalyzeMutableTables(Connection connection, String prefix,
            boolean includeDedupTables, CancellationCheck cancellationCheck, Runnable renewLock)
            throws SQLException, InterruptedException {
        Objects.requireNonNull(connection, "connection");
        final String p = PostgresSchema.validatePrefix(prefix);

        // This is a mutable copy, because the constant lists are immutable.
        List<String> targets = new ArrayList<>(MUTABLE_HEAP_TABLES);
        if (includeDedupTables) {
            targets.addAll(DEDUP_GC_TABLES);
        }

        // A plain VACUUM only runs outside a transaction block, so auto-commit decides between
        // VACUUM ANALYZE and ANALYZE.
        boolean canVacuum = connection.getAutoCommit();
        if (!canVacuum) {
            LOGGER.warning("Skipping VACUUM on PostgreSQL mutable tables because "
                    + "connection is inside a transaction; running ANALYZE instead.");
        }
        String commandPrefix = canVacuum ? "VACUUM ANALYZE " : "ANALYZE ";

        try (Statement stmt = connection.createStatement()) {
            for (String table : targets) {
                checkCancelled(cancellationCheck);
                // Every full table name is validated as an identifier before it is put into the command text.
                String safeFullTable = TablePrefix.quoteIdentifier(p + table, DatabaseType.POSTGRESQL);
                stmt.execute(commandPrefix + safeFullTable);
                if (renewLock != null) {
                    renewLock.run();
                }
            }
        }
    }

    private static String buildEventTableDeleteCondition(PurgeFilter filter, String table, String p, DatabaseType databaseType) {
        String condition = filter.deleteCondition(table, p, databaseType);
        if (condition == null) {
            return null;
        }
        // An entity_container or entity_interaction row whose spawn is still active (removed = 0)
        // is never deleted. The subquery correlates on the unaliased table name, so the DELETE
        // using this condition must name the table without an alias.
        if ("entity_container".equals(table) || "entity_interaction".equals(table)) {
            condition = condition + " AND NOT EXISTS (SELECT 1 FROM " + p + "entity_spawn es"
                    + " WHERE es.removed = 0 AND es.rowid = " + p + table + ".entity_spawn_rowid)";
        }
        return condition;
    }

    static String boundConditionToTimeRange(String condition, long fromInclusive, long toExclusive) {
        // The caller's condition is wrapped in parentheses so a top-level OR inside it cannot
        // escape the time window. For example, "a OR b" becomes "time >= 1000 AND time < 1500 AND
        // (a OR b)".
        return "time >= " + fromInclusive + " AND time < " + toExclusive + " AND (" + condition + ")";
    }

    static List<TimescaleChunk> findTimescaleChunksBefore(Connection connection, String fullTable,
                                                          long cutoffEpochSeconds) throws SQLException {
        List<TimescaleChunk> chunks = new ArrayList<>();
        // Only integer-time hypertables are covered. Chunks with NULL integer ranges are not
        // returned, and chunks come back oldest first.
        String sql = "SELECT chunk_schema, chunk_name, range_start_integer, range_end_integer, "
                + "COALESCE(is_compressed, false) FROM timescaledb_information.chunks "
                + "WHERE hypertable_schema = current_schema() AND hypertable_name = ? "
                + "AND range_start_integer IS NOT NULL AND range_end_integer IS NOT NULL "
                + "AND range_start_integer < ? "
                + "ORDER BY range_start_integer ASC";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            // Names that PostgreSQL folded from unquoted identifiers are stored lowercase in the
            // catalog, so the table name is lowercased to match.
            ps.setString(1, fullTable.toLowerCase(Locale.ROOT));
            ps.setLong(2, cutoffEpochSeconds);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs != null && rs.next()) {
                    chunks.add(new TimescaleChunk(rs.getString(1), rs.getString(2),
                            rs.getLong(3), rs.getLong(4), rs.getBoolean(5)));
                }
            }
        }
        return chunks;
    }

    @FunctionalInterface
    interface SqlOperation<T> {
        T run() throws SQLException;
    }

    /** Backoff delays between lock retries. */
    private static final long[] LOCK_RETRY_BACKOFF_MILLIS = {200L, 500L, 1000L};

    /** True when the SQLException (or any cause) is PostgreSQL 55P03 lock_not_available. */
    private static boolean isLockNotAvailable(SQLException e) {
        // The whole cause chain is searched, because a driver may wrap the 55P03 error.
        for (Throwable cur = e; cur != null; cur = cur.getCause()) {
            if (cur instanceof SQLException sqlEx && "55P03".equals(sqlEx.getSQLState())) {
                return true;
            }
        }
        return false;
    }

    /** Applies a session lock_timeout for auto-commit operations only, resetting it afterwards. */
    private static <T> T runWithAutocommitLockTimeout(Connection connection, SqlOperation<T> op)
            throws SQLException {
        // In a transaction, the caller's settings are left as they are. A session-level SET here
        // would outlive the operation.
        if (!connection.getAutoCommit()) {
            return op.run();
        }
        boolean timeoutSet = false;
        try (Statement stmt = connection.createStatement()) {
            if (stmt != null) {
                stmt.execute("SET lock_timeout = '" + PURGE_LOCK_TIMEOUT + "'");
                timeoutSet = true;
            }
        } catch (SQLException e) {
            // Best-effort: the operation still runs if the timeout cannot be set.
        }
        try {
            return op.run();
        } finally {
            // The reset is attempted only if the SET ran, so later statements on this connection
            // run without the purge timeout.
            if (timeoutSet) {
                try (Statement stmt = connection.createStatement()) {
                    if (stmt != null) {
                        stmt.execute("RESET lock_timeout");
                    }
                } catch (SQLException e) {
                    // Ignore reset failures.
                }
            }
        }
    }

    /**
     * Runs {@code op} with the auto-commit lock_timeout, retrying up to {@link #MAX_LOCK_RETRIES}
     * times with a short backoff when PostgreSQL rejects it with 55P03 (lock_not_available).
     */
    private static <T> T runWithLockTimeoutRetry(Connection connection, SqlOperation<T> op) throws SQLException {
        return retryLockNotAvailable(connection, () -> runWithAutocommitLockTimeout(connection, op));
    }

    private static <T> T retryLockNotAvailable(Connection connection, SqlOperation<T> op)
            throws SQLException {
        // Retries are limited to auto-commit mode. Inside a transaction, PostgreSQL aborts the
        // whole transaction after a failed statement, so re-running only the statement would fail
        // again.
        boolean canRetry = connection.getAutoCommit();
        SQLException lastLockError = null;
        int maxAttempts = canRetry ? MAX_LOCK_RETRIES + 1 : 1;
        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            try {
                return op.run();
            } catch (SQLException e) {
                // Attempt 3 is the last one. The fourth lock error is thrown instead of sleeping.
                if (!canRetry || !isLockNotAvailable(e) || attempt >= MAX_LOCK_RETRIES) {
                    throw e;
                }
                lastLockError = e;
                try {
                    // The attempt index picks the pause: 200, 500, then 1000 ms. Any later index
                    // reuses the last entry.
                    Thread.sleep(LOCK_RETRY_BACKOFF_MILLIS[Math.min(attempt, LOCK_RETRY_BACKOFF_MILLIS.length - 1)]);
                } catch (InterruptedException ie) {
                    // The interrupt flag is restored and the lock error is rethrown with the
                    // interruption attached, so the caller sees both.
                    Thread.currentThread().interrupt();
                    e.addSuppressed(ie);
                    throw e;
                }
            }
        }
        // Loop above always returns or throws; this keeps the compiler honest.
        throw lastLockError != null ? lastLockError
                : new SQLException("Lock retry exhausted", "55P03");
    }

    static long dropTimescaleChunk(Connection connection, String fullTable, TimescaleChunk chunk) throws SQLException {
        return runWithLockTimeoutRetry(connection, () -> {
            long dropped = 0;
            // from - 1 would wrap to Long.MAX_VALUE when from is Long.MIN_VALUE, so such a chunk
            // falls back to an older_than-only drop.
            if (chunk.fromInclusive() > Long.MIN_VALUE) {
                try (PreparedStatement ps = connection.prepareStatement(
                        "SELECT drop_chunks(?, older_than => ?, newer_than => ?)")) {
                    ps.setString(1, fullTable);
                    ps.setLong(2, chunk.toExclusive());
                    // The lower bound is one below the chunk start, so a chunk starting exactly at
                    // from still qualifies. For a chunk [1000, 2000) this passes older_than 2000
                    // and newer_than 999.
                    ps.setLong(3, chunk.fromInclusive() - 1L);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs != null && rs.next()) {
                            dropped++;
                        }
                    }
                }
            } else {
                // Without a lower bound, every chunk older than the chunk's end is dropped, and
                // the count covers all of them.
                dropped = dropTimescaleChunks(connection, fullTable, chunk.toExclusive());
            }
            return dropped;
        });
    }

    static boolean hasMatchingRows(Connection connection, String fullTable, String whereClause) throws SQLException {
        // The clause is put into the SQL text as is, and LIMIT 1 stops at the first match.
        String sql = "SELECT 1 FROM " + fullTable + " WHERE " + whereClause + " LIMIT 1";
        try (PreparedStatement ps = connection.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            return rs != null && rs.next();
        }
    }

    static boolean recompressTimescaleChunkQuietly(Connection connection, TimescaleChunk chunk) {
        // Only plain identifiers are accepted, since the unquoted schema.name text is parsed by
        // ::regclass as written. Anything else skips recompression and returns false.
        if (connection == null || chunk == null || chunk.chunkSchema() == null || chunk.chunkName() == null
                || !SAFE_PG_IDENTIFIER.matcher(chunk.chunkSchema()).matches()
                || !SAFE_PG_IDENTIFIER.matcher(chunk.chunkName()).matches()) {
            return false;
        }
        String qualifiedChunk = chunk.chunkSchema() + "." + chunk.chunkName();
        String[] candidates = new String[]{
                "CALL convert_to_columnstore(?::regclass, recompress => true)",
                "CALL recompress_chunk(?::regclass, true)"
        };
        // Each procedure is tried in order and the first success ends the loop. If all fail, the
        // failure is logged at FINE and otherwise ignored.
        for (String sql : candidates) {
            try {
                boolean ok = Boolean.TRUE.equals(runWithAutocommitLockTimeout(connection,
                        () -> tryExecuteOptionalChunkSql(connection, sql, qualifiedChunk)));
                if (ok) {
                    return true;
                }
            } catch (SQLException e) {
                // Try next candidate.
            }
        }
        LOGGER.fine("Optional TimescaleDB chunk recompression skipped for " + qualifiedChunk);
        return false;
    }

    /**
     * Executes an optional chunk statement and returns false on any SQL failure. Inside a
     * transaction a savepoint keeps such a failure from aborting the surrounding transaction.
     */
    private static boolean tryExecuteOptionalChunkSql(Connection connection, String sql, String qualifiedChunk) {
        Statement spStmt = null;
        boolean useSavepoint = false;
        try {
            // Inside a transaction a failed CALL would abort the caller's transaction. Rolling
            // back to the savepoint restores it.
            if (!connection.getAutoCommit()) {
                spStmt = connection.createStatement();
                if (spStmt != null) {
                    spStmt.execute("SAVEPOINT hp_recompress_chunk");
                    useSavepoint = true;
                }
            }
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                if (ps == null) {
                    if (useSavepoint) {
                        spStmt.execute("RELEASE SAVEPOINT hp_recompress_chunk");
                    }
                    return false;
                }
                ps.setString(1, qualifiedChunk);
                ps.execute();
            }
            if (useSavepoint) {
                spStmt.execute("RELEASE SAVEPOINT hp_recompress_chunk");
            }
            return true;
        } catch (SQLException e) {
            // On failure the savepoint is rolled back and released, so the fixed savepoint name
            // can be reused on the next call.
            if (useSavepoint && spStmt != null) {
                try {
                    spStmt.execute("ROLLBACK TO SAVEPOINT hp_recompress_chunk");
                    spStmt.execute("RELEASE SAVEPOINT hp_recompress_chunk");
                } catch (SQLException ignored) {
                    // Best-effort savepoint cleanup.
                }
            }
            return false;
        } finally {
            if (spStmt != null) {
                try {
                    spStmt.close();
                } catch (SQLException ignored) {
                    // Original operation's outcome wins.
                }
            }
        }
    }

    /**
     * Returns how many chunks were dropped, one result row per chunk.
     */
    static long dropTimescaleChunks(Connection connection, String fullTable, long cutoffEpochSeconds) throws SQLException {
        long dropped = 0L;
        try (PreparedStatement ps = connection.prepareStatement("SELECT drop_chunks(?, older_than => ?)")) {
            ps.setString(1, fullTable);
            ps.setLong(2, cutoffEpochSeconds);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs != null && rs.next()) {
                    dropped++;
                }
            }
        }
        return dropped;
    }

    static List<PartitionRange> findExpiredNativePartitions(Connection connection, String fullTable,
                                                            long cutoffEpochSeconds) throws SQLException {
        List<PartitionRange> expired = new ArrayList<>();
        String sql = "SELECT child.relname, pg_get_expr(child.relpartbound, child.oid) AS bound_expr "
                + "FROM pg_inherits inh "
                + "JOIN pg_class parent ON inh.inhparent = parent.oid "
                + "JOIN pg_class child ON inh.inhrelid = child.oid "
                + "WHERE parent.oid = to_regclass(?) "
                + "AND child.relnamespace = parent.relnamespace";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, fullTable);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs != null && rs.next()) {
                    String childName = rs.getString(1);
                    String boundExpr = rs.getString(2);
                    PartitionRange parsed = parsePartitionRangeBounds(childName, boundExpr);
                    // Partitions whose bounds cannot be parsed are skipped, so they are never
                    // dropped, and nor is any partition reaching past the cutoff.
                    if (parsed != null && parsed.toExclusive() <= cutoffEpochSeconds) {
                        expired.add(parsed);
                    }
                }
            }
        }
        return expired;
    }

    /**
     * Returns null for a null input or a bound it cannot parse, and never throws for either.
     */
    public static PartitionRange parsePartitionRangeBounds(String partitionName, String boundExpr) {
        if (partitionName == null || boundExpr == null) {
            return null;
        }
        // The pattern matches bounds such as FROM ('1000') TO ('2000'), with or without quotes.
        // DEFAULT partitions and MINVALUE or MAXVALUE bounds do not match and yield null.
        Matcher matcher = RANGE_BOUND_PATTERN.matcher(boundExpr);
        if (!matcher.find()) {
            return null;
        }
        try {
            long from = Long.parseLong(matcher.group(1));
            long to = Long.parseLong(matcher.group(2));
            return new PartitionRange(partitionName, from, to);
        } catch (NumberFormatException ignored) {
            // A bound too large for a long is treated like an unparsable one.
            return null;
        }
    }

    /**
     * Detaches and drops an expired native partition in a single DO block. If a previous detach was
     * left pending, it is finalized instead of started again.
     */
    static void detachAndDropPartition(Connection connection, String parentTable, String childPartition) throws SQLException {
        // Both names are validated as identifiers and quoted before they are put into the SQL
        // text, both as table names and inside their regclass literals.
        final String parent = TablePrefix.quoteIdentifier(parentTable, DatabaseType.POSTGRESQL);
        final String child = TablePrefix.quoteIdentifier(childPartition, DatabaseType.POSTGRESQL);
        // The same detach text is used with FINALIZE when an earlier concurrent detach was
        // interrupted and left pending. A plain detach would be rejected in that state.
        final String detach = "ALTER TABLE " + parent + " DETACH PARTITION " + child;
        // In auto-commit mode the DO block is its own transaction, so SET LOCAL bounds only this statement.
        String localTimeout = connection.getAutoCommit()
                ? "SET LOCAL lock_timeout = '" + PURGE_LOCK_TIMEOUT + "'; " : "";
        // Re-probe the pending-detach flag on every attempt and FINALIZE it when set.
        String sql = "DO $purge$ BEGIN "
                + localTimeout
                + "IF EXISTS (SELECT FROM pg_inherits WHERE inhparent = '" + parent
                + "'::regclass AND inhrelid = '" + child + "'::regclass AND inhdetachpending) THEN "
                + detach + " FINALIZE; "
                + "ELSE " + detach + "; END IF; "
                + "DROP TABLE " + child + "; END $purge$";
        // Detach and drop share one DO block, so they run as one statement and either both take
        // effect or neither does. Retries happen only in auto-commit mode.
        retryLockNotAvailable(connection, () -> {
            try (Statement stmt = connection.createStatement()) {
                stmt.execute(sql);
            }
            return null;
        });
    }

    static boolean requiresActiveEntitySpawnCheck(String table) {
        return "block".equals(table) || "entity_container".equals(table) || "entity_interaction".equals(table);
    }

    private static String quoteIdentifier(String identifier) {
        // Embedded double quotes are doubled: a"b becomes "a""b".
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }

    /**
     * Executes a drop only if no active entity_spawn row references the slice. For tables that need
     * the check, the entity_spawn and slice locks are taken first, then the references are probed.
     *
     * @return the drop result, or -1 when protected by an active reference
     */
    static long dropIfUnreferenced(Connection connection, String p, String table,
                                          String quotedSlice, long from, long to,
                                          SqlOperation<Long> drop) throws SQLException {
        // Tables without spawn references are dropped directly, with no locks and no probe.
        if (!requiresActiveEntitySpawnCheck(table)) {
            return drop.run();
        }
        // The entity_spawn lock is taken before the slice lock inside withReferenceLock, and the
        // presence probe runs only after both locks are held.
        return withReferenceLock(connection, p + "entity_spawn", quotedSlice, () -> {
            // Read the per-spawn liveness facts together so inactive reference arms can be skipped.
            ActiveEntitySpawnPresence presence = probeActiveEntitySpawnPresence(connection, p);
            // -1 signals a protected slice to the caller and is never added to the drop count.
            return hasActiveEntityReferencesInRange(connection, p, table, from, to, presence)
                    ? -1L : drop.run();
        });
    }

    /**
     * Runs {@code op} while holding a SHARE lock on the tracking table and, if given, a SHARE ROW
     * EXCLUSIVE lock on the slice. An auto-commit caller gets its own READ COMMITTED transaction with
     * lock_timeout retries; a caller already in a transaction must use READ COMMITTED and gets a
     * savepoint without retries.
     */
    private static <T> T withReferenceLock(Connection connection, String trackingTable,
                                           String quotedSlice, SqlOperation<T> op) throws SQLException {
        // Runs op under the reference locks. When the connection is in auto-commit mode, this
        // method owns the transaction: auto-commit is turned off for one attempt and then commit
        // or rollback ends it. Inside a caller's transaction only a savepoint is taken and nothing
        // is retried, because the caller owns the outcome.
        boolean own = connection.getAutoCommit();
        if (!own && connection.getTransactionIsolation() != Connection.TRANSACTION_READ_COMMITTED) {
            // A stricter isolation level could keep a stale snapshot and miss writers that
            // committed while this waited for the locks.
            throw new SQLException("Online reference checks require READ COMMITTED to see writers "
                    + "that committed while waiting for locks");
        }
        // Owned: 1 + MAX_LOCK_RETRIES = 4 attempts with 200, 500 and 1000 ms pauses between them.
        // Inside a caller's transaction there is a single attempt.
        int maxAttempts = own ? MAX_LOCK_RETRIES + 1 : 1;
        SQLException lastLockError = null;
        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            Savepoint mark = null;
            if (own) {
                connection.setAutoCommit(false);
            } else {
                mark = connection.setSavepoint();
            }
            boolean ended = false;
            try {
                try (Statement lock = connection.createStatement()) {
                    if (own) {
                        lock.execute("SET TRANSACTION ISOLATION LEVEL READ COMMITTED");
                    }
                    lock.execute("SET LOCAL lock_timeout = '" + PURGE_LOCK_TIMEOUT + "'");
                    // The tracking table is always locked before the slice.
                    lock.execute("LOCK TABLE " + trackingTable + " IN SHARE MODE");
                    if (quotedSlice != null) {
                        lock.execute("LOCK TABLE " + quotedSlice + " IN SHARE ROW EXCLUSIVE MODE");
                    }
                }
                // The probe or delete in op runs while the locks are held. A SHARE lock on
                // entity_spawn conflicts with INSERT, UPDATE and DELETE there, so no spawn can
                // become active between the check and the drop or delete.
                T result = op.run();
                if (own) {
                    connection.commit();
                } else {
                    connection.releaseSavepoint(mark);
                }
                ended = true;
                return result;
            } catch (SQLException | RuntimeException | Error e) {
                try {
                    if (own) {
                        connection.rollback();
                    } else {
                        // Restore the existing transaction's state, then release this scope's marker.
                        connection.rollback(mark);
                        connection.releaseSavepoint(mark);
                    }
                    ended = true;
                } catch (SQLException rollbackFailure) {
                    e.addSuppressed(rollbackFailure);
                }
                // Only an owned transaction hitting 55P03 is retried, and only while attempts
                // remain. Every other error is rethrown after the rollback above.
                if (!own || !(e instanceof SQLException sqlEx)
                        || !isLockNotAvailable(sqlEx) || attempt >= MAX_LOCK_RETRIES) {
                    throw e;
                }
                lastLockError = sqlEx;
            } finally {
                // Auto-commit goes back on only after commit or rollback has finished. Under JDBC,
                // turning auto-commit on while a transaction is still open commits it, which would
                // keep a half-done attempt.
                if (own && ended) {
                    connection.setAutoCommit(true);
                }
            }
            try {
                Thread.sleep(LOCK_RETRY_BACKOFF_MILLIS[Math.min(attempt, LOCK_RETRY_BACKOFF_MILLIS.length - 1)]);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                if (lastLockError != null) {
                    lastLockError.addSuppressed(ie);
                    throw lastLockError;
                }
                // Synthesize an error when no lock error was recorded.
                throw new SQLException("Interrupted while backing off after lock_timeout", "55P03", ie);
            }
        }
        throw lastLockError != null ? lastLockError
                : new SQLException("Lock retry exhausted", "55P03");
    }

    /**
     * Reads the three active entity_spawn reference facts (any active, active block ref, active kill
     * ref) in one query.
     */
    static ActiveEntitySpawnPresence probeActiveEntitySpawnPresence(Connection connection, String prefix)
            throws SQLException {
        // All three facts come from one snapshot. A caller holding the entity_spawn lock gets
        // facts that stay true until the lock is released.
        String sql = "SELECT EXISTS (SELECT 1 FROM " + prefix + "entity_spawn WHERE removed = 0), "
                + "EXISTS (SELECT 1 FROM " + prefix + "entity_spawn WHERE removed = 0 AND block_rowid IS NOT NULL), "
                + "EXISTS (SELECT 1 FROM " + prefix + "entity_spawn WHERE removed = 0 AND kill_rowid IS NOT NULL)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            // ALL is the cautious answer, since it makes every reference check run its query.
            if (ps == null) {
                // Conservative: an active arm cannot be proven absent from a degenerate connection.
                return ActiveEntitySpawnPresence.ALL;
            }
            try (ResultSet rs = ps.executeQuery()) {
                if (rs != null && rs.next()) {
                    return new ActiveEntitySpawnPresence(rs.getBoolean(1), rs.getBoolean(2), rs.getBoolean(3));
                }
            }
        }
        // Conservative when the result cannot be read.
        return ActiveEntitySpawnPresence.ALL;
    }

    static boolean hasActiveEntityReferencesBefore(Connection connection, String prefix,
                                                          String table, long cutoffExclusive) throws SQLException {
        // Long.MIN_VALUE stands for an open lower bound, so this covers every row below the
        // cutoff.
        return hasActiveEntityReferencesInRange(connection, prefix, table, Long.MIN_VALUE, cutoffExclusive,
                ActiveEntitySpawnPresence.ALL);
    }

    static boolean hasActiveEntityReferencesInRange(Connection connection, String prefix,
                                                    String table, long fromInclusive, long toExclusive) throws SQLException {
        return hasActiveEntityReferencesInRange(connection, prefix, table, fromInclusive, toExclusive,
                ActiveEntitySpawnPresence.ALL);
    }

    static boolean hasActiveEntityReferencesInRange(Connection connection, String prefix,
                                                    String table, long fromInclusive, long toExclusive,
                                                    ActiveEntitySpawnPresence presence)
            throws SQLException {
        // A null presence is treated as ALL, so every arm is probed.
        ActiveEntitySpawnPresence effective = presence != null ? presence : ActiveEntitySpawnPresence.ALL;
        if ("block".equals(table)) {
            // Two independent arms, run one after the other:
            //   block_rowid: an active spawn pointing at an action 13 block row in the slice.
            //   kill_rowid:  an active spawn whose kill is an action 3 block row in the slice.
            // Each arm is skipped when no active spawn has that reference.
            boolean hasRows = false;

            if (effective.hasActiveBlockRef()) {
                // The MATERIALIZED CTE evaluates the active spawn set once as a separate step
                // instead of letting the planner fold it into the join. The block arm matches
                // spawns by the block row's own rowid.
                String blockArmSql = "WITH active AS MATERIALIZED ("
                        + "SELECT block_rowid FROM " + prefix + "entity_spawn"
                        + " WHERE removed = 0 AND block_rowid IS NOT NULL) "
                        + "SELECT 1 FROM active a JOIN " + prefix + "block b ON b.rowid = a.block_rowid"
                        + " WHERE b.time >= ? AND b.time < ?"
                        + " AND b.action = 13"
                        + " LIMIT 1";
                try (PreparedStatement ps = connection.prepareStatement(blockArmSql)) {
                    ps.setLong(1, fromInclusive);
                    ps.setLong(2, toExclusive);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs != null && rs.next()) {
                            hasRows = true;
                        }
                    }
                }
            }
            // The kill arm runs only if the block arm found nothing. It matches the kill's rowid
            // against b.data, not b.rowid.
            if (!hasRows && effective.hasActiveKillRef()) {
                String killArmSql = "WITH active AS MATERIALIZED ("
                        + "SELECT kill_rowid FROM " + prefix + "entity_spawn"
                        + " WHERE removed = 0 AND kill_rowid IS NOT NULL) "
                        + "SELECT 1 FROM active a"
                        + " JOIN " + prefix + "block b ON b.data = a.kill_rowid"
                        + " WHERE b.time >= ? AND b.time < ?"
                        + " AND b.action = 3 AND b.type <> 0 LIMIT 1";
                try (PreparedStatement ps = connection.prepareStatement(killArmSql)) {
                    ps.setLong(1, fromInclusive);     // slice lower bound (Long.MIN_VALUE = unbounded low)
                    ps.setLong(2, toExclusive);       // slice upper bound (drop threshold)
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs != null && rs.next()) {
                            hasRows = true;
                        }
                    }
                }
            }
            return hasRows;
        }
        // Only block, entity_container and entity_interaction can carry spawn references. Every
        // other table is never protected.
        if (!"entity_container".equals(table) && !"entity_interaction".equals(table)) {
            return false;
        }
        if (!effective.hasAnyActive()) {
            // No active spawn exists, so nothing in the slice can be referenced.
            return false;
        }
        // Active spawns are joined to the slice's rows by entity_spawn_rowid, bounded by the
        // slice's time range.
        String sql = "WITH active AS MATERIALIZED (SELECT rowid FROM " + prefix + "entity_spawn WHERE removed = 0)"
                + " SELECT 1 FROM active a"
                + " JOIN " + prefix + table + " t ON t.entity_spawn_rowid = a.rowid"
                + " WHERE t.time >= ? AND t.time < ? LIMIT 1";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setLong(1, fromInclusive);
            ps.setLong(2, toExclusive);
            try (ResultSet rs = ps.executeQuery()) {
                return rs != null && rs.next();
            }
        }
    }

    /**
     * A null check means the operation cannot be cancelled.
     */
    private static void checkCancelled(CancellationCheck cancellationCheck) throws InterruptedException {
        if (cancellationCheck != null) {
            cancellationCheck.check();
        }
    }
}
