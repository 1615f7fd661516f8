/*
 * Opens and closes the database state the rest of the plugin reads. open() first tears down
 * whatever was open, then builds a write pool and a read-only pool. It creates the schema over a
 * write connection, reloads the identifier caches over a read connection and claims the database
 * lock; only then does it publish the pools in ConfigHandler. The pools, the effective engine and
 * the reachability flag live in static ConfigHandler fields that getConnection,
 * getReadOnlyConnection, openWriteBatch and maintain read on each call. open and close are
 * synchronized against each other, and the volatile lock field lets other threads see the current
 * claim.
 */
package net.coreprotect.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.coreprotect.command.PurgeCommand;
import net.coreprotect.config.ColdChunkMergePolicy;
import net.coreprotect.config.Config;
import net.coreprotect.config.ConfigHandler;
import net.coreprotect.config.MemoryConfig;
import net.coreprotect.services.BuildMetadata;
import net.coreprotect.utility.Chat;
import net.coreprotect.utility.Color;
import net.coreprotect.utility.ErrorReporter;
import net.coreprotect.utility.Throwables;

import top.privilor.hyperprotect.database.postgres.DeduplicationStore;
import top.privilor.hyperprotect.database.postgres.PostgresColdChunkMerge;
import top.privilor.hyperprotect.database.postgres.PostgresCopyWriteBatch;
import top.privilor.hyperprotect.database.postgres.PostgresSchema;
import top.privilor.hyperprotect.shaded.hikari.hikari.HikariConfig;
import top.privilor.hyperprotect.shaded.hikari.hikari.HikariDataSource;

/**
 * The open database: a write pool and a read-only pool, the schema, the database lock and the
 * write batches the consumer runs.
 */
public final class Database {

    @FunctionalInterface
    public interface SavepointOperation {
        void execute() throws Exception;
    }

    /**
     * A job run by maintain on a borrowed write connection; maintain opens and closes the
     * connection around it, so the job should not hold on to it after returning.
     */
    @FunctionalInterface
    private interface Work {
        void run(Connection connection) throws Exception;
    }

    private static final int WRITE_POOL_SIZE = 6;
    /**
     * Also passed to QueryGuard.alignWithReadPoolSize in open, so changing it changes both the
     * read pool's maximum and that alignment.
     */
    private static final int READ_POOL_SIZE = 8;
    /**
     * One instance for the life of the class: open never replaces it and only calls resize when a
     * MemoryConfig is active.
     */
    private static final DeduplicationStore DEDUPLICATION = new DeduplicationStore();
    /**
     * Taken by compareAndSet when a merge is dispatched and cleared in that task's finally block,
     * so no second merge is dispatched while one is still running.
     */
    private static final AtomicBoolean COLD_MERGE_RUNNING = new AtomicBoolean();
    /**
     * Volatile because databaseLock() reads it without the class monitor that open and close hold.
     */
    private static volatile RelationalDatabaseLock lock;

    /**
     * Throws even if reached by reflection, so no instance can exist.
     */
    private Database() {
        throw new IllegalStateException("Database class");
    }

