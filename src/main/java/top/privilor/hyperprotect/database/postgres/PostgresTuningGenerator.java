/*
 * Turns a memory budget, core count and connection-pool sizes into recommended PostgreSQL and
 * TimescaleDB server settings, and sizes the plugin's own queue, cache and dedup memory from the
 * JVM heap. A caller usually gets a budget from deriveMemoryBudgetBytes and passes it to compute,
 * which returns an immutable TuningRecommendation that renders itself as a startup hint or a
 * postgresql.conf snippet. Sizes are written through formatPostgresSize and can be read back with
 * parsePostgresSizeBytes. All members are static and no mutable state is shared, so calls can
 * happen in any order.
 */
package top.privilor.hyperprotect.database.postgres;

import java.util.Locale;

import net.coreprotect.database.DatabaseType;

/**
 * Static-only holder; every derived size is rounded to whole MiB so the GB/MB formatting below
 * prints exact values.
 */
public final class PostgresTuningGenerator {

    /**
     * Binary units: a size printed as "GB" means a multiple of 1024 MiB, and parsing uses the same
     * multipliers.
     */
    public static final long MIB = 1024L * 1024L;
    public static final long GIB = 1024L * MIB;

    public static final int DEFAULT_WRITE_POOL_SIZE = 4;
    public static final int DEFAULT_READ_POOL_SIZE = 16;
    /**
     * Extra connections added on top of both pools, so the defaults give max_connections = 4 + 16
     * + 15 = 35.
     */
    public static final int DEFAULT_CONNECTION_RESERVE = 15;

    private static final long MIN_WORK_MEM = 8L * MIB;
    private static final long MAX_WORK_MEM = 64L * MIB;
    private static final long MIN_MAINTENANCE_WORK_MEM = 256L * MIB;
    private static final long MAX_MAINTENANCE_WORK_MEM = 2048L * MIB;
    /**
     * Bounds for max_wal_size, from 2 GiB to 16 GiB.
     */
    private static final long MIN_MAX_WAL_SIZE = 2048L * MIB;
    private static final long MAX_MAX_WAL_SIZE = 16384L * MIB;

    private static final int MIN_CACHED_CHUNKS = 32;
    private static final int MAX_CACHED_CHUNKS = 512;
    /**
     * Upper limit for max_open_chunks_per_insert, applied after taking a quarter of the
     * cached-chunk count.
     */
    private static final int MAX_OPEN_CHUNKS_CAP = 16;

