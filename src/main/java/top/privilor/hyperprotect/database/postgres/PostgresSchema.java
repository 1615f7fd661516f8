/*
 * Builds, checks and upgrades the PostgreSQL tables behind the event log, in one of two modes:
 * TimescaleDB mode (hypertables, compression policies, sparse indexes, chunk skipping) or native
 * mode (range partitions plus a default partition). initialize is the entry point: it settles the
 * effective mode, snapshots existing relations so present ones are skipped, runs the core DDL list
 * with legacy y widening before the first index, then mode-specific DDL, tracked migrations in
 * schema_migrations, a one-time rollback backfill and the read views. Optional statements go
 * through optionalDdl, which isolates each one in a savepoint when a transaction is open, so one
 * rejection does not abort the rest. A static cache records which event tables still store y as
 * int2, and adaptYCoordinate reads it. runDeferredCompressedUpgrades is a separate later pass that
 * performs the index work startup deferred on compressed hypertables.
 */
package top.privilor.hyperprotect.database.postgres;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.coreprotect.database.DatabaseType;
import net.coreprotect.database.TablePrefix;
import net.coreprotect.language.Phrase;

/**
 * PostgreSQL / TimescaleDB schema foundation.
 *
 * <p>Creates the plugin-private native PostgreSQL schema, optional TimescaleDB hypertables,
 * compression policies, and rollback-state tables.</p>
 */
public final class PostgresSchema {
    private static final Logger LOGGER = Logger.getLogger("HyperProtect");

    /**
     * chunkIntervalSecondsForTable hands options.largeChunkSeconds() to block only. The same value
     * becomes the native partition step, so with this default each block partition covers one UTC
     * day starting at a multiple of 86400 seconds.
     */
    public static final long DEFAULT_LARGE_CHUNK_SECONDS = 86_400L;          // block: 1 day chunks
    /**
     * Not configurable through SchemaOptions. chunkIntervalSecondsForTable uses it only for
     * container and item, raised to at least largeChunkSeconds and capped at smallChunkSeconds, so
     * with defaults those two tables get 259200-second chunks.
     */
    public static final long DEFAULT_MEDIUM_CHUNK_SECONDS = 259_200L;        // container/item: 3 day chunks
    /**
     * Also applies to entity_container. That table is in the large list for compression settings,
     * but chunkIntervalSecondsForTable does not special-case it, so it takes the small interval.
     */
    public static final long DEFAULT_SMALL_CHUNK_SECONDS = 604_800L;         // other event tables: 7 day chunks
    /**
     * Default large-table hot window. When initialize gets no configured hot seconds, large tables
     * compress after this value and small tables after smallChunkSeconds. With defaults, block
     * chunks become eligible after 43200 seconds and chat chunks after 604800.
     */
    public static final long DEFAULT_COMPRESS_AFTER_SECONDS = 43_200L;      // 12 hours
    /** Native PostgreSQL only: pre-create this many days of future partitions on startup. */
    public static final int DEFAULT_PARTITION_PRECREATE_DAYS = 7;
    /**
     * Feature thresholds compared with isAtLeast against the installed extension version; chunk
     * skipping, deferred compressed-table index DDL, sparse indexes and composite bloom filters
     * each check one of these four. A missing or unparseable version fails every gate, so the
     * gated feature is skipped with a log line instead of attempted.
     */
    public static final TimescaleVersion CHUNK_SKIPPING_MIN_VERSION = new TimescaleVersion(2, 17, 1);
    public static final TimescaleVersion COMPRESSED_INDEX_MIN_VERSION = new TimescaleVersion(2, 18, 0);
    public static final TimescaleVersion SPARSE_INDEX_MIN_VERSION = new TimescaleVersion(2, 22, 0);
    public static final TimescaleVersion COMPOSITE_BLOOM_MIN_VERSION = new TimescaleVersion(2, 26, 0);
    /**
     * These names are written to the prefixed schema_migrations table once a migration's work has
     * succeeded, and runSchemaUpgradeMigrations skips any name already present. Renaming one of
     * these strings makes that migration run again on every existing database.
     */
    public static final String MIGRATION_BLOCK_CHUNK_24H = "pg_opt_v1_block_chunk_24h";
    public static final String MIGRATION_DROP_ROWID_IDX = "pg_opt_v1_drop_rowid_idx";
    public static final String MIGRATION_RESTORE_BLOCK_ROWID_IDX = "pg_opt_v1_restore_block_rowid_idx";
    public static final String MIGRATION_SKULL_PROFILE_IDX = "pg_opt_v1_skull_profile_idx";
    public static final String MIGRATION_GRID_COVERING_IDX = "pg_opt_v1_grid_covering_idx";
    public static final String MIGRATION_TRGM_MESSAGE_IDX = "pg_opt_v1_trgm_message_idx";
    public static final String MIGRATION_STORAGE_PARAMS_AND_STATS = "pg_opt_v1_storage_params_and_stats";
    /**
     * Spliced verbatim into ALTER TABLE ... SET (...) and into the WITH (...) of every native
     * partition, so each must stay a valid comma-separated storage-parameter list. Append-only
     * tables get a full fillfactor and insert-driven autovacuum. The mutable tables rollback_state
     * and entity_spawn get free space for updates and update-driven autovacuum.
     */
    public static final String APPEND_ONLY_STORAGE_PARAMS = "fillfactor = 100, autovacuum_vacuum_insert_scale_factor = 0.02, autovacuum_vacuum_insert_threshold = 10000";
    public static final String MUTABLE_OLTP_STORAGE_PARAMS = "fillfactor = 85, autovacuum_vacuum_scale_factor = 0.05, autovacuum_analyze_scale_factor = 0.02";
    /** Tables whose obsolete {@code *_rowid_idx} is dropped by migration. */
    public static final List<String> ROWID_INDEX_DROP_TABLES = List.of("container", "entity_container", "item", "sign", "entity_interaction");
    /**
     * This split chooses the TimescaleDB compression settings and hot windows. Large tables
     * segment compressed data by wid, grid_x and grid_z and use the large window; small tables
     * segment by wid and use the small window. chat, command, session, sign and entity_interaction
     * have no grid_x or grid_z columns, so none of them could be segmented like the large tables.
     */
    public static final List<String> LARGE_EVENT_TABLES = List.of("block", "container", "item", "entity_container");
    public static final List<String> SMALL_EVENT_TABLES = List.of("chat", "command", "session", "sign", "entity_interaction");
    /**
     * The same nine tables as the two lists above combined. Sequences, integer-now functions,
     * sparse indexes, y-type checks and native partitions iterate this list, while hypertable
     * creation and compression policies iterate the split lists, so a table added here must also
     * join one of them.
     */
    public static final List<String> ALL_EVENT_TABLES = List.of("block", "container", "item", "entity_container", "chat", "command", "session", "sign", "entity_interaction");
    public static final List<String> DEDUP_TABLES = List.of("blockstate_map", "item_meta_map", "skull_profile_map");

    /**
     * Ordered by major, then minor, then patch. 2.17.1 against 2.18.0 stops at minor 17 < 18 and
     * is lower; 2.22.0 against 2.22.0 falls through to patch and compares equal, which isAtLeast
     * accepts.
     */
    public record TimescaleVersion(int major, int minor, int patch) implements Comparable<TimescaleVersion> {
        @Override
        public int compareTo(final TimescaleVersion other) {
            Objects.requireNonNull(other, "other");
            int cmp = Integer.compare(this.major, other.major);
            if (cmp != 0) {
                return cmp;
            }
            cmp = Integer.compare(this.minor, other.minor);
            if (cmp != 0) {
                return cmp;
            }
            return Integer.compare(this.patch, other.patch);
        }

        public boolean isAtLeast(final TimescaleVersion minimum) {
            return this.compareTo(minimum) >= 0;
        }

        public boolean isAtLeast(final int minMajor, final int minMinor, final int minPatch) {
            return this.isAtLeast(new TimescaleVersion(minMajor, minMinor, minPatch));
        }

        public static TimescaleVersion parse(final String raw) {
            if (raw == null) {
                return null;
            }
            final String trimmed = raw.trim();
            if (trimmed.isEmpty()) {
                return null;
            }
            int suffixStart = trimmed.length();
            for (int i = 0; i < trimmed.length(); i++) {
                final char c = trimmed.charAt(i);
                if (c == '-' || c == '+' || Character.isWhitespace(c)) {
                    suffixStart = i;
                    break;
                }
            }
            final String core = trimmed.substring(0, suffixStart);
            final String[] parts = core.split("\\.");
            if (parts.length < 1 || parts.length > 4) {
                return null;
            }
            try {
                final int major = Integer.parseInt(parts[0]);
                final int minor = parts.length >= 2 ? Integer.parseInt(parts[1]) : 0;
                final int patch = parts.length >= 3 ? Integer.parseInt(parts[2]) : 0;
                if (major < 0 || minor < 0 || patch < 0) {
                    return null;
                }
                return new TimescaleVersion(major, minor, patch);
            } catch (final NumberFormatException ignored) {
                return null;
            }
        }

        /**
         * Prints only the three numbers, without any suffix removed during parsing; used in the
         * version log line and in every version-gate skip message.
         */
        @Override
        public String toString() {
            return this.major + "." + this.minor + "." + this.patch;
        }
    }

    /**
     * UTC, minute-precision suffix for native partition names. Each range start maps to one fixed
     * name of the form table_p_yyyyMMdd_HHmm, whatever the server time zone.
     */
    private static final DateTimeFormatter PARTITION_SUFFIX_FMT = DateTimeFormatter.ofPattern("yyyyMMdd_HHmm").withZone(ZoneOffset.UTC);

    /**
     * Per-event-table {@code y} column type cache for {@code prefix + tableName}. Legacy mode uses
     * {@code SMALLINT}/clamp paths in statements even when the physical column has not been widened yet.
     */
    private static final ConcurrentHashMap<String, Boolean> LEGACY_SMALLINT_Y_TABLES = new ConcurrentHashMap<>();

    /** Whether {@code y} on the event table is still {@code int2} (upgraded schemas report {@code false}). */
    public static boolean usesLegacySmallIntY(final String prefix, final String table) {
        // The cache behind this check is keyed by the lower-cased validated prefix plus the bare
        // table name. It holds TRUE for int2 y and FALSE once widened. Before any refresh the map
        // is empty and every table reports false, so writers take the INTEGER path; a table
        // missing from a filled map also reads as false.
        if (LEGACY_SMALLINT_Y_TABLES.isEmpty() || table == null || table.isEmpty()) {
            return false;
        }
        // Built the same way as in recordLegacySmallIntYTables, so callers must pass the
        // unprefixed table name, such as "block", not the full relation name.
        final String key = (validatePrefix(prefix) + table).toLowerCase(Locale.ROOT);
        return Boolean.TRUE.equals(LEGACY_SMALLINT_Y_TABLES.get(key));
    }

    /** Clamp a Minecraft block Y to the legacy {@code SMALLINT} physical range. */
    public static short clampSmallInt(final int value) {
        if (value < Short.MIN_VALUE) {
            return Short.MIN_VALUE;
        }
        if (value > Short.MAX_VALUE) {
            return Short.MAX_VALUE;
        }
        return (short) value;
    }

    /** Adapt a full block Y for legacy SMALLINT columns; upgraded schemas pass through unchanged. */
    public static int adaptYCoordinate(final String prefix, final String table, final int y) {
        // Example: y = 320 passes unchanged on any table; y = 40000 becomes 32767 only when the
        // cache marks that table as legacy.
        return usesLegacySmallIntY(prefix, table) ? clampSmallInt(y) : y;
    }

    /** Test hook: seed the {@code y} type cache without a live catalog. */
    static void setLegacySmallIntYForTesting(final String prefix, final String table, final boolean legacySmallInt) {
        // false removes the key rather than storing FALSE, which usesLegacySmallIntY reads the
        // same way.
        final String key = (validatePrefix(prefix) + table).toLowerCase(Locale.ROOT);
        if (legacySmallInt) {
            LEGACY_SMALLINT_Y_TABLES.put(key, Boolean.TRUE);
        } else {
            LEGACY_SMALLINT_Y_TABLES.remove(key);
        }
    }

    /** Test hook: clear cached legacy-y state. */
    static void clearLegacySmallIntYCacheForTesting() {
        LEGACY_SMALLINT_Y_TABLES.clear();
    }

    /** Refresh the cached {@code y}-type state for every event table in {@code safePrefix}. */
    static void refreshLegacySmallIntYTables(final Connection connection, final String prefix) {
        // A null result means the catalog query failed; the cache is then left exactly as it was
        // instead of marking everything widened or everything legacy.
        final String safePrefix = validatePrefix(prefix);
        final Set<String> legacy = findLegacySmallIntYTables(connection, safePrefix);
        if (legacy == null) {
            return;
        }
        recordLegacySmallIntYTables(safePrefix, legacy);
    }

    private static void recordLegacySmallIntYTables(final String safePrefix, final Set<String> remainingLegacyFullNames) {
        // Writes an explicit TRUE or FALSE for each of the nine event tables under this prefix, so
        // a table widened since the last refresh flips to FALSE. Keys under other prefixes are
        // untouched.
        final String lowerPrefix = safePrefix.toLowerCase(Locale.ROOT);
        for (final String table : ALL_EVENT_TABLES) {
            final String full = lowerPrefix + table;
            if (remainingLegacyFullNames.contains(full)) {
                LEGACY_SMALLINT_Y_TABLES.put(full, Boolean.TRUE);
            } else {
                LEGACY_SMALLINT_Y_TABLES.put(full, Boolean.FALSE);
            }
        }
    }

    /**
     * Options fixed for one schema build. The explicit canonical constructor rejects out-of-range
     * values with IllegalArgumentException: block chunks must be at least one hour, other chunks
     * at least one day, the compression delay at least one hour, and native pre-creation 1 to 90
     * days.
     */
    public record SchemaOptions(long largeChunkSeconds,
                                long smallChunkSeconds,
                                long compressAfterSeconds,
                                int nativePartitionPrecreateDays,
                                boolean createIndexes) {
        public SchemaOptions(final long largeChunkSeconds,
                             final long smallChunkSeconds,
                             final long compressAfterSeconds,
                             final int nativePartitionPrecreateDays,
                             final boolean createIndexes) {
            if (largeChunkSeconds < 3600) {
                throw new IllegalArgumentException("largeChunkSeconds must be >= 3600 (1h)");
            }
            if (smallChunkSeconds < 86_400) {
                throw new IllegalArgumentException("smallChunkSeconds must be >= 86400 (1d)");
            }
            if (compressAfterSeconds < 3600) {
                throw new IllegalArgumentException("compressAfterSeconds must be >= 3600 (1h)");
            }
            if (nativePartitionPrecreateDays < 1 || nativePartitionPrecreateDays > 90) {
                throw new IllegalArgumentException("nativePartitionPrecreateDays must be between 1 and 90");
            }
            this.largeChunkSeconds = largeChunkSeconds;
            this.smallChunkSeconds = smallChunkSeconds;
            this.compressAfterSeconds = compressAfterSeconds;
            this.nativePartitionPrecreateDays = nativePartitionPrecreateDays;
            this.createIndexes = createIndexes;
        }

        /**
         * With defaults, block gets 86400-second chunks, container and item 259200, every other
         * event table 604800, compression after 43200 seconds and seven days of native partitions
         * ahead.
         */
        public static SchemaOptions defaults(final boolean createIndexes) {
            return new SchemaOptions(DEFAULT_LARGE_CHUNK_SECONDS, DEFAULT_SMALL_CHUNK_SECONDS, DEFAULT_COMPRESS_AFTER_SECONDS, DEFAULT_PARTITION_PRECREATE_DAYS, createIndexes);
        }
    }

    /** Why an effective backend differs from the requested backend. */
    public enum FallbackReason {
        /** Effective mode matches the requested mode (or fallback was never considered). */
        NONE,
        /** Native partitioned event tables already exist; HyperProtect will not auto-convert them. */
        EXISTING_NATIVE_PARTITIONS,
        /** TimescaleDB extension could not be enabled in the database. */
        TIMESCALEDB_UNAVAILABLE
    }

    /**
     * Summary returned by initialize, which always uses this canonical form with the fallback
     * reason it decided itself. The two shorter constructors infer the reason from the mode pair
     * alone and pick different reasons for the same pair.
     */
    public record InitializationResult(DatabaseType requestedMode,
                                       DatabaseType effectiveMode,
                                       boolean timescaleExtensionAvailable,
                                       boolean hypercoreSecondaryIndexSupported,
                                       int statementsExecuted,
                                       TimescaleVersion timescaleVersion,
                                       boolean trgmExtensionAvailable,
                                       FallbackReason fallbackReason) {
        /** Constructor without version detection; a TimescaleDB fallback is reported as TIMESCALEDB_UNAVAILABLE. */
        public InitializationResult(final DatabaseType requestedMode,
                                    final DatabaseType effectiveMode,
                                    final boolean timescaleExtensionAvailable,
                                    final boolean hypercoreSecondaryIndexSupported,
                                    final int statementsExecuted) {
            this(requestedMode, effectiveMode, timescaleExtensionAvailable, hypercoreSecondaryIndexSupported,
                    statementsExecuted, null, false,
                    requestedMode == DatabaseType.POSTGRESQL_TIMESCALEDB && effectiveMode == DatabaseType.POSTGRESQL
                            ? FallbackReason.TIMESCALEDB_UNAVAILABLE : FallbackReason.NONE);
        }

        /**
         * Constructor without an explicit fallback reason. Infers
         * {@link FallbackReason#EXISTING_NATIVE_PARTITIONS} when a TimescaleDB request fell back to native
         * PostgreSQL; {@link FallbackReason#NONE} otherwise.
         */
        public InitializationResult(final DatabaseType requestedMode,
                                    final DatabaseType effectiveMode,
                                    final boolean timescaleExtensionAvailable,
                                    final boolean hypercoreSecondaryIndexSupported,
                                    final int statementsExecuted,
                                    TimescaleVersion timescaleVersion,
                                    boolean trgmExtensionAvailable) {
            this(requestedMode, effectiveMode, timescaleExtensionAvailable, hypercoreSecondaryIndexSupported,
                    statementsExecuted, timescaleVersion, trgmExtensionAvailable,
                    requestedMode == DatabaseType.POSTGRESQL_TIMESCALEDB && effectiveMode == DatabaseType.POSTGRESQL
                            ? FallbackReason.EXISTING_NATIVE_PARTITIONS : FallbackReason.NONE);
        }

        /** True when initialization fell back from TimescaleDB to native PostgreSQL. */
        public boolean fellBackFromTimescale() {
            // A null reason counts as no fallback, the same as NONE.
            return this.fallbackReason != null && this.fallbackReason != FallbackReason.NONE;
        }
    }

