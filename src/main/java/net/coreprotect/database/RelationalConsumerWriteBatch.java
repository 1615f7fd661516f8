/*
 * Writes consumer rows to a relational database over JDBC, running one prepared statement per
 * added row. A caller opens a transaction with begin(), adds rows, and ends it with commit() or
 * rollback(). commit() checks the database lock lease first and records whether a failed commit
 * was definitely rejected or has an unknown outcome. Prepared statements are cached by SQL text
 * for the life of the batch and closed by close(), so repeated inserts reuse one statement with
 * fresh bindings. Rolled-back state goes into the event table's rolled_back column in chunks, or
 * through PostgresRollbackState on append-only engines.
 */
package net.coreprotect.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import top.privilor.hyperprotect.database.postgres.PostgresRollbackState;

/**
 * A {@link ConsumerWriteBatch} over plain JDBC that writes each row when it is added, with every
 * value bound as a parameter. It is the whole write path on MySQL/MariaDB and the writer of the
 * tables PostgresCopyWriteBatch does not copy. The batch owns its connection: close() closes it.
 */
public final class RelationalConsumerWriteBatch implements ConsumerWriteBatch {

    /**
     * Caps the rowids in one UPDATE in updateRolledBack; for example, 1,234 ids run as three
     * statements of 500, 500 and 234 ids, each with one extra parameter for rolled_back.
     */
    private static final int UPDATE_CHUNK = 500;

    private final Connection connection;
    private final DatabaseType type;
    private final String prefix;
    /**
     * Keyed by SQL text, prefixed with "keys:" when prepared for generated keys, so the same text
     * prepared both ways gets two entries; every cached statement belongs to this batch's
     * connection.
     */
    private final Map<String, PreparedStatement> statements = new HashMap<>();
    /**
     * True from begin() until commit or rollback ends the transaction; rollback() checks it and
     * does nothing when it is false.
     */
    private boolean inTransaction;
    /**
     * commitAttempted is set only just before connection.commit(), so a failed lease check leaves
     * it false; with commitRejected and commitFailure it lets the caller tell a definite failure
     * from an unknown outcome.
     */
    private boolean commitAttempted;
    private boolean commitRejected;
    private boolean committed;
    private Throwable commitFailure;

    public RelationalConsumerWriteBatch(Connection connection, DatabaseType type, TablePrefix prefix) {
        this.connection = Objects.requireNonNull(connection, "connection");
        this.type = Objects.requireNonNull(type, "type");
        // The raw prefix is concatenated straight into every table name in the SQL below.
        this.prefix = prefix.raw();
    }

    // ---- lifecycle ----

    @Override
    public void begin() throws Exception {
        // Discards any transaction left open by an earlier begin() without a commit, so its rows
        // are not merged into the new one.
        rollback();
        commitAttempted = false;
        commitRejected = false;
        committed = false;
        commitFailure = null;
        // From here every added row joins one transaction until commit or rollback; endTransaction
        // turns auto-commit back on.
        connection.setAutoCommit(false);
        inTransaction = true;
    }

    /**
     * Commits unless the open database's lock lease is no longer owned, in which case the
     * transaction is rolled back and DatabaseLockOwnershipException is thrown. Outside
     * begin/commit every row was already committed on its own, so this returns true.
     */
    @Override
    public boolean commit() throws Exception {
        // No transaction was opened, so committed becomes true while commitAttempted stays false.
        if (!inTransaction) {
            committed = true;
            return true;
        }
        // When no lock is open (null), the commit goes ahead without a lease check.
        RelationalDatabaseLock lock = Database.databaseLock();
        if (lock != null) {
            try {
                lock.requireCurrent();
            }
            catch (RelationalDatabaseLock.DatabaseLockOwnershipException e) {
                // Undoes the batch before rethrowing so none of its rows are committed under a
                // lease held by another owner; commitAttempted stays false.
                rollback();
                throw e;
            }
        }
        commitAttempted = true;
        try {
            connection.commit();
        }
        catch (SQLException e) {
            // Kept for getCommitFailure; for example, state 40001 marks the commit rejected, while
            // 08S01 or a null state leaves the outcome unknown.
            commitFailure = e;
            // An answer from the server means the transaction is gone; a lost connection (class
            // 08) or no state leaves the outcome unknown.
            commitRejected = e.getSQLState() != null && !e.getSQLState().startsWith("08");
            // Ends the transaction and restores auto-commit; rollback swallows its own errors, so
            // the commit exception is the one the caller sees.
            rollback();
            throw e;
        }
        committed = true;
        // Restores auto-commit, so rows added later without begin() are committed one by one.
        endTransaction();
        return true;
    }