    /**
     * Throwing here stops instantiation even through reflection.
     */
    private PostgresTuningGenerator() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Immutable result of compute; the byte fields are already rounded to MiB, and the two extra
     * settings are derived on demand from memoryBudgetBytes and backendMode.
     */
    public record TuningRecommendation(long memoryBudgetBytes,
                                       int dbCores,
                                       DatabaseType backendMode,
                                       long sharedBuffersBytes,
                                       long effectiveCacheSizeBytes,
                                       long workMemBytes,
                                       long maintenanceWorkMemBytes,
                                       int maxConnections,
                                       int maxCachedChunksPerHypertable,
                                       int maxOpenChunksPerInsert,
                                       int maxParallelWorkersPerGather,
                                       long recommendedHotWindowSeconds,
                                       String recommendedHotWindowLabel) {

        public int recommendedMaxLocksPerTransaction() {
            return backendMode.isTimescaleDB() ? PostgresMaintenance.DEFAULT_RECOMMENDED_MAX_LOCKS_PER_TRANSACTION : 512;
        }

        public long recommendedMaxWalSizeBytes() {
            // A quarter of the budget, bounded: an 8 GiB budget gives 2 GiB, a 32 GiB budget gives
            // 8 GiB, and a 100 GiB budget (25 GiB) is clamped to 16 GiB.
            return roundToMiB(clampLong(memoryBudgetBytes / 4L, MIN_MAX_WAL_SIZE, MAX_MAX_WAL_SIZE));
        }

        /**
         * A short single-line subset of the settings for startup logs; the full set is in
         * toPostgresqlConfSnippet.
         */
        public String toConciseStartupHint() {
            StringBuilder hint = new StringBuilder(256);
            hint.append("Recommended postgresql.conf baseline (").append(backendMode.getDisplayName()).append("): ")
                .append("shared_buffers=").append(formatPostgresSize(sharedBuffersBytes))
                .append(", max_locks_per_transaction=").append(recommendedMaxLocksPerTransaction())
                .append(", max_wal_size=").append(formatPostgresSize(recommendedMaxWalSizeBytes()))
                .append(", autovacuum_vacuum_insert_scale_factor=0.02");
            if (backendMode.isTimescaleDB()) {
                hint.append(", timescaledb.enable_chunk_skipping=on");
            }
            return hint.toString();
        }

        /**
         * Builds the full snippet with one "key = value" line per setting; lines starting with #
         * are comments to postgresql.conf, and the TimescaleDB-only settings appear only in that
         * mode.
         */
        public String toPostgresqlConfSnippet() {
            StringBuilder conf = new StringBuilder(1280);
            conf.append("# HyperProtect Auto-Generated PostgreSQL Configuration\n");
            conf.append("# Mode: ").append(backendMode.getDisplayName())
                .append(" | Budget: ").append(formatPostgresSize(memoryBudgetBytes))
                .append(" | CPU Cores: ").append(dbCores).append('\n');
            conf.append("shared_buffers = ").append(formatPostgresSize(sharedBuffersBytes)).append('\n');
            conf.append("effective_cache_size = ").append(formatPostgresSize(effectiveCacheSizeBytes)).append('\n');
            conf.append("work_mem = ").append(formatPostgresSize(workMemBytes)).append('\n');
            conf.append("maintenance_work_mem = ").append(formatPostgresSize(maintenanceWorkMemBytes)).append('\n');
            conf.append("max_connections = ").append(maxConnections).append('\n');
            conf.append("max_locks_per_transaction = ").append(recommendedMaxLocksPerTransaction()).append('\n');
            conf.append("max_parallel_workers_per_gather = ").append(maxParallelWorkersPerGather).append('\n');
            conf.append("# HyperProtect sets jit = off and plan_cache_mode = 'force_custom_plan' on lookup connections.\n");
            conf.append("max_wal_size = ").append(formatPostgresSize(recommendedMaxWalSizeBytes())).append('\n');
            conf.append("autovacuum_vacuum_insert_scale_factor = 0.02\n");
            conf.append("autovacuum_vacuum_insert_threshold = 10000\n");
            conf.append("# default_toast_compression = 'lz4'  # only for LZ4-enabled server builds\n");
            conf.append("wal_compression = on  # portable pglz; lz4 requires an LZ4-enabled server build\n");
            conf.append("random_page_cost = 1.1\n");
            conf.append("effective_io_concurrency = 200\n");
            conf.append("checkpoint_completion_target = 0.9\n");
            conf.append("# HyperProtect write connections already use asynchronous commit by default.\n");
            conf.append("# Set postgres-async-commit: false in HyperProtect to inherit the server commit policy.\n");
            if (backendMode.isTimescaleDB()) {
                // TimescaleDB needs the library preloaded for its timescaledb.* settings below to
                // take effect.
                conf.append("shared_preload_libraries = 'timescaledb'\n");
                conf.append("timescaledb.enable_chunk_skipping = on\n");
                conf.append("timescaledb.max_cached_chunks_per_hypertable = ").append(maxCachedChunksPerHypertable).append('\n');
                conf.append("timescaledb.max_open_chunks_per_insert = ").append(maxOpenChunksPerInsert).append('\n');
            }
            // The label and the seconds can differ: a 12 to 16 GiB budget prints "12h-24h" with
            // 64800s (18h).
            conf.append("# Recommended uncompressed hot window: ")
                .append(recommendedHotWindowLabel)
                .append(" (compress_after => ")
                .append(recommendedHotWindowSeconds)
                .append("s)\n");
            return conf.toString();
        }
    }

    /**
     * Plugin-side sizes in bytes, produced by computePluginMemoryBudget.
     */
    public record PluginMemoryBudget(long jvmMaxHeapBytes,
                                     long queueMemoryBytes,
                                     long cacheMemoryBytes,
                                     long dedupCacheBytes,
                                     int rollbackMaxInflightRows) {
    }

    /**
     * Rejects non-positive memory and fractions outside (0, 1]; the product is truncated and
     * raised to at least 512 MiB, so 16 GiB × 0.25 gives 4 GiB while 1 GiB × 0.25 (256 MiB)
     * becomes 512 MiB, which always passes compute's 256 MiB minimum.
     */
    public static long deriveMemoryBudgetBytes(long totalHostMemoryBytes, double budgetFraction) {
        if (totalHostMemoryBytes <= 0L) {
            throw new IllegalArgumentException("totalHostMemoryBytes must be positive");
        }
        if (budgetFraction <= 0D || budgetFraction > 1D) {
            throw new IllegalArgumentException("budgetFraction must be in (0, 1]");
        }
        return Math.max(512L * MIB, (long) (totalHostMemoryBytes * budgetFraction));
    }