    private PostgresSchema() {
        // Throwing here also blocks instantiation through reflection; every member of the class is
        // static.
        throw new IllegalStateException("Schema utility class");
    }

    /** Initialize PostgreSQL/TimescaleDB schema. */
    public static InitializationResult initialize(final Connection connection,
                                                  final String prefix,
                                                  final DatabaseType requestedMode,
                                                  final SchemaOptions options) throws SQLException {
        // A null hot window means the TimescaleDB compression windows come straight from options
        // rather than from HotWindows.resolve.
        return initialize(connection, prefix, requestedMode, options, null);
    }

    /**
     * @param configuredHotSeconds configured TimescaleDB hot window in seconds;
     * {@code null} keeps the window from {@code options}; native PostgreSQL ignores this argument.
     */
    public static InitializationResult initialize(final Connection connection,
                                                  final String prefix,
                                                  final DatabaseType requestedMode,
                                                  final SchemaOptions options,
                                                  final Integer configuredHotSeconds) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(requestedMode, "requestedMode");
        Objects.requireNonNull(options, "options");
        // Only PostgreSQL-family modes are accepted. A null or empty prefix is allowed and becomes
        // "" through validatePrefix.
        if (!requestedMode.isPostgreSQL()) {
            throw new IllegalArgumentException("PostgresSchema only supports PostgreSQL backends, got " + requestedMode);
        }
        final String safePrefix = validatePrefix(prefix);
        boolean timescaleAvailable = false;
        TimescaleVersion timescaleVersion = null;
        DatabaseType effectiveMode = requestedMode;
        FallbackReason fallbackReason = FallbackReason.NONE;
        // The native-partition check comes before the extension probe, so an existing native
        // layout wins and the extension is neither probed nor created. An unavailable extension is
        // the second fallback. In both cases timescaleAvailable stays false and the rest of the
        // method runs in native mode.
        if (requestedMode.isTimescaleDB()) {
            if (hasExistingNativePartitionedEventTables(connection, safePrefix)) {
                fallbackReason = FallbackReason.EXISTING_NATIVE_PARTITIONS;
                LOGGER.warning(Phrase.build(Phrase.STATUS_PG_FALLBACK_WARNING)
                        + " [prefix=" + safePrefix + "; scripts/migrate-pg17-to-timescaledb-step1-prepare.sql & step2-copy.sql; /hp status]");
                effectiveMode = DatabaseType.POSTGRESQL;
            } else {
                final TimescaleExtensionProbe probe = probeAndEnsureTimescaleExtension(connection);
                timescaleAvailable = probe.available();
                timescaleVersion = probe.version();
                if (!timescaleAvailable) {
                    fallbackReason = FallbackReason.TIMESCALEDB_UNAVAILABLE;
                    LOGGER.warning(Phrase.build(Phrase.STATUS_PG_FALLBACK_MISSING_TS_WARNING)
                            + " Windows: https://docs.timescaledb.cn/self-hosted/latest/install/installation-windows/ | Linux: https://docs.timescaledb.cn/self-hosted/latest/install/installation-linux/ | SQL: CREATE EXTENSION IF NOT EXISTS timescaledb; CREATE EXTENSION IF NOT EXISTS pg_trgm;");
                    effectiveMode = DatabaseType.POSTGRESQL;
                } else if (timescaleVersion != null) {
                    LOGGER.info("Detected TimescaleDB extension version " + timescaleVersion);
                }
            }
        }
        int executed = 0;
        boolean hypercoreSupported = false;
        Set<String> compressedHypertables = Set.of();
        // Only TimescaleDB mode reads which event hypertables already hold compressed chunks. In
        // native mode the set stays empty, so nothing below is deferred as compressed. The
        // lock-capacity result is not used here.
        if (effectiveMode.isTimescaleDB()) {
            PostgresMaintenance.checkTimescaleLockCapacity(connection);
            compressedHypertables = findCompressedHypertables(connection, safePrefix);
        }
        String trgmOpClass = null;
        boolean lockTimeoutApplied = false;
        // Read once before any DDL, so relations created during this run are not in it. null
        // (catalog unreadable) or an empty set disables the skip-if-exists fast path, and every
        // statement is executed.
        final Set<String> existingRelations = snapshotExistingRelations(connection);
        try (final Statement statement = connection.createStatement()) {
            // Bound how long DDL waits for heavy locks; optionalDdl skips on failure instead of aborting startup.
            lockTimeoutApplied = optionalDdl(connection, statement, "SET lock_timeout = '5s'");
            // Current-schema indexes whose last key column is time and that are plain, non-unique
            // and non-partial. These are older shapes of indexes that the generated DDL now ends
            // with time DESC, rowid DESC.
            final Set<IndexTarget> legacyIndexes = options.createIndexes() ? findLegacyTimeIndexes(statement) : Set.of();
            // Widen legacy SMALLINT y to INTEGER before the first index DDL below.
            boolean upgradedLegacyY = false;
            for (final String ddl : buildCoreDdlStatements(safePrefix, effectiveMode, options)) {
                // Every table and sequence statement comes before the indexes in
                // buildCoreDdlStatements. The first CREATE INDEX therefore marks the point where
                // all event tables exist and y can be widened.
                if (!upgradedLegacyY && ddl.startsWith("CREATE INDEX ")) {
                    executed += upgradeLegacySmallIntYColumns(connection, statement, safePrefix, effectiveMode, compressedHypertables);
                    upgradedLegacyY = true;
                }
                // A legacy index is replaced only when its generated DDL ends with the time/rowid
                // ordering. For example, an old block_user_idx on ("user", time) becomes one DO
                // block that drops it and creates ("user", time DESC, rowid DESC), so the table is
                // never left without it. Partial and message-prefix indexes do not end with that
                // suffix and are not replaced here.
                final IndexTarget target = parseCreateIndexTarget(ddl);
                if (target != null && ddl.endsWith("time DESC, rowid DESC)") && legacyIndexes.contains(target)) {
                    final String upgrade = "DO $upgrade$ BEGIN DROP INDEX " + target.indexName()
                            + "; " + ddl + "; END $upgrade$";
                    // Compressed hypertables are not rebuilt at startup. The old index stays in
                    // use, and the warning carries the exact statement for a maintenance window.
                    if (compressedHypertables.contains(target.tableName())) {
                        LOGGER.warning("Legacy index " + target.indexName() + " retained on compressed hypertable. Enable timescaledb-index-maintenance in a maintenance window or run: " + upgrade + ";");
                        continue;
                    }
                    // In native mode the replacement runs as a plain statement, so a failure
                    // aborts initialize. In TimescaleDB mode it is optional, and a rejection
                    // leaves the old index in place.
                    if (!effectiveMode.isTimescaleDB()) {
                        statement.execute(upgrade);
                        executed++;
                        continue;
                    }
                    if (optionalDdl(connection, statement, upgrade)) {
                        executed++;
                    }
                    continue;
                }
                // Startup-only fast path: skip plain CREATE TABLE/SEQUENCE/INDEX when the relation already exists.
                if (existingRelations != null && !existingRelations.isEmpty()) {
                    final String existingTarget = parseCreateIfNotExistsTargetName(ddl);
                    if (existingTarget != null && existingRelations.contains(existingTarget)) {
                        continue;
                    }
                }
                // In TimescaleDB mode, index DDL is optional and deferred on compressed
                // hypertables. In native mode it falls through to the plain execute below, where
                // any failure aborts initialize, as it does for tables and sequences in both
                // modes.
                if (effectiveMode.isTimescaleDB() && ddl.startsWith("CREATE INDEX ")) {
                    if (PostgresSchema.executeTimescaleSafeIndexDdl(connection, statement, ddl, compressedHypertables)) {
                        executed++;
                    }
                    continue;
                }
                statement.execute(ddl);
                executed++;
            }
            // If y-migration did not run earlier (e.g. no standard indexes requested), still upgrade now.
            if (!upgradedLegacyY) {
                executed += upgradeLegacySmallIntYColumns(connection, statement, safePrefix, effectiveMode, compressedHypertables);
            }
            // pg_trgm is enabled only when indexes are wanted. The operator class is resolved
            // together with the extension's schema, so the trigram indexes work whichever schema
            // holds the extension; a null result skips them.
            if (options.createIndexes() && trgmOpClass == null && ensureOptionalExtension(connection, statement, "pg_trgm")) {
                trgmOpClass = trgmOperatorClass(connection);
            }
            if (options.createIndexes() && trgmOpClass != null) {
                // Trigram indexes are optional in both modes: a rejection is logged and the loop
                // moves on instead of aborting.
                for (final String ddl : buildOptionalTrgmIndexStatements(safePrefix, trgmOpClass)) {
                    if (existingRelations != null && !existingRelations.isEmpty()) {
                        final String existingTarget = parseCreateIfNotExistsTargetName(ddl);
                        if (existingTarget != null && existingRelations.contains(existingTarget)) {
                            continue;
                        }
                    }
                    if (effectiveMode.isTimescaleDB()) {
                        if (PostgresSchema.executeTimescaleSafeIndexDdl(connection, statement, ddl, compressedHypertables)) {
                            executed++;
                        }
                        continue;
                    }
                    if (optionalDdl(connection, statement, ddl)) {
                        executed++;
                    }
                }
            }
            if (effectiveMode.isTimescaleDB()) {
                // Hypertable conversion and compression settings run as plain statements, so a
                // failure aborts initialize. if_not_exists turns the conversion into a no-op for
                // tables that are already hypertables.
                for (final String ddl : buildTimescaleHypertableStatements(safePrefix, options)) {
                    statement.execute(ddl);
                    executed++;
                }
                if (options.createIndexes()) {
                    // Sparse indexes and chunk skipping are version-gated and run only with
                    // indexes enabled. Only the sparse-index outcome is reported back, as
                    // hypercoreSecondaryIndexSupported.
                    hypercoreSupported = applyHypercoreSecondaryIndexes(connection, statement, safePrefix, timescaleVersion);
                    applyTimescaleChunkSkipping(connection, statement, safePrefix, timescaleVersion);
                }
                // With no configured value, the large window is compressAfterSeconds and the small
                // window is smallChunkSeconds, which is 43200 and 604800 with defaults. A
                // configured value is resolved against the database instead.
                final HotWindows windows = configuredHotSeconds == null
                        ? new HotWindows(options.compressAfterSeconds(), options.smallChunkSeconds())
                        : HotWindows.resolve(connection, safePrefix, configuredHotSeconds);
                LOGGER.info("TimescaleDB hot window: large=" + windows.large() + "s, small=" + windows.small() + "s");
                for (final String ddl : buildTimescaleCompressionPolicyStatements(safePrefix, windows)) {
                    statement.execute(ddl);
                    executed++;
                }
            } else {
                // Partitions are placed around the current wall-clock second. Names found in the
                // snapshot, including each _default, are dropped from the list, so only missing
                // ranges are executed.
                final long nowSeconds = System.currentTimeMillis() / 1000L;
                List<String> nativeStmts = buildNativePartitionStatements(safePrefix, nowSeconds, options);
                if (existingRelations != null && !existingRelations.isEmpty()) {
                    final List<String> missing = new ArrayList<>(nativeStmts.size());
                    for (String partDdl : nativeStmts) {
                        final String partTarget = parseCreateIfNotExistsTargetName(partDdl);
                        if (partTarget != null && existingRelations.contains(partTarget)) {
                            continue;
                        }
                        missing.add(partDdl);
                    }
                    nativeStmts = missing;
                }
                executed += executeNativePartitionStatements(connection, statement, nativeStmts);
            }
            // Runs with allowCompressedOnlineDdl false, so index rebuilds and restores on
            // compressed hypertables stay pending for runDeferredCompressedUpgrades.
            executed += runSchemaUpgradeMigrations(connection, statement, safePrefix, effectiveMode, options, timescaleVersion, compressedHypertables, trgmOpClass, false);
        } finally {
            // lock_timeout is reset only if the SET succeeded. A failure here is swallowed so it
            // cannot replace an exception already leaving the try block.
            if (lockTimeoutApplied) {
                try (final Statement resetStmt = connection.createStatement()) {
                    if (resetStmt != null) {
                        optionalDdl(connection, resetStmt, "RESET lock_timeout");
                    }
                } catch (final SQLException ignored) {
                }
            }
        }
        // Runs after lock_timeout has been reset, on a fresh statement. The backfill is guarded by
        // a migration marker and copies at most once. The views are replaced on every start, and
        // they come last because they read the event tables, item_meta_map and rollback_state.
        try (Statement statement = connection.createStatement()) {
            statement.execute(PostgresSchema.legacyRollbackBackfill(safePrefix));
            executed++;
            for (final String ddl : PostgresSchema.metadataReadViews(safePrefix)) {
                statement.execute(ddl);
                executed++;
            }
        }
        PostgresMaintenance.checkStartupTuningDiagnostics(connection, effectiveMode);
        boolean trgmAvailable = trgmOpClass != null;
        // The trigram hint is logged only when TimescaleDB was requested, indexes were enabled and
        // no operator class was found.
        if (options.createIndexes() && requestedMode.isTimescaleDB() && !trgmAvailable) {
            LOGGER.warning(Phrase.build(Phrase.STATUS_PG_TRGM_MISSING_HINT));
        }
        return new InitializationResult(requestedMode, effectiveMode, timescaleAvailable, hypercoreSupported, executed, timescaleVersion, trgmAvailable, fallbackReason);
    }

    /** Probe + auto-install TimescaleDB, returning availability and the parsed extension version. */
    private record TimescaleExtensionProbe(boolean available, TimescaleVersion version) {
    }

    public static boolean detectAndEnsureTimescaleExtension(final Connection connection) {
        // May create the extension as a side effect when it is available but not yet installed.
        return probeAndEnsureTimescaleExtension(connection).available();
    }

    /** Reads {@code pg_extension.extversion} for {@code timescaledb}; {@code null} when not installed or unparseable. */
    public static TimescaleVersion detectTimescaleVersion(final Connection connection) {
        // Pattern shared by the catalog probes in this class: inside an open transaction a failed
        // query would abort the whole transaction, so the probe runs under a savepoint and rolls
        // back to it on failure. In autocommit mode no savepoint is needed. Any failure here
        // yields null, the same as not installed.
        Savepoint savepoint = null;
        try {
            if (!connection.getAutoCommit()) {
                savepoint = connection.setSavepoint();
            }
            TimescaleVersion parsed = null;
            try (Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery("SELECT extversion FROM pg_extension WHERE extname = 'timescaledb' LIMIT 1")) {
                if (rs != null && rs.next()) {
                    parsed = TimescaleVersion.parse(rs.getString(1));
                }
            }
            if (savepoint != null) {
                connection.releaseSavepoint(savepoint);
            }
            return parsed;
        } catch (final SQLException ignored) {
            if (savepoint != null) {
                try {
                    connection.rollback(savepoint);
                    connection.releaseSavepoint(savepoint);
                } catch (final SQLException ignoredFallback) {
                    // Best-effort probe only.
                }
            }
            return null;
        }
    }

    /** True when any standard event table is already a native partitioned parent. */
    private static boolean hasExistingNativePartitionedEventTables(final Connection connection, final String safePrefix) {
        // The IN list holds the nine lower-cased prefixed names, for example
        // 'hp_block','hp_container',... for prefix "hp_". The prefix has passed validatePrefix
        // before it is quoted into the SQL.
        final String p = safePrefix.toLowerCase(Locale.ROOT);
        final StringBuilder inList = new StringBuilder();
        for (int i = 0; i < ALL_EVENT_TABLES.size(); i++) {
            if (i > 0) {
                inList.append(',');
            }
            inList.append('\'').append(p).append(ALL_EVENT_TABLES.get(i)).append('\'');
        }
        // Limited to current_schema(), the schema the unqualified DDL writes to. LIMIT 1 because a
        // single partitioned event table is enough to force the native fallback.
        final String sql = "SELECT 1 FROM pg_partitioned_table pt JOIN pg_class c ON c.oid = pt.partrelid "
                + "JOIN pg_namespace n ON n.oid = c.relnamespace "
                + "WHERE n.nspname = current_schema() AND c.relname IN (" + inList + ") LIMIT 1";
        Savepoint savepoint = null;
        try {
            if (!connection.getAutoCommit()) {
                savepoint = connection.setSavepoint();
            }
            boolean partitioned = false;
            try (Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery(sql)) {
                partitioned = rs != null && rs.next();
            }
            if (savepoint != null) {
                connection.releaseSavepoint(savepoint);
            }
            return partitioned;
        } catch (final SQLException ignored) {
            if (savepoint != null) {
                try {
                    connection.rollback(savepoint);
                    connection.releaseSavepoint(savepoint);
                } catch (final SQLException ignoredFallback) {
                    // Best-effort detection only; callers continue to the normal probe path.
                }
            }
            // A failed check counts as none found, so initialize goes on to probe the extension
            // instead of falling back.
            return false;
        }
    }

    /**
     * Order of checks: an installed extension reports its version at once. One that is neither
     * installed nor listed in pg_available_extensions is reported unavailable without a create
     * attempt. Otherwise CREATE EXTENSION runs through optionalDdl and the version is read again,
     * which may still be null. Any SQL failure during the probe is logged and reported as
     * unavailable.
     */
    private static TimescaleExtensionProbe probeAndEnsureTimescaleExtension(final Connection connection) {
        try (final Statement statement = connection.createStatement()) {
            try (final ResultSet rs = statement.executeQuery("SELECT extversion FROM pg_extension WHERE extname = 'timescaledb' LIMIT 1")) {
                if (rs != null && rs.next()) {
                    return new TimescaleExtensionProbe(true, TimescaleVersion.parse(rs.getString(1)));
                }
            }
            try (final ResultSet rs = statement.executeQuery("SELECT 1 FROM pg_available_extensions WHERE name = 'timescaledb' LIMIT 1")) {
                if (rs == null || !rs.next()) {
                    return new TimescaleExtensionProbe(false, null);
                }
            }
            if (!optionalDdl(connection, statement, "CREATE EXTENSION IF NOT EXISTS timescaledb")) {
                return new TimescaleExtensionProbe(false, null);
            }
            LOGGER.info("Automatically enabled PostgreSQL extension 'timescaledb'.");
            return new TimescaleExtensionProbe(true, PostgresSchema.detectTimescaleVersion(connection));
        } catch (final SQLException exception) {
            LOGGER.warning("Unable to probe TimescaleDB extension availability: " + exception.getMessage());
            return new TimescaleExtensionProbe(false, null);
        }
    }

    /**
     * Statement order is fixed: sequences, event tables, rollback_state, dimension and auxiliary
     * tables, bookkeeping tables, then indexes. initialize relies on every table preceding the
     * first CREATE INDEX. Each sequence must also come before the table whose default calls
     * nextval on it.
     */
    public static List<String> buildCoreDdlStatements(final String prefix,
                                                      final DatabaseType effectiveMode,
                                                      final SchemaOptions options) {
        final String p = validatePrefix(prefix);
        // Only POSTGRESQL gets PARTITION BY. Any TimescaleDB type builds plain tables, which
        // create_hypertable converts afterwards.
        final boolean nativePartitioned = effectiveMode == DatabaseType.POSTGRESQL;
        // TimescaleDB backend uses create_hypertable(); leaf DDL must not carry PARTITION BY.
        final String partitionClause = nativePartitioned ? " PARTITION BY RANGE (time)" : "";
        final List<String> ddl = new ArrayList<>(64);
        // Per-table rowid sequences for the event tables.
        for (final String table : ALL_EVENT_TABLES) {
            // Each event table gets its own sequence. With INCREMENT BY 1000 and START WITH 1000,
            // successive defaults are 1000, 2000, 3000, and CACHE 1 makes every nextval call go to
            // the sequence rather than a per-session cache.
            ddl.add("CREATE SEQUENCE IF NOT EXISTS " + p + table + "_rowid_seq AS BIGINT INCREMENT BY 1000 START WITH 1000 CACHE 1");
        }

        // grid_x and grid_z are stored generated columns holding x and z shifted right by 7, so
        // inserts must not supply them. x = 300 gives 2 and x = -1 gives -1, because the
        // arithmetic shift rounds toward negative infinity, so each 128-wide strip of positions
        // shares one bucket.
        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "block ("
                + "rowid BIGINT NOT NULL DEFAULT nextval('" + p + "block_rowid_seq'), "
                // The PK also contains time because PostgreSQL requires unique constraints on partitioned
                // tables to include the partition key.
                + "time BIGINT NOT NULL, meta_id BIGINT, \"user\" INTEGER NOT NULL, "
                + "x INTEGER NOT NULL, y INTEGER NOT NULL, z INTEGER NOT NULL, grid_x INTEGER GENERATED ALWAYS AS (x >> 7) STORED, grid_z INTEGER GENERATED ALWAYS AS (z >> 7) STORED, type INTEGER NOT NULL, state_id INTEGER NOT NULL DEFAULT 0, data INTEGER NOT NULL DEFAULT 0, "
                + "wid SMALLINT NOT NULL, action SMALLINT NOT NULL, rolled_back SMALLINT NOT NULL DEFAULT 0, "
                + "meta BYTEA COMPRESSION lz4, blockdata BYTEA COMPRESSION lz4, "
                + "PRIMARY KEY (time, rowid)"
                + ")" + partitionClause);

        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "container ("
                + "rowid BIGINT NOT NULL DEFAULT nextval('" + p + "container_rowid_seq'), time BIGINT NOT NULL, meta_id BIGINT, \"user\" INTEGER NOT NULL, "
                + "x INTEGER NOT NULL, y INTEGER NOT NULL, z INTEGER NOT NULL, grid_x INTEGER GENERATED ALWAYS AS (x >> 7) STORED, grid_z INTEGER GENERATED ALWAYS AS (z >> 7) STORED, type INTEGER NOT NULL, data INTEGER NOT NULL DEFAULT 0, "
                + "amount INTEGER NOT NULL, wid SMALLINT NOT NULL, action SMALLINT NOT NULL, rolled_back SMALLINT NOT NULL DEFAULT 0, "
                + "metadata BYTEA COMPRESSION lz4, "
                + "PRIMARY KEY (time, rowid)"
                + ")" + partitionClause);

        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "entity_container ("
                + "rowid BIGINT NOT NULL DEFAULT nextval('" + p + "entity_container_rowid_seq'), time BIGINT NOT NULL, meta_id BIGINT, \"user\" INTEGER NOT NULL, entity_spawn_rowid INTEGER NOT NULL, "
                + "x INTEGER NOT NULL, y INTEGER NOT NULL, z INTEGER NOT NULL, grid_x INTEGER GENERATED ALWAYS AS (x >> 7) STORED, grid_z INTEGER GENERATED ALWAYS AS (z >> 7) STORED, type INTEGER NOT NULL, data INTEGER NOT NULL DEFAULT 0, "
                + "amount INTEGER NOT NULL, wid SMALLINT NOT NULL, action SMALLINT NOT NULL, rolled_back SMALLINT NOT NULL DEFAULT 0, "
                + "metadata BYTEA COMPRESSION lz4, "
                + "PRIMARY KEY (time, rowid)"
                + ")" + partitionClause);

        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "item ("
                + "rowid BIGINT NOT NULL DEFAULT nextval('" + p + "item_rowid_seq'), time BIGINT NOT NULL, meta_id BIGINT, \"user\" INTEGER NOT NULL, "
                + "x INTEGER NOT NULL, y INTEGER NOT NULL, z INTEGER NOT NULL, grid_x INTEGER GENERATED ALWAYS AS (x >> 7) STORED, grid_z INTEGER GENERATED ALWAYS AS (z >> 7) STORED, type INTEGER NOT NULL, amount INTEGER NOT NULL, "
                + "wid SMALLINT NOT NULL, action SMALLINT NOT NULL, rolled_back SMALLINT NOT NULL DEFAULT 0, "
                + "data BYTEA COMPRESSION lz4, "
                + "PRIMARY KEY (time, rowid)"
                + ")" + partitionClause);

        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "entity_interaction ("
                + "rowid BIGINT NOT NULL DEFAULT nextval('" + p + "entity_interaction_rowid_seq'), time BIGINT NOT NULL, \"user\" INTEGER NOT NULL, entity_spawn_rowid INTEGER NOT NULL, "
                + "x INTEGER NOT NULL, y INTEGER NOT NULL, z INTEGER NOT NULL, type INTEGER NOT NULL, wid SMALLINT NOT NULL, action SMALLINT NOT NULL, rolled_back SMALLINT NOT NULL DEFAULT 0, "
                + "metadata BYTEA COMPRESSION lz4, "
                + "PRIMARY KEY (time, rowid)"
                + ")" + partitionClause);

        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "chat ("
                + "rowid BIGINT NOT NULL DEFAULT nextval('" + p + "chat_rowid_seq'), time BIGINT NOT NULL, \"user\" INTEGER NOT NULL, x INTEGER NOT NULL, y INTEGER NOT NULL, z INTEGER NOT NULL, wid SMALLINT NOT NULL, message TEXT NOT NULL, "
                + "PRIMARY KEY (time, rowid)"
                + ")" + partitionClause);

        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "command ("
                + "rowid BIGINT NOT NULL DEFAULT nextval('" + p + "command_rowid_seq'), time BIGINT NOT NULL, \"user\" INTEGER NOT NULL, x INTEGER NOT NULL, y INTEGER NOT NULL, z INTEGER NOT NULL, wid SMALLINT NOT NULL, message TEXT NOT NULL, "
                + "PRIMARY KEY (time, rowid)"
                + ")" + partitionClause);

        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "session ("
                + "rowid BIGINT NOT NULL DEFAULT nextval('" + p + "session_rowid_seq'), time BIGINT NOT NULL, \"user\" INTEGER NOT NULL, x INTEGER NOT NULL, y INTEGER NOT NULL, z INTEGER NOT NULL, wid SMALLINT NOT NULL, action SMALLINT NOT NULL, "
                + "PRIMARY KEY (time, rowid)"
                + ")" + partitionClause);

        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "sign ("
                + "rowid BIGINT NOT NULL DEFAULT nextval('" + p + "sign_rowid_seq'), time BIGINT NOT NULL, \"user\" INTEGER NOT NULL, "
                + "x INTEGER NOT NULL, y INTEGER NOT NULL, z INTEGER NOT NULL, color INTEGER NOT NULL DEFAULT 0, color_secondary INTEGER NOT NULL DEFAULT 0, "
                + "wid SMALLINT NOT NULL, action SMALLINT NOT NULL, data SMALLINT NOT NULL DEFAULT 0, "
                + "waxed SMALLINT NOT NULL DEFAULT 0, face SMALLINT NOT NULL DEFAULT 0, rolled_back SMALLINT NOT NULL DEFAULT 0, "
                + "line_1 TEXT, line_2 TEXT, line_3 TEXT, line_4 TEXT, line_5 TEXT, line_6 TEXT, line_7 TEXT, line_8 TEXT, "
                + "PRIMARY KEY (time, rowid)"
                + ")" + partitionClause);

        // Mutable rollback state is kept apart from the append-only event tables.
        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "rollback_state ("
                + "table_id SMALLINT NOT NULL, event_rowid BIGINT NOT NULL, event_time BIGINT NOT NULL, "
                + "rolled_back SMALLINT NOT NULL CHECK (rolled_back IN (1, 2, 3)), "
                + "PRIMARY KEY (table_id, event_rowid)"
                + ")");
        // Non-partitioned dimension tables.
        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "blockstate_map (id INTEGER GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY, "
                + "state_hash BYTEA NOT NULL UNIQUE, material_id INTEGER NOT NULL DEFAULT 0, "
                + "state_str TEXT NOT NULL)");
        // The hash columns are UNIQUE, so a payload can be found by its hash and is stored once.
        // The identity is BY DEFAULT, so explicit ids can still be inserted. The event tables'
        // meta_id refers to this id, and the read views prefer this data over the inline payload.
        ddl.add("CREATE TABLE IF NOT EXISTS " + p
                + "item_meta_map (id BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY, meta_hash BYTEA NOT NULL UNIQUE, data BYTEA NOT NULL)");

        // skull rows point here through profile_id, and skull_read prefers this table's owner and
        // UTF-8-decoded skin_raw over the skull row's own columns.
        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "skull_profile_map (id INTEGER GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY, profile_hash BYTEA NOT NULL UNIQUE, owner TEXT, skin_raw BYTEA)");
        // Auxiliary entity/skull tables.
        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "entity ("
                + "rowid INTEGER GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY, time BIGINT NOT NULL, data BYTEA COMPRESSION lz4)");
        // kill_rowid and uuid are UNIQUE, so a second row with the same uuid is rejected. This
        // table later gets the update-oriented storage parameters and several partial indexes
        // filtered on removed = 0.
        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "entity_spawn ("
                + "time BIGINT NOT NULL, block_rowid BIGINT, origin_x DOUBLE PRECISION NOT NULL, origin_y DOUBLE PRECISION NOT NULL, "
                + "origin_z DOUBLE PRECISION NOT NULL, x DOUBLE PRECISION NOT NULL, y DOUBLE PRECISION NOT NULL, "
                + "z DOUBLE PRECISION NOT NULL, rowid INTEGER GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY, kill_rowid INTEGER UNIQUE, yaw REAL NOT NULL, pitch REAL NOT NULL, "
                + "wid SMALLINT NOT NULL, current_wid SMALLINT NOT NULL, removed SMALLINT NOT NULL DEFAULT 0, uuid UUID NOT NULL UNIQUE, data BYTEA COMPRESSION lz4)");
        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "skull (rowid INTEGER GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY, "
                + "time BIGINT NOT NULL, owner TEXT, skin TEXT, profile_id INTEGER)");

        // The user column is double-quoted because user is a reserved word in PostgreSQL; the same
        // quoting appears in every event table and index that names the column.
        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "user (rowid INTEGER GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY, "
                + "time BIGINT NOT NULL, \"user\" VARCHAR(100) NOT NULL, uuid VARCHAR(64))");

        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "username_log (rowid INTEGER GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY, "
                + "time BIGINT NOT NULL, uuid VARCHAR(64) NOT NULL, \"user\" VARCHAR(100) NOT NULL)");

        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "art_map (rowid INTEGER GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY, "
                + "id INTEGER NOT NULL UNIQUE, art TEXT NOT NULL)");

        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "entity_map (rowid INTEGER GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY, "
                + "id INTEGER NOT NULL UNIQUE, entity VARCHAR(255) NOT NULL)");

        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "material_map (rowid INTEGER GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY, "
                + "id INTEGER NOT NULL UNIQUE, material VARCHAR(255) NOT NULL)");

        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "blockdata_map (rowid INTEGER GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY, "
                + "id INTEGER NOT NULL UNIQUE, data_hash CHAR(64) NOT NULL UNIQUE, data TEXT NOT NULL)");

        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "world (rowid INTEGER GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY, "
                + "id INTEGER NOT NULL UNIQUE, world VARCHAR(255) NOT NULL)");

        // Migration state table for idempotent PostgreSQL-local optimization migrations.
        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "schema_migrations (name TEXT PRIMARY KEY)");

        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "version (rowid INTEGER GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY, "
                + "time BIGINT NOT NULL, version VARCHAR(64) NOT NULL)");

        // Database lock table.
        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "database_lock ("
                + "rowid INTEGER PRIMARY KEY, status SMALLINT NOT NULL DEFAULT 0, time BIGINT NOT NULL DEFAULT 0)");

        // Index DDL is appended after all tables, which is what lets initialize treat the first
        // CREATE INDEX as the moment to widen y.
        if (options.createIndexes()) {
            ddl.addAll(buildStandardIndexStatements(p));
        }
        return ddl;
    }

    /**
     * Most event-table indexes end with time DESC, rowid DESC. initialize and
     * runDeferredCompressedUpgrades use that suffix to recognise indexes that replace legacy
     * time-only ones. The partial rare-action index ends with its WHERE clause and the
     * message-prefix indexes with time DESC alone, so neither qualifies.
     */
    public static List<String> buildStandardIndexStatements(final String prefix) {
        final String p = validatePrefix(prefix);
        final List<String> idx = new ArrayList<>(48);
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "block_spatial_idx ON " + p + "block (wid, x, z, y, time DESC, rowid DESC)");
        idx.add(buildGridCoveringIndexDdl(p, "block"));
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "block_user_idx ON " + p + "block (\"user\", time DESC, rowid DESC)");
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "block_type_idx ON " + p + "block (type, time DESC, rowid DESC)");
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "block_rare_action_idx ON " + p + "block (action, time DESC, rowid DESC) WHERE action IN (2, 3, 13)");
        idx.add(buildBlockRowidIndexDdl(p));
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "container_spatial_idx ON " + p + "container (wid, x, z, y, time DESC, rowid DESC)");
        idx.add(buildGridCoveringIndexDdl(p, "container"));
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "container_user_idx ON " + p + "container (\"user\", time DESC, rowid DESC)");
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "container_type_idx ON " + p + "container (type, time DESC, rowid DESC)");
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "entity_container_spatial_idx ON " + p + "entity_container (wid, x, z, y, time DESC, rowid DESC)");
        idx.add(buildGridCoveringIndexDdl(p, "entity_container"));
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "entity_container_spawn_idx ON " + p + "entity_container (entity_spawn_rowid, time DESC, rowid DESC)");
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "entity_container_user_idx ON " + p + "entity_container (\"user\", time DESC, rowid DESC)");
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "entity_container_type_idx ON " + p + "entity_container (type, time DESC, rowid DESC)");
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "item_spatial_idx ON " + p + "item (wid, x, z, y, time DESC, rowid DESC)");
        idx.add(buildGridCoveringIndexDdl(p, "item"));
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "item_user_idx ON " + p + "item (\"user\", time DESC, rowid DESC)");
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "item_type_idx ON " + p + "item (type, time DESC, rowid DESC)");
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "entity_interaction_spatial_idx ON " + p + "entity_interaction (wid, x, z, y, time DESC, rowid DESC)");
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "entity_interaction_spawn_idx ON " + p + "entity_interaction (entity_spawn_rowid, time DESC, rowid DESC)");
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "entity_interaction_user_idx ON " + p + "entity_interaction (\"user\", time DESC, rowid DESC)");
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "chat_user_idx ON " + p + "chat (\"user\", time DESC, rowid DESC)");
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "chat_spatial_idx ON " + p + "chat (wid, x, z, y, time DESC, rowid DESC)");
        // Expression index over the lower-cased first 64 characters with text_pattern_ops.
        // PostgreSQL uses it only for queries that repeat the same LOWER(LEFT(message, 64))
        // expression with a left-anchored pattern.
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "chat_msg_prefix_idx ON " + p + "chat (LOWER(LEFT(message, 64)) text_pattern_ops, time DESC)");
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "command_user_idx ON " + p + "command (\"user\", time DESC, rowid DESC)");
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "command_spatial_idx ON " + p + "command (wid, x, z, y, time DESC, rowid DESC)");
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "command_msg_prefix_idx ON " + p + "command (LOWER(LEFT(message, 64)) text_pattern_ops, time DESC)");
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "session_user_idx ON " + p + "session (\"user\", time DESC, rowid DESC)");
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "session_spatial_idx ON " + p + "session (wid, x, z, y, time DESC, rowid DESC)");
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "session_action_idx ON " + p + "session (action, time DESC, rowid DESC)");
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "sign_spatial_idx ON " + p + "sign (wid, x, z, y, time DESC, rowid DESC)");
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "sign_user_idx ON " + p + "sign (\"user\", time DESC, rowid DESC)");
        // rollback_state is keyed by (table_id, event_rowid), with a CHECK that allows only states
        // 1 to 3. This index orders one table's state rows by event time, newest first.
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "rollback_state_time_idx ON " + p + "rollback_state (table_id, event_time DESC, event_rowid DESC)");
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "entity_spawn_spatial_idx ON " + p + "entity_spawn (current_wid, x, z)");
        // Partial indexes filtered on removed = 0 serve only queries that repeat that predicate;
        // the unfiltered spatial index above covers the rest.
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "entity_spawn_active_spatial_idx ON " + p + "entity_spawn (current_wid, x, z) WHERE removed = 0");
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "entity_spawn_active_block_idx ON " + p + "entity_spawn (block_rowid) WHERE removed = 0 AND block_rowid IS NOT NULL");
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "entity_spawn_block_rowid_idx ON " + p + "entity_spawn (block_rowid) WHERE block_rowid IS NOT NULL");
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "entity_spawn_active_kill_idx ON " + p + "entity_spawn (kill_rowid) WHERE removed = 0 AND kill_rowid IS NOT NULL");
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "entity_spawn_time_idx ON " + p + "entity_spawn (time DESC)");
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "entity_time_idx ON " + p + "entity (time DESC)");
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "skull_time_idx ON " + p + "skull (time DESC)");
        idx.add(buildSkullProfileIndexDdl(p));
        // Serves case-insensitive name lookups only when the query also applies LOWER to "user".
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "user_lower_idx ON " + p + "user (LOWER(\"user\"))");
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "user_uuid_idx ON " + p + "user (uuid) WHERE uuid IS NOT NULL");
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "username_log_uuid_user_idx ON " + p + "username_log (uuid, \"user\")");
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "username_log_user_lower_idx ON " + p + "username_log (LOWER(\"user\"))");
        idx.add("CREATE INDEX IF NOT EXISTS " + p + "username_log_uuid_time_idx ON " + p + "username_log (uuid, time DESC, rowid DESC)");
        return idx;
    }

    /**
     * Grid-bucket index keyed by {@code (wid, grid_x, grid_z, time DESC, rowid DESC)} that carries
     * {@code x, y, z} as {@code INCLUDE} columns.
     */
    public static String buildGridCoveringIndexDdl(final String prefix, final String table) {
        final String p = validatePrefix(prefix);
        // The INCLUDE columns let an index-only scan return exact x, y and z after narrowing to
        // 128-wide grid buckets. isGridCoveringIndexUpToDate checks for this exact shape, so the
        // two must change together.
        return "CREATE INDEX IF NOT EXISTS " + p + table + "_grid_idx ON " + p + table
                + " (wid, grid_x, grid_z, time DESC, rowid DESC) INCLUDE (x, y, z)";
    }

    /** Plain index on the block rowid. */
    public static String buildBlockRowidIndexDdl(final String prefix) {
        final String p = validatePrefix(prefix);
        // Non-unique because the primary key is (time, rowid). The restore-block-rowid migration
        // builds the index from this same method, so startup and the migration agree on its
        // definition.
        return "CREATE INDEX IF NOT EXISTS " + p + "block_rowid_idx ON " + p + "block (rowid)";
    }

    /** Returns the skull profile index DDL, shared by the standard index list and the startup migration. */
    public static String buildSkullProfileIndexDdl(final String prefix) {
        final String p = validatePrefix(prefix);
        // Partial on non-null profile_id. MIGRATION_SKULL_PROFILE_IDX runs this same DDL, so
        // startup and the migration create one definition.
        return "CREATE INDEX IF NOT EXISTS " + p + "skull_profile_id_idx ON " + p + "skull (profile_id) "
                + "WHERE profile_id IS NOT NULL";
    }

    /** Optional raw LIKE '%...%' acceleration for search/lookup; never prepend lower() to the pattern. */
    public static String buildTrgmMessageIndexDdl(final String prefix, final String table) {
        // This public form uses the bare gin_trgm_ops name, which resolves only if pg_trgm's
        // schema is on the search path. initialize passes the schema-qualified class instead.
        return buildTrgmMessageIndexDdl(prefix, table, "gin_trgm_ops");
    }

    private static String buildTrgmMessageIndexDdl(final String prefix, final String table, final String opClass) {
        final String p = validatePrefix(prefix);
        // opClass is spliced unquoted, so it must already be a valid identifier, quoted where
        // needed, such as the value trgmOperatorClass returns.
        return "CREATE INDEX IF NOT EXISTS " + p + table + "_msg_trgm_idx ON " + p + table + " USING gin (message " + opClass + ")";
    }

    private static List<String> buildOptionalTrgmIndexStatements(final String prefix, final String opClass) {
        return List.of(
                buildTrgmMessageIndexDdl(prefix, "chat", opClass),
                buildTrgmMessageIndexDdl(prefix, "command", opClass));
    }

    public static List<String> buildOptionalTrgmIndexStatements(final String prefix) {
        return buildOptionalTrgmIndexStatements(prefix, "gin_trgm_ops");
    }

    /**
     * Idempotent storage/planner tuning. Per-table {@code SET (...)} on a native parent does not
     * cascade to existing partitions, so callers using native PostgreSQL also alter existing leaf partitions.
     */
    public static List<String> buildStorageParamsAndStatsStatements(final String prefix) {
        // The first ALL_EVENT_TABLES.size() entries must stay the event-table ALTERs, because
        // runSchemaUpgradeMigrations skips them by position in native mode. With nine tables the
        // list holds 12 statements, and positions 0 to 8 are the event tables.
        final String p = validatePrefix(prefix);
        final List<String> sql = new ArrayList<>(ALL_EVENT_TABLES.size() + 3);
        for (final String table : ALL_EVENT_TABLES) {
            sql.add("ALTER TABLE " + p + table + " SET (" + APPEND_ONLY_STORAGE_PARAMS + ")");
        }
        sql.add("ALTER TABLE " + p + "rollback_state SET (" + MUTABLE_OLTP_STORAGE_PARAMS + ")");
        sql.add("ALTER TABLE " + p + "entity_spawn SET (" + MUTABLE_OLTP_STORAGE_PARAMS + ")");
        // Extended statistics for the entity-spawn current-position query.
        sql.add("CREATE STATISTICS IF NOT EXISTS " + p + "entity_spawn_spatial_stats "
                + "(dependencies, ndistinct, mcv) ON current_wid, x, z, removed FROM " + p + "entity_spawn");
        return sql;
    }

    /**
     * Returns the chunk/partition interval for an event table: block uses the large interval, container and
     * item use the medium interval (at least the large one) capped at the small interval, and every other
     * table uses the small interval.
     */
    public static long chunkIntervalSecondsForTable(final String table, final SchemaOptions options) {
        // Example with largeChunkSeconds = 43200 and smallChunkSeconds = 86400: block gets 43200.
        // container gets max(43200, 259200) = 259200, then min(86400, 259200) caps it at 86400.
        // chat gets 86400.
        Objects.requireNonNull(table, "table");
        Objects.requireNonNull(options, "options");
        if ("block".equals(table)) {
            return options.largeChunkSeconds();
        }
        if ("container".equals(table) || "item".equals(table)) {
            final long target = Math.max(options.largeChunkSeconds(), DEFAULT_MEDIUM_CHUNK_SECONDS);
            return Math.min(options.smallChunkSeconds(), target);
        }
        return options.smallChunkSeconds();
    }

    /**
     * time holds epoch seconds as BIGINT, so chunk intervals are passed as plain integers of
     * seconds. if_not_exists makes create_hypertable a no-op on an existing hypertable, and the
     * compression settings are applied again on every run.
     */
    public static List<String> buildTimescaleHypertableStatements(final String prefix, final SchemaOptions options) {
        final String p = validatePrefix(prefix);
        final List<String> sql = new ArrayList<>(18);
        for (final String table : LARGE_EVENT_TABLES) {
            final String full = p + table;
            final long chunkInterval = chunkIntervalSecondsForTable(table, options);
            sql.add("SELECT create_hypertable('" + full + "', by_range('time', " + chunkInterval + "), if_not_exists => TRUE)");
            // segmentby keeps each world and grid bucket in its own compressed segments. orderby
            // matches the newest-first order of the time/rowid indexes.
            sql.add("ALTER TABLE " + full + " SET (timescaledb.compress, "
                    + "timescaledb.compress_segmentby = 'wid, grid_x, grid_z', "
                    + "timescaledb.compress_orderby = 'time DESC, rowid DESC, x, z')");
        }
        for (final String table : SMALL_EVENT_TABLES) {
            final String full = p + table;
            final long chunkInterval = chunkIntervalSecondsForTable(table, options);
            sql.add("SELECT create_hypertable('" + full + "', by_range('time', " + chunkInterval + "), if_not_exists => TRUE)");
            sql.add("ALTER TABLE " + full + " SET (timescaledb.compress, "
                    + "timescaledb.compress_segmentby = 'wid', "
                    + "timescaledb.compress_orderby = 'time DESC, rowid DESC')");
        }
        return sql;
    }

    /** TimescaleDB 2.22+ sparse secondary indexes for Hypercore compressed chunks. */
    public static List<String> buildHypercoreSecondaryIndexStatements(final String prefix) {
        return buildHypercoreSecondaryIndexStatements(prefix, SPARSE_INDEX_MIN_VERSION);
    }

    /**
     * Returns an empty list for an unknown version or anything below 2.22.0. From 2.26.0 on, the
     * specs add composite bloom filters. Executing the statements is left to the caller.
     */
    public static List<String> buildHypercoreSecondaryIndexStatements(final String prefix, final TimescaleVersion version) {
        final String p = validatePrefix(prefix);
        if (version == null || !version.isAtLeast(SPARSE_INDEX_MIN_VERSION)) {
            return List.of();
        }
        final boolean compositeBloom = version.isAtLeast(COMPOSITE_BLOOM_MIN_VERSION);
        final List<String> sql = new ArrayList<>(ALL_EVENT_TABLES.size());
        for (final String table : ALL_EVENT_TABLES) {
            sql.add(buildHypercoreSparseIndexDdl(p, table, compositeBloom));
        }
        return sql;
    }

    /** Build the sparse-index spec appropriate for the given table; entity/sign-specific columns added when present. */
    private static String buildHypercoreSparseIndexDdl(final String safePrefix, final String table, final boolean compositeBloom) {
        // Bloom filters serve equality filters on user, type, action and spawn rowid; minmax
        // serves range filters on coordinates. The four grid tables get minmax on y only. The
        // default branch covers chat and command.
        final String full = safePrefix + table;
        final String spec;
        switch (table) {
            case "block", "container", "item" -> spec = compositeBloom
                    ? "bloom(\"user\"), bloom(type), bloom(action), bloom(\"user\", type), bloom(\"user\", action), minmax(y)"
                    : "bloom(\"user\"), bloom(type), bloom(action), minmax(y)";
            case "entity_container" -> spec = compositeBloom
                    ? "bloom(\"user\"), bloom(type), bloom(action), bloom(\"user\", type), bloom(\"user\", action), bloom(entity_spawn_rowid), minmax(y)"
                    : "bloom(\"user\"), bloom(type), bloom(action), bloom(entity_spawn_rowid), minmax(y)";
            case "entity_interaction" -> spec = compositeBloom
                    ? "bloom(\"user\"), bloom(action), bloom(\"user\", action), bloom(entity_spawn_rowid), minmax(x), minmax(z), minmax(y)"
                    : "bloom(\"user\"), bloom(action), bloom(entity_spawn_rowid), minmax(x), minmax(z), minmax(y)";
            case "sign", "session" -> spec = compositeBloom
                    ? "bloom(\"user\"), bloom(action), bloom(\"user\", action), minmax(x), minmax(z), minmax(y)"
                    : "bloom(\"user\"), bloom(action), minmax(x), minmax(z), minmax(y)";
            default -> spec = "bloom(\"user\"), minmax(x), minmax(z), minmax(y)";
        }
        // The spec sits inside a single-quoted literal; it contains only double quotes, around
        // user, so no escaping is needed.
        return "ALTER TABLE " + full + " SET (timescaledb.sparse_index = '" + spec + "')";
    }

    /** TimescaleDB 2.17.1+ min/max chunk-skipping for equality-heavy columns on hot event tables. */
    public static List<String> buildTimescaleChunkSkippingStatements(final String prefix) {
        return buildTimescaleChunkSkippingStatements(prefix, CHUNK_SKIPPING_MIN_VERSION);
    }

    /**
     * Returns nothing for an unknown version or one below 2.17.1. Every table gets wid and user.
     * Large tables add type and rowid, and entity_container also adds entity_spawn_rowid. Among
     * small tables, only entity_interaction (spawn rowid and rowid) and sign (rowid) get more.
     * Column names are passed as strings, so user needs no quoting.
     */
    public static List<String> buildTimescaleChunkSkippingStatements(final String prefix, final TimescaleVersion version) {
        final String p = validatePrefix(prefix);
        if (version == null || !version.isAtLeast(CHUNK_SKIPPING_MIN_VERSION)) {
            return List.of();
        }
        final List<String> sql = new ArrayList<>(32);
        for (final String table : LARGE_EVENT_TABLES) {
            final String full = p + table;
            sql.add("SELECT enable_chunk_skipping('" + full + "', 'wid', if_not_exists => TRUE)");
            sql.add("SELECT enable_chunk_skipping('" + full + "', 'user', if_not_exists => TRUE)");
            sql.add("SELECT enable_chunk_skipping('" + full + "', 'type', if_not_exists => TRUE)");
            if ("entity_container".equals(table)) {
                sql.add("SELECT enable_chunk_skipping('" + full + "', 'entity_spawn_rowid', if_not_exists => TRUE)");
            }
            sql.add("SELECT enable_chunk_skipping('" + full + "', 'rowid', if_not_exists => TRUE)");
        }
        for (final String table : SMALL_EVENT_TABLES) {
            final String full = p + table;
            sql.add("SELECT enable_chunk_skipping('" + full + "', 'wid', if_not_exists => TRUE)");
            sql.add("SELECT enable_chunk_skipping('" + full + "', 'user', if_not_exists => TRUE)");
            if ("entity_interaction".equals(table)) {
                sql.add("SELECT enable_chunk_skipping('" + full + "', 'entity_spawn_rowid', if_not_exists => TRUE)");
                sql.add("SELECT enable_chunk_skipping('" + full + "', 'rowid', if_not_exists => TRUE)");
            } else if ("sign".equals(table)) {
                sql.add("SELECT enable_chunk_skipping('" + full + "', 'rowid', if_not_exists => TRUE)");
            }
        }
        return sql;
    }

    public static List<String> buildTimescaleCompressionPolicyStatements(final String prefix, final SchemaOptions options) {
        // Uses the same windows initialize falls back to when no hot seconds are configured.
        return buildTimescaleCompressionPolicyStatements(prefix, new HotWindows(options.compressAfterSeconds(), options.smallChunkSeconds()));
    }

    /** 刷新 TimescaleDB 自动热窗口（configuredSeconds = 0）。 */
    public static void refreshAutoHotWindow(final Connection connection, final String prefix) throws SQLException {
        refreshHotWindow(connection, prefix, 0);
    }

    /** 按 {@code configuredSeconds} 解析并刷新 TimescaleDB 热窗口；有更新时记录日志。 */
    public static void refreshHotWindow(final Connection connection, final String prefix, final int configuredSeconds) throws SQLException {
        final HotWindows windows = HotWindows.resolve(connection, prefix, configuredSeconds);
        try (Statement s = connection.createStatement();
             ResultSet updates = s.executeQuery(windows.reconcileSql(prefix))) {
            if (updates.next()) {
                LOGGER.info("TimescaleDB updated hot window: large=" + windows.large() + "s, small=" + windows.small() + "s");
            }
        }
    }

    /**
     * 整数时间列的 hypertable 需要 integer_now_func 才能使用 compression policy。
     * 注册 {@code epoch_seconds_now()} 作为每张事件表的 {@code integer_now_func}，然后以 BIGINT
     * 间隔注册 compression policy。
     */
    private static List<String> buildTimescaleCompressionPolicyStatements(final String prefix, final HotWindows windows) {
        // Each prefix gets its own clock function, so several prefixes in one schema do not share
        // one. replace_if_exists lets reruns repoint every table to it. compress_after is written
        // as a BIGINT literal because the time column holds integer seconds. The reconcile
        // statement is appended last, after every policy statement.
        final String p = validatePrefix(prefix);
        final List<String> sql = new ArrayList<>(1 + 2 * ALL_EVENT_TABLES.size());
        final String clock = p + "epoch_seconds_now";
        sql.add("CREATE OR REPLACE FUNCTION " + clock + "() RETURNS BIGINT LANGUAGE SQL STABLE AS $$ SELECT floor(extract(epoch FROM CURRENT_TIMESTAMP))::bigint $$");
        for (final String table : ALL_EVENT_TABLES) {
            sql.add("SELECT set_integer_now_func('" + p + table + "', '" + clock + "', replace_if_exists => TRUE)");
        }
        for (final String table : LARGE_EVENT_TABLES) {
            sql.add("SELECT add_compression_policy('" + p + table + "', compress_after => BIGINT '" + windows.large() + "', if_not_exists => TRUE)");
        }
        for (final String table : SMALL_EVENT_TABLES) {
            sql.add("SELECT add_compression_policy('" + p + table + "', compress_after => BIGINT '" + windows.small() + "', if_not_exists => TRUE)");
        }
        sql.add(windows.reconcileSql(p));
        return sql;
    }

    /**
     * Creates metadata-resolved read views for query paths. Event-table views take the payload from
     * {@code item_meta_map} via {@code meta_id}, falling back to the inline column, and join the rollback state.
     */
    static List<String> metadataReadViews(final String prefix) {
        // The four grid event tables share eventReadView, and sign has its own view without the
        // metadata join. chat, command, session and entity_interaction get no view.
        final String p = PostgresSchema.validatePrefix(prefix);
        final List<String> ddl = new ArrayList<>();
        for (final String table : List.of("block", "container", "item", "entity_container")) {
            ddl.add(PostgresSchema.eventReadView(p, table));
        }
        ddl.add(PostgresSchema.signReadView(p));
        // Profile-map values win over the skull row's own owner and skin; skin_raw bytes are
        // decoded as UTF-8 text.
        ddl.add("CREATE OR REPLACE VIEW " + p + "skull_read AS SELECT e.rowid,e.time,e.profile_id,"
                + "COALESCE(m.owner,e.owner) AS owner,"
                + "COALESCE(convert_from(m.skin_raw,'UTF8'),e.skin) AS skin FROM "
                + p + "skull e LEFT JOIN " + p + "skull_profile_map m ON m.id=e.profile_id");
        return ddl;
    }

    static String eventReadView(final String p, final String table) {
        // The payload column differs per table: block uses meta, item uses data, container and
        // entity_container use metadata. The view exposes the map's data under that same name when
        // meta_id resolves, and the inline bytes otherwise.
        final String payload = switch (table) {
            case "block" -> "meta";
            case "item" -> "data";
            default -> "metadata";
        };
        String extras;
        // Extra columns mirror what each table stores: block carries state and block data, the
        // container tables carry data and amount, and item carries only amount.
        switch (table) {
            case "block":
                extras = "e.state_id,e.data,e.blockdata,";
                break;
            case "entity_container":
                extras = "e.entity_spawn_rowid,e.data,e.amount,";
                break;
            case "container":
                extras = "e.data,e.amount,";
                break;
            default:
                extras = "e.amount,";
        }
        // rolled_back comes from rollback_state and defaults to 0 when no state row exists, so
        // this view does not read the event table's own rolled_back column. The join matches state
        // rows by this table's id and the event rowid.
        return "CREATE OR REPLACE VIEW " + p + table + "_read AS SELECT "
                + "e.rowid,e.time,e.\"user\",e.wid,e.x,e.y,e.z,e.grid_x,e.grid_z,e.type," + extras
                + "e.action,e.meta_id,COALESCE(m.data,e." + payload + ") AS " + payload
                + ",COALESCE(rs.rolled_back,0::smallint) AS rolled_back FROM " + p + table
                + " e LEFT JOIN " + p + "item_meta_map m ON m.id=e.meta_id LEFT JOIN "
                + p + "rollback_state rs ON rs.table_id=" + PostgresRollbackState.tableIdForTableName(table)
                + " AND rs.event_rowid=e.rowid";
    }

    static String signReadView(final String p) {
        // Unlike eventReadView, the rollback join here uses the literal table id 4 instead of a
        // lookup, so it must stay equal to the id under which sign state rows are stored.
        return "CREATE OR REPLACE VIEW " + p + "sign_read AS SELECT "
                + "e.rowid,e.time,e.\"user\",e.wid,e.x,e.y,e.z,e.action,e.color,e.color_secondary,"
                + "e.data,e.waxed,e.face,e.line_1,e.line_2,e.line_3,e.line_4,e.line_5,e.line_6,e.line_7,e.line_8,"
                + "COALESCE(rs.rolled_back,0::smallint) AS rolled_back FROM " + p + "sign e LEFT JOIN "
                + p + "rollback_state rs ON rs.table_id=4 AND rs.event_rowid=e.rowid";
    }

    /** The {@code *_read} view DDL of an event table that depends on {@code y}, or {@code null} when it has none. */
    static String readViewDdlForEventTable(final String prefix, final String table) {
        final String p = validatePrefix(prefix);
        // Only tables with a *_read view need it dropped around the y change. chat, command,
        // session and entity_interaction return null and get a plain ALTER.
        if (LARGE_EVENT_TABLES.contains(table)) {
            return eventReadView(p, table);
        }
        if ("sign".equals(table)) {
            return signReadView(p);
        }
        return null;
    }

    /**
     * Builds the upgrade DDL for one standard event table: drop the existing {@code *_read} view (if any),
     * {@code ALTER} {@code y} to {@code INTEGER}, then recreate the view in the same script.
     */
    public static String buildLegacyYUpgradeSql(final String prefix, final String table) {
        // PostgreSQL refuses to change the type of a column a view uses. The view is therefore
        // dropped, y altered and the view recreated inside one DO block, which applies all three
        // or none. block yields that three-part statement; chat yields a bare ALTER TABLE.
        final String p = validatePrefix(prefix);
        final String full = p + table;
        final String viewDdl = readViewDdlForEventTable(p, table);
        if (viewDdl != null) {
            return "DO $upgrade$ BEGIN DROP VIEW IF EXISTS " + full + "_read; "
                    + "ALTER TABLE " + full + " ALTER COLUMN y TYPE INTEGER; "
                    + viewDdl + "; END $upgrade$";
        }
        return "ALTER TABLE " + full + " ALTER COLUMN y TYPE INTEGER";
    }

    /**
     * Attempts to migrate persisted legacy {@code y SMALLINT} columns to {@code INTEGER}.
     * Uncompressed tables are altered online via a single-statement PL/pgSQL block that drops and
     * recreates dependent {@code *_read} views when present. Compressed Timescale hypertables (or
     * ALTER failures) are skipped and stay marked as legacy in the {@code y} type cache.
     */
    private static int upgradeLegacySmallIntYColumns(final Connection connection,
                                                     final Statement statement,
                                                     final String safePrefix,
                                                     final DatabaseType effectiveMode,
                                                     final Set<String> compressedHypertables) throws SQLException {
        // null means the catalog could not be read, so nothing runs and the cache is unchanged. An
        // empty set means no table stores int2 y, so every table is marked widened.
        final Set<String> legacyTables = findLegacySmallIntYTables(connection, safePrefix);
        if (legacyTables == null) {
            return 0;
        }
        if (legacyTables.isEmpty()) {
            recordLegacySmallIntYTables(safePrefix, Set.of());
            return 0;
        }
        int executed = 0;
        // Starts as a copy of the detected set. Skipped and failed tables simply stay in it and
        // end up cached as legacy.
        final Set<String> remainingLegacy = new HashSet<>(legacyTables);
        final String lowerPrefix = safePrefix.toLowerCase(Locale.ROOT);
        for (final String table : ALL_EVENT_TABLES) {
            final String fullLower = lowerPrefix + table;
            if (!legacyTables.contains(fullLower)) {
                continue;
            }
            final String full = safePrefix + table;
            final String upgradeSql = buildLegacyYUpgradeSql(safePrefix, table);
            // Compressed hypertables are not altered here. They stay in the remaining set, are
            // cached as legacy, and adaptYCoordinate keeps clamping y for them.
            if (effectiveMode.isTimescaleDB() && compressedHypertables.contains(fullLower)) {
                logManualYUpgradeWarning(full, upgradeSql, true);
                continue;
            }
            // Success removes the table from the legacy set. A rejection keeps it legacy and logs
            // the manual statement, with compression-specific steps in TimescaleDB mode.
            if (optionalDdl(connection, statement, upgradeSql)) {
                remainingLegacy.remove(fullLower);
                executed++;
                continue;
            }
            logManualYUpgradeWarning(full, upgradeSql, effectiveMode.isTimescaleDB());
        }
        // The cache is updated even when some tables failed, so it reflects which tables still
        // hold int2 y after this attempt.
        recordLegacySmallIntYTables(safePrefix, remainingLegacy);
        return executed;
    }

    private static void logManualYUpgradeWarning(final String fullTable,
                                                 final String upgradeSql,
                                                 final boolean isTimescale) {
        // Both messages include the exact statement from buildLegacyYUpgradeSql. The TimescaleDB
        // variant places it after decompressing every chunk and disabling compression on the
        // table.
        if (isTimescale) {
            LOGGER.warning("Table " + fullTable + " still has legacy y SMALLINT (compressed hypertable or compression enabled); "
                    + "startup skipped online widening and will clamp y to [-32768, 32767] using SMALLINT binary format until upgraded. "
                    + "To widen y to INTEGER during a maintenance window, run: "
                    + "SELECT decompress_chunk(c, if_compressed => true) FROM show_chunks('" + fullTable + "') c; "
                    + "ALTER TABLE " + fullTable + " SET (timescaledb.compress = false); "
                    + upgradeSql + "; "
                    + "then restart HyperProtect (or re-enable compression and recompress chunks).");
        } else {
            LOGGER.warning("Table " + fullTable + " still has legacy y SMALLINT; startup could not alter column online and will clamp y to "
                    + "[-32768, 32767] using SMALLINT binary format until upgraded. "
                    + "Run during a maintenance window: " + upgradeSql);
        }
    }

    static Set<String> findLegacySmallIntYTables(final Connection connection, final String prefix) {
        // Returns the lower-cased relnames of this prefix's event tables whose live y column has
        // type int2; dropped and system columns are excluded. An empty set means none are legacy.
        // null means the query failed, and callers must keep that case distinct from none.
        final String p = validatePrefix(prefix).toLowerCase(Locale.ROOT);
        final StringBuilder inList = new StringBuilder();
        for (int i = 0; i < ALL_EVENT_TABLES.size(); i++) {
            if (i > 0) {
                inList.append(',');
            }
            inList.append('\'').append(p).append(ALL_EVENT_TABLES.get(i)).append('\'');
        }
        final String sql = "SELECT c.relname FROM pg_attribute a "
                + "JOIN pg_class c ON c.oid = a.attrelid "
                + "JOIN pg_namespace n ON n.oid = c.relnamespace "
                + "JOIN pg_type t ON t.oid = a.atttypid "
                + "WHERE n.nspname = current_schema() AND a.attname = 'y' "
                + "AND a.attnum > 0 AND NOT a.attisdropped "
                + "AND t.typname = 'int2' AND c.relname IN (" + inList + ")";
        Savepoint savepoint = null;
        try {
            if (!connection.getAutoCommit()) {
                savepoint = connection.setSavepoint();
            }
            Set<String> legacy = null;
            try (Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery(sql)) {
                if (rs != null) {
                    legacy = new HashSet<>();
                    while (rs.next()) {
                        final String relname = rs.getString(1);
                        if (relname != null && !relname.isBlank()) {
                            legacy.add(relname.trim().toLowerCase(Locale.ROOT));
                        }
                    }
                }
            }
            if (savepoint != null) {
                connection.releaseSavepoint(savepoint);
            }
            return legacy;
        } catch (final SQLException ignored) {
            if (savepoint != null) {
                try {
                    connection.rollback(savepoint);
                    connection.releaseSavepoint(savepoint);
                } catch (final SQLException ignoredFallback) {
                    // Best-effort detection only.
                }
            }
            // Unknown catalog state leaves the cached y-type state unchanged.
            return null;
        }
    }

    /**
     * The marker insert uses ON CONFLICT DO NOTHING, so FOUND is true only when the marker row was
     * newly inserted. The copy therefore runs once per prefix, inside the same DO block. Rows with
     * rolled_back 1, 2 or 3 are copied into rollback_state, and existing state rows win on
     * conflict.
     */
    private static String legacyRollbackBackfill(final String p) {
        final StringBuilder sql = new StringBuilder("DO $upgrade$ BEGIN INSERT INTO ")
                .append(p).append("schema_migrations (name) VALUES ('legacy_event_rollback_v1') ON CONFLICT DO NOTHING; ")
                .append("IF FOUND THEN ");
        for (final String table : PostgresRollbackState.ROLLBACK_TABLES) {
            sql.append("INSERT INTO ").append(p)
                    .append("rollback_state (table_id,event_rowid,event_time,rolled_back) SELECT ")
                    .append(PostgresRollbackState.tableIdForTableName(table)).append(",rowid,time,rolled_back FROM ")
                    .append(p).append(table).append(" WHERE rolled_back IN (1,2,3) ON CONFLICT (table_id,event_rowid) DO NOTHING; ");
        }
        return sql.append("END IF; END $upgrade$").toString();
    }

    /**
     * indkey is zero-based, so indkey[indnkeyatts-1] is the last key column, not an INCLUDE
     * column. An index on (wid, x, z, y, time) qualifies; one ending in time DESC, rowid DESC ends
     * in rowid and does not. Partition-child, unique, partial and expression indexes are excluded.
     * The query is not filtered by prefix, so entries matter only when they match a generated
     * statement.
     */
    private static Set<IndexTarget> findLegacyTimeIndexes(final Statement statement) throws SQLException {
        final Set<IndexTarget> indexes = new HashSet<>();
        final String sql = "SELECT idx.relname,t.relname FROM pg_index i "
                + "JOIN pg_class idx ON idx.oid=i.indexrelid JOIN pg_class t ON t.oid=i.indrelid "
                + "JOIN pg_namespace n ON n.oid=t.relnamespace "
                + "JOIN pg_attribute a ON a.attrelid=t.oid AND a.attnum=i.indkey[i.indnkeyatts-1] "
                + "WHERE n.nspname=current_schema() AND NOT idx.relispartition AND NOT i.indisunique "
                + "AND i.indpred IS NULL AND i.indexprs IS NULL AND a.attname='time'";
        try (ResultSet rs = statement.executeQuery(sql)) {
            while (rs != null && rs.next()) {
                indexes.add(new IndexTarget(rs.getString(1), rs.getString(2)));
            }
        }
        return indexes;
    }

    private static boolean executeTimescaleSafeIndexDdl(final Connection connection, final Statement statement,
                                                        final String ddl, final Set<String> compressedHypertables) throws SQLException {
        // On a compressed hypertable the statement is not run and false is returned. The warning
        // is logged only while the index is still missing, so an index that already exists
        // produces no message on each start.
        if (!compressedHypertables.isEmpty()) {
            final IndexTarget target = parseCreateIndexTarget(ddl);
            if (target != null && compressedHypertables.contains(target.tableName().toLowerCase(Locale.ROOT))) {
                if (!PostgresSchema.indexExistsInCurrentSchema(connection, target.indexName())) {
                    LOGGER.warning("Hypertable " + target.tableName() + " already has compressed chunks; deferring "
                            + "creation of index " + target.indexName() + " to an opt-in maintenance window "
                            + "(normal plugin functionality and data integrity are unaffected). "
                            + "Manual fallback SQL: " + ddl);
                }
                return false;
            }
        }
        // Every other index statement is optional: a rejection is logged and false is returned.
        return PostgresSchema.optionalDdl(connection, statement, ddl);
    }

    /**
     * Both names are lower-cased by the parser and come lower-cased from the catalog, so set
     * membership compares equal strings.
     */
    private record IndexTarget(String indexName, String tableName) {
    }

    /**
     * Extracts lower-cased index and table names. "CREATE INDEX IF NOT EXISTS hp_block_user_idx ON
     * hp_block (\"user\", ...)" gives (hp_block_user_idx, hp_block), and "... ON hp_chat USING gin
     * (...)" stops at the space and gives hp_chat. Text not starting with CREATE INDEX, or lacking
     * " ON ", yields null.
     */
    static IndexTarget parseCreateIndexTarget(final String ddl) {
        if (ddl == null || !ddl.startsWith("CREATE INDEX ")) {
            return null;
        }
        final String rest = ddl.startsWith("CREATE INDEX IF NOT EXISTS ")
                ? ddl.substring("CREATE INDEX IF NOT EXISTS ".length()) : ddl.substring("CREATE INDEX ".length());
        final int onPos = rest.indexOf(" ON ");
        if (onPos <= 0) {
            return null;
        }
        final String indexName = rest.substring(0, onPos).trim();
        final String afterOn = rest.substring(onPos + 4).trim();
        final int parenPos = afterOn.indexOf('(');
        final int spacePos = afterOn.indexOf(' ');
        // When both a parenthesis and a space occur, the earlier one ends the table name. When
        // only one occurs, the other is -1 and max picks the one found. When neither occurs, end
        // is -1 and the method returns null.
        final int end = parenPos >= 0 && spacePos >= 0 ? Math.min(parenPos, spacePos) : Math.max(parenPos, spacePos);
        if (end <= 0) {
            return null;
        }
        final String tableName = afterOn.substring(0, end).trim();
        return new IndexTarget(indexName.toLowerCase(Locale.ROOT), tableName.toLowerCase(Locale.ROOT));
    }

    /**
     * Best-effort existing-relation snapshot for startup fast-path: lower-cased {@code pg_class.relname}
     * for tables, partitions, sequences, and indexes in the current schema. Returns {@code null} when
     * the catalog cannot be read; callers fall back to executing DDL.
     */
    private static Set<String> snapshotExistingRelations(final Connection connection) {
        final String sql = "SELECT c.relname FROM pg_class c "
                + "JOIN pg_namespace n ON n.oid = c.relnamespace "
                + "WHERE n.nspname = current_schema() AND c.relkind IN ('r', 'p', 'S', 'i', 'I')";
        Savepoint savepoint = null;
        try {
            if (!connection.getAutoCommit()) {
                savepoint = connection.setSavepoint();
            }
            // Names are lower-cased to match what parseCreateIfNotExistsTargetName returns.
            Set<String> names = null;
            try (Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery(sql)) {
                if (rs != null) {
                    names = new HashSet<>();
                    while (rs.next()) {
                        final String name = rs.getString(1);
                        if (name != null && !name.isBlank()) {
                            names.add(name.trim().toLowerCase(Locale.ROOT));
                        }
                    }
                }
            }
            if (savepoint != null) {
                connection.releaseSavepoint(savepoint);
            }
            return names;
        } catch (final SQLException ignored) {
            if (savepoint != null) {
                try {
                    connection.rollback(savepoint);
                    connection.releaseSavepoint(savepoint);
                } catch (final SQLException ignoredFallback) {
                    // best-effort
                }
            }
            return null;
        }
    }

    /**
     * Extracts the lower-cased relation name from plain {@code CREATE TABLE IF NOT EXISTS},
     * {@code CREATE SEQUENCE IF NOT EXISTS}, or {@code CREATE INDEX IF NOT EXISTS} DDL. Returns
     * {@code null} for DDL that must not participate in the existence fast-path.
     */
    static String parseCreateIfNotExistsTargetName(final String ddl) {
        if (ddl == null) {
            return null;
        }
        // Example: "CREATE TABLE IF NOT EXISTS hp_block_p_... PARTITION OF ..." yields the
        // partition name, cut at the first space, tab, newline or parenthesis. CREATE OR REPLACE,
        // ALTER, DO and SELECT statements return null, so they always run.
        String rest = null;
        if (ddl.startsWith("CREATE TABLE IF NOT EXISTS ")) {
            rest = ddl.substring("CREATE TABLE IF NOT EXISTS ".length());
        } else if (ddl.startsWith("CREATE SEQUENCE IF NOT EXISTS ")) {
            rest = ddl.substring("CREATE SEQUENCE IF NOT EXISTS ".length());
        } else if (ddl.startsWith("CREATE INDEX IF NOT EXISTS ")) {
            rest = ddl.substring("CREATE INDEX IF NOT EXISTS ".length());
        }
        if (rest == null) {
            return null;
        }
        rest = rest.trim();
        int end = 0;
        for (; end < rest.length(); end++) {
            final char ch = rest.charAt(end);
            if (ch == ' ' || ch == '(' || ch == '\t' || ch == '\n') {
                break;
            }
        }
        if (end <= 0) {
            return null;
        }
        return rest.substring(0, end).trim().toLowerCase(Locale.ROOT);
    }

    private static Set<String> allEventTableNamesLower(final String safePrefix) {
        // Serves as the all-compressed answer when the compression catalog is unreadable, and
        // restricts compressed sets to this prefix's event tables.
        final String lowerPrefix = safePrefix.toLowerCase(Locale.ROOT);
        final Set<String> all = new HashSet<>(ALL_EVENT_TABLES.size());
        for (final String table : ALL_EVENT_TABLES) {
            all.add(lowerPrefix + table);
        }
        return all;
    }

    private static Set<String> findCompressedHypertables(final Connection connection, final String safePrefix) {
        // If the compression catalog cannot be read, every event table is treated as compressed,
        // so startup defers index DDL on all of them instead of attempting it.
        try {
            return readCompressedHypertables(connection);
        } catch (final SQLException failure) {
            LOGGER.warning("Unable to inspect compressed TimescaleDB hypertables (" + failure.getMessage()
                    + "); treating all event tables as compressed during startup.");
            return allEventTableNamesLower(safePrefix);
        }
    }

    private static Set<String> readCompressedHypertables(final Connection connection) throws SQLException {
        // Lower-cased names of current-schema hypertables with at least one compressed chunk. The
        // set is new and mutable on each call, which lets runDeferredCompressedUpgrades narrow it
        // with retainAll.
        final String sql = "SELECT DISTINCT hypertable_name FROM timescaledb_information.chunks "
                + "WHERE hypertable_schema = current_schema() AND is_compressed";
        Savepoint savepoint = null;
        try {
            if (!connection.getAutoCommit()) {
                savepoint = connection.setSavepoint();
            }
            final Set<String> compressed = new HashSet<>();
            try (Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery(sql)) {
                while (rs != null && rs.next()) {
                    final String name = rs.getString(1);
                    if (name != null && !name.isBlank()) {
                        compressed.add(name.trim().toLowerCase(Locale.ROOT));
                    }
                }
            }
            if (savepoint != null) {
                connection.releaseSavepoint(savepoint);
            }
            return compressed;
        } catch (final SQLException failure) {
            if (savepoint != null) {
                try {
                    connection.rollback(savepoint);
                    connection.releaseSavepoint(savepoint);
                } catch (final SQLException ignoredFallback) {
                    // Best-effort rollback; the original failure is rethrown below.
                }
            }
            // Unlike the other probes, this one rethrows and leaves the fallback choice to the
            // caller.
            throw failure;
        }
    }

    private static boolean indexExistsInCurrentSchema(final Connection connection, final String indexName) {
        // catalogName throws IllegalArgumentException for anything but letters, digits and
        // underscores, so the name cannot close the quoted literal. Lower-casing matches how
        // PostgreSQL stores unquoted identifiers. A failed query reads as not present.
        final String safeName = catalogName(indexName).toLowerCase(Locale.ROOT);
        final String sql = "SELECT 1 FROM pg_indexes WHERE schemaname = current_schema() AND indexname = '" + safeName + "' LIMIT 1";
        Savepoint savepoint = null;
        try {
            if (!connection.getAutoCommit()) {
                savepoint = connection.setSavepoint();
            }
            boolean exists;
            try (Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery(sql)) {
                exists = rs != null && rs.next();
            }
            if (savepoint != null) {
                connection.releaseSavepoint(savepoint);
            }
            return exists;
        } catch (final SQLException ignored) {
            if (savepoint != null) {
                try {
                    connection.rollback(savepoint);
                    connection.releaseSavepoint(savepoint);
                } catch (final SQLException ignoredFallback) {
                    // Best-effort probe only.
                }
            }
            return false;
        }
    }

    /**
     * Enables an optional contrib extension only when it is present in {@code pg_available_extensions}
     * (never fails core initialization on PostgreSQL installations that omit it).
     */
    static boolean ensureOptionalExtension(final Connection connection, final Statement statement,
                                           final String extensionName) throws SQLException {
        // An installed extension returns true without consulting pg_available_extensions.
        // Otherwise the extension must be listed there before CREATE EXTENSION is tried. A failed
        // availability check, a rejected CREATE or a failed savepoint rollback all yield false.
        if (isExtensionInstalled(connection, extensionName)) {
            return true;
        }
        final String safeName = catalogName(extensionName).toLowerCase(Locale.ROOT);
        Savepoint savepoint = null;
        boolean available = false;
        try {
            if (!connection.getAutoCommit()) {
                savepoint = connection.setSavepoint();
            }
            try (Statement checkStmt = connection.createStatement();
                 ResultSet rs = checkStmt.executeQuery(
                     "SELECT 1 FROM pg_available_extensions WHERE name = '" + safeName + "' LIMIT 1")) {
                available = rs != null && rs.next();
            }
            if (savepoint != null) {
                connection.releaseSavepoint(savepoint);
            }
        } catch (final SQLException ignored) {
            if (savepoint != null) {
                try {
                    connection.rollback(savepoint);
                    connection.releaseSavepoint(savepoint);
                } catch (final SQLException ignoredFallback) {
                    return false;
                }
            }
            return false;
        }
        if (!available) {
            return false;
        }
        if (!optionalDdl(connection, statement, "CREATE EXTENSION IF NOT EXISTS " + safeName)) {
            return false;
        }
        LOGGER.info("Automatically enabled PostgreSQL extension '" + safeName + "'.");
        return true;
    }

    static boolean isExtensionInstalled(final Connection connection, final String extensionName) {
        // Same savepoint probe as elsewhere in this class; any failure reads as not installed.
        final String safeName = catalogName(extensionName).toLowerCase(Locale.ROOT);
        final String sql = "SELECT 1 FROM pg_extension WHERE extname = '" + safeName + "' LIMIT 1";
        Savepoint savepoint = null;
        try {
            if (!connection.getAutoCommit()) {
                savepoint = connection.setSavepoint();
            }
            boolean installed;
            try (Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery(sql)) {
                installed = rs != null && rs.next();
            }
            if (savepoint != null) {
                connection.releaseSavepoint(savepoint);
            }
            return installed;
        } catch (final SQLException ignored) {
            if (savepoint != null) {
                try {
                    connection.rollback(savepoint);
                    connection.releaseSavepoint(savepoint);
                } catch (final SQLException ignoredFallback) {
                    return false;
                }
            }
            return false;
        }
    }

    /** Resolves the schema-qualified {@code pg_trgm} operator class; absent extension yields {@code null}. */
    private static String trgmOperatorClass(final Connection c) throws SQLException {
        // quote_ident quotes the extension's schema name only where needed, so with pg_trgm in
        // public the result is public.gin_trgm_ops. Not installed gives null. A failing query is
        // rolled back to the savepoint, logged, and also gives null.
        final Savepoint sp = c.getAutoCommit() ? null : c.setSavepoint();
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT pg_catalog.quote_ident(n.nspname) FROM pg_catalog.pg_extension e "
                 + "JOIN pg_catalog.pg_namespace n ON n.oid=e.extnamespace WHERE e.extname='pg_trgm'")) {
            final String schema = rs != null && rs.next() ? rs.getString(1) : null;
            return schema == null ? null : schema + ".gin_trgm_ops";
        } catch (final SQLException e) {
            if (sp != null) c.rollback(sp);
            LOGGER.warning("Skipping optional text index: cannot resolve pg_trgm namespace: " + e.getMessage());
            return null;
        } finally {
            if (sp != null) c.releaseSavepoint(sp);
        }
    }

    /**
     * Executes optional PostgreSQL/TimescaleDB DDL in a savepoint when a transaction is open, so a failure
     * is logged and skipped without aborting the surrounding transaction.
     */
    private static boolean optionalDdl(final Connection connection, final Statement statement, final String ddl) throws SQLException {
        // Central helper for every best-effort statement: true when it ran, false when PostgreSQL
        // rejected it. In autocommit mode each statement stands alone; in a transaction the
        // savepoint confines the failure. A failure of the savepoint rollback itself is not caught
        // and propagates to the caller.
        final Savepoint savepoint = connection.getAutoCommit() ? null : connection.setSavepoint();
        try {
            statement.execute(ddl);
        } catch (final SQLException unsupported) {
            if (savepoint != null) {
                connection.rollback(savepoint);
                connection.releaseSavepoint(savepoint);
            }
            LOGGER.warning("Skipped optional PostgreSQL/TimescaleDB DDL: " + unsupported.getMessage());
            return false;
        }
        if (savepoint != null) {
            connection.releaseSavepoint(savepoint);
        }
        return true;
    }

    /**
     * Applies TimescaleDB sparse secondary indexes for Hypercore compressed chunks.
     *
     * <p>Requires TimescaleDB &ge; 2.22; on older or unknown versions the statements are skipped (no error).
     */
    static boolean applyHypercoreSecondaryIndexes(final Connection connection, final Statement statement,
                                                  final String prefix,
                                                  final TimescaleVersion timescaleVersion) throws SQLException {
        // Returns whether at least one event table accepted a sparse-index setting. Unknown or
        // older versions log a line and return false.
        if (timescaleVersion == null || !timescaleVersion.isAtLeast(SPARSE_INDEX_MIN_VERSION)) {
            LOGGER.info("Skipping timescaledb.sparse_index: detected TimescaleDB "
                    + (timescaleVersion == null ? "unknown version" : timescaleVersion)
                    + " (requires >= " + SPARSE_INDEX_MIN_VERSION + ").");
            return false;
        }
        final String p = validatePrefix(prefix);
        final boolean compositeBloom = timescaleVersion.isAtLeast(COMPOSITE_BLOOM_MIN_VERSION);
        boolean any = false;
        for (final String table : ALL_EVENT_TABLES) {
            final String ddl = buildHypercoreSparseIndexDdl(p, table, compositeBloom);
            if (optionalDdl(connection, statement, ddl)) {
                any = true;
            } else if (compositeBloom) {
                final String fallback = buildHypercoreSparseIndexDdl(p, table, false);
                // Retry without composite bloom filters when they were rejected.
                if (!fallback.equals(ddl) && optionalDdl(connection, statement, fallback)) {
                    any = true;
                }
            }
        }
        return any;
    }

    /**
     * Enables TimescaleDB 2.17.1+ {@code enable_chunk_skipping()} on hot event-table columns.
     *
     * <p>Safe to call repeatedly ({@code if_not_exists => TRUE}). Errors are logged and skipped rather
     * than failing core init.
     *
     * @return number of {@code enable_chunk_skipping} statements that succeeded
     */
    static int applyTimescaleChunkSkipping(final Connection connection, final Statement statement,
                                           final String prefix,
                                           final TimescaleVersion timescaleVersion) throws SQLException {
        if (timescaleVersion == null || !timescaleVersion.isAtLeast(CHUNK_SKIPPING_MIN_VERSION)) {
            LOGGER.info("Skipping enable_chunk_skipping: detected TimescaleDB "
                    + (timescaleVersion == null ? "unknown version" : timescaleVersion)
                    + " (requires >= " + CHUNK_SKIPPING_MIN_VERSION + ").");
            return 0;
        }
        // Best-effort session setting; a failure is logged and skipped.
        optionalDdl(connection, statement, "SET timescaledb.enable_chunk_skipping = on");
        int applied = 0;
        // Counts accepted calls; initialize does not use the count.
        for (final String ddl : buildTimescaleChunkSkippingStatements(prefix, timescaleVersion)) {
            if (optionalDdl(connection, statement, ddl)) {
                applied++;
            }
        }
        return applied;
    }

    /**
     * Runs the index upgrades that startup deferred on compressed hypertables. Requires TimescaleDB
     * &ge; 2.18 and sufficient lock capacity; returns the number of executed statements.
     */
    public static int runDeferredCompressedUpgrades(final Connection connection, final String prefix,
                                                    final DatabaseType effectiveMode,
                                                    final SchemaOptions options) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(options, "options");
        // Does work only in TimescaleDB mode with indexes enabled, on 2.18.0 or newer, with lock
        // capacity known and sufficient, and only for this prefix's event tables that hold
        // compressed chunks. Otherwise it returns 0.
        if (effectiveMode == null || !effectiveMode.isTimescaleDB() || !options.createIndexes()) {
            return 0;
        }
        final String safePrefix = validatePrefix(prefix);
        final TimescaleVersion timescaleVersion = detectTimescaleVersion(connection);
        if (timescaleVersion == null || !timescaleVersion.isAtLeast(COMPRESSED_INDEX_MIN_VERSION)) {
            LOGGER.info("Skipping automatic background compressed-hypertable index upgrades: detected TimescaleDB "
                    + (timescaleVersion == null ? "unknown version" : timescaleVersion)
                    + " (requires >= " + COMPRESSED_INDEX_MIN_VERSION + ").");
            return 0;
        }
        final PostgresMaintenance.LockCapacityDiagnostic lockDiag = PostgresMaintenance.checkTimescaleLockCapacity(connection);
        if (lockDiag == null || lockDiag.insufficient()) {
            LOGGER.warning("Skipping automatic background compressed-hypertable index upgrades because lock capacity is unknown or insufficient for the current chunk count; check catalog access and lock capacity, then retry during a maintenance window.");
            return 0;
        }
        final Set<String> compressedHypertables = readCompressedHypertables(connection);
        compressedHypertables.retainAll(allEventTableNamesLower(safePrefix));
        if (compressedHypertables.isEmpty()) {
            return 0;
        }
        int executed = 0;
        try (Statement statement = connection.createStatement()) {
            // These session timeouts run as plain statements, so a rejection aborts the pass. They
            // bound how long each DDL below waits for locks and runs.
            statement.execute("SET lock_timeout = '5s'");
            statement.execute("SET statement_timeout = '60s'");
            final String trgmOpClass = trgmOperatorClass(connection);
            // Legacy time indexes are read once before the loop; rebuilds inside the loop do not
            // refresh this set.
            final Set<IndexTarget> legacy = findLegacyTimeIndexes(statement);
            // Reuses startup's DDL list plus the trigram indexes. Only CREATE INDEX statements
            // aimed at a compressed event table are considered; other statements yield no matching
            // target and are skipped.
            final List<String> ddlList = new ArrayList<>(buildCoreDdlStatements(safePrefix, effectiveMode, options));
            if (trgmOpClass != null) {
                ddlList.addAll(buildOptionalTrgmIndexStatements(safePrefix, trgmOpClass));
            }
            boolean allTimeIndexesAligned = true;
            for (final String ddl : ddlList) {
                final IndexTarget target = parseCreateIndexTarget(ddl);
                if (target == null || !compressedHypertables.contains(target.tableName())) {
                    continue;
                }
                // Only indexes whose generated DDL ends with the time/rowid ordering are rebuild
                // and verification candidates; other indexes are just created when missing.
                final boolean timeRowId = ddl.endsWith("time DESC, rowid DESC)");
                IndexDefinitionLookup actual = queryIndexDefinition(connection, target.indexName());
                // Three cases: a found legacy time index is rebuilt atomically with compressed DDL
                // allowed; a missing index is created; a found index without the legacy shape is
                // left alone. After a time/rowid index is rebuilt or created, its definition is
                // read again for the check below.
                if (actual.status() == CatalogLookupStatus.FOUND && timeRowId && legacy.contains(target)) {
                    if (rebuildIndexSafely(connection, statement, target.tableName(), target.indexName(), ddl,
                            effectiveMode, timescaleVersion, compressedHypertables, true)) {
                        executed++;
                        actual = queryIndexDefinition(connection, target.indexName());
                    }
                } else if (actual.status() == CatalogLookupStatus.NOT_FOUND
                        && optionalDdl(connection, statement, ddl)) {
                    executed++;
                    if (timeRowId) {
                        actual = queryIndexDefinition(connection, target.indexName());
                    }
                }
                // The time/rowid ordering is verified against the catalog definition.
                if (timeRowId && (actual.status() != CatalogLookupStatus.FOUND || !actual.definition()
                        .replace("\"", "").toLowerCase(Locale.ROOT).endsWith("time desc, rowid desc)"))) {
                    allTimeIndexesAligned = false;
                    LOGGER.warning("Index " + target.indexName() + " not verified; maintenance remains pending.");
                }
            }
            // The marker is recorded only when every time/rowid index on a compressed table has
            // verified, and only if it is not already recorded.
            final String timeIndexMigration = "pg_compressed_time_rowid_v1";
            if (allTimeIndexesAligned
                    && !loadAppliedMigrations(connection, safePrefix).contains(timeIndexMigration)
                    && recordMigrationApplied(connection, statement, safePrefix, timeIndexMigration)) {
                executed++;
            }
            // The tracked migrations then run with compressed online DDL allowed, which lets the
            // grid and trigram rebuilds and the block rowid restore go ahead on compressed tables.
            executed += runSchemaUpgradeMigrations(connection, statement, safePrefix, effectiveMode, options,
                    timescaleVersion, compressedHypertables, trgmOpClass, true);
        }
        if (executed > 0) {
            LOGGER.info("Completed " + executed
                    + " automatic background PostgreSQL/TimescaleDB schema upgrade statement(s).");
        }
        return executed;
    }

    /**
     * Runs the idempotent PostgreSQL-local optimization migrations tracked in {@code schema_migrations}.
     * Each migration is recorded only after its work has succeeded, so failures are retried on the next run.
     */
    static int runSchemaUpgradeMigrations(final Connection connection, final Statement statement,
                                          final String safePrefix, final DatabaseType effectiveMode,
                                          final SchemaOptions options,
                                          final TimescaleVersion timescaleVersion,
                                          final Set<String> compressedHypertables,
                                          final boolean pgTrgmInstalled) throws SQLException {
        // true resolves the schema-qualified trigram class; false passes null, which skips the
        // trigram migration.
        return runSchemaUpgradeMigrations(connection, statement, safePrefix, effectiveMode, options,
                timescaleVersion, compressedHypertables, pgTrgmInstalled ? trgmOperatorClass(connection) : null, false);
    }

    static int runSchemaUpgradeMigrations(final Connection connection, final Statement statement,
                                          final String safePrefix, final DatabaseType effectiveMode,
                                          final SchemaOptions options,
                                          final TimescaleVersion timescaleVersion,
                                          final Set<String> compressedHypertables,
                                          final String trgmOpClass,
                                          final boolean allowCompressedOnlineDdl) throws SQLException {
        // An unreadable schema_migrations table yields an empty set, so every migration is
        // attempted again on this run.
        final Set<String> applied = loadAppliedMigrations(connection, safePrefix);
        int executed = 0;
        // Sets block's chunk interval to largeChunkSeconds; TimescaleDB applies a new interval
        // only to chunks created afterwards. The call and the marker each count toward executed. A
        // failed call leaves the marker unwritten, so the step is retried.
        if (effectiveMode.isTimescaleDB() && !applied.contains(MIGRATION_BLOCK_CHUNK_24H)) {
            final String sql = "SELECT set_chunk_time_interval('" + safePrefix + "block', "
                    + options.largeChunkSeconds() + ")";
            if (optionalDdl(connection, statement, sql)) {
                executed++;
                if (recordMigrationApplied(connection, statement, safePrefix, MIGRATION_BLOCK_CHUNK_24H)) {
                    executed++;
                }
            }
        }
        // On a compressed table without opt-in, nothing is dropped. An index that still exists, or
        // an unreadable catalog, keeps the migration pending; an index already gone counts as
        // dropped. Everywhere else, DROP INDEX IF EXISTS succeeds whether or not the index exists.
        if (options.createIndexes() && !applied.contains(MIGRATION_DROP_ROWID_IDX)) {
            boolean allDropped = true;
            final String lowerPrefix = safePrefix.toLowerCase(Locale.ROOT);
            for (final String table : ROWID_INDEX_DROP_TABLES) {
                final String indexName = safePrefix + table + "_rowid_idx";
                final String dropSql = "DROP INDEX IF EXISTS " + indexName;
                final boolean tableCompressed = effectiveMode.isTimescaleDB()
                        && compressedHypertables.contains(lowerPrefix + table);
                if (tableCompressed && !allowCompressedOnlineDdl) {
                    // Without opt-in compressed DDL, only check whether the index still exists.
                    final IndexDefinitionLookup existing = PostgresSchema.queryIndexDefinition(connection, indexName);
                    if (existing.status() == CatalogLookupStatus.ERROR) {
                        allDropped = false;
                        continue;
                    }
                    if (existing.status() == CatalogLookupStatus.FOUND) {
                        LOGGER.info("Deferred dropping obsolete index " + indexName + " on compressed hypertable " + safePrefix + table + " to an opt-in maintenance window. Manual fallback SQL: " + dropSql + ";");
                        allDropped = false;
                    }
                    continue;
                }
                if (optionalDdl(connection, statement, dropSql)) {
                    executed++;
                } else {
                    allDropped = false;
                }
            }
            if (allDropped && recordMigrationApplied(connection, statement, safePrefix, MIGRATION_DROP_ROWID_IDX)) {
                executed++;
            }
        }
        // On a compressed block table, an existing index just records the marker. A missing one is
        // created only with opt-in on 2.18.0 or newer; otherwise a warning is logged. A catalog
        // error does nothing and leaves the step for the next run. When block is not compressed,
        // the index is created optionally and the marker follows success.
        if (options.createIndexes() && !applied.contains(MIGRATION_RESTORE_BLOCK_ROWID_IDX)) {
            final String blockTableLower = (safePrefix.toLowerCase(Locale.ROOT)) + "block";
            final String blockRowidIdxName = safePrefix + "block_rowid_idx";
            final String restoreDdl = PostgresSchema.buildBlockRowidIndexDdl(safePrefix);
            final boolean blockCompressed = effectiveMode.isTimescaleDB()
                    && compressedHypertables.contains(blockTableLower);
            if (blockCompressed) {
                final IndexDefinitionLookup existing = PostgresSchema.queryIndexDefinition(connection, blockRowidIdxName);
                if (existing.status() == CatalogLookupStatus.FOUND) {
                    if (PostgresSchema.recordMigrationApplied(connection, statement, safePrefix, MIGRATION_RESTORE_BLOCK_ROWID_IDX)) {
                        executed++;
                    }
                } else if (existing.status() == CatalogLookupStatus.NOT_FOUND) {
                    if (allowCompressedOnlineDdl && timescaleVersion != null && timescaleVersion.isAtLeast(COMPRESSED_INDEX_MIN_VERSION)) {
                        if (optionalDdl(connection, statement, restoreDdl)) {
                            executed++;
                            if (PostgresSchema.recordMigrationApplied(connection, statement, safePrefix, MIGRATION_RESTORE_BLOCK_ROWID_IDX)) {
                                executed++;
                            }
                        }
                    } else {
                        LOGGER.warning("Deferred restoring " + blockRowidIdxName
                                + " on compressed hypertable " + safePrefix + "block during startup "
                                + "(eligible for opt-in maintenance on TimescaleDB >= 2.18"
                                + ", or run manually: " + restoreDdl + ";)");
                    }
                }
            } else if (optionalDdl(connection, statement, restoreDdl)) {
                executed++;
                if (PostgresSchema.recordMigrationApplied(connection, statement, safePrefix, MIGRATION_RESTORE_BLOCK_ROWID_IDX)) {
                    executed++;
                }
            }
        }
        // Recorded only after the index DDL succeeds, so a failure is retried on the next run.
        if (options.createIndexes() && !applied.contains(MIGRATION_SKULL_PROFILE_IDX)
                && optionalDdl(connection, statement, PostgresSchema.buildSkullProfileIndexDdl(safePrefix))) {
            executed++;
            if (PostgresSchema.recordMigrationApplied(connection, statement, safePrefix, MIGRATION_SKULL_PROFILE_IDX)) {
                executed++;
            }
        }
        // Inspect before rebuilding; transient faults never consume a migration: record only after every index verifies.
        // Rebuilds on compressed hypertables run only with allowCompressedOnlineDdl.
        if (options.createIndexes() && !applied.contains(MIGRATION_GRID_COVERING_IDX)) {
            boolean allGridAligned = true;
            for (final String table : LARGE_EVENT_TABLES) {
                final String fullTable = safePrefix + table;
                final String indexName = safePrefix + table + "_grid_idx";
                final String createDdl = PostgresSchema.buildGridCoveringIndexDdl(safePrefix, table);
                final IndexDefinitionLookup lookup = PostgresSchema.queryIndexDefinition(connection, indexName);
                if (lookup.status() == CatalogLookupStatus.ERROR) {
                    allGridAligned = false;
                    continue;
                }
                if (lookup.status() == CatalogLookupStatus.FOUND) {
                    if (!PostgresSchema.isGridCoveringIndexUpToDate(lookup.definition())) {
                        if (PostgresSchema.rebuildIndexSafely(connection, statement, fullTable, indexName, createDdl,
                                effectiveMode, timescaleVersion, compressedHypertables,
                                allowCompressedOnlineDdl)) {
                            executed++;
                        } else {
                            allGridAligned = false;
                        }
                    }
                } else {
                    allGridAligned = false;
                }
            }
            if (allGridAligned && PostgresSchema.recordMigrationApplied(connection, statement, safePrefix, MIGRATION_GRID_COVERING_IDX)) {
                executed++;
            }
        }
        // Skipped entirely when no trigram class was resolved. A missing index keeps the migration
        // pending. An index built on LOWER(message) is rebuilt on the raw column; one already on
        // the raw column needs no work.
        if (options.createIndexes() && trgmOpClass != null && !applied.contains(MIGRATION_TRGM_MESSAGE_IDX)) {
            boolean allTrgmAligned = true;
            for (final String table : List.of("chat", "command")) {
                final String fullTable = safePrefix + table;
                final String indexName = safePrefix + table + "_msg_trgm_idx";
                final String createDdl = PostgresSchema.buildTrgmMessageIndexDdl(safePrefix, table, trgmOpClass);
                final IndexDefinitionLookup lookup = PostgresSchema.queryIndexDefinition(connection, indexName);
                if (lookup.status() == CatalogLookupStatus.ERROR) {
                    allTrgmAligned = false;
                    continue;
                }
                if (lookup.status() == CatalogLookupStatus.FOUND) {
                    if (PostgresSchema.isLegacyLowerTrgmIndex(lookup.definition())) {
                        if (PostgresSchema.rebuildIndexSafely(connection, statement, fullTable, indexName, createDdl,
                                effectiveMode, timescaleVersion, compressedHypertables,
                                allowCompressedOnlineDdl)) {
                            executed++;
                        } else {
                            allTrgmAligned = false;
                        }
                    }
                } else {
                    allTrgmAligned = false;
                }
            }
            if (allTrgmAligned && PostgresSchema.recordMigrationApplied(connection, statement, safePrefix, MIGRATION_TRGM_MESSAGE_IDX)) {
                executed++;
            }
        }
        if (!applied.contains(MIGRATION_STORAGE_PARAMS_AND_STATS)) {
            // Migration considered success only if every ALTER on existing tables succeeds; otherwise retry next startup.
            boolean coreParamsSucceeded = true;
            // With nine event tables this list holds twelve statements: positions 0 to 8 alter the
            // event tables, followed by rollback_state, entity_spawn and the extended statistics,
            // which run in both modes.
            final List<String> paramStatements = PostgresSchema.buildStorageParamsAndStatsStatements(safePrefix);
            final int eventTableCount = ALL_EVENT_TABLES.size();
            for (int i = 0; i < paramStatements.size(); i++) {
                final String ddl = paramStatements.get(i);
                // The first eventTableCount entries alter the event tables; native PostgreSQL alters the leaf partitions instead.
                final boolean isEventTableAlter = i < eventTableCount;
                // Native mode skips the parent ALTERs by position; TimescaleDB mode runs all
                // twelve statements against the hypertables directly.
                if (isEventTableAlter && effectiveMode == DatabaseType.POSTGRESQL) {
                    continue;
                }
                if (PostgresSchema.optionalDdl(connection, statement, ddl)) {
                    executed++;
                } else {
                    coreParamsSucceeded = false;
                }
            }
            // Unknown leaf enumeration -> count as failure for retry, never a false success.
            if (effectiveMode == DatabaseType.POSTGRESQL) {
                final List<String> childPartitions = PostgresSchema.findExistingNativeChildPartitions(connection, safePrefix);
                if (childPartitions == null) {
                    coreParamsSucceeded = false;
                } else {
                    // Every leaf, including each _default partition, gets the append-only
                    // parameters; any rejected leaf keeps the migration pending.
                    for (final String childPartition : childPartitions) {
                        final String childAlter = "ALTER TABLE " + childPartition + " SET (" + APPEND_ONLY_STORAGE_PARAMS + ")";
                        if (PostgresSchema.optionalDdl(connection, statement, childAlter)) {
                            executed++;
                        } else {
                            coreParamsSucceeded = false;
                        }
                    }
                }
            }
            if (coreParamsSucceeded && PostgresSchema.recordMigrationApplied(connection, statement, safePrefix, MIGRATION_STORAGE_PARAMS_AND_STATS)) {
                executed++;
            }
        }
        return executed;
    }

    /**
     * The grid_idx definition is current when its key contains {@code rowid DESC} and its
     * {@code INCLUDE} list contains {@code x}, {@code y} and {@code z}.
     */
    static boolean isGridCoveringIndexUpToDate(final String indexDef) {
        // Example: "CREATE INDEX hp_block_grid_idx ON public.hp_block USING btree (wid, grid_x,
        // grid_z, \"time\" DESC, rowid DESC) INCLUDE (x, y, z)" has rowid desc before INCLUDE and
        // x, y, z inside it, so it is current. A definition without INCLUDE, or with only (x, z),
        // is not. Whitespace is collapsed first, so spacing differences do not matter.
        if (indexDef == null || indexDef.isBlank()) {
            return false;
        }
        final String normalized = indexDef.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        final int includePos = normalized.indexOf("include (");
        if (includePos < 0) {
            return false;
        }
        final int closePos = normalized.indexOf(')', includePos);
        if (closePos < 0) {
            return false;
        }
        final String keyPart = normalized.substring(0, includePos);
        if (!keyPart.contains("rowid desc")) {
            return false;
        }
        // Require x, y and z in the INCLUDE list.
        final String includeCols = normalized.substring(includePos + "include (".length(), closePos);
        boolean hasX = false, hasY = false, hasZ = false;
        for (final String col : includeCols.split(",")) {
            final String trimmed = col.trim().replace("\"", "");
            if ("x".equals(trimmed)) {
                hasX = true;
            } else if ("y".equals(trimmed)) {
                hasY = true;
            } else if ("z".equals(trimmed)) {
                hasZ = true;
            }
        }
        return hasX && hasY && hasZ;
    }

    /**
     * Detects legacy {@code chat}/{@code command} trigram indexes built on {@code LOWER(message)}, which
     * are rebuilt on the raw message column. Detection only.
     */
    static boolean isLegacyLowerTrgmIndex(final String indexDef) {
        // Both substrings anywhere in the definition suffice, so gin (lower(message) gin_trgm_ops)
        // matches and gin (message public.gin_trgm_ops) does not.
        if (indexDef == null || indexDef.isBlank()) {
            return false;
        }
        final String lower = indexDef.toLowerCase(Locale.ROOT);
        return lower.contains("lower(") && lower.contains("gin_trgm_ops");
    }

    /**
     * Rebuilds an index via {@code DROP INDEX IF EXISTS} + {@code CREATE INDEX} in one atomic
     * {@code DO} block inside a savepoint. Failures are logged and reported as {@code false}; the existing
     * index is preserved. Rebuilds on compressed hypertables are deferred unless
     * {@code allowCompressedOnlineDdl} is set.
     *
     * @return {@code true} when the index was rebuilt and migration may be recorded by caller
     */
    private static boolean rebuildIndexSafely(final Connection connection, final Statement statement,
                                              final String fullTable, final String indexName,
                                              final String createDdl, final DatabaseType effectiveMode,
                                              final TimescaleVersion timescaleVersion,
                                              final Set<String> compressedHypertables,
                                              final boolean allowCompressedOnlineDdl) throws SQLException {
        // Picks a dollar-quote tag absent from the DDL, so the body cannot end the block early:
        // "$upgrade$" becomes "$xupgrade$", then "$xxupgrade$", until no match remains.
        String delimiter = "$upgrade$";
        while (createDdl.contains(delimiter)) {
            delimiter = "$x" + delimiter.substring(1); // pick a dollar-quote tag that does not occur in the DDL
        }
        final String atomicRebuild = "DO " + delimiter + " BEGIN DROP INDEX IF EXISTS " + indexName
                + "; " + createDdl + "; END " + delimiter;
        // When the table is compressed and opt-in is off, the rebuild is deferred without touching
        // the database, and the warning carries the full atomic statement.
        if (!allowCompressedOnlineDdl && effectiveMode.isTimescaleDB()
                && compressedHypertables.contains(fullTable.toLowerCase(Locale.ROOT))) {
            final String versionNote = timescaleVersion == null ? "" : " (TimescaleDB " + timescaleVersion + ")";
            LOGGER.warning("Deferred rebuilding index " + indexName + " on compressed hypertable " + fullTable + versionNote
                    + " to an opt-in maintenance window (normal plugin functionality and data integrity are unaffected)."
                    + " Manual fallback SQL: " + atomicRebuild + ";");
            return false;
        }
        // Drop and create form a single DO statement, so a failure leaves the old index in place.
        // The savepoint confines that failure to this statement inside an open transaction.
        final Savepoint savepoint = connection.getAutoCommit() ? null : connection.setSavepoint();
        try {
            statement.execute(atomicRebuild);
            if (savepoint != null) {
                connection.releaseSavepoint(savepoint);
            }
            LOGGER.info("Automatically upgraded index " + indexName + " on " + fullTable + ".");
            return true;
        } catch (final SQLException failure) {
            if (savepoint != null) {
                try {
                    connection.rollback(savepoint);
                    connection.releaseSavepoint(savepoint);
                } catch (final SQLException ignoredFallback) {
                    // Best-effort rollback.
                }
            }
            // A failure counts as compression-related when the table is known compressed or the
            // message mentions compressed chunks or columnstore. That case logs decompress,
            // rebuild and recompress steps; any other failure gets a plain warning. Either way,
            // false keeps the caller's migration pending.
            final boolean compressed = effectiveMode.isTimescaleDB()
                    && (compressedHypertables.contains(fullTable.toLowerCase(Locale.ROOT)) || PostgresSchema.isCompressedChunkIndexError(failure));
            if (compressed) {
                final String versionNote = timescaleVersion == null ? "" : " (TimescaleDB " + timescaleVersion + ")";
                LOGGER.warning("Skipped online rebuild of index " + indexName + " on compressed hypertable " + fullTable
                        + versionNote + "; existing index preserved and migration remains pending: " + failure.getMessage()
                        + ". Upgrade to TimescaleDB >= 2.18"
                        + " or run in a maintenance window: "
                        + "SELECT decompress_chunk(c, if_compressed => true) FROM show_chunks('" + fullTable + "') c; "
                        + atomicRebuild + "; "
                        + "SELECT compress_chunk(c, if_not_compressed => true) FROM show_chunks('" + fullTable + "') c;");
            } else {
                LOGGER.warning("Failed to rebuild index " + indexName + " on " + fullTable
                        + "; existing index preserved and migration remains pending: " + failure.getMessage());
            }
            return false;
        }
    }

    /** Whether the error message points at compressed chunks / columnstore. */
    private static boolean isCompressedChunkIndexError(final SQLException e) {
        // Matches message text only; a null message counts as unrelated.
        final String msg = e.getMessage();
        if (msg == null) {
            return false;
        }
        final String lower = msg.toLowerCase(Locale.ROOT);
        return lower.contains("compressed") || lower.contains("columnstore");
    }

    /** Returns the recorded migration names; an empty set when the table cannot be read. */
    private static Set<String> loadAppliedMigrations(final Connection connection, final String safePrefix) {
        // Names are trimmed. On failure an empty set comes back, so callers rerun every migration
        // rather than skip one.
        final String sql = "SELECT name FROM " + safePrefix + "schema_migrations";
        Savepoint savepoint = null;
        try {
            if (!connection.getAutoCommit()) {
                savepoint = connection.setSavepoint();
            }
            final Set<String> applied = new HashSet<>();
            try (Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery(sql)) {
                while (rs != null && rs.next()) {
                    final String name = rs.getString(1);
                    if (name != null && !name.isBlank()) {
                        applied.add(name.trim());
                    }
                }
            }
            if (savepoint != null) {
                connection.releaseSavepoint(savepoint);
            }
            return applied;
        } catch (final SQLException ignored) {
            if (savepoint != null) {
                try {
                    connection.rollback(savepoint);
                    connection.releaseSavepoint(savepoint);
                } catch (final SQLException ignoredFallback) {
                    // Best-effort rollback.
                }
            }
            return Set.of();
        }
    }

    private static boolean recordMigrationApplied(final Connection connection, final Statement statement,
                                                  final String safePrefix, final String migrationName) throws SQLException {
        // catalogName throws IllegalArgumentException for names with characters other than
        // letters, digits and underscore, which keeps the quoted literal intact. The primary key
        // plus ON CONFLICT DO NOTHING makes a repeated insert a no-op that still returns true.
        final String safeMigration = catalogName(migrationName);
        final String sql = "INSERT INTO " + safePrefix + "schema_migrations (name) VALUES ('"
                + safeMigration + "') ON CONFLICT DO NOTHING";
        return optionalDdl(connection, statement, sql);
    }

    /**
     * Three states, so a failed catalog read is never mistaken for an absent index; on ERROR,
     * callers keep migrations pending instead of creating or recording.
     */
    private enum CatalogLookupStatus {FOUND, NOT_FOUND, ERROR}

    private record IndexDefinitionLookup(CatalogLookupStatus status, String definition) {
        static IndexDefinitionLookup found(final String definition) {
            return new IndexDefinitionLookup(CatalogLookupStatus.FOUND, definition);
        }

        static IndexDefinitionLookup notFound() {
            return new IndexDefinitionLookup(CatalogLookupStatus.NOT_FOUND, null);
        }

        static IndexDefinitionLookup error() {
            return new IndexDefinitionLookup(CatalogLookupStatus.ERROR, null);
        }
    }

    /** Reads {@code pg_get_indexdef} for an index in the current schema; ERROR when the catalog cannot be read. */
    private static IndexDefinitionLookup queryIndexDefinition(final Connection connection, final String indexName) {
        // Lower-cased because unquoted names in the generated DDL are stored folded to lower case.
        // The query is restricted to current_schema() and to index relkinds.
        final String safeName = catalogName(indexName).toLowerCase(Locale.ROOT);
        final String sql = "SELECT pg_get_indexdef(idx.oid) FROM pg_class idx "
                + "JOIN pg_namespace n ON n.oid = idx.relnamespace "
                + "WHERE n.nspname = current_schema() AND idx.relkind IN ('i', 'I') "
                + "AND idx.relname = '" + safeName + "' LIMIT 1";
        Savepoint savepoint = null;
        try {
            if (!connection.getAutoCommit()) {
                savepoint = connection.setSavepoint();
            }
            String def = null;
            try (Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery(sql)) {
                if (rs != null && rs.next()) {
                    def = rs.getString(1);
                }
            }
            if (savepoint != null) {
                connection.releaseSavepoint(savepoint);
            }
            // A row with a null definition also reads as NOT_FOUND.
            return def != null ? IndexDefinitionLookup.found(def) : IndexDefinitionLookup.notFound();
        } catch (final SQLException failure) {
            if (savepoint != null) {
                try {
                    connection.rollback(savepoint);
                    connection.releaseSavepoint(savepoint);
                } catch (final SQLException ignoredFallback) {
                    // Best-effort rollback.
                }
            }
            LOGGER.warning("Failed to inspect index " + safeName + "; migration will retry on next startup: " + failure.getMessage());
            return IndexDefinitionLookup.error();
        }
    }

    /**
     * Lists existing native range partitions for plugin-owned event tables so storage-parameter migration can
     * apply leaf-level {@code fillfactor} / append-only autovacuum settings. Returns {@code null} when the
     * catalog cannot be read reliably; callers must not treat that state as success for upgrades.
     */
    private static List<String> findExistingNativeChildPartitions(final Connection connection, final String safePrefix) {
        // Children are found through pg_inherits under the nine prefixed parents; relkind 'r'
        // keeps only leaf tables, which includes each _default partition. Names pass through
        // catalogName before being spliced into ALTER TABLE.
        final String p = safePrefix.toLowerCase(Locale.ROOT);
        final StringBuilder inList = new StringBuilder();
        for (int i = 0; i < ALL_EVENT_TABLES.size(); i++) {
            if (i > 0) {
                inList.append(',');
            }
            inList.append('\'').append(p).append(ALL_EVENT_TABLES.get(i)).append('\'');
        }
        final String sql = "SELECT c.relname FROM pg_inherits i "
                + "JOIN pg_class c ON c.oid = i.inhrelid "
                + "JOIN pg_class parent ON parent.oid = i.inhparent "
                + "JOIN pg_namespace n ON n.oid = parent.relnamespace "
                + "WHERE n.nspname = current_schema() AND c.relkind = 'r' "
                + "AND parent.relname IN (" + inList + ")";
        Savepoint savepoint = null;
        try {
            if (!connection.getAutoCommit()) {
                savepoint = connection.setSavepoint();
            }
            final List<String> children = new ArrayList<>();
            try (Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery(sql)) {
                while (rs != null && rs.next()) {
                    final String name = rs.getString(1);
                    if (name != null && !name.isBlank()) {
                        children.add(catalogName(name.trim()));
                    }
                }
            }
            if (savepoint != null) {
                connection.releaseSavepoint(savepoint);
            }
            return children;
        } catch (final SQLException failure) {
            if (savepoint != null) {
                try {
                    connection.rollback(savepoint);
                    connection.releaseSavepoint(savepoint);
                } catch (final SQLException ignoredFallback) {
                    // Best-effort rollback.
                }
            }
            LOGGER.warning("Failed to list native child partitions; storage parameter migration will retry on next startup: "
                    + failure.getMessage());
            return null;
        }
    }

    /**
     * Native PostgreSQL range partitions created by the plugin: one back-window chunk plus the precreate
     * horizon (at least two chunks) per event table, and a per-table {@code _default} partition for rows
     * outside those ranges. All partitions carry the append-only storage params.
     */
    public static List<String> buildNativePartitionStatements(final String prefix, final long nowEpochSeconds, final SchemaOptions options) {
        // Example with defaults and nowEpochSeconds = 100000: block's step of 86400 and horizon of
        // max(604800, 172800) = 604800 give starts 0, 86400, ... 691200, nine partitions plus
        // _default. session's step of 604800 raises the horizon to max(604800, 1209600) = 1209600,
        // giving starts -604800, 0, 604800 and 1209600. Taking the larger value guarantees at
        // least two steps of horizon.
        final String p = validatePrefix(prefix);
        final List<String> sql = new ArrayList<>();
        // The 86400L literal makes the multiplication long, so the day count cannot overflow int.
        final long horizonSeconds = options.nativePartitionPrecreateDays() * 86400L;
        for (final String table : ALL_EVENT_TABLES) {
            final long step = chunkIntervalSecondsForTable(table, options);
            appendPartitionsForTable(sql, p + table, nowEpochSeconds, step, Math.max(horizonSeconds, step * 2));
        }
        return sql;
    }

    private static void appendPartitionsForTable(final List<String> out,
                                                 final String fullTable,
                                                 final long nowSeconds,
                                                 final long stepSeconds,
                                                 final long horizonSeconds) {
        // Align to multiples of the step (UTC); include one back-window chunk for late-arriving events.
        final long start = Math.floorDiv(nowSeconds, stepSeconds) * stepSeconds - stepSeconds;
        final long end = nowSeconds + horizonSeconds;
        for (long from = start; from < end; from += stepSeconds) {
            final long to = from + stepSeconds;
            final String partName = partitionName(fullTable, from);
            out.add("CREATE TABLE IF NOT EXISTS " + partName + " PARTITION OF " + fullTable
                    + " FOR VALUES FROM (" + from + ") TO (" + to + ") WITH (" + APPEND_ONLY_STORAGE_PARAMS + ")");
        }
        // The _default partition takes rows outside every range. Once it holds rows inside some
        // range, creating a partition for that range is rejected, and
        // executeNativePartitionStatements skips that rejection.
        out.add("CREATE TABLE IF NOT EXISTS " + fullTable + "_default PARTITION OF " + fullTable
                + " DEFAULT WITH (" + APPEND_ONLY_STORAGE_PARAMS + ")");
    }

    /**
     * DDL chunk-by-chunk covering {@code [minEpochSeconds, maxEpochSeconds]}. May overlap with the
     * near-window precreation above, so it uses {@code IF NOT EXISTS}, making repeated calls safe.
     */
    public static List<String> buildNativePartitionStatementsForRange(final String prefix,
                                                                      final String table,
                                                                      final long minEpochSeconds,
                                                                      final long maxEpochSeconds,
                                                                      final SchemaOptions options) {
        final String p = validatePrefix(prefix);
        Objects.requireNonNull(table, "table");
        Objects.requireNonNull(options, "options");
        // Example with an 86400-second step, min 90000 and max 200000: starts align to 86400 and
        // 172800, giving [86400, 172800) and [172800, 259200), so the inclusive loop covers max.
        // No _default statement is added here.
        if (maxEpochSeconds < minEpochSeconds) {
            return List.of();
        }
        final long stepSeconds = chunkIntervalSecondsForTable(table, options);
        final long start = Math.floorDiv(minEpochSeconds, stepSeconds) * stepSeconds;
        final long end = Math.floorDiv(maxEpochSeconds, stepSeconds) * stepSeconds;
        final String fullTable = p + table;
        final List<String> sql = new ArrayList<>();
        for (long from = start; from <= end; from += stepSeconds) {
            final long to = from + stepSeconds;
            final String partName = partitionName(fullTable, from);
            sql.add("CREATE TABLE IF NOT EXISTS " + partName + " PARTITION OF " + fullTable
                    + " FOR VALUES FROM (" + from + ") TO (" + to + ") WITH (" + APPEND_ONLY_STORAGE_PARAMS + ")");
        }
        return sql;
    }

    public static String partitionName(final String fullTable, final long rangeStartEpochSeconds) {
        // The name depends only on the table and the range start, so a repeated start is
        // deduplicated by IF NOT EXISTS. A different step size can produce a new name whose range
        // overlaps an existing partition; that statement is then rejected as an overlap and
        // skipped.
        return fullTable + "_p_" + PARTITION_SUFFIX_FMT.format(Instant.ofEpochSecond(rangeStartEpochSeconds));
    }

    /** Idempotently creates the same near window on native PostgreSQL; returns executed statements. */
    public static int ensureNativePartitions(final Connection connection, final String prefix, final long nowEpochSeconds, final SchemaOptions options) throws SQLException {
        // Unlike initialize, nothing is filtered against existing relations. IF NOT EXISTS turns
        // existing partitions into no-ops, and they still count as executed.
        final List<String> statements = buildNativePartitionStatements(prefix, nowEpochSeconds, options);
        try (Statement stmt = connection.createStatement()) {
            return executeNativePartitionStatements(connection, stmt, statements);
        }
    }

    /**
     * Executes partition DDL one statement at a time. Creating a partition over a range whose rows
     * already sit in the {@code _default} partition, or one that overlaps an existing partition, is
     * logged and skipped so the remaining ranges still apply; any other error propagates.
     */
    private static int executeNativePartitionStatements(final Connection connection, final Statement stmt, final List<String> statements) throws SQLException {
        int executed = 0;
        for (final String sql : statements) {
            // Each DDL in its own savepoint: an expected rejection rolls back only to the savepoint, so
            // subsequent ranges still apply inside an open transaction.
            final Savepoint savepoint = connection.getAutoCommit() ? null : connection.setSavepoint();
            try {
                stmt.execute(sql);
                if (savepoint != null) {
                    connection.releaseSavepoint(savepoint);
                }
                executed++;
            } catch (final SQLException e) {
                if (savepoint != null) {
                    try {
                        connection.rollback(savepoint);
                        connection.releaseSavepoint(savepoint);
                    } catch (final SQLException ignoredFallback) {
                        // Best-effort: if the savepoint rollback itself fails, fall through to decide
                        // whether this error is a DEFAULT conflict or a genuine failure.
                    }
                }
                // Default-partition conflicts are checked first: 23514 is check_violation, which
                // PostgreSQL raises when rows already in the default partition fall inside the new
                // range. Overlaps with an existing partition are skipped next. Any other error
                // propagates and stops the remaining statements.
                if (isDefaultPartitionConflict(e)) {
                    LOGGER.warning("Skipped native partition creation because existing rows in a _default partition "
                            + "overlap the requested range (remaining partitions will still be created): "
                            + e.getMessage() + " | DDL: " + sql);
                    continue;
                }
                if (isPartitionRangeOverlap(e)) {
                    LOGGER.info("Skipped native partition whose range overlaps an existing partition "
                            + "(expected during 12h -> 24h partition interval transition): " + e.getMessage());
                    continue;
                }
                throw e;
            }
        }
        return executed;
    }

    /** SQLSTATE 23514 or a message mentioning the default partition. */
    private static boolean isDefaultPartitionConflict(final SQLException e) {
        if ("23514".equals(e.getSQLState())) {
            return true;
        }
        final String msg = e.getMessage();
        return msg != null && msg.toLowerCase(Locale.ROOT).contains("default partition");
    }

    /** Overlap: SQLSTATE 42P17 or a message mentioning "would overlap partition" / "overlap". */
    private static boolean isPartitionRangeOverlap(final SQLException e) {
        // 42P17 is invalid_object_definition, the SQLSTATE PostgreSQL reports when a new
        // partition's bounds overlap an existing partition.
        if ("42P17".equals(e.getSQLState())) {
            return true;
        }
        final String msg = e.getMessage();
        if (msg == null) {
            return false;
        }
        final String lower = msg.toLowerCase(Locale.ROOT);
        return lower.contains("would overlap partition") || lower.contains("overlap");
    }

    private static String catalogName(final String value) {
        // Accepts only letters, digits and underscore; null, empty or anything else throws
        // IllegalArgumentException.
        if (value == null || !value.matches("[A-Za-z0-9_]+")) {
            throw new IllegalArgumentException("Invalid catalog identifier");
        }
        return value;
    }

    static String validatePrefix(final String prefix) {
        // null or empty becomes the empty prefix. Any other value goes through TablePrefix, and
        // its raw form is what every builder in this class splices into SQL.
        if (prefix == null || prefix.isEmpty()) {
            return "";
        }
        return TablePrefix.of(prefix).raw();
    }
}