    /**
     * Opens the database named by the loaded config: pools, schema, lock row and lock claim. On
     * failure it says why on the console, leaves nothing open and returns false. Call after
     * Config.init and before the consumer starts; a reload calls close() first.
     */
    public static synchronized boolean open() {
        // A reopen releases the old lock and pools before new ones are claimed; with nothing open,
        // close finds only nulls and does nothing.
        close();
        Config config = Config.getGlobal();
        DatabaseType type;
        try {
            // When this throws IllegalArgumentException, its message goes to the console and open
            // returns before any pool exists.
            type = config.databaseType();
        }
        catch (IllegalArgumentException e) {
            Chat.sendConsoleMessage(Color.RED + "[HyperProtect] " + e.getMessage());
            return false;
        }
        // The prefix is normalized once here, and this same value is used for the schema, the
        // identifier load and the lock claim.
        String prefix = TablePrefix.of(config.PREFIX).raw();
        // Declared outside the try so the catch block can close whichever pools were created;
        // closePool skips a null.
        HikariDataSource write = null;
        HikariDataSource read = null;
        try {
            write = createPool(config, type, false);
            read = createPool(config, type, true);
            try (Connection connection = write.getConnection()) {
                // Reassigned because the schema step reports the engine actually in effect; that
                // value, not the configured one, is stored at the next step and used by the lock
                // claim.
                type = createSchema(connection, type, prefix);
            }
            ConfigHandler.databaseType = type;
            try (Connection connection = read.getConnection()) {
                // The identifier caches are filled over a read-only connection after the schema
                // exists, so the map tables are there to read.
                loadIdentifiers(connection, prefix);
            }
            // The lock is claimed last, after schema and caches succeeded; Database::lockLost is
            // the callback that halts writes if the claim is later lost.
            lock = RelationalDatabaseLock.claim(write::getConnection, prefix, true, null, true, Database::lockLost, true, null, null);
        }
        catch (Exception e) {
            // A lock-claim failure skips this console message and leaves the reachable flag alone.
            // Other failures print the message of an SQLException found in the cause chain, or of
            // the exception itself when none is found.
            if (!(e instanceof RelationalDatabaseLock.DatabaseLockClaimException)) {
                SQLException cause = (SQLException) Throwables.find(e, SQLException.class::isInstance);
                Chat.sendConsoleMessage(Color.RED + "[HyperProtect] Unable to open the " + type.getDisplayName() + " database: "
                        + ErrorReporter.normalizeMessage((cause != null ? cause : e).getMessage()));
                ConfigHandler.databaseReachable = false;
            }
            // The ConfigHandler pool fields were cleared by close() at the start and are not set
            // on this path, so after this nothing borrowed from these pools stays reachable
            // through Database.
            closePool(read);
            closePool(write);
            return false;
        }
        // With no active MemoryConfig, the deduplication store keeps whatever size it already had.
        MemoryConfig memory = MemoryConfig.active();
        if (memory != null) {
            DEDUPLICATION.resize(memory.dedupCacheBytes());
        }
        QueryGuard.alignWithReadPoolSize(READ_POOL_SIZE);
        // The pools become visible to getConnection, getReadOnlyConnection and isOpen only from
        // here, once every step above has succeeded.
        ConfigHandler.hikariDataSource = write;
        ConfigHandler.readOnlyHikariDataSource = read;
        ConfigHandler.databaseReachable = true;
        // The lock is claimed again, so writes halted by an earlier lock loss may go on.
        net.coreprotect.consumer.Consumer.setPersistenceHalted(false);
        return true;
    }

    /**
     * Releases the lock and closes both pools. Call after the consumer has drained.
     */
    public static synchronized void close() {
        RelationalDatabaseLock current = lock;
        // Nulled before release, so databaseLock() returns null while the release runs; a release
        // failure is reported and the pools are still closed.
        lock = null;
        if (current != null) {
            try {
                current.close();
            }
            catch (SQLException e) {
                ErrorReporter.report(e, false);
            }
        }
        HikariDataSource write = ConfigHandler.hikariDataSource;
        HikariDataSource read = ConfigHandler.readOnlyHikariDataSource;
        // The fields are cleared before the pools close, so new callers get null from connection()
        // instead of borrowing from a pool that is shutting down.
        ConfigHandler.hikariDataSource = null;
        ConfigHandler.readOnlyHikariDataSource = null;
        closePool(read);
        closePool(write);
    }

    /**
     * Only the write pool is checked; the read pool is published and cleared at the same points in
     * open and close.
     */
    public static boolean isOpen() {
        HikariDataSource pool = ConfigHandler.hikariDataSource;
        return pool != null && !pool.isClosed();
    }

    /** The claimed lock, or null when no database is open. */
    public static RelationalDatabaseLock databaseLock() {
        return lock;
    }

    /** A connection from the write pool, or null when no database is open. */
    public static Connection getConnection() throws SQLException {
        // Returns null with no open pool; a failed borrow, such as one past the 10 second
        // connection timeout, throws SQLException to the caller.
        return connection(ConfigHandler.hikariDataSource);
    }

    /** A connection from the read-only pool, or null when no database is open. */
    public static Connection getReadOnlyConnection() throws SQLException {
        return connection(ConfigHandler.readOnlyHikariDataSource);
    }

