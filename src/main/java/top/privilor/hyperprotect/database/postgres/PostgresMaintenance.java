package top.privilor.hyperprotect.database.postgres;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import net.coreprotect.database.DatabaseType;

/**
 * Live PostgreSQL diagnostics for TimescaleDB-oriented probes (lock table sizing and startup tuning).
 */
public final class PostgresMaintenance {

    private static final Logger LOGGER = Logger.getLogger("HyperProtect");

    /** Floor below which {@code max_locks_per_transaction} is reported as too low. */
    public static final int MIN_SAFE_MAX_LOCKS_PER_TRANSACTION = 512;

    /**
     * Default recommendation for lock-table memory sizing when chunk count is unknown or low.
     * Not used as a fixed WARN threshold — warnings compare against {@code 2 * total_chunks}.
     */
    public static final int DEFAULT_RECOMMENDED_MAX_LOCKS_PER_TRANSACTION = 4096;

    /** Rough bytes-per-slot estimate (PostgreSQL lock table entries in shared memory). */
    public static final long ESTIMATED_BYTES_PER_LOCK_SLOT = 350L;

    /** Minimum recommended {@code shared_buffers} for Timescale/PostgreSQL analytics workloads. */
    public static final long MIN_RECOMMENDED_SHARED_BUFFERS_BYTES = 256L * 1024L * 1024L;

    /**
     * Parsed startup tuning diagnostics.
     */
    public record StartupTuningDiagnostics(
            DatabaseType effectiveMode,
            String jitSetting,
            String chunkSkippingSetting,
            Integer maxLocksPerTransaction,
            Long sharedBuffersBytes,
            PostgresTuningGenerator.TuningRecommendation recommendation,
            List<String> hints
    ) {

        /**
         * Treats a null list the same as an empty one.
         */
        public boolean hasHints() {
            return hints != null && !hints.isEmpty();
        }
    }

    /**
     * Live diagnostic comparing {@code max_locks_per_transaction} with TimescaleDB chunk fan-out.
     */
    public record LockCapacityDiagnostic(
            int maxLocksPerTransaction,
            int maxConnections,
            long chunkCount,
            int requiredMinimum,
            int recommendedMaxLocks,
            long estimatedRecommendedShmemMiB,
            boolean insufficient
    ) {

        /** Single operator-facing warning for the console when the check fails. */
        public String toWarningMessage() {
            // Placeholders are filled in the order: current value, chunk count, floor,
            // recommendation, MiB estimate, connections.
            return String.format(
                    "WARNING: PostgreSQL max_locks_per_transaction = %d is too low "
                            + "(TimescaleDB currently has %d chunks; safe minimum is at least %d). "
                            + "Queries spanning many chunks (such as /hp near or /hp l) may fail with "
                            + "'out of shared memory: You might need to increase max_locks_per_transaction'. "
                            + "Set max_locks_per_transaction = %d in postgresql.conf (or "
                            + "conf.d/99-hyperprotect.conf) (~%d MiB estimated shared memory for "
                            + "max_connections = %d) and restart PostgreSQL.",
                    maxLocksPerTransaction,
                    chunkCount,
                    requiredMinimum,
                    recommendedMaxLocks,
                    estimatedRecommendedShmemMiB,
                    maxConnections
            );
        }

        /** Alias for {@link #toWarningMessage()}. */
        @Deprecated
        public String toChineseWarning() {
            return toWarningMessage();
        }

    }

    /**
     * Throws so that even reflective instantiation fails.
     */
    private PostgresMaintenance() {
        throw new IllegalStateException("Maintenance utility class");
    }

    /**
     * Pure evaluation of whether {@code max_locks_per_transaction} is large enough for hypertable fan-out.
     *
     * <p>The WARN threshold is {@code max(512, chunkCount * 2)} — two lock slots per TimescaleDB chunk.
     * The recommendation comes from {@link #recommendedMaxLocksPerTransaction(long)}.</p>
     */
    public static LockCapacityDiagnostic evaluateLockCapacity(int maxLocksPerTransaction,
                                                               int maxConnections,
                                                               long chunkCount) {
        // Negative chunk counts become 0 and connections at least 1, so the estimate always has a
        // backend count to multiply.
        long safeChunks = Math.max(0L, chunkCount);
        int safeConnections = Math.max(1, maxConnections);
        // Two lock slots per chunk with a floor of 512, clamped before the int cast so a huge
        // chunk count cannot wrap negative. For example, 100 chunks gives 512 and 300 chunks gives
        // 600.
        int requiredMin = (int) Math.min(Integer.MAX_VALUE, Math.max(MIN_SAFE_MAX_LOCKS_PER_TRANSACTION, safeChunks * 2L));
        int recommended = recommendedMaxLocksPerTransaction(safeChunks);
        long shmemMiB = estimateLockTableShmemMiB(recommended, safeConnections);
        // Only the floor decides the warning. The recommended value (at least 4096) is advice and
        // never triggers it.
        boolean insufficient = maxLocksPerTransaction < requiredMin;
        return new LockCapacityDiagnostic(
                maxLocksPerTransaction,
                safeConnections,
                safeChunks,
                requiredMin,
                recommended,
                shmemMiB,
                insufficient);
    }

