/*
 * Copies history from a MySQL source, reached through the MariaDB driver, with its own table
 * prefix, into the running PostgreSQL tables on a daemon thread. copyAll opens both connections
 * and loads or creates a checkpoint properties file. It then reads the source id maps and users,
 * and reserves target row ids for every table that has no reservation yet. After that it copies
 * each table in rowid batches until the table is marked done or a stop is requested. Each batch
 * converts its rows and swaps payloads and skull profiles for dictionary ids. It then inserts the
 * rows, applies rollback states, commits, and stores the last source rowid. Static volatile fields
 * hold the progress shared with snapshot and requestStop, and RUNNING allows one run at a time.
 */
package top.privilor.hyperprotect.database.postgres;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.coreprotect.config.Config;
import net.coreprotect.config.ConfigHandler;
import net.coreprotect.database.ConsumerWriteBatch.ReferenceKind;
import net.coreprotect.database.Database;
import net.coreprotect.database.DatabaseType;
import net.coreprotect.database.RelationalConsumerWriteBatch;
import net.coreprotect.database.TablePrefix;
import net.coreprotect.language.Phrase;
import net.coreprotect.utility.ErrorReporter;
import net.coreprotect.utility.serialize.BinaryCodecSupport;

/**
 * Copies the history a MySQL/MariaDB database holds from the plug-in's MySQL mode into the
 * PostgreSQL schema of the running plug-in, one transaction per batch, resumable from a checkpoint.
 *
 * <p>Before the first copy every source table gets a block of target row ids taken from its own
 * sequence with nextval (whole Hi-Lo ranges of 1000 for the event tables, as PostgresHiLoSequence
 * takes them), so a source row always lands on the same target row id: the row ids one table keeps
 * of another (skull, entity, spawn and block rows) are moved by the same offset, and a batch copied
 * twice is skipped by ON CONFLICT. Users and the id maps (world, material, block data, entity, art)
 * are matched by name through the plug-in's identifier caches.
 */
public final class MysqlToPostgresMigrator {

    /**
     * NONE keeps rows with unresolved references, writing 0 or null in their place; CLEAN drops
     * those rows and counts them as skipped.
     */
    public enum FilterMode {
        NONE,
        CLEAN
    }

    /**
     * minEpochSeconds matters only when a new checkpoint is made, and a negative value becomes 0
     * there; a batchSize below 1 is used as 1.
     */
    public record Options(String sourcePrefix, long minEpochSeconds, FilterMode filterMode, int batchSize, File checkpointFile) {
    }

    /**
     * rowsPerSecond covers only this run's copied and dropped rows, while migratedRows and
     * skippedRows include totals restored from the checkpoint.
     */
    public record ProgressSnapshot(boolean running, boolean cancelled, String lastError, boolean completed, String currentTable,
            long migratedRows, long skippedRows, double rowsPerSecond) {
    }

    /**
     * A copied table: source columns, target insert (values in that order) and, for tables with
     * rollback state, its rollback_state table id (else -1). The payload slot, when not -1, holds
     * bytes that become an item_meta_map id.
     */
    private record Table(String name, String columns, String insert, int payloadSlot, short stateTable) {
    }

    /**
     * Leading columns shared by every source event table, with user quoted in backticks as the
     * source needs.
     */
    private static final String EVENT = "rowid, time, `user`, wid, x, y, z";
    /**
     * The same columns for the target insert, where user is double-quoted; convert produces its
     * first seven values in this order.
     */
    private static final String TARGET_EVENT = "rowid, time, \"user\", wid, x, y, z";
    /**
     * copyBatch logs a progress line at most once per ten seconds.
     */
    private static final long REPORT_NANOS = 10_000_000_000L;
    /**
     * How many times reserve tries to get a contiguous run of nextval values before the run fails.
     */
    private static final int RESERVE_ATTEMPTS = 10;

    /**
     * True from a successful compareAndSet in startRelativeWindowAsync until run's finally block,
     * so two runs never overlap.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean();
    private static volatile boolean cancelled;
    private static volatile boolean completed;
    private static volatile String lastError;
    private static volatile String currentTable;
    /**
     * migrated and skipped are totals that carry on from the checkpoint; runRows counts only this
     * run and feeds the rate.
     */
    private static volatile long migrated;
    private static volatile long skipped;
    private static volatile long runRows;
    private static volatile long startNanos;
    private static volatile long endNanos;

    private final Options options;
    private final Consumer<String> log;
    private final String prefix;
    private final String source;
    /**
     * Holds source, prefixes, min_time and the counters, plus for each table the keys min, max,
     * last, base and done, each prefixed by the table name and a dot; it is saved after
     * reservation and after each batch.
     */
    private final Properties checkpoint = new Properties();
    /**
     * For each reference kind, the source map id to name, read once at the start of a run.
     */
    private final Map<ReferenceKind, Map<Integer, String>> names = new HashMap<>();
    /**
     * Source user rowid to a pair of user name and uuid.
     */
    private final Map<Integer, String[]> sourceUsers = new HashMap<>();
    /**
     * Source user id to target user id, cached across batches and cleared when a batch rolls back.
     */
    private final Map<Integer, Integer> users = new HashMap<>();
    /**
     * Keys of the form kind:id for map rows already handed to the writer; cleared on rollback so
     * that they are written again in the next transaction.
     */
    private final Set<String> writtenReferences = new HashSet<>();
    /**
     * For each event table, the time span whose partitions this run has already created.
     */
    private final Map<String, long[]> partitions = new HashMap<>();
    private Connection mysql;
    private Connection pg;
    private RelationalConsumerWriteBatch writer;
    private DeduplicationStore.WriteDictionary dictionary;
    /**
     * Set by conversion helpers when a reference cannot be resolved; copyBatch clears it before
     * each row.
     */
    private boolean invalid;
    private long lastReport;