    /**
     * A write batch over its own write connection: binary COPY on PostgreSQL, plain JDBC on
     * MySQL. Closing the batch returns the connection.
     */
    public static ConsumerWriteBatch openWriteBatch() throws SQLException {
        Connection connection = getConnection();
        if (connection == null) {
            // SQLSTATE 08003 is in class 08, so passing this to reportDatabaseFailure marks the
            // database unreachable.
            throw new SQLException("HyperProtect persistence is unavailable", "08003");
        }
        try {
            DatabaseType type = ConfigHandler.databaseType;
            // The engine comes from ConfigHandler.databaseType, which open sets to the effective
            // type returned by createSchema.
            return type.isPostgreSQL() ? new PostgresCopyWriteBatch(connection, type)
                    : new RelationalConsumerWriteBatch(connection, type, TablePrefix.current());
        }
        catch (SQLException | RuntimeException e) {
            // No batch owns the connection yet when its constructor fails, so it is returned to
            // the pool here before the failure is rethrown.
            connection.close();
            throw e;
        }
    }

    public static DeduplicationStore deduplicationStore() {
        return DEDUPLICATION;
    }

    public static boolean isLockOwnershipFailure(Throwable failure) {
        // True when Throwables.anyMatch finds a DatabaseLockOwnershipException in or under
        // failure.
        return Throwables.anyMatch(failure, RelationalDatabaseLock.DatabaseLockOwnershipException.class::isInstance);
    }

    /** Logs a failed query; a connection failure (SQLSTATE class 08) marks the database unreachable. */
    public static void reportDatabaseFailure(SQLException failure) {
        // For example, SQLSTATE "08006" clears the reachable flag while "42P01" does not; the next
        // successful borrow in connection() sets the flag back to true.
        if (Throwables.anyMatch(failure, t -> t instanceof SQLException sql && sql.getSQLState() != null && sql.getSQLState().startsWith("08"))) {
            ConfigHandler.databaseReachable = false;
        }
        // Every failure is reported, whether or not it changed reachability.
        ErrorReporter.report(failure, false);
    }

    public static void ensureNativePartitions() {
        // An exact comparison, so this runs only for the plain POSTGRESQL type; the hot-window and
        // purge checks use isTimescaleDB() and isPostgreSQL() instead.
        if (ConfigHandler.databaseType == DatabaseType.POSTGRESQL) {
            maintain(connection -> PostgresSchema.ensureNativePartitions(connection, ConfigHandler.prefix,
                    System.currentTimeMillis() / 1000L, PostgresSchema.SchemaOptions.defaults(true)));
        }
    }

    public static void refreshAutoHotWindow() {
        if (ConfigHandler.databaseType != null && ConfigHandler.databaseType.isTimescaleDB()) {
            maintain(connection -> PostgresSchema.refreshAutoHotWindow(connection, ConfigHandler.prefix));
        }
    }