    /**
     * Conservative {@code max_locks_per_transaction} suggestion scaled to chunk count (powers of two).
     *
     * <p>Uses {@code chunkCount * 2} as the scaling source, starts from the 4096 baseline and stops at 65536.</p>
     */
    public static int recommendedMaxLocksPerTransaction(long chunkCount) {
        long safeChunks = Math.max(0L, chunkCount);
        // Doubles from 4096 until the tier covers twice the chunk count, stopping at 65536. For
        // example, 3000 chunks gives a target of 6000 and returns 8192. Above 32768 chunks the
        // result stays at 65536.
        long target = Math.max(DEFAULT_RECOMMENDED_MAX_LOCKS_PER_TRANSACTION, safeChunks * 2L);
        int tier = DEFAULT_RECOMMENDED_MAX_LOCKS_PER_TRANSACTION;
        while (tier < target && tier < 65_536) {
            tier <<= 1;
        }
        return tier;
    }

    /**
     * Pure lock-table formula for the operator-facing memory estimate.
     *
     * <p>Lock table capacity ~ {@code max_locks_per_transaction * (max_connections + 38)} slots.</p>
     */
    public static long estimateLockTableShmemMiB(int maxLocksPerTransaction, int maxConnections) {
        // Adds 38 slots to the connection count, then rounds the byte total up to whole MiB with a
        // minimum of 1. For example, 4096 locks and 100 connections give 4096 * 138 * 350 =
        // 197,836,800 bytes, which is 189 MiB.
        long effectiveBackends = Math.max(1L, maxConnections) + 38L;
        long totalBytes = (long) Math.max(1, maxLocksPerTransaction) * effectiveBackends * ESTIMATED_BYTES_PER_LOCK_SLOT;
        return Math.max(1L, (totalBytes + 1_048_575L) / 1_048_576L);
    }

    /**
     * Reads {@code SHOW max_locks_per_transaction}, {@code max_connections}, and the chunk count of the
     * current schema, then evaluates them with {@link #evaluateLockCapacity(int, int, long)} on a live
     * PostgreSQL connection.
     *
     * <p>Each query runs inside a savepoint when the connection is not in auto-commit mode, so a failing
     * query is rolled back to the savepoint without aborting the caller's transaction. Failing queries
     * are swallowed and resolve to {@code null}.</p>
     *
     * @return diagnostic when sizing queries succeed; {@code null} when GUC or chunk counts cannot be read
     */
    public static LockCapacityDiagnostic checkTimescaleLockCapacity(Connection connection) {
        return checkTimescaleLockCapacity(connection, LOGGER);
    }

    /**
     * Package-private overload taking a logger. A null logger falls back to the shared one.
     */
    static LockCapacityDiagnostic checkTimescaleLockCapacity(Connection connection, Logger logger) {
        Objects.requireNonNull(connection, "connection");
        Logger targetLogger = logger != null ? logger : LOGGER;

        Integer maxLocks = queryIntSetting(connection, "SHOW max_locks_per_transaction");
        // Unreadable, non-numeric, zero or negative settings end the check with null rather than a
        // misleading diagnostic.
        if (maxLocks == null || maxLocks <= 0) {
            return null;
        }

        Integer maxConnections = queryIntSetting(connection, "SHOW max_connections");
        if (maxConnections == null || maxConnections <= 0) {
            return null;
        }

        // On a database without the timescaledb_information view this query fails, so no
        // diagnostic is produced.
        Long chunkCount = queryChunkCount(connection);
        if (chunkCount == null) {
            return null;
        }

        LockCapacityDiagnostic diagnostic = evaluateLockCapacity(maxLocks, maxConnections, chunkCount);
        if (diagnostic.insufficient()) {
            // Logs only when the check fails. Callers still receive the diagnostic either way.
            targetLogger.warning(diagnostic.toWarningMessage());
        }

        return diagnostic;
    }