    /**
     * Uses the default pool sizes, giving max_connections = 35.
     */
    public static TuningRecommendation compute(long memoryBudgetBytes, int dbCores, DatabaseType backendMode) {
        return compute(memoryBudgetBytes, dbCores, DEFAULT_WRITE_POOL_SIZE, DEFAULT_READ_POOL_SIZE, backendMode);
    }

    public static TuningRecommendation compute(long memoryBudgetBytes,
                                               int dbCores,
                                               int writePoolSize,
                                               int readPoolSize,
                                               DatabaseType backendMode) {
        if (memoryBudgetBytes < 256L * MIB) {
            throw new IllegalArgumentException("memoryBudgetBytes must be at least 256MB");
        }

        // Zero or negative counts are treated as 1 so the divisions and sums below stay
        // meaningful.
        final int safeCores = Math.max(1, dbCores);
        final int safeWritePool = Math.max(1, writePoolSize);
        final int safeReadPool = Math.max(1, readPoolSize);
        // A null or non-PostgreSQL mode falls back to TimescaleDB, so the record always holds a
        // PostgreSQL variant.
        final DatabaseType resolvedMode = backendMode != null && backendMode.isPostgreSQL()
            ? backendMode
            : DatabaseType.POSTGRESQL_TIMESCALEDB;

        // For an 8 GiB budget, 32% is 2621.44 MiB, rounded to 2621 MiB, and 78% is 6389.76 MiB,
        // rounded to 6390 MiB.
        long sharedBuffers = roundToMiB((long) (memoryBudgetBytes * 0.32D));
        long effectiveCacheSize = roundToMiB((long) (memoryBudgetBytes * 0.78D));
        // Budget divided by 512 and bounded to 8 to 64 MiB: 8 GiB gives 16 MiB, 2 GiB (4 MiB) is
        // raised to 8 MiB, and 64 GiB (128 MiB) is capped at 64 MiB.
        long workMem = roundToMiB(clampLong(memoryBudgetBytes / 512L, MIN_WORK_MEM, MAX_WORK_MEM));
        // A sixteenth of the budget, bounded to 256 MiB through 2 GiB: 8 GiB gives 512 MiB.
        long maintenanceWorkMem = roundToMiB(clampLong(memoryBudgetBytes / 16L, MIN_MAINTENANCE_WORK_MEM, MAX_MAINTENANCE_WORK_MEM));
        int maxConnections = safeWritePool + safeReadPool + DEFAULT_CONNECTION_RESERVE;

        // Eight chunks per GiB of budget, bounded to 32 through 512: 8 GiB gives 64, 2 GiB (16) is
        // raised to 32, and 128 GiB (1024) is capped at 512.
        int maxCachedChunksPerHypertable = clampInt(
            (int) Math.round((memoryBudgetBytes / (double) GIB) * 8.0D), MIN_CACHED_CHUNKS, MAX_CACHED_CHUNKS
        );
        // A quarter of the cached count, capped at 16: 64 cached gives 16, and 32 cached gives 8.
        int maxOpenChunksPerInsert = Math.max(1, Math.min(MAX_OPEN_CHUNKS_CAP, maxCachedChunksPerHypertable / 4));
        // One worker per four cores, from 1 to 4: 8 cores give 2, 2 cores (0) give 1, and 32 cores
        // are capped at 4.
        int maxParallelWorkersPerGather = clampInt(safeCores / 4, 1, 4);

        long hotWindowSeconds;
        String hotWindowLabel;
        // Larger budgets keep more recent data uncompressed: 24h at 16 GiB or more, 18h from 12
        // GiB, otherwise 12h.
        if (memoryBudgetBytes >= 16L * GIB) {
            hotWindowSeconds = 24L * 3600L;
            hotWindowLabel = "24h";
        } else if (memoryBudgetBytes >= 12L * GIB) {
            hotWindowSeconds = 18L * 3600L;
            hotWindowLabel = "12h-24h";
        } else {
            hotWindowSeconds = 12L * 3600L;
            hotWindowLabel = "12h";
        }

        return new TuningRecommendation(memoryBudgetBytes, safeCores, resolvedMode, sharedBuffers, effectiveCacheSize,
            workMem, maintenanceWorkMem, maxConnections, maxCachedChunksPerHypertable, maxOpenChunksPerInsert,
            maxParallelWorkersPerGather, hotWindowSeconds, hotWindowLabel);
    }