    /**
     * Entry point of the periodic retention purge, which CacheHandler dispatches for PostgreSQL
     * with an auto-purge of at least one day: purges everything older than the retention, as
     * {@code purge t:<retention>} does, unless a purge is running.
     */
    public static void runAutoPurgeIfEnabled() {
        Config config = Config.getGlobal();
        // A missing config yields 0 seconds, which falls below the minimum age, so the method
        // returns without purging.
        long retention = config != null ? config.autoPurgeRetentionSeconds() : 0L;
        if (retention < PurgeCommand.MINIMUM_AGE_SECONDS || ConfigHandler.databaseType == null || !ConfigHandler.databaseType.isPostgreSQL()) {
            return;
        }
        try {
            // The cutoff is now minus the retention in epoch seconds: with a 7 day retention
            // (604800 s) and now at 1,000,000,000, rows older than 999,395,200 are purged.
            PurgeCommand.Result result = PurgeCommand.purge(new PurgeFilter(0L, System.currentTimeMillis() / 1000L - retention, 0));
            // A null result adds nothing to the counter and prints nothing.
            if (result != null) {
                ConfigHandler.autoPurgeRowsPurged.addAndGet(result.rows());
                Chat.console("Auto-purge: " + result.rows() + " rows removed, " + result.dropped() + " partitions or chunks dropped.");
            }
        }
        catch (SQLException e) {
            reportDatabaseFailure(e);
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread still sees the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Hands one cold-chunk merge to {@code async} when TimescaleDB is open, a merge policy is set,
     * {@code now} lies in its UTC hour and no merge is running.
     */
    public static void dispatchColdMergeIfDue(long now, Consumer<Runnable> async) {
        Config config = Config.getGlobal();
        ColdChunkMergePolicy policy = config != null ? config.coldChunkMergePolicy() : null;
        // compareAndSet comes last, so the flag is taken only after every other check passed and
        // never has to be released on an early return.
        if (policy == null || ConfigHandler.databaseType == null || !ConfigHandler.databaseType.isTimescaleDB()
                || !policy.inWindow(now) || !COLD_MERGE_RUNNING.compareAndSet(false, true)) {
            return;
        }
        // Read on the calling thread and captured, together with policy and now, by the task that
        // runs later on async.
        long retention = config.autoPurgeRetentionSeconds();
        async.accept(() -> {
            try {
                // maintain borrows one write connection, and mergeOne works in that connection's
                // current schema; its result text is printed to the console.
                maintain(connection -> Chat.console("[HyperProtect] Cold chunk merge: "
                        + PostgresColdChunkMerge.mergeOne(connection, connection.getSchema(), ConfigHandler.prefix, policy, now, retention)));
            }
            finally {
                // Cleared even when the merge throws, so the next hour window can dispatch again.
                COLD_MERGE_RUNNING.set(false);
            }
        });
    }

    /**
     * With no database open, getConnection returns null and the work is skipped silently.
     * SQLExceptions from the borrow, the work or the close go through reportDatabaseFailure, which
     * can mark the database unreachable; any other exception is only reported.
     */
    private static void maintain(Work work) {
        try (Connection connection = getConnection()) {
            if (connection != null) {
                work.run(connection);
            }
        }
        catch (SQLException e) {
            reportDatabaseFailure(e);
        }
        catch (Exception e) {
            ErrorReporter.report(e, false);
        }
    }

    private static void lockLost() {
        // Halts persistence before the console message is sent; open clears the halt again once a
        // new claim succeeds.
        net.coreprotect.consumer.Consumer.setPersistenceHalted(true);
        Chat.sendConsoleMessage(Color.RED + "[HyperProtect] The database lock was lost to another server; writes stop.");
    }

    private static Connection connection(HikariDataSource pool) throws SQLException {
        // A closed pool is treated like a missing one, so callers get null rather than an
        // exception from the pool.
        if (pool == null || pool.isClosed()) {
            return null;
        }
        Connection connection = pool.getConnection();
        // Any successful borrow marks the database reachable again, undoing an earlier class-08
        // failure.
        ConfigHandler.databaseReachable = true;
        return connection;
    }

    private static void closePool(HikariDataSource pool) {
        if (pool != null) {
            pool.close();
        }
    }

    private static HikariDataSource createPool(Config config, DatabaseType type, boolean readOnly) {
        HikariConfig hikari = new HikariConfig();
        hikari.setPoolName("HyperProtect-" + (readOnly ? "Read" : "Write"));
        // Read pool 8 connections, write pool 6; a borrow waits at most 10 seconds before failing.
        hikari.setMaximumPoolSize(readOnly ? READ_POOL_SIZE : WRITE_POOL_SIZE);
        hikari.setConnectionTimeout(10_000L);
        // Every connection from the read pool is set read-only, so writes must go through the
        // write pool.
        hikari.setReadOnly(readOnly);
        if (type.isPostgreSQL()) {
            hikari.setDriverClassName("top.privilor.hyperprotect.shaded.postgresql.Driver");
            // The JDBC URL carries only host, port and database name, with no extra driver
            // parameters.
            hikari.setJdbcUrl("jdbc:postgresql://" + config.POSTGRES_HOST + ":" + config.POSTGRES_PORT + "/" + config.POSTGRES_DATABASE);
            hikari.setUsername(config.POSTGRES_USERNAME);
            hikari.setPassword(config.POSTGRES_PASSWORD);
            // Lookups plan each query for its own values; writes commit asynchronously.
            hikari.setConnectionInitSql(readOnly ? "SET jit = off; SET plan_cache_mode = 'force_custom_plan'" : "SET synchronous_commit = off");
        }
        else {
            hikari.setDriverClassName("org.mariadb.jdbc.Driver");
            // The MySQL settings are used with the MariaDB driver and a jdbc:mariadb URL.
            hikari.setJdbcUrl("jdbc:mariadb://" + config.MYSQL_HOST + ":" + config.MYSQL_PORT + "/" + config.MYSQL_DATABASE);
            hikari.setUsername(config.MYSQL_USERNAME);
            hikari.setPassword(config.MYSQL_PASSWORD);
        }
        return new HikariDataSource(hikari);
    }

    /**
     * Creates or upgrades the tables, inserts the lock row and the first version row, and returns
     * the engine in effect (TimescaleDB falls back to PostgreSQL when the extension is missing).
     */
    private static DatabaseType createSchema(Connection connection, DatabaseType type, String prefix) throws SQLException {
        if (type.isPostgreSQL()) {
            // The PostgreSQL result is stored in ConfigHandler, and its effectiveMode replaces the
            // configured type.
            PostgresSchema.InitializationResult result = PostgresSchema.initialize(connection, prefix, type, PostgresSchema.SchemaOptions.defaults(true));
            ConfigHandler.postgresInitResult = result;
            type = result.effectiveMode();
        }
        else {
            // Cleared so that a result from an earlier PostgreSQL open does not linger after
            // switching to MySQL.
            ConfigHandler.postgresInitResult = null;
            try (Statement statement = connection.createStatement()) {
                // Every statement is CREATE TABLE IF NOT EXISTS, so on an existing database only
                // missing tables are created.
                for (String ddl : mysqlSchema(prefix)) {
                    statement.execute(ddl);
                }
            }
        }
        try (PreparedStatement statement = connection.prepareStatement(DatabaseSqlDialect.insertIgnoreClause(
                prefix + "database_lock", "rowid, status, time", "?, ?, ?", "rowid", type))) {
            statement.setInt(1, 1);
            statement.setInt(2, RelationalDatabaseLock.INACTIVE);
            statement.setLong(3, 0L);
            statement.executeUpdate();
        }
        boolean versioned;
        try (Statement statement = connection.createStatement();
                ResultSet results = statement.executeQuery("SELECT COUNT(*) FROM " + prefix + "version")) {
            // An empty result or a count of 0 means no version row exists yet, so one is written
            // with the current epoch seconds.
            versioned = results.next() && results.getLong(1) > 0;
        }
        if (!versioned) {
            try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + prefix + "version (time, version) VALUES (?, ?)")) {
                statement.setLong(1, System.currentTimeMillis() / 1000L);
                statement.setString(2, BuildMetadata.pluginVersion());
                statement.executeUpdate();
            }
        }
        return type;
    }