    /**
     * Live startup diagnostics: {@code jit}, {@code shared_buffers}, {@code max_locks_per_transaction},
     * and the chunk-skipping GUC (Timescale only). Recommendations reuse {@link PostgresTuningGenerator}.
     *
     * <p>Settings are read in one batch query; if that fails, each setting is read on its own. Queries run
     * inside a savepoint when the connection is not in auto-commit mode so failing queries do not abort the
     * caller's transaction — see {@link #queryStringSetting}. Failing queries resolve to {@code null}.</p>
     */
    public static StartupTuningDiagnostics checkStartupTuningDiagnostics(Connection connection,
                                                                          DatabaseType effectiveMode) {
        return checkStartupTuningDiagnostics(connection, effectiveMode, LOGGER);
    }

    static StartupTuningDiagnostics checkStartupTuningDiagnostics(Connection connection,
                                                                   DatabaseType effectiveMode,
                                                                   Logger logger) {
        Objects.requireNonNull(connection, "connection");
        // A null or non-PostgreSQL mode falls back to plain PostgreSQL, so the TimescaleDB-only
        // setting is not queried.
        DatabaseType resolvedMode = effectiveMode != null && effectiveMode.isPostgreSQL()
                ? effectiveMode
                : DatabaseType.POSTGRESQL;
        Logger targetLogger = logger != null ? logger : LOGGER;

        Map<String, String> settings = querySettingsBatch(connection,
                resolvedMode.isTimescaleDB()
                        ? "'jit','shared_buffers','max_locks_per_transaction','timescaledb.enable_chunk_skipping'"
                        : "'jit','shared_buffers','max_locks_per_transaction'");

        // Each setting comes from the batch map when it succeeded, otherwise from its own SHOW
        // query.
        String jit = settings != null ? settings.get("jit") : queryStringSetting(connection, "SHOW jit");
        String rawSharedBuffers = settings != null ? settings.get("shared_buffers")
                : queryStringSetting(connection, "SHOW shared_buffers");
        Long sharedBuffersBytes = PostgresTuningGenerator.parsePostgresSizeBytes(rawSharedBuffers);
        Integer maxLocks = settings != null ? parseOptionalInt(settings.get("max_locks_per_transaction"))
                : queryIntSetting(connection, "SHOW max_locks_per_transaction");
        String chunkSkipping = resolvedMode.isTimescaleDB()
                ? (settings != null
                ? settings.get("timescaledb.enable_chunk_skipping")
                : queryStringSetting(connection, "SHOW timescaledb.enable_chunk_skipping"))
                : null;

        // Rough memory budget for the generator. Shared buffers of 512 MiB or more are tripled
        // with a 4 GiB floor; smaller or unknown values use 4 GiB. For example, 2 GiB shared
        // buffers gives a 6 GiB budget.
        long estimatedBudgetBytes = sharedBuffersBytes != null && sharedBuffersBytes >= 512L * 1024L * 1024L
                ? Math.max(4L * 1024L * 1024L * 1024L, sharedBuffersBytes * 3L)
                : 4L * 1024L * 1024L * 1024L;
        // At least 2 cores are assumed even on a single-CPU host.
        int cores = Math.max(2, Runtime.getRuntime().availableProcessors());
        PostgresTuningGenerator.TuningRecommendation rec =
                PostgresTuningGenerator.compute(estimatedBudgetBytes, cores, resolvedMode);

        List<String> hints = new ArrayList<>(4);
        if (jit != null && "on".equalsIgnoreCase(jit.trim())) {
            hints.add("jit = on for this session (HyperProtect lookup connections already set jit = off)");
        }
        if (resolvedMode.isTimescaleDB() && chunkSkipping != null
                && "off".equalsIgnoreCase(chunkSkipping.trim())) {
            hints.add("timescaledb.enable_chunk_skipping = off (set timescaledb.enable_chunk_skipping = on for compressed chunk pruning)");
        }
        if (sharedBuffersBytes != null && sharedBuffersBytes < MIN_RECOMMENDED_SHARED_BUFFERS_BYTES) {
            hints.add("shared_buffers = " + rawSharedBuffers.trim()
                    + " is low (recommended >= "
                    + PostgresTuningGenerator.formatPostgresSize(rec.sharedBuffersBytes()) + ")");
        }
        // Hints only below the 512 floor, though the quoted recommendation may be much higher.
        if (maxLocks != null && maxLocks > 0 && maxLocks < MIN_SAFE_MAX_LOCKS_PER_TRANSACTION) {
            hints.add("max_locks_per_transaction = " + maxLocks
                    + " (recommended >= " + rec.recommendedMaxLocksPerTransaction() + ")");
        }

        // Immutable copy so the record's hint list cannot change after return. It is never null
        // here.
        List<String> immutableHints = List.copyOf(hints);
        if (!immutableHints.isEmpty()) {
            targetLogger.warning("PostgreSQL startup tuning hints: " + String.join("; ", immutableHints)
                    + ". " + rec.toConciseStartupHint());
        }

        return new StartupTuningDiagnostics(
                resolvedMode,
                jit,
                chunkSkipping,
                maxLocks,
                sharedBuffersBytes,
                rec,
                immutableHints);
    }