    private MysqlToPostgresMigrator(Options options, Consumer<String> log) {
        this.options = options;
        this.log = log;
        // The raw target prefix of the running configuration, which the checkpoint must match.
        this.prefix = TablePrefix.of(ConfigHandler.prefix).raw();
        this.source = TablePrefix.of(options.sourcePrefix()).raw();
    }

    public static boolean isRunning() {
        return RUNNING.get();
    }

    /** The run stops after its current batch; the checkpoint keeps where it was. */
    public static void requestStop() {
        // Outside a run the call does nothing; a stopped run still ends only after its current
        // batch commits.
        if (RUNNING.get()) {
            cancelled = true;
        }
    }

    public static ProgressSnapshot snapshot() {
        // Once a run ends, its end time is used, so the rate shown after a run stays fixed instead
        // of falling.
        long end = RUNNING.get() ? System.nanoTime() : endNanos;
        double seconds = (end - startNanos) / 1e9;
        // Example: 50,000 rows in 25 seconds gives 2,000 rows per second; with no elapsed time the
        // rate is 0.
        return new ProgressSnapshot(RUNNING.get(), cancelled, lastError, completed, currentTable, migrated, skipped,
                seconds > 0 ? runRows / seconds : 0);
    }

    /**
     * Starts a run on its own thread; false when one is already running. The window is the
     * options' lower time bound, or the checkpoint's when a run resumes.
     */
    public static boolean startRelativeWindowAsync(Options options, Consumer<String> progressSink) {
        // Only the caller that flips RUNNING from false to true starts a thread; the others get
        // false.
        if (!RUNNING.compareAndSet(false, true)) {
            return false;
        }
        // Progress is reset before the thread starts; copyAll later replaces migrated and skipped
        // with the checkpoint's totals.
        cancelled = false;
        completed = false;
        lastError = null;
        currentTable = null;
        migrated = 0;
        skipped = 0;
        runRows = 0;
        startNanos = System.nanoTime();
        // Stays true for the whole run and is cleared in run's finally block, even on failure.
        ConfigHandler.migrationRunning = true;
        // Each run builds a fresh instance, so the per-run caches and the partition record start
        // empty.
        Thread thread = new Thread(() -> new MysqlToPostgresMigrator(options, progressSink).run(), "HyperProtect-Migrator");
        // As a daemon, the thread does not keep the JVM alive at shutdown.
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    private void run() {
        String state;
        try {
            copyAll();
            // A stop request ends copyAll early, and that run is reported as paused rather than
            // completed.
            completed = !cancelled;
            state = Phrase.build(completed ? Phrase.MIGRATE_STATE_COMPLETED : Phrase.MIGRATE_STATE_PAUSED);
        }
        catch (Exception e) {
            // Any failure ends the run. Committed batches stay, and the checkpoint points after
            // the last one, so the next run resumes there.
            lastError = ErrorReporter.normalizeMessage(e.getMessage() != null ? e.getMessage() : e.toString());
            state = Phrase.build(Phrase.MIGRATE_STATE_FAILED, lastError);
            ErrorReporter.report(e, false);
        }
        finally {
            // Connections are closed before RUNNING is cleared, so a new run cannot start while
            // these are still open.
            close();
            endNanos = System.nanoTime();
            ConfigHandler.migrationRunning = false;
            RUNNING.set(false);
        }
        // Logged after RUNNING is cleared, so the final report's rate uses endNanos.
        log.accept(Phrase.build(Phrase.MIGRATE_STATUS_LINE, state, ""));
        report();
    }

    private void copyAll() throws Exception {
        Config config = Config.getGlobal();
        String sourceName = config.MYSQL_HOST + ":" + config.MYSQL_PORT + "/" + config.MYSQL_DATABASE;
        // Loads the MariaDB driver class used by the jdbc:mariadb URL of the source.
        Class.forName("org.mariadb.jdbc.Driver");
        mysql = DriverManager.getConnection("jdbc:mariadb://" + sourceName, config.MYSQL_USERNAME, config.MYSQL_PASSWORD);
        // The target connection comes from the plug-in's pool; close releases it through the
        // writer.
        pg = ConfigHandler.hikariDataSource.getConnection();
        writer = new RelationalConsumerWriteBatch(pg, ConfigHandler.databaseType, TablePrefix.of(prefix));
        // The dictionary works on the same connection as the writer, and each batch tells it
        // whether it committed.
        dictionary = Database.deduplicationStore().new WriteDictionary(pg, prefix);
        // Must come before reading the counters and before reservation: it restores min_time and
        // per-table progress, or rejects a checkpoint from another migration.
        loadCheckpoint(sourceName);
        // Totals carry on from the checkpoint; a new checkpoint starts them at 0.
        migrated = Long.parseLong(checkpoint.getProperty("migrated", "0"));
        skipped = Long.parseLong(checkpoint.getProperty("skipped", "0"));
        loadSourceNames();
        List<Table> tables = tables();
        for (Table table : tables) {
            // A table with base set (already reserved) or done set (nothing to copy) is skipped,
            // so a resumed run keeps the same offsets and every source row maps to the same target
            // id.
            if (checkpoint.getProperty(table.name() + ".done") == null && checkpoint.getProperty(table.name() + ".base") == null) {
                reserve(table.name());
            }
        }
        // Reservations are saved before any row is copied, so a run that stops after copying never
        // reserves new ids for rows already written.
        saveCheckpoint();
        for (Table table : tables) {
            // Batches repeat until copyBatch finds no rows and sets done; a stop request is
            // checked only between batches.
            while (!cancelled && checkpoint.getProperty(table.name() + ".done") == null) {
                currentTable = table.name();
                copyBatch(table);
            }
        }
    }

    /**
     * Each entry pairs the source columns with a target insert whose placeholders follow convert's
     * value order. Payload slots 9, 10, 8 and 11 are the indexes of meta, metadata or data in
     * those values.
     */
    private List<Table> tables() {
        // username_log inserts no rowid; its five values are time, uuid and user, then uuid and
        // user again for the NOT EXISTS check that skips a pair already present.
        String p = prefix;
        return List.of(
                new Table("username_log", "rowid, time, uuid, `user`", "INSERT INTO " + p + "username_log (time, uuid, \"user\") SELECT ?, ?, ? "
                        + "WHERE NOT EXISTS (SELECT 1 FROM " + p + "username_log WHERE uuid = ? AND \"user\" = ?)", -1, (short) -1),
                new Table("entity", "rowid, time, data", insert("entity", "rowid, time, data"), -1, (short) -1),
                new Table("skull", "rowid, time, owner, skin", insert("skull", "rowid, time, profile_id"), -1, (short) -1),
                new Table("entity_spawn", "rowid, time, block_rowid, kill_rowid, uuid, wid, current_wid, origin_x, origin_y, origin_z, x, y, z, "
                        + "yaw, pitch, removed, data", insert("entity_spawn", "rowid, time, block_rowid, kill_rowid, uuid, wid, current_wid, "
                        + "origin_x, origin_y, origin_z, x, y, z, yaw, pitch, removed, data"), -1, (short) -1),
                new Table("block", EVENT + ", type, data, meta, blockdata, action, rolled_back",
                        insert("block", TARGET_EVENT + ", type, data, meta_id, blockdata, action, rolled_back"), 9, PostgresRollbackState.TABLE_BLOCK),
                new Table("container", EVENT + ", type, data, amount, metadata, action, rolled_back",
                        insert("container", TARGET_EVENT + ", type, data, amount, meta_id, action, rolled_back"), 10, PostgresRollbackState.TABLE_CONTAINER),
                new Table("item", EVENT + ", type, data, amount, action, rolled_back",
                        insert("item", TARGET_EVENT + ", type, meta_id, amount, action, rolled_back"), 8, PostgresRollbackState.TABLE_ITEM),
                new Table("entity_container", EVENT + ", entity_spawn_rowid, type, data, amount, metadata, action, rolled_back",
                        insert("entity_container", TARGET_EVENT + ", entity_spawn_rowid, type, data, amount, meta_id, action, rolled_back"), 11,
                        PostgresRollbackState.TABLE_ENTITY_CONTAINER),
                new Table("entity_interaction", EVENT + ", entity_spawn_rowid, type, action, rolled_back, metadata",
                        insert("entity_interaction", TARGET_EVENT + ", entity_spawn_rowid, type, action, rolled_back, metadata"), -1,
                        PostgresRollbackState.TABLE_ENTITY_INTERACTION),
                new Table("sign", EVENT + ", action, color, color_secondary, data, waxed, face, rolled_back, line_1, line_2, line_3, line_4, "
                        + "line_5, line_6, line_7, line_8", insert("sign", TARGET_EVENT + ", action, color, color_secondary, data, waxed, face, "
                        + "rolled_back, line_1, line_2, line_3, line_4, line_5, line_6, line_7, line_8"), -1, PostgresRollbackState.TABLE_SIGN),
                new Table("chat", EVENT + ", message", insert("chat", TARGET_EVENT + ", message"), -1, (short) -1),
                new Table("command", EVENT + ", message", insert("command", TARGET_EVENT + ", message"), -1, (short) -1),
                new Table("session", EVENT + ", action", insert("session", TARGET_EVENT + ", action"), -1, (short) -1));
    }

    private String insert(String table, String columns) {
        // One placeholder per comma-separated column; for example "rowid, time, data" splits into
        // 3 parts, giving "?, ?, ?". ON CONFLICT DO NOTHING makes a row copied again insert zero
        // rows.
        return "INSERT INTO " + prefix + table + " (" + columns + ") VALUES (" + "?, ".repeat(columns.split(",").length - 1)
                + "?) ON CONFLICT DO NOTHING";
    }

    // ---- checkpoint ----

    /**
     * A checkpoint names its source, source prefix and target prefix; another migration's
     * checkpoint must be reset first. A resumed run keeps the checkpoint's window.
     */
    private void loadCheckpoint(String sourceName) throws IOException {
        File file = options.checkpointFile();
        // An existing file is resumed as it stands, and its min_time wins over the options.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                checkpoint.load(in);
            }
            // Resuming against another source or another prefix would apply this checkpoint's
            // offsets to unrelated rows, so it is refused.
            if (!sourceName.equals(checkpoint.getProperty("source")) || !source.equals(checkpoint.getProperty("source_prefix"))
                    || !prefix.equals(checkpoint.getProperty("target_prefix"))) {
                throw new IllegalStateException("The checkpoint " + file.getName() + " belongs to the migration of "
                        + checkpoint.getProperty("source") + " (" + checkpoint.getProperty("source_prefix") + "); reset it first");
            }
            return;
        }
        checkpoint.setProperty("source", sourceName);
        checkpoint.setProperty("source_prefix", source);
        checkpoint.setProperty("target_prefix", prefix);
        // Negative bounds become 0; the new checkpoint reaches disk only at the next
        // saveCheckpoint.
        checkpoint.setProperty("min_time", Long.toString(Math.max(0L, options.minEpochSeconds())));
    }

    private void saveCheckpoint() throws IOException {
        File file = options.checkpointFile();
        // The absolute path gives even a bare file name a parent directory to create.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        checkpoint.setProperty("migrated", Long.toString(migrated));
        checkpoint.setProperty("skipped", Long.toString(skipped));
        // Written to a sibling .tmp file and then moved over the real one atomically, so an
        // interrupted write leaves the previous checkpoint whole.
        File temp = new File(file.getAbsoluteFile().getParentFile(), file.getName() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            checkpoint.store(out, "HyperProtect MySQL to PostgreSQL migration");
        }
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private long minTime() {
        // Read from the checkpoint, not from the options, so a resumed run keeps its original
        // window.
        return Long.parseLong(checkpoint.getProperty("min_time"));
    }

    // ---- source id maps ----

    private void loadSourceNames() throws SQLException {
        // One map for each reference kind. A missing source table gives an empty map, so every
        // nonzero id of that kind counts as unresolved.
        for (ReferenceKind kind : ReferenceKind.values()) {
            Map<Integer, String> map = new HashMap<>();
            if (sourceTableExists(kind.table())) {
                try (Statement statement = mysql.createStatement();
                        ResultSet results = statement.executeQuery("SELECT id, " + kind.column() + " FROM " + source + kind.table())) {
                    while (results.next()) {
                        map.put(results.getInt(1), results.getString(2));
                    }
                }
            }
            names.put(kind, map);
        }
        // Without a source user table, every user reference is unresolved and becomes 0.
        if (sourceTableExists("user")) {
            try (Statement statement = mysql.createStatement();
                    ResultSet results = statement.executeQuery("SELECT rowid, `user`, uuid FROM " + source + "user")) {
                while (results.next()) {
                    sourceUsers.put(results.getInt(1), new String[] { results.getString(2), results.getString(3) });
                }
            }
        }
    }

    private boolean sourceTableExists(String table) throws SQLException {
        try (PreparedStatement statement = mysql.prepareStatement(
                "SELECT 1 FROM information_schema.tables WHERE table_schema = DATABASE() AND table_name = ?")) {
            statement.setString(1, source + table);
            try (ResultSet results = statement.executeQuery()) {
                return results.next();
            }
        }
    }

    // ---- row id reservation ----

    /**
     * Takes target row ids for the source rows in the window, from the first one in it to the
     * newest: ranges of 1000 from an event table's Hi-Lo sequence, single ids from the identity of
     * the others. The nextval calls must come back contiguous (no other writer in between), else
     * they are dropped and taken again. username_log rows take new ids when they are written.
     */
    private void reserve(String table) throws SQLException {
        String name = table + ".";
        long low = -1;
        long high = -1;
        if (sourceTableExists(table)) {
            // low is the first rowid inside the time window; high is the table's overall highest
            // rowid, so older rows between them also get ids, and copyBatch filters them out by
            // time.
            try (PreparedStatement first = mysql.prepareStatement("SELECT rowid FROM " + source + table + " WHERE time >= ? ORDER BY rowid LIMIT 1");
                    Statement last = mysql.createStatement()) {
                first.setLong(1, minTime());
                try (ResultSet results = first.executeQuery(); ResultSet max = last.executeQuery("SELECT MAX(rowid) FROM " + source + table)) {
                    if (results.next() && max.next()) {
                        low = results.getLong(1);
                        high = max.getLong(1);
                    }
                }
            }
        }
        // No row in the window, or no source table: the table is done at once and gets no
        // reservation.
        if (low < 0) {
            checkpoint.setProperty(name + "done", "true");
            return;
        }
        checkpoint.setProperty(name + "min", Long.toString(low));
        checkpoint.setProperty(name + "max", Long.toString(high));
        // last starts one below low, so the first batch's "rowid > last" condition includes low
        // itself.
        checkpoint.setProperty(name + "last", Long.toString(low - 1));
        if (table.equals("username_log")) {
            // username_log rows are inserted without a rowid; base 0 only marks the table as
            // reserved.
            checkpoint.setProperty(name + "base", "0");
            return;
        }
        boolean hiLo = PostgresSchema.ALL_EVENT_TABLES.contains(table);
        String sequence = hiLo ? PostgresHiLoSequence.sequenceName(prefix, table) : identitySequence(table);
        int step = hiLo ? PostgresHiLoSequence.DEFAULT_INCREMENT : 1;
        // Example with a step of 1000: low 5001 and high 7500 give calls = (2499 + 1000) / 1000 =
        // 3, which is 3000 ids for 2500 rowids. With a step of 1, calls is high - low + 1.
        long calls = (high - low + step) / step;
        for (int attempt = 0; attempt < RESERVE_ATTEMPTS; attempt++) {
            // All nextval calls run in one statement; on a Hi-Lo sequence each value returned
            // stands for a range of step ids.
            try (PreparedStatement statement = pg.prepareStatement("SELECT MIN(v), MAX(v) FROM (SELECT nextval(?) AS v FROM generate_series(1, ?)) s")) {
                statement.setString(1, sequence);
                statement.setLong(2, calls);
                try (ResultSet results = statement.executeQuery()) {
                    results.next();
                    // The values are contiguous only if max minus min equals (calls - 1) * step.
                    // Another writer's nextval in between widens the gap, and that attempt's
                    // values are left unused.
                    if (results.getLong(2) - results.getLong(1) == (calls - 1) * step) {
                        // Each value is taken as the top of its range, so base is min - step + 1;
                        // for example, min 3000 with a step of 1000 gives base 2001, and with a
                        // step of 1 base equals min.
                        checkpoint.setProperty(name + "base", Long.toString(results.getLong(1) - step + 1));
                        return;
                    }
                }
            }
        }
        throw new SQLException("Unable to reserve " + calls + " contiguous values of " + sequence);
    }

    private String identitySequence(String table) throws SQLException {
        // pg_get_serial_sequence finds the sequence behind the rowid column of the target table.
        try (PreparedStatement statement = pg.prepareStatement("SELECT pg_get_serial_sequence(?, 'rowid')")) {
            statement.setString(1, prefix + table);
            try (ResultSet results = statement.executeQuery()) {
                results.next();
                return results.getString(1);
            }
        }
    }

    /** The target row id of a source row of {@code table}, or -1 when it lies outside the reserved block. */
    private long rowId(String table, long sourceRowId) {
        String base = checkpoint.getProperty(table + ".base");
        // No base means the table had nothing in its window; ids outside [min, max] have no
        // reserved target.
        if (base == null || sourceRowId < Long.parseLong(checkpoint.getProperty(table + ".min"))
                || sourceRowId > Long.parseLong(checkpoint.getProperty(table + ".max"))) {
            return -1;
        }
        // Example: with min 5001 and base 2001, source row 5003 becomes 2001 + 5003 - 5001 = 2003.
        return Long.parseLong(base) + sourceRowId - Long.parseLong(checkpoint.getProperty(table + ".min"));
    }

    // ---- batches ----

    private void copyBatch(Table table) throws Exception {
        String name = table.name();
        // Each batch starts after the last rowid stored; rows above max, added after reservation,
        // are never fetched.
        long last = Long.parseLong(checkpoint.getProperty(name + ".last"));
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement select = mysql.prepareStatement("SELECT " + table.columns() + " FROM " + source + name
                + " WHERE rowid > ? AND rowid <= ? AND time >= ? ORDER BY rowid LIMIT ?")) {
            select.setLong(1, last);
            select.setLong(2, Long.parseLong(checkpoint.getProperty(name + ".max")));
            select.setLong(3, minTime());
            // A batch size below 1 is raised to 1, so each batch fetches at least one row when any
            // remain.
            select.setInt(4, Math.max(1, options.batchSize()));
            try (ResultSet results = select.executeQuery()) {
                ResultSetMetaData meta = results.getMetaData();
                while (results.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        int type = meta.getColumnType(i);
                        // Binary columns are read as byte arrays, so payloads and block data reach
                        // the decoders and dictionary as raw bytes.
                        boolean binary = type == Types.BLOB || type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY;
                        // Keys are lower-cased column labels, the names that num, text and convert
                        // look up.
                        row.put(meta.getColumnLabel(i).toLowerCase(Locale.ROOT), binary ? results.getBytes(i) : results.getObject(i));
                    }
                    rows.add(row);
                }
            }
        }
        // An empty batch ends the table and is saved and reported at once.
        if (rows.isEmpty()) {
            checkpoint.setProperty(name + ".done", "true");
            saveCheckpoint();
            report();
            return;
        }
        // Partitions are created before writer.begin, ahead of the batch's inserts.
        if (ConfigHandler.databaseType == DatabaseType.POSTGRESQL && PostgresSchema.ALL_EVENT_TABLES.contains(name)) {
            ensurePartitions(name, rows);
        }
        long copied = 0;
        long dropped = 0;
        writer.begin();
        boolean committed = false;
        try {
            List<Object[]> values = new ArrayList<>(rows.size());
            List<Integer> states = new ArrayList<>(rows.size());
            for (Map<String, Object> row : rows) {
                invalid = false;
                Object[] converted = convert(name, row);
                // Tables without rollback state use 0; a state outside 0 to 3 becomes 0 and marks
                // the row invalid.
                int state = table.stateTable() >= 0 ? num(row, "rolled_back").intValue() : 0;
                if (state < 0 || state > 3) {
                    invalid = true;
                    state = 0;
                }
                // A null row, such as a bad UUID, is always dropped; an invalid row is dropped
                // only under CLEAN, and otherwise goes in with 0 or null references.
                if (converted == null || (invalid && options.filterMode() == FilterMode.CLEAN)) {
                    dropped++;
                    continue;
                }
                values.add(converted);
                states.add(state);
            }
            if (table.payloadSlot() >= 0 && !values.isEmpty()) {
                // The payload bytes of every kept row are swapped for item_meta_map ids in one
                // call, with ids taken to come back in the order of values.
                Long[] ids = dictionary.itemIds(values.stream().map(v -> (byte[]) v[table.payloadSlot()]).toArray(byte[][]::new));
                for (int i = 0; i < ids.length; i++) {
                    values.get(i)[table.payloadSlot()] = ids[i];
                }
            }
            if (name.equals("skull") && !values.isEmpty()) {
                // Skull profiles in slot 2 become profile ids in the same way.
                Integer[] ids = dictionary.profileIds(values.stream().map(v -> (DeduplicationStore.SkullProfile) v[2])
                        .toArray(DeduplicationStore.SkullProfile[]::new));
                for (int i = 0; i < ids.length; i++) {
                    values.get(i)[2] = ids[i];
                }
            }
            Map<Integer, List<PostgresRollbackState.EventRef>> rolledBack = new HashMap<>();
            try (PreparedStatement insert = pg.prepareStatement(table.insert())) {
                for (Object[] value : values) {
                    for (int i = 0; i < value.length; i++) {
                        insert.setObject(i + 1, value[i]);
                    }
                    insert.addBatch();
                }
                // executeBatch is skipped for an empty list. A count of 0 means ON CONFLICT kept
                // an existing row, so a batch replayed after an interruption counts as skipped.
                int[] counts = values.isEmpty() ? new int[0] : insert.executeBatch();
                for (int i = 0; i < counts.length; i++) {
                    if (counts[i] == 0) {
                        dropped++;
                        continue;
                    }
                    copied++;
                    // Inserted rows with a nonzero state are grouped by state as target rowid and
                    // time pairs, and applied after all inserts, in the same transaction.
                    if (states.get(i) != 0) {
                        rolledBack.computeIfAbsent(states.get(i), s -> new ArrayList<>())
                                .add(new PostgresRollbackState.EventRef((Long) values.get(i)[0], (Long) values.get(i)[1]));
                    }
                }
            }
            for (Map.Entry<Integer, List<PostgresRollbackState.EventRef>> entry : rolledBack.entrySet()) {
                PostgresRollbackState.apply(pg, prefix, table.stateTable(), entry.getKey(), entry.getValue());
            }
            // The commit's result decides success; any other outcome, including an exception,
            // rolls back in the finally block.
            committed = writer.commit();
        }
        finally {
            if (!committed) {
                writer.rollback();
                // The user and reference caches may point at rows the rollback removed, so both
                // are emptied.
                users.clear();
                writtenReferences.clear();
            }
            // The dictionary learns the batch's outcome, committed or not.
            dictionary.finished(committed);
        }
        // A batch that throws never gets here, so its rows stay after last and are fetched again
        // on the next run.
        migrated += copied;
        skipped += dropped;
        runRows += copied + dropped;
        // last becomes the highest rowid fetched, dropped rows included, so dropped rows are not
        // fetched again.
        checkpoint.setProperty(name + ".last", String.valueOf(num(rows.get(rows.size() - 1), "rowid").longValue()));
        saveCheckpoint();
        // Progress goes out at most once per REPORT_NANOS; empty batches always report.
        if (System.nanoTime() - lastReport > REPORT_NANOS) {
            report();
        }
    }

    /**
     * Native partitions for the batch's time range, made before its rows arrive so that old rows
     * do not land in the default partition. Ranges already made in this run are not asked again.
     */
    private void ensurePartitions(String table, List<Map<String, Object>> rows) throws SQLException {
        // The batch's time span, from its oldest to its newest row.
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        for (Map<String, Object> row : rows) {
            long time = num(row, "time").longValue();
            min = Math.min(min, time);
            max = Math.max(max, time);
        }
        long[] done = partitions.get(table);
        // A span inside what this run already covered sends no DDL.
        if (done != null && min >= done[0] && max <= done[1]) {
            return;
        }
        try (Statement statement = pg.createStatement()) {
            // The schema builds the DDL for every partition the span needs; errors that mean the
            // partition is already handled are ignored.
            for (String ddl : PostgresSchema.buildNativePartitionStatementsForRange(prefix, table, min, max, PostgresSchema.SchemaOptions.defaults(true))) {
                try {
                    statement.execute(ddl);
                }
                catch (SQLException e) {
                    // 42P17: the range overlaps an existing partition; 23514: its rows already sit in the default one.
                    if (!"42P17".equals(e.getSQLState()) && !"23514".equals(e.getSQLState())) {
                        // Every other DDL failure fails the batch before any row is inserted.
                        throw e;
                    }
                }
            }
        }
        // The covered span grows to the smallest span holding both; for example, [100, 200] and a
        // batch of [150, 300] become [100, 300].
        partitions.put(table, done == null ? new long[] { min, max } : new long[] { Math.min(min, done[0]), Math.max(max, done[1]) });
    }

    // ---- row conversion ----

    /**
     * The insert values of one source row, or null for a row the target cannot take (a bad UUID).
     * A reference the source cannot resolve becomes 0 (null where the column allows it) and marks
     * the row invalid, which the CLEAN filter skips.
     */
    private Object[] convert(String table, Map<String, Object> row) throws Exception {
        if (table.equals("username_log")) {
            String uuid = text(row, "uuid");
            String user = text(row, "user");
            // Values in insert order: time, uuid, user, then uuid and user again for the NOT
            // EXISTS check.
            return new Object[] { num(row, "time").longValue(), uuid, user, uuid, user };
        }
        // Always within the reservation, since batches fetch only rowids between min and max.
        long rowId = rowId(table, num(row, "rowid").longValue());
        long time = num(row, "time").longValue();
        switch (table) {
            case "entity":
                // Non-event tables take an int rowid.
                return new Object[] { (int) rowId, time, row.get("data") };
            case "skull":
                String skin = text(row, "skin");
                return new Object[] { (int) rowId, time, new DeduplicationStore.SkullProfile(text(row, "owner"),
                        skin == null ? null : skin.getBytes(StandardCharsets.UTF_8)) };
            case "entity_spawn":
                UUID uuid;
                try {
                    // A missing uuid becomes the text "null" and fails to parse, so such rows are
                    // dropped under either filter mode.
                    uuid = UUID.fromString(String.valueOf(row.get("uuid")).trim());
                }
                catch (IllegalArgumentException e) {
                    return null;
                }
                // block_rowid keeps a long id and kill_rowid an int. A missing reference stays
                // null, and one outside the reservation becomes null and marks the row invalid.
                return new Object[] { (int) rowId, time, nullableRowId("block", row.get("block_rowid")), nullableRowId("entity", row.get("kill_rowid")),
                        uuid, (short) reference(ReferenceKind.WORLD, num(row, "wid").intValue()),
                        (short) reference(ReferenceKind.WORLD, num(row, "current_wid").intValue()), row.get("origin_x"), row.get("origin_y"),
                        row.get("origin_z"), row.get("x"), row.get("y"), row.get("z"), num(row, "yaw").floatValue(), num(row, "pitch").floatValue(),
                        num(row, "removed").shortValue(), row.get("data") };
            default:
                break;
        }
        // The common event prefix; the y value is passed through the schema's adjustment for this
        // table.
        List<Object> values = new ArrayList<>(List.of(rowId, time, user(num(row, "user").intValue()),
                (short) reference(ReferenceKind.WORLD, num(row, "wid").intValue()), num(row, "x").intValue(),
                PostgresSchema.adaptYCoordinate(prefix, table, num(row, "y").intValue()), num(row, "z").intValue()));
        switch (table) {
            case "block" -> {
                int action = num(row, "action").intValue();
                int type = num(row, "type").intValue();
                // For a kill (action 3), type is an entity id; otherwise it is a material id.
                values.add(reference(action == 3 ? ReferenceKind.ENTITY : ReferenceKind.MATERIAL, type));
                values.add(blockDataValue(action, type, num(row, "data").intValue()));
                values.add(row.get("meta"));
                values.add(blockData((byte[]) row.get("blockdata")));
                values.add(num(row, "action").shortValue());
                // rolled_back is always inserted as 0; copyBatch applies the real state through
                // the rollback state table.
                values.add((short) 0);
            }
            case "container", "entity_container" -> {
                if (table.equals("entity_container")) {
                    // Only entity_container has the spawn rowid right after the common prefix.
                    values.add(spawnRowId(row));
                }
                values.add(reference(ReferenceKind.MATERIAL, num(row, "type").intValue()));
                values.add(num(row, "data").intValue());
                values.add(num(row, "amount").intValue());
                values.add(row.get("metadata"));
                values.add(num(row, "action").shortValue());
                values.add((short) 0);
            }
            case "item" -> {
                values.add(reference(ReferenceKind.MATERIAL, num(row, "type").intValue()));
                // item's data is its payload bytes (slot 8), later swapped for a meta id.
                values.add(row.get("data"));
                values.add(num(row, "amount").intValue());
                values.add(num(row, "action").shortValue());
                values.add((short) 0);
            }
            case "entity_interaction" -> {
                values.add(spawnRowId(row));
                values.add(reference(ReferenceKind.MATERIAL, num(row, "type").intValue()));
                values.add(num(row, "action").shortValue());
                values.add((short) 0);
                // Here metadata is inserted as read; entity_interaction has no payload slot.
                values.add(row.get("metadata"));
            }
            case "sign" -> {
                values.add(num(row, "action").shortValue());
                values.add(num(row, "color").intValue());
                values.add(num(row, "color_secondary").intValue());
                values.add(num(row, "data").shortValue());
                values.add(num(row, "waxed").shortValue());
                values.add(num(row, "face").shortValue());
                values.add((short) 0);
                // All eight lines are copied, and a missing one stays null.
                for (int line = 1; line <= 8; line++) {
                    values.add(text(row, "line_" + line));
                }
            }
            case "chat", "command" -> values.add(text(row, "message"));
            case "session" -> values.add(num(row, "action").shortValue());
            // Any other table name fails the batch.
            default -> throw new IllegalArgumentException(table);
        }
        return values.toArray();
    }

    /**
     * The data of a block row holds another id for some rows: an entity row id for a kill (action
     * 3), an art id for a painting, an entity id for a spawner and a skull row id for a head.
     */
    private int blockDataValue(int action, int type, int data) throws Exception {
        if (action == 3) {
            // data is an entity source rowid here; outside the reservation it becomes 0 and marks
            // the row invalid.
            return (int) valid(rowId("entity", data));
        }
        String material = names.get(ReferenceKind.MATERIAL).get(type);
        // Drops the namespace before the colon, so "minecraft:painting" gives "painting"; a name
        // without one is used whole, since indexOf gives -1 and the substring starts at 0.
        String key = material == null ? "" : material.substring(material.indexOf(':') + 1);
        if (key.equals("painting")) {
            return reference(ReferenceKind.ART, data);
        }
        if (key.equals("spawner")) {
            return reference(ReferenceKind.ENTITY, data);
        }
        // data 0 names no skull row, so it falls through and stays 0.
        if ((key.endsWith("_head") || key.endsWith("_skull")) && data > 0) {
            return (int) valid(rowId("skull", data));
        }
        return data;
    }

    /** The block data column holds the id of its string in blockdata_map, encoded. */
    private byte[] blockData(byte[] data) throws Exception {
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            // Only a decoded Integer is a blockdata map id; any other value, or a decode error,
            // marks the row invalid and writes null.
            if (BinaryCodecSupport.decode(data) instanceof Integer id) {
                return BinaryCodecSupport.encode(reference(ReferenceKind.BLOCKDATA, id));
            }
        }
        catch (IOException e) {
            // unreadable: the row is invalid
        }
        invalid = true;
        return null;
    }

    private Integer spawnRowId(Map<String, Object> row) {
        // A spawn rowid outside the reservation becomes 0 and marks the row invalid.
        return (int) valid(rowId("entity_spawn", num(row, "entity_spawn_rowid").longValue()));
    }

    private Number nullableRowId(String table, Object sourceRowId) {
        if (sourceRowId == null) {
            return null;
        }
        long id = rowId(table, ((Number) sourceRowId).longValue());
        if (id < 0) {
            invalid = true;
            return null;
        }
        // Block row ids stay long; those of other tables are narrowed to int.
        return table.equals("block") ? (Number) id : (Number) (int) id;
    }

    private long valid(long id) {
        if (id < 0) {
            invalid = true;
            return 0;
        }
        return id;
    }

    /**
     * The target id of a source map id, through the plug-in's identifier cache (new names take the
     * next free id there); the map row is written once per run. 0 stays 0.
     */
    private int reference(ReferenceKind kind, int sourceId) throws Exception {
        // 0 means no reference in the source and is kept without a lookup.
        if (sourceId == 0) {
            return 0;
        }
        String name = names.get(kind).get(sourceId);
        if (name == null) {
            invalid = true;
            return 0;
        }
        ConfigHandler.CacheType cache = switch (kind) {
            case ART -> ConfigHandler.CacheType.ART;
            case ENTITY -> ConfigHandler.CacheType.ENTITIES;
            case MATERIAL -> ConfigHandler.CacheType.MATERIALS;
            case BLOCKDATA -> ConfigHandler.CacheType.BLOCKDATA;
            case WORLD -> ConfigHandler.CacheType.WORLDS;
        };
        // The true argument lets the cache give an unknown name a new id.
        int id = ConfigHandler.resolveIdentifierId(cache, name, true);
        // The writer gets each map row once per run, or again after a rollback has cleared this
        // set.
        if (writtenReferences.add(kind + ":" + id)) {
            writer.addReference(kind, 0, id, BinaryCodecSupport.sanitizePostgresText(name));
        }
        return id;
    }

    /** The target user row of a source user row: by uuid, else by name, else a new row. */
    private int user(int sourceId) throws Exception {
        // A cached id skips the writer; a user the source does not know becomes 0 and marks the
        // row invalid.
        Integer id = users.get(sourceId);
        if (id != null) {
            return id;
        }
        String[] user = sourceUsers.get(sourceId);
        if (user == null) {
            invalid = true;
            return 0;
        }
        id = writer.resolveUserId(BinaryCodecSupport.sanitizePostgresText(user[0]), BinaryCodecSupport.sanitizePostgresText(user[1]));
        users.put(sourceId, id);
        return id;
    }

    private static Number num(Map<String, Object> row, String column) {
        Object value = row.get(column);
        // A missing or non-numeric value reads as 0.
        return value instanceof Number number ? number : 0;
    }

    private static String text(Map<String, Object> row, String column) {
        Object value = row.get(column);
        // Null stays null; any other value is turned into a string and sanitized for PostgreSQL
        // text.
        return value == null ? null : BinaryCodecSupport.sanitizePostgresText(value.toString());
    }

    // ---- progress ----

    private void report() {
        // Reset so that the next batch waits a full interval before reporting again.
        lastReport = System.nanoTime();
        NumberFormat format = NumberFormat.getIntegerInstance(Locale.ROOT);
        ProgressSnapshot snapshot = snapshot();
        // The table name is shown only once a table has started.
        String table = currentTable != null ? Phrase.build(Phrase.MIGRATE_STATUS_TABLE, currentTable) + "  " : "";
        log.accept(table + Phrase.build(Phrase.MIGRATE_PROGRESS_LINE, format.format(snapshot.migratedRows()),
                format.format(snapshot.skippedRows()), format.format(snapshot.rowsPerSecond())));
    }

    private void close() {
        try {
            // When the writer exists, it is closed instead of pg; pg is closed directly only if
            // the writer was never built.
            if (writer != null) {
                writer.close();
            }
            else if (pg != null) {
                pg.close();
            }
        }
        catch (Exception e) {
            ErrorReporter.report(e, false);
        }
        // The source connection is closed in its own try, so a failure while closing the target
        // still closes it.
        try {
            if (mysql != null) {
                mysql.close();
            }
        }
        catch (SQLException e) {
            ErrorReporter.report(e, false);
        }
    }
}