    /** True once the writes of this batch are known to be committed. */
    public boolean writesCommitted() {
        // Set by a successful commit or by commit outside a transaction; begin() clears it again.
        return committed;
    }

    @Override
    public boolean wasCommitAttempted() {
        return commitAttempted;
    }

    @Override
    public boolean wasCommitDefinitelyRejected() {
        return commitRejected;
    }

    @Override
    public Throwable getCommitFailure() {
        return commitFailure;
    }

    /** Rows are written when added, so no flush is ever deferred. */
    @Override
    public Throwable getDeferredFlushFailure() {
        return null;
    }

    @Override
    public void rollback() {
        // The early return lets begin() and close() call rollback unconditionally.
        if (!inTransaction) {
            return;
        }
        try {
            connection.rollback();
        }
        catch (SQLException ignored) {
            // the connection is closed or broken; the server drops the transaction
        }
        // Runs even when the rollback failed, so the batch always leaves its transaction state
        // here.
        endTransaction();
    }

    private void endTransaction() {
        // Cleared before setAutoCommit so that a failure there still leaves the batch outside its
        // transaction.
        inTransaction = false;
        try {
            connection.setAutoCommit(true);
        }
        catch (SQLException ignored) {
            // the pool resets the connection on return
        }
    }

    @Override
    public void close() throws Exception {
        // Uncommitted rows are discarded before the statements and connection are closed.
        rollback();
        try {
            for (PreparedStatement statement : statements.values()) {
                statement.close();
            }
        }
        finally {
            // The finally block closes the connection even when closing a statement throws.
            statements.clear();
            connection.close();
        }
    }

    /**
     * Inside a transaction the operation runs under a savepoint; outside one it runs in its own
     * transaction.
     */
    @Override
    public void executeAtomically(String name, Database.SavepointOperation operation) throws Exception {
        // Auto-commit on means begin() is not in effect, so the operation gets its own transaction
        // that is committed here; off means it is nested in the batch transaction.
        boolean local = connection.getAutoCommit();
        if (local) {
            connection.setAutoCommit(false);
        }
        // A named savepoint is set only in the nested case, so a failure can undo just this
        // operation.
        Savepoint savepoint = local ? null : connection.setSavepoint(name);
        try {
            operation.execute();
            if (local) {
                connection.commit();
            }
            else {
                connection.releaseSavepoint(savepoint);
            }
        }
        catch (Exception e) {
            try {
                if (local) {
                    // Undoes only the operation's work: the whole local transaction, or back to
                    // the savepoint so that rows added earlier in the outer transaction survive.
                    connection.rollback();
                }
                else {
                    connection.rollback(savepoint);
                }
            }
            catch (SQLException rollbackFailure) {
                // A failing rollback is attached as suppressed so that the operation's own
                // exception is the one propagated.
                e.addSuppressed(rollbackFailure);
            }
            throw e;
        }
        finally {
            if (local) {
                // Auto-commit is restored only when this method turned it off.
                connection.setAutoCommit(true);
            }
        }
    }

    // ---- users and id maps ----

    /**
     * The user's row id: by uuid, else a name-only row of that name (which then takes the uuid),
     * else a new row. Without a uuid (machine actors such as #fire) the newest row of the name.
     */
    @Override
    public int resolveUserId(String user, String uuid) throws Exception {
        Integer id;
        if (uuid != null) {
            // ORDER BY rowid LIMIT 1 picks the oldest row when several share the uuid.
            id = queryInt("SELECT rowid FROM " + prefix + "user WHERE uuid = ? ORDER BY rowid LIMIT 1", uuid);
            if (id != null) {
                return id;
            }
            // For example, an existing row "Steve" with a null uuid is claimed here and given the
            // uuid, so the next lookup for that uuid finds it through the first query.
            id = queryInt("SELECT rowid FROM " + prefix + "user WHERE user = ? AND uuid IS NULL ORDER BY rowid LIMIT 1", user);
            if (id != null) {
                update("UPDATE " + prefix + "user SET uuid = ? WHERE rowid = ?", uuid, id);
                return id;
            }
        }
        else {
            // DESC picks the newest row of that name, since several rows may share it.
            id = queryInt("SELECT rowid FROM " + prefix + "user WHERE user = ? ORDER BY rowid DESC LIMIT 1", user);
            if (id != null) {
                return id;
            }
        }
        // New rows are stamped with the current epoch seconds; the uuid may be null for name-only
        // actors.
        return (int) insertReturningId("INSERT INTO " + prefix + "user (time, user, uuid) VALUES (?, ?, ?)",
                System.currentTimeMillis() / 1000L, user, uuid);
    }