    private static Integer parseOptionalInt(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static Map<String, String> querySettingsBatch(Connection connection, String quotedNameList) {
        // current_setting(name, true) yields NULL for an unknown setting instead of raising, so a
        // missing TimescaleDB setting does not fail the batch. Names are spliced into the SQL as
        // given, so each must already be a single-quoted literal.
        String sql = "SELECT name, current_setting(name, true) "
                + "FROM unnest(ARRAY[" + quotedNameList + "]) AS t(name)";
        Savepoint savepoint = null;
        try {
            // PostgreSQL aborts the whole open transaction on any statement error. The savepoint
            // lets a failing probe be rolled back without poisoning the caller's transaction. In
            // auto-commit mode there is nothing to protect.
            if (!connection.getAutoCommit()) {
                savepoint = connection.setSavepoint();
            }
            Map<String, String> result = null;
            try (Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery(sql)) {
                if (rs != null) {
                    result = new HashMap<>();
                    while (rs.next()) {
                        String name = rs.getString(1);
                        String value = rs.getString(2);
                        if (name != null && value != null && !value.isBlank()) {
                            result.put(name.trim(), value.trim());
                        }
                    }
                }
            }
            releaseQuietly(connection, savepoint);
            // An empty map is returned as null, so the caller falls back to one SHOW per setting.
            // When the batch succeeds, a missing key stays null with no per-key retry.
            return result == null || result.isEmpty() ? null : result;
        } catch (SQLException ignored) {
            rollbackAndReleaseQuietly(connection, savepoint);
            return null;
        }
    }

    private static String queryStringSetting(Connection connection, String sql) {
        Savepoint savepoint = null;
        try {
            if (!connection.getAutoCommit()) {
                savepoint = connection.setSavepoint();
            }
            try (Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery(sql)) {
                String value = null;
                if (rs != null && rs.next()) {
                    String raw = rs.getString(1);
                    if (raw != null && !raw.isBlank()) {
                        value = raw.trim();
                    }
                }
                // The savepoint is released only after the value is read. On failure it is rolled
                // back first, in the catch.
                releaseQuietly(connection, savepoint);
                return value;
            }
        } catch (SQLException ignored) {
            rollbackAndReleaseQuietly(connection, savepoint);
            return null;
        }
    }

    private static Integer queryIntSetting(Connection connection, String sql) {
        String raw = queryStringSetting(connection, sql);
        if (raw == null) {
            return null;
        }
        try {
            // No trim is needed here because queryStringSetting already trims and drops blank
            // values.
            return Integer.parseInt(raw);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static Long queryChunkCount(Connection connection) {
        String sql = "SELECT COUNT(*) FROM timescaledb_information.chunks "
                + "WHERE hypertable_schema = current_schema()";
        Savepoint savepoint = null;
        try {
            if (!connection.getAutoCommit()) {
                savepoint = connection.setSavepoint();
            }
            try (Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery(sql)) {
                // No row means the count is unknown.
                Long count = rs != null && rs.next() ? rs.getLong(1) : null;
                // A SQL NULL count or a negative count is reported as unknown.
                if (count != null && (rs.wasNull() || count < 0L)) {
                    count = null;
                }
                releaseQuietly(connection, savepoint);
                return count;
            }
        } catch (SQLException ignored) {
            rollbackAndReleaseQuietly(connection, savepoint);
            return null;
        }
    }

    /**
     * Does nothing when no savepoint was taken (auto-commit mode).
     */
    private static void releaseQuietly(Connection connection, Savepoint savepoint) {
        if (savepoint != null) {
            try {
                connection.releaseSavepoint(savepoint);
            } catch (SQLException ignored) {
                // ignore
            }
        }
    }

    /**
     * If the rollback throws, the release is skipped and the error is swallowed.
     */
    private static void rollbackAndReleaseQuietly(Connection connection, Savepoint savepoint) {
        if (savepoint != null) {
            try {
                connection.rollback(savepoint);
                connection.releaseSavepoint(savepoint);
            } catch (SQLException ignored) {
                // ignore
            }
        }
    }
}