    /**
     * Fills the identifier caches of ConfigHandler (worlds, materials, block data, entities, art)
     * from the map tables, replacing what an earlier database left there.
     */
    private static void loadIdentifiers(Connection connection, String prefix) throws SQLException {
        for (ConsumerWriteBatch.ReferenceKind kind : ConsumerWriteBatch.ReferenceKind.values()) {
            // A switch expression over the enum with no default must cover every constant, so a
            // new ReferenceKind fails to compile until it is mapped here and below.
            Map<String, Integer> ids = switch (kind) {
                case ART -> ConfigHandler.art;
                case ENTITY -> ConfigHandler.entities;
                case MATERIAL -> ConfigHandler.materials;
                case BLOCKDATA -> ConfigHandler.blockdata;
                case WORLD -> ConfigHandler.worlds;
            };
            Map<Integer, String> names = switch (kind) {
                case ART -> ConfigHandler.artReversed;
                case ENTITY -> ConfigHandler.entitiesReversed;
                case MATERIAL -> ConfigHandler.materialsReversed;
                case BLOCKDATA -> ConfigHandler.blockdataReversed;
                case WORLD -> ConfigHandler.worldsReversed;
            };
            // Both maps are cleared before reading, so ids from a previously opened database never
            // survive a reopen; if the query then fails, the maps are left empty.
            ids.clear();
            names.clear();
            try (Statement statement = connection.createStatement();
                    ResultSet results = statement.executeQuery("SELECT id, " + kind.column() + " FROM " + prefix + kind.table())) {
                while (results.next()) {
                    // When two rows share a name, the later one read wins in the name-to-id map,
                    // while the id-to-name map keeps both.
                    ids.put(results.getString(2), results.getInt(1));
                    names.put(results.getInt(1), results.getString(2));
                }
            }
        }
    }