    /**
     * Gives the uuid's user row its current name and, when {@code retainHistory} is not 0, adds the
     * name to username_log unless the uuid already had it.
     */
    @Override
    public void recordUsername(String user, String uuid, int retainHistory, int time) throws Exception {
        // The user <> ? condition skips the write when the name is unchanged; every user row
        // carrying the uuid is renamed.
        update("UPDATE " + prefix + "user SET user = ? WHERE uuid = ? AND user <> ?", user, uuid, user);
        // The log is checked per (uuid, name) pair, so returning to an earlier name adds no second
        // log row.
        if (retainHistory != 0 && queryInt("SELECT rowid FROM " + prefix + "username_log WHERE uuid = ? AND user = ? LIMIT 1", uuid, user) == null) {
            update("INSERT INTO " + prefix + "username_log (time, uuid, user) VALUES (?, ?, ?)", unsigned(time), uuid, user);
        }
    }

    /**
     * The lease row is renewed by RelationalDatabaseLock itself (compare-and-set on its own
     * connections); writing it here inside the batch would break that compare-and-set.
     */
    @Override
    public void updateDatabaseLock(int status, int time) throws Exception {
    }

    /** Inserts (id, value) into the kind's map; an id or value already there is left as it is. */
    @Override
    public void addReference(ReferenceKind kind, int batchCount, int id, String value) throws Exception {
        // The table comes from the kind, and the dialect supplies the engine's insert-ignore form,
        // so duplicates do not throw.
        String table = prefix + kind.table();
        if (kind == ReferenceKind.BLOCKDATA) {
            // Blockdata rows also store the SHA-256 hex of the value, computed by
            // DatabaseMappingCache.sha256Hex.
            update(DatabaseSqlDialect.insertIgnoreClause(table, "id, data_hash, data", "?, ?, ?", null, type), id,
                    DatabaseMappingCache.sha256Hex(value), value);
        }
        else {
            update(DatabaseSqlDialect.insertIgnoreClause(table, "id, " + kind.column(), "?, ?", null, type), id, value);
        }
    }

    // ---- event rows ----

    private static final String BLOCK_COLUMNS = "time, user, wid, x, y, z, type, data, meta, blockdata, action, rolled_back";

    @Override
    public void addBlock(int batchCount, int time, int userId, int worldId, int x, int y, int z, int type, int data,
            byte[] meta, byte[] blockData, int action, int rolledBack) throws Exception {
        // The time goes through unsigned(), so a negative int such as -1 is stored as 4294967295
        // rather than as a negative value.
        update("INSERT INTO " + prefix + "block (" + BLOCK_COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                unsigned(time), userId, worldId, x, y, z, type, data, meta, blockData, action, rolledBack);
    }

    @Override
    public long addBlockReturningId(int time, int userId, int worldId, int x, int y, int z, int type, int data,
            byte[] meta, byte[] blockData, int action, int rolledBack) throws Exception {
        // Returns the generated rowid for callers that must link to the new row, such as
        // linkEntitySpawnBlock.
        return insertReturningId("INSERT INTO " + prefix + "block (" + BLOCK_COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                unsigned(time), userId, worldId, x, y, z, type, data, meta, blockData, action, rolledBack);
    }

    /** Row ids come from AUTO_INCREMENT here; use addBlockReturningId. */
    @Override
    public boolean supportsPreallocatedBlockId() {
        return false;
    }

    @Override
    public long allocateBlockRowId() throws Exception {
        // Callers must check supportsPreallocatedBlockId first, which is false here.
        throw new UnsupportedOperationException("Block row ids are assigned by the database");
    }