    /**
     * The percentages are real percent values, not fractions: an 8 GiB heap gives 0.15% ≈ 12.3 MiB
     * for the queue, raised to 32 MiB, and 0.08% ≈ 6.6 MiB for the cache, raised to 16 MiB.
     */
    public static PluginMemoryBudget computePluginMemoryBudget(long jvmMaxHeapBytes) {
        return computePluginMemoryBudget(
            jvmMaxHeapBytes,
            0.15D,
            32L,
            512L,
            0.08D,
            16L,
            256L,
            10_000
        );
    }

    public static PluginMemoryBudget computePluginMemoryBudget(long jvmMaxHeapBytes,
                                                               double queuePercent,
                                                               long queueMinMb,
                                                               long queueMaxMb,
                                                               double cachePercent,
                                                               long cacheMinMb,
                                                               long cacheMaxMb,
                                                               int rollbackMaxInflightRows) {
        // Heaps below 256 MiB, including zero or negative reports, are treated as 256 MiB.
        long safeHeap = Math.max(256L * MIB, jvmMaxHeapBytes);
        // Dividing by 100 turns the percent argument into a fraction before the MiB bounds are
        // applied.
        long queueBytes = clampLong((long) (safeHeap * (queuePercent / 100D)), queueMinMb * MIB, queueMaxMb * MIB);
        long cacheBytes = clampLong((long) (safeHeap * (cachePercent / 100D)), cacheMinMb * MIB, cacheMaxMb * MIB);
        long dedupBytes = DeduplicationStore.computeProportionalCacheBytes(safeHeap);
        // The in-flight rollback row limit is raised to at least 1000.
        return new PluginMemoryBudget(safeHeap, queueBytes, cacheBytes, dedupBytes, Math.max(1_000, rollbackMaxInflightRows));
    }

    /**
     * Drops any partial MiB and reports at least 1MB; whole-GiB values use GB, so 2048 MiB prints
     * "2GB" while 2621 and 1536 MiB print as MB.
     */
    public static String formatPostgresSize(long bytes) {
        long mib = Math.max(1L, bytes / MIB);
        if (mib >= 1024L && mib % 1024L == 0L) {
            return (mib / 1024L) + "GB";
        }
        return String.format(Locale.ROOT, "%dMB", mib);
    }

    /**
     * Returns null instead of throwing for null, blank, unparseable or unknown-unit input; a
     * leading run of digits and dots is the number and the rest, trimmed and case-insensitive, is
     * a binary unit, so "1.5GB" gives 1610612736 and " 512 mb " gives 536870912.
     */
    public static Long parsePostgresSizeBytes(String raw) {
        if (raw == null) {
            return null;
        }
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        int split = 0;
        while (split < trimmed.length()
            && (Character.isDigit(trimmed.charAt(split)) || trimmed.charAt(split) == '.')) {
            split++;
        }
        // Input starting with anything else, such as a sign or a unit, yields null.
        if (split == 0) {
            return null;
        }

        double value;
        // A run like "1.2.3" passes the scan but fails here and yields null.
        try {
            value = Double.parseDouble(trimmed.substring(0, split));
        } catch (NumberFormatException ignored) {
            return null;
        }
        // A very long digit run parses to infinity and is rejected here.
        if (value < 0D || Double.isNaN(value) || Double.isInfinite(value)) {
            return null;
        }

        String unit = trimmed.substring(split).trim().toLowerCase(Locale.ROOT);
        long multiplier = switch (unit) {
            case "", "b" -> 1L;
            case "kb", "k" -> 1024L;
            case "mb", "m" -> MIB;
            case "gb", "g" -> GIB;
            case "tb", "t" -> 1024L * GIB;
            default -> -1L;
        };
        if (multiplier < 0L) {
            return null;
        }
        // Fractional bytes are truncated, and results past the long range are clamped to
        // Long.MAX_VALUE by the narrowing cast.
        return (long) (value * multiplier);
    }

    private static long roundToMiB(long bytes) {
        // Rounds half up to the nearest MiB with a floor of 1 MiB: 1.5 MiB gives 2 MiB, and 0
        // gives 1 MiB.
        return Math.max(MIB, ((bytes + MIB / 2) / MIB) * MIB);
    }

    /**
     * Expects min <= max; if min exceeds max, min wins because the outer max is applied last.
     */
    private static long clampLong(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