    /**
     * The MySQL/MariaDB schema: the tables of PostgresSchema with AUTO_INCREMENT row ids, the
     * rolled_back state in the event rows and payloads inline (no meta_id, no read views).
     */
    static List<String> mysqlSchema(String prefix) {
        // Normalized again, so callers may pass the raw configured prefix.
        String p = TablePrefix.of(prefix).raw();
        String spatial = DatabaseSqlDialect.spatialIndexColumns(DatabaseType.MYSQL);
        // Columns shared by every event table; each table appends its own columns after the
        // trailing comma and space.
        String event = "rowid BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, time BIGINT NOT NULL, user INT NOT NULL, wid SMALLINT NOT NULL, "
                + "x INT NOT NULL, y INT NOT NULL, z INT NOT NULL, ";
        // Starts with a comma so it can follow the last column directly; every event table gets
        // the spatial index and a (user, time) index.
        String eventIndexes = ", INDEX spatial_idx " + spatial + ", INDEX user_idx (user, time)";
        String table = " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";
        // The list holds 25 statements, in the order they are executed.
        List<String> ddl = new ArrayList<>(32);
        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "block (" + event + "type INT NOT NULL, data INT NOT NULL DEFAULT 0, "
                + "meta MEDIUMBLOB, blockdata BLOB, action SMALLINT NOT NULL, rolled_back SMALLINT NOT NULL DEFAULT 0"
                + eventIndexes + ", INDEX type_idx (type, time))" + table);
        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "container (" + event + "type INT NOT NULL, data INT NOT NULL DEFAULT 0, "
                + "amount INT NOT NULL, metadata MEDIUMBLOB, action SMALLINT NOT NULL, rolled_back SMALLINT NOT NULL DEFAULT 0"
                + eventIndexes + ", INDEX type_idx (type, time))" + table);
        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "entity_container (" + event + "entity_spawn_rowid INT NOT NULL, type INT NOT NULL, "
                + "data INT NOT NULL DEFAULT 0, amount INT NOT NULL, metadata MEDIUMBLOB, action SMALLINT NOT NULL, "
                + "rolled_back SMALLINT NOT NULL DEFAULT 0" + eventIndexes + ", INDEX spawn_idx (entity_spawn_rowid, time), INDEX type_idx (type, time))" + table);
        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "item (" + event + "type INT NOT NULL, data MEDIUMBLOB, amount INT NOT NULL, "
                + "action SMALLINT NOT NULL, rolled_back SMALLINT NOT NULL DEFAULT 0" + eventIndexes + ", INDEX type_idx (type, time))" + table);
        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "entity_interaction (" + event + "entity_spawn_rowid INT NOT NULL, type INT NOT NULL, "
                + "action SMALLINT NOT NULL, rolled_back SMALLINT NOT NULL DEFAULT 0, metadata MEDIUMBLOB" + eventIndexes
                + ", INDEX spawn_idx (entity_spawn_rowid, time))" + table);
        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "chat (" + event + "message TEXT NOT NULL" + eventIndexes + ")" + table);
        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "command (" + event + "message TEXT NOT NULL" + eventIndexes + ")" + table);
        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "session (" + event + "action SMALLINT NOT NULL" + eventIndexes + ", INDEX action_idx (action, time))" + table);
        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "sign (" + event + "action SMALLINT NOT NULL, color INT NOT NULL DEFAULT 0, "
                + "color_secondary INT NOT NULL DEFAULT 0, data SMALLINT NOT NULL DEFAULT 0, waxed SMALLINT NOT NULL DEFAULT 0, "
                + "face SMALLINT NOT NULL DEFAULT 0, rolled_back SMALLINT NOT NULL DEFAULT 0, line_1 TEXT, line_2 TEXT, line_3 TEXT, "
                + "line_4 TEXT, line_5 TEXT, line_6 TEXT, line_7 TEXT, line_8 TEXT" + eventIndexes + ")" + table);
        // One row per rolled-back event, keyed by table_id and event_rowid.
        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "rollback_state (table_id SMALLINT NOT NULL, event_rowid BIGINT NOT NULL, "
                + "event_time BIGINT NOT NULL, rolled_back SMALLINT NOT NULL, PRIMARY KEY (table_id, event_rowid))" + table);
        // The unique hash column lets identical block states share one id.
        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "blockstate_map (id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, state_hash VARBINARY(32) NOT NULL UNIQUE, "
                + "material_id INT NOT NULL DEFAULT 0, state_str TEXT NOT NULL)" + table);
        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "item_meta_map (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, meta_hash VARBINARY(32) NOT NULL UNIQUE, "
                + "data MEDIUMBLOB NOT NULL)" + table);
        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "skull_profile_map (id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, profile_hash VARBINARY(32) NOT NULL UNIQUE, "
                + "owner TEXT, skin_raw MEDIUMBLOB)" + table);
        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "entity (rowid INT NOT NULL AUTO_INCREMENT PRIMARY KEY, time BIGINT NOT NULL, data MEDIUMBLOB, "
                + "INDEX time_idx (time))" + table);
        // The uuid is unique, and kill_rowid is unique when set, so no entity spawn can be
        // recorded twice.
        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "entity_spawn (rowid INT NOT NULL AUTO_INCREMENT PRIMARY KEY, time BIGINT NOT NULL, "
                + "block_rowid BIGINT, kill_rowid INT UNIQUE, uuid CHAR(36) NOT NULL UNIQUE, wid SMALLINT NOT NULL, current_wid SMALLINT NOT NULL, "
                + "origin_x DOUBLE NOT NULL, origin_y DOUBLE NOT NULL, origin_z DOUBLE NOT NULL, x DOUBLE NOT NULL, y DOUBLE NOT NULL, "
                + "z DOUBLE NOT NULL, yaw FLOAT NOT NULL, pitch FLOAT NOT NULL, removed SMALLINT NOT NULL DEFAULT 0, data MEDIUMBLOB, "
                + "INDEX spatial_idx (current_wid, x, z), INDEX block_idx (block_rowid), INDEX time_idx (time))" + table);
        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "skull (rowid INT NOT NULL AUTO_INCREMENT PRIMARY KEY, time BIGINT NOT NULL, owner TEXT, "
                + "skin TEXT, profile_id INT)" + table);
        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "user (rowid INT NOT NULL AUTO_INCREMENT PRIMARY KEY, time BIGINT NOT NULL, "
                + "user VARCHAR(100) NOT NULL, uuid VARCHAR(64), INDEX user_idx (user), INDEX uuid_idx (uuid))" + table);
        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "username_log (rowid INT NOT NULL AUTO_INCREMENT PRIMARY KEY, time BIGINT NOT NULL, "
                + "uuid VARCHAR(64) NOT NULL, user VARCHAR(100) NOT NULL, INDEX uuid_user_idx (uuid, user), INDEX user_idx (user))" + table);
        // The map tables carry an id separate from the auto-increment rowid; loadIdentifiers reads
        // that id and the name column.
        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "art_map (rowid INT NOT NULL AUTO_INCREMENT PRIMARY KEY, id INT NOT NULL UNIQUE, art VARCHAR(255) NOT NULL)" + table);
        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "entity_map (rowid INT NOT NULL AUTO_INCREMENT PRIMARY KEY, id INT NOT NULL UNIQUE, entity VARCHAR(255) NOT NULL)" + table);
        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "material_map (rowid INT NOT NULL AUTO_INCREMENT PRIMARY KEY, id INT NOT NULL UNIQUE, material VARCHAR(255) NOT NULL)" + table);
        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "blockdata_map (rowid INT NOT NULL AUTO_INCREMENT PRIMARY KEY, id INT NOT NULL UNIQUE, "
                + "data_hash CHAR(64) NOT NULL UNIQUE, data TEXT NOT NULL)" + table);
        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "world (rowid INT NOT NULL AUTO_INCREMENT PRIMARY KEY, id INT NOT NULL UNIQUE, world VARCHAR(255) NOT NULL)" + table);
        // createSchema counts this table's rows and inserts the first version row only when it is
        // empty.
        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "version (rowid INT NOT NULL AUTO_INCREMENT PRIMARY KEY, time BIGINT NOT NULL, version VARCHAR(64) NOT NULL)" + table);
        // Not auto-increment: createSchema writes the single row with rowid 1 itself.
        ddl.add("CREATE TABLE IF NOT EXISTS " + p + "database_lock (rowid INT NOT NULL PRIMARY KEY, status SMALLINT NOT NULL DEFAULT 0, "
                + "time BIGINT NOT NULL DEFAULT 0)" + table);
        return ddl;
    }
}