    @Override
    public void addBlockWithAllocatedId(long rowId, int time, int userId, int worldId, int x, int y, int z, int type,
            int data, byte[] meta, byte[] blockData, int action, int rolledBack) throws Exception {
        // The caller's rowid is bound first, so this statement has 13 placeholders instead of 12.
        update("INSERT INTO " + prefix + "block (rowid, " + BLOCK_COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                rowId, unsigned(time), userId, worldId, x, y, z, type, data, meta, blockData, action, rolledBack);
    }

    @Override
    public int addSkull(int time, String owner, String skin) throws Exception {
        // The generated rowid is returned narrowed to int.
        return (int) insertReturningId("INSERT INTO " + prefix + "skull (time, owner, skin) VALUES (?, ?, ?)", unsigned(time), owner, skin);
    }

    @Override
    public void addContainer(int batchCount, int time, int userId, int worldId, int x, int y, int z, int type, int data,
            int amount, byte[] metadata, int action, int rolledBack) throws Exception {
        update("INSERT INTO " + prefix + "container (time, user, wid, x, y, z, type, data, amount, metadata, action, rolled_back) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                unsigned(time), userId, worldId, x, y, z, type, data, amount, metadata, action, rolledBack);
    }

    @Override
    public void addEntityContainer(int batchCount, int time, int userId, int entitySpawnRowId, int worldId, int x, int y,
            int z, int type, int data, int amount, byte[] metadata, int action, int rolledBack) throws Exception {
        update("INSERT INTO " + prefix + "entity_container (time, user, entity_spawn_rowid, wid, x, y, z, type, data, amount, metadata, "
                + "action, rolled_back) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                unsigned(time), userId, entitySpawnRowId, worldId, x, y, z, type, data, amount, metadata, action, rolledBack);
    }

    @Override
    public void addItem(int batchCount, int time, int userId, int worldId, int x, int y, int z, int type, byte[] data,
            int amount, int action, int rolledBack) throws Exception {
        update("INSERT INTO " + prefix + "item (time, user, wid, x, y, z, type, data, amount, action, rolled_back) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                unsigned(time), userId, worldId, x, y, z, type, data, amount, action, rolledBack);
    }

    @Override
    public void addChat(int batchCount, long time, int userId, int worldId, int x, int y, int z, String message) throws Exception {
        // Chat and command times are already long and are bound as given, without unsigned().
        update("INSERT INTO " + prefix + "chat (time, user, wid, x, y, z, message) VALUES (?, ?, ?, ?, ?, ?, ?)",
                time, userId, worldId, x, y, z, message);
    }

    @Override
    public void addCommand(int batchCount, long time, int userId, int worldId, int x, int y, int z, String message) throws Exception {
        update("INSERT INTO " + prefix + "command (time, user, wid, x, y, z, message) VALUES (?, ?, ?, ?, ?, ?, ?)",
                time, userId, worldId, x, y, z, message);
    }

    @Override
    public void addSession(int batchCount, int time, int userId, int worldId, int x, int y, int z, int action) throws Exception {
        update("INSERT INTO " + prefix + "session (time, user, wid, x, y, z, action) VALUES (?, ?, ?, ?, ?, ?, ?)",
                unsigned(time), userId, worldId, x, y, z, action);
    }

    /** Lines beyond the array's length are stored as NULL. */
    @Override
    public void addSign(int batchCount, int time, int userId, int worldId, int x, int y, int z, int action, int color,
            int colorSecondary, int data, int waxed, int face, String[] lines) throws Exception {
        // Twelve fixed values are followed by eight line slots, giving 20 parameters; a four-line
        // array leaves line_5 to line_8 NULL, and entries past the eighth are ignored.
        List<Object> values = new ArrayList<>(List.of(unsigned(time), userId, worldId, x, y, z, action, color, colorSecondary, data, waxed, face));
        for (int i = 0; i < 8; i++) {
            values.add(i < lines.length ? lines[i] : null);
        }
        update("INSERT INTO " + prefix + "sign (time, user, wid, x, y, z, action, color, color_secondary, data, waxed, face, "
                + "line_1, line_2, line_3, line_4, line_5, line_6, line_7, line_8) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
                + "?, ?, ?, ?, ?, ?, ?, ?)", values.toArray());
    }

    @Override
    public int addEntity(int time, byte[] data) throws Exception {
        // Returns the new entity rowid as an int, for use as a kill_rowid link.
        return (int) insertReturningId("INSERT INTO " + prefix + "entity (time, data) VALUES (?, ?)", unsigned(time), data);
    }

    @Override
    public int addEntitySpawn(int time, Long blockRowId, Integer killRowId, UUID uuid, int originWorldId, int currentWorldId,
            double originX, double originY, double originZ, double currentX, double currentY, double currentZ,
            float yaw, float pitch, byte[] data, int removed) throws Exception {
        // block_rowid and kill_rowid may be null when the spawn is not yet linked, and the uuid is
        // bound in the engine's form through uuid().
        return (int) insertReturningId("INSERT INTO " + prefix + "entity_spawn (time, block_rowid, kill_rowid, uuid, wid, current_wid, "
                + "origin_x, origin_y, origin_z, x, y, z, yaw, pitch, data, removed) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                unsigned(time), blockRowId, killRowId, uuid(uuid), originWorldId, currentWorldId, originX, originY, originZ,
                currentX, currentY, currentZ, yaw, pitch, data, removed);
    }

    @Override
    public void linkEntitySpawnBlock(int trackingRowId, long blockRowId) throws Exception {
        update("UPDATE " + prefix + "entity_spawn SET block_rowid = ? WHERE rowid = ?", blockRowId, trackingRowId);
    }

    @Override
    public void linkEntitySpawnKill(UUID uuid, int killRowId) throws Exception {
        // Sets kill_rowid on every spawn row with that uuid, not on one row id.
        update("UPDATE " + prefix + "entity_spawn SET kill_rowid = ? WHERE uuid = ?", killRowId, uuid(uuid));
    }

    /** Moves the tracked entity's current position; false when no such spawn row exists. */
    @Override
    public boolean checkpointEntitySpawn(int trackingRowId, int worldId, double x, double y, double z, float yaw,
            float pitch) throws Exception {
        // The affected-row count from update() gives the boolean; 0 means no row had that rowid.
        return update("UPDATE " + prefix + "entity_spawn SET current_wid = ?, x = ?, y = ?, z = ?, yaw = ?, pitch = ? WHERE rowid = ?",
                worldId, x, y, z, yaw, pitch, trackingRowId) > 0;
    }

    @Override
    public void addEntityInteraction(int time, int userId, int entitySpawnRowId, int worldId, int x, int y, int z, int type,
            int action, byte[] metadata, int rolledBack) throws Exception {
        update("INSERT INTO " + prefix + "entity_interaction (time, user, entity_spawn_rowid, wid, x, y, z, type, action, metadata, "
                + "rolled_back) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                unsigned(time), userId, entitySpawnRowId, worldId, x, y, z, type, action, metadata, rolledBack);
    }

    // ---- rolled-back state ----

    /**
     * MySQL keeps the state in the event row; PostgreSQL keeps it in rollback_state. The target
     * picks the table as PostgresRollbackState.tableIdForTarget does.
     */
    @Override
    public void updateRolledBack(int target, int rolledBack, List<Long> rowIds) throws Exception {
        // The target is mapped to a rollback table id once, and both storage paths below use it.
        short tableId = PostgresRollbackState.tableIdForTarget(target);
        if (DatabaseSqlDialect.usesAppendOnlyRollbackState(type)) {
            // Append-only engines record the state in rollback_state with the current epoch
            // seconds and leave the event rows untouched.
            PostgresRollbackState.applyByRowIds(connection, prefix, tableId, rolledBack, rowIds, System.currentTimeMillis() / 1000L);
            return;
        }
        // On other engines the same table id names the event table whose rolled_back column is
        // updated.
        String table = prefix + PostgresRollbackState.ROLLBACK_TABLES.get(tableId);
        for (int offset = 0; offset < rowIds.size(); offset += UPDATE_CHUNK) {
            // subList is a view of the caller's list, so no ids are copied per chunk.
            List<Long> chunk = rowIds.subList(offset, Math.min(rowIds.size(), offset + UPDATE_CHUNK));
            // Prepared per chunk and closed by try-with-resources, outside the statement cache,
            // because the placeholder count changes with the chunk size.
            try (PreparedStatement statement = connection.prepareStatement("UPDATE " + table + " SET rolled_back = ? WHERE "
                    + DatabaseSqlDialect.longListPredicate("rowid", chunk.size(), DatabaseType.MYSQL))) {
                statement.setInt(1, rolledBack);
                for (int i = 0; i < chunk.size(); i++) {
                    // Index 1 holds rolled_back, so the ids start at index 2; the chunk's third id
                    // goes to index 4.
                    statement.setLong(i + 2, chunk.get(i));
                }
                statement.executeUpdate();
            }
        }
    }

    /** Rows carry the rowid at [0] and, for PostgreSQL, the event time at [1]. */
    @Override
    public void updateRolledBackRows(int target, int rolledBack, List<Object[]> rows) throws Exception {
        if (DatabaseSqlDialect.usesAppendOnlyRollbackState(type)) {
            // The whole rows are passed on because the append-only path needs the event time at
            // [1].
            PostgresRollbackState.applyForRows(connection, prefix, PostgresRollbackState.tableIdForTarget(target), rolledBack, rows,
                    System.currentTimeMillis() / 1000L);
            return;
        }
        List<Long> rowIds = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            // Rows that are null, empty or lack a numeric rowid at [0] are skipped; Number accepts
            // both Integer and Long ids.
            if (row != null && row.length > 0 && row[0] instanceof Number rowId) {
                rowIds.add(rowId.longValue());
            }
        }
        updateRolledBack(target, rolledBack, rowIds);
    }

    @Override
    public ConsumerEntitySpawnUpdates entitySpawnUpdates() throws Exception {
        // Each call returns a new instance.
        return new ConsumerEntitySpawnUpdates();
    }

    // ---- JDBC helpers ----

    private static Long unsigned(int time) {
        // Reads the int's bits as unsigned; for example, Integer.MIN_VALUE becomes 2147483648.
        return Integer.toUnsignedLong(time);
    }

    private Object uuid(UUID uuid) {
        // PostgreSQL gets the UUID object and other engines its string form; null passes through
        // as it is.
        return uuid == null || type.isPostgreSQL() ? uuid : uuid.toString();
    }

    /** A cached statement for the SQL, with the user column quoted for the engine. */
    private PreparedStatement statement(String sql, boolean generatedKeys) throws SQLException {
        // The "keys:" prefix keeps a statement prepared for generated keys apart from a plain one
        // with the same text.
        String key = generatedKeys ? "keys:" + sql : sql;
        PreparedStatement statement = statements.get(key);
        if (statement == null) {
            // The dialect rewrite runs only when a given SQL text is first prepared; later calls
            // reuse the cached result.
            String text = DatabaseSqlDialect.rewrite(sql, type);
            statement = generatedKeys ? connection.prepareStatement(text, Statement.RETURN_GENERATED_KEYS) : connection.prepareStatement(text);
            statements.put(key, statement);
        }
        return statement;
    }

    private static void bind(PreparedStatement statement, Object... values) throws SQLException {
        for (int i = 0; i < values.length; i++) {
            // JDBC parameter indexes start at 1, so values[0] binds to index 1.
            statement.setObject(i + 1, values[i]);
        }
    }

    private int update(String sql, Object... values) throws SQLException {
        PreparedStatement statement = statement(sql, false);
        bind(statement, values);
        // Returns the affected-row count, which checkpointEntitySpawn tests against 0.
        return statement.executeUpdate();
    }

    private Integer queryInt(String sql, Object... values) throws SQLException {
        PreparedStatement statement = statement(sql, false);
        bind(statement, values);
        try (ResultSet results = statement.executeQuery()) {
            // Returns the first column of the first row, or null when there is no row;
            // resolveUserId uses that null to try its next lookup.
            return results.next() ? results.getInt(1) : null;
        }
    }

    /** Inserts one row and returns its generated rowid (RETURNING on PostgreSQL). */
    private long insertReturningId(String sql, Object... values) throws SQLException {
        // The suffix is empty on engines without RETURNING, and generated keys are requested
        // exactly then.
        String suffix = DatabaseSqlDialect.returningRowIdSuffix(type);
        PreparedStatement statement = statement(sql + suffix, suffix.isEmpty());
        bind(statement, values);
        if (!suffix.isEmpty()) {
            // With RETURNING the insert runs as a query and the rowid comes from its single result
            // row.
            try (ResultSet results = statement.executeQuery()) {
                results.next();
                return results.getLong(1);
            }
        }
        // Without RETURNING the insert runs as an update and the rowid is read from the driver's
        // generated keys.
        statement.executeUpdate();
        try (ResultSet keys = statement.getGeneratedKeys()) {
            keys.next();
            return keys.getLong(1);
        }
    }
}
