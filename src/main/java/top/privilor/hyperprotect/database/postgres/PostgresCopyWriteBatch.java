/*
 * Buffers block, container, entity-container and item audit rows in memory and writes them to
 * PostgreSQL in bulk, handing every other write to a RelationalConsumerWriteBatch on the same
 * connection. Each of these rows gets its id when it is added, and its table's buffer is flushed
 * when it reaches the threshold, when the batch commits, or around an atomic operation. Each flush
 * chooses binary COPY or an UNNEST insert per chunk. A chunk that fails with a class 22 SQLSTATE
 * is halved repeatedly, under savepoints inside a transaction, until the bad row is isolated and
 * dropped. Calls follow begin, then adds, then commit or rollback. The buffers, reserved skull ids
 * and savepoint counter are plain instance state with no locking.
 */
package top.privilor.hyperprotect.database.postgres;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Logger;

import net.coreprotect.config.ConfigHandler;
import net.coreprotect.database.ConsumerEntitySpawnUpdates;
import net.coreprotect.database.ConsumerWriteBatch;
import net.coreprotect.database.Database;
import net.coreprotect.database.DatabaseType;
import net.coreprotect.database.RelationalConsumerWriteBatch;
import net.coreprotect.database.TablePrefix;
import net.coreprotect.utility.ErrorReporter;
import net.coreprotect.utility.serialize.BinaryCodecSupport;

import top.privilor.hyperprotect.shaded.postgresql.copy.CopyManager;
import top.privilor.hyperprotect.shaded.postgresql.core.BaseConnection;

/**
 * A {@link ConsumerWriteBatch} implementation that writes audit rows through
 * PostgreSQL {@code COPY BINARY}.
 *
 * <p>
 * Block, container, entity container and item rows are buffered per table and
 * get their row ids from Hi-Lo sequences. On reaching the flush threshold or at
 * {@link #flushAllHighVolumeBuffers()} time, a buffer is encoded into a
 * PostgreSQL BINARY COPY payload via {@link PostgresBinaryCopyEncoder} and
 * streamed to {@code CopyManager.copyIn}. Chunks below a minimum size fall
 * back to {@code INSERT ... UNNEST}. Skull rows are buffered with ids reserved
 * from the skull serial sequence; other tables are written through the
 * relational delegate.
 *
 * <p>
 * {@link #rollback()}, {@link #close()} and a failed flush during
 * {@link #commit()} discard the buffered rows.
 */
public final class PostgresCopyWriteBatch implements ConsumerWriteBatch {

    /**
     * Used only to warn when bisection isolates and skips a single bad row.
     */
    private static final Logger LOGGER = Logger.getLogger("HyperProtect");

    /**
     * Buffer size at which an add call flushes that table's buffer at once instead of waiting for
     * commit; the two-argument constructor uses it.
     */
    public static final int DEFAULT_FLUSH_THRESHOLD = 1000;
    /**
     * Smallest chunk written with COPY BINARY. With the default 1000-row flush, bisection halves
     * 1000 to 500, 250, 125 and then 62 and 63; those last two chunks fall under 64 and go through
     * the UNNEST insert instead.
     */
    public static final int COPY_BINARY_MIN_ROWS = 64;

    /**
     * Static allocator shared by every batch built with the two-argument constructor and exposed
     * through sharedHiLo, so those batches draw their row ids from one Hi-Lo state.
     */
    private static final PostgresHiLoSequence SHARED_HI_LO = new PostgresHiLoSequence();

    private final Connection connection;
    private final DatabaseType databaseType;
    private final String prefix;
    private final PostgresHiLoSequence hiLo;
    /**
     * Receives every write this class does not buffer and owns begin, commit and rollback of the
     * underlying transaction, which this class wraps with its own flushing.
     */
    private final RelationalConsumerWriteBatch delegate;
    /**
     * Last SQLException raised by a flush run through flushDeferred. Only begin resets it, and
     * getDeferredFlushFailure reports it ahead of the delegate's own failure.
     */
    private SQLException deferredFlushFailure;

    /**
     * The constructor raises both limits to at least 1, so a threshold of 0 flushes on every add.
     */
    private final int flushThreshold;
    private final int copyMinRows;

    /**
     * Buffered block row. time holds the caller's int read as unsigned, and worldId, action and
     * rolledBack have already passed the smallint range check. meta is replaced by a dictionary id
     * only when the row is written.
     */
    public record BlockRow(long rowId, long time, int userId, short worldId, int x, int y, int z, int type, int data,
            byte[] meta, byte[] blockData, short action, short rolledBack) {
    }

    /**
     * Same layout as BlockRow, with amount and metadata in place of block data; metadata becomes a
     * meta_id at write time.
     */
    public record ContainerRow(long rowId, long time, int userId, short worldId, int x, int y, int z, int type,
            int data, int amount, byte[] metadata, short action, short rolledBack) {
    }

    /**
     * Adds entitySpawnRowId, which both the COPY and the UNNEST path write as its own int4 column
     * right after user.
     */
    public record EntityContainerRow(long rowId, long time, int userId, int entitySpawnRowId, short worldId, int x,
            int y, int z, int type, int data, int amount, byte[] metadata, short action, short rolledBack) {
    }

    /**
     * Here data holds the bytes that become meta_id. They are written before amount, following the
     * column order of the item COPY and INSERT statements.
     */
    public record ItemRow(long rowId, long time, int userId, short worldId, int x, int y, int z, int type, byte[] data,
            int amount, short action, short rolledBack) {
    }

    /**
     * Each buffer is copied and emptied before its rows are written, so a failed flush does not
     * leave those rows queued.
     */
    private final List<BlockRow> blockBuffer = new ArrayList<>(256);
    private final List<ContainerRow> containerBuffer = new ArrayList<>(256);
    private final List<EntityContainerRow> entityContainerBuffer = new ArrayList<>(128);
    private final List<ItemRow> itemBuffer = new ArrayList<>(128);
    /**
     * Maps metadata byte arrays and skull profiles to ids during a flush. finished(false) is
     * called after any failed chunk or cleared buffer, and commit passes its outcome when it ends.
     */
    private final DeduplicationStore.WriteDictionary dictionary;

    /**
     * Skull ids are int and are reserved from the table's serial sequence, not from the Hi-Lo
     * allocator.
     */
    private record SkullRow(int rowId, long time, DeduplicationStore.SkullProfile profile) {
    }

    /**
     * Lets flushDeferred wrap both flushAllHighVolumeBuffers and a single table's flush, all of
     * which throw SQLException.
     */
    @FunctionalInterface
    private interface Flush {
        void run() throws SQLException;
    }

    /**
     * Ids reserved from the skull sequence but not yet handed out. clearBuffers leaves this deque
     * alone, so ids reserved before a rollback are still used by later addSkull calls.
     */
    private final ArrayDeque<Integer> skullIds = new ArrayDeque<>();
    /**
     * Unlike the other buffers, this one is emptied only after its insert succeeds.
     */
    private final List<SkullRow> skullBuffer = new ArrayList<>();
    /**
     * Each sequence name is computed once per batch from the normalized prefix and passed to the
     * Hi-Lo allocator on every id request for that table.
     */
    private final String blockSequenceName;
    private final String containerSequenceName;
    private final String entityContainerSequenceName;
    private final String itemSequenceName;

    /** True when flushes can participate in an enclosing transaction. */
    private boolean inTransaction = false;
    /** Counter for unique savepoint names. */
    private int savepointCounter = 0;

    /**
     * Uses the configured table prefix, the shared Hi-Lo allocator and the default limits.
     */
    public PostgresCopyWriteBatch(Connection connection, DatabaseType databaseType) throws SQLException {
        this(connection, databaseType, ConfigHandler.prefix, SHARED_HI_LO, DEFAULT_FLUSH_THRESHOLD, COPY_BINARY_MIN_ROWS);
    }

    public PostgresCopyWriteBatch(Connection connection, DatabaseType databaseType, String prefix,
            PostgresHiLoSequence hiLo, int flushThreshold, int copyMinRows) throws SQLException {
        this.connection = Objects.requireNonNull(connection, "connection");
        // The prefix is normalized once. Its raw form builds every table and sequence name here,
        // and the same TablePrefix goes to the delegate, so both writers address the same tables.
        TablePrefix tables = TablePrefix.of(prefix);
        this.prefix = tables.raw();
        this.blockSequenceName = PostgresHiLoSequence.sequenceName(this.prefix, "block");
        this.containerSequenceName = PostgresHiLoSequence.sequenceName(this.prefix, "container");
        this.entityContainerSequenceName = PostgresHiLoSequence.sequenceName(this.prefix, "entity_container");
        this.itemSequenceName = PostgresHiLoSequence.sequenceName(this.prefix, "item");
        // Inner-class instance of the global deduplication store bound to this connection and
        // prefix. It must exist before any flush, because every chunk writer resolves ids through
        // it.
        this.dictionary = Database.deduplicationStore().new WriteDictionary(connection, this.prefix);
        this.databaseType = Objects.requireNonNull(databaseType, "databaseType");
        this.hiLo = Objects.requireNonNull(hiLo, "hiLo");
        // Clamp example: a flushThreshold of -5 becomes 1, and a copyMinRows of 0 becomes 1, so
        // any chunk can use COPY when the driver supports it.
        this.flushThreshold = Math.max(1, flushThreshold);
        this.copyMinRows = Math.max(1, copyMinRows);
        this.delegate = new RelationalConsumerWriteBatch(connection, databaseType, tables);
    }

    /**
     * Gives other code the same allocator that the default constructor uses.
     */
    public static PostgresHiLoSequence sharedHiLo() {
        return SHARED_HI_LO;
    }

    // ---- lifecycle ----

    @Override
    public void begin() throws Exception {
        // Drops rows left from earlier work and the old deferred failure before opening the
        // transaction. inTransaction is set last, so flushes from here on use savepoint bisection.
        clearBuffers();
        deferredFlushFailure = null;
        delegate.begin();
        inTransaction = true;
    }

    @Override
    public boolean commit() throws Exception {
        // Buffered rows must reach the database before the delegate commits, or they would be left
        // out of the transaction.
        try {
            flushAllHighVolumeBuffers();
        } catch (SQLException exception) {
            // A failed flush aborts the whole unit: the remaining buffers are dropped, the
            // delegate rolls back, and the caller gets the original exception instead of a commit
            // result.
            clearBuffers();
            inTransaction = false;
            delegate.rollback();
            throw exception;
        }
        boolean committed = delegate.commit();
        inTransaction = false;
        // The dictionary is told the writes are durable only when the delegate both committed and
        // reports its writes as committed.
        dictionary.finished(committed && delegate.writesCommitted());
        return committed;
    }

    @Override public boolean wasCommitAttempted() { return delegate.wasCommitAttempted(); }
    @Override public boolean wasCommitDefinitelyRejected() { return delegate.wasCommitDefinitelyRejected(); }
    @Override public Throwable getCommitFailure() { return delegate.getCommitFailure(); }
    /**
     * Reports this batch's own flush failure first and falls back to the delegate's.
     */
    @Override public Throwable getDeferredFlushFailure() { return deferredFlushFailure != null ? deferredFlushFailure : delegate.getDeferredFlushFailure(); }

    @Override
    public void rollback() {
        // Buffered rows were never sent, so discarding them is enough on this side; the delegate
        // undoes what was already written.
        clearBuffers();
        inTransaction = false;
        delegate.rollback();
    }

    // ---- savepoints ----

    @Override
    public void executeAtomically(String name, Database.SavepointOperation operation) throws Exception {
        // Rows buffered before the operation are written first, outside its savepoint, so rolling
        // back the operation cannot remove them; a failure here is recorded as the deferred flush
        // failure.
        flushDeferred(this::flushAllHighVolumeBuffers);
        try {
            // The second flush inside the lambda writes the rows the operation buffered within the
            // delegate's atomic scope, so they are undone together with the operation if it fails.
            delegate.executeAtomically(name, () -> { operation.execute(); flushAllHighVolumeBuffers(); });
        } catch (Exception exception) {
            // Anything still buffered after a failure is dropped, because its atomic scope has
            // already been abandoned.
            clearBuffers();
            throw exception;
        }
    }

    // ---- metadata / dictionary ----

    @Override
    public int resolveUserId(String user, String uuid) throws Exception {
        // The user name and uuid both pass through sanitizePostgresText before the delegate looks
        // them up or stores them.
        return delegate.resolveUserId(BinaryCodecSupport.sanitizePostgresText(user), BinaryCodecSupport.sanitizePostgresText(uuid));
    }

    @Override
    public void recordUsername(String user, String uuid, int retainHistory, int time) throws Exception {
        delegate.recordUsername(BinaryCodecSupport.sanitizePostgresText(user), BinaryCodecSupport.sanitizePostgresText(uuid), retainHistory, time);
    }

    @Override
    public void updateDatabaseLock(int status, int time) throws Exception {
        // Performs no write for this backend; status and time are ignored.
        return;
    }

    @Override
    public void addReference(ReferenceKind kind, int batchCount, int id, String value) throws Exception {
        // Only the string value is sanitized; kind, batchCount and id pass through unchanged.
        delegate.addReference(kind, batchCount, id, BinaryCodecSupport.sanitizePostgresText(value));
    }

    /**
     * Narrows to a Java short with a range check instead of wrapping silently: 32767 passes, and
     * 32768 throws an SQLException with SQLSTATE 22003. In the add methods this happens before the
     * row is buffered, so the error reaches the caller rather than flush bisection.
     */
    static short smallint(int value) throws SQLException {
        if (value < Short.MIN_VALUE || value > Short.MAX_VALUE) {
            throw new SQLException("Audit value outside the PostgreSQL SMALLINT range: " + value, "22003");
        }
        return (short) value;
    }

    // ---- block ----

    @Override
    public void addBlock(int batchCount, int time, int userId,
                         int worldId, int x, int y, int z, int type, int data,
                         byte[] meta, byte[] blockData, int action, int rolledBack) throws Exception {
        // The id is drawn when the row is buffered, not when it is flushed, so ids follow add
        // order.
        long rowId = hiLo.nextId(connection, blockSequenceName);
        // Example: a time argument of -1 is stored as 4294967295, while non-negative values stay
        // unchanged.
        blockBuffer.add(new BlockRow(rowId, Integer.toUnsignedLong(time), userId, smallint(worldId), x, y, z, type, data, meta, blockData, smallint(action), smallint(rolledBack)));
        // Reaching the threshold flushes only this table's buffer and records any failure as the
        // deferred flush failure before rethrowing it.
        if (blockBuffer.size() >= flushThreshold) {
            flushDeferred(this::flushBlocks);
        }
    }

    // ---- block returning rowid ----

    @Override
    public long addBlockReturningId(int time, int userId,
                                    int worldId, int x, int y, int z, int type, int data,
                                    byte[] meta, byte[] blockData, int action, int rolledBack) throws Exception {
        // The returned id is valid before the row is written, so a caller can reference it at
        // once, for instance with linkEntitySpawnBlock, while the row stays buffered until the
        // next flush.
        long rowId = allocateBlockRowId();
        addBlockWithAllocatedId(rowId, time, userId, worldId, x, y, z, type, data, meta, blockData, action, rolledBack);
        return rowId;
    }

    @Override
    public boolean supportsPreallocatedBlockId() {
        // Tells callers they may get a block id from allocateBlockRowId and supply it later to
        // addBlockWithAllocatedId.
        return true;
    }

    @Override
    public long allocateBlockRowId() throws Exception {
        // Uses the same allocator and sequence name as addBlock, so preallocated ids and ordinary
        // block ids come from one counter.
        return hiLo.nextId(connection, blockSequenceName);
    }

    @Override
    public void addBlockWithAllocatedId(long rowId, int time, int userId,
                                        int worldId, int x, int y, int z, int type, int data,
                                        byte[] meta, byte[] blockData, int action, int rolledBack) throws Exception {
        // Ids from allocateBlockRowId are expected to be positive; 0 or a negative value is
        // refused before anything is buffered.
        if (rowId <= 0L) {
            throw new IllegalArgumentException("Pre-allocated block rowId must be positive: " + rowId);
        }
        blockBuffer.add(new BlockRow(rowId, Integer.toUnsignedLong(time), userId, smallint(worldId), x, y, z, type, data, meta, blockData, smallint(action), smallint(rolledBack)));
        if (blockBuffer.size() >= flushThreshold) {
            flushDeferred(this::flushBlocks);
        }
    }

    // ---- skull (returns PG-allocated ID immediately) ----

    @Override
    public int addSkull(int time, String owner, String skin) throws Exception {
        // The skin text is cleaned once and reused below, while the owner is cleaned inline.
        String cleanSkin = BinaryCodecSupport.sanitizePostgresText(skin);
        // Ids are reserved 32 at a time. The first call fills the deque with 32 nextval results,
        // the next 31 calls take from it without a query, and the 33rd reserves another 32.
        if (skullIds.isEmpty()) {
            try (PreparedStatement reserve = connection.prepareStatement(
                    "SELECT nextval(pg_get_serial_sequence(?, 'rowid')) FROM generate_series(1,32)")) {
                // pg_get_serial_sequence finds the sequence behind the skull table's rowid column
                // by table name, so the prefixed table name is bound as the parameter.
                reserve.setString(1, prefix + "skull");
                // Math.toIntExact throws ArithmeticException if the sequence returns a value
                // beyond int range.
                try (ResultSet rs = reserve.executeQuery()) { while (rs.next()) { skullIds.add(Math.toIntExact(rs.getLong(1))); } }
            }
        }
        int id = skullIds.removeFirst();
        // A null skin stays null in the profile; any other skin is stored as UTF-8 bytes.
        skullBuffer.add(new SkullRow(id, Integer.toUnsignedLong(time),
                new DeduplicationStore.SkullProfile(BinaryCodecSupport.sanitizePostgresText(owner), cleanSkin == null ? null : cleanSkin.getBytes(StandardCharsets.UTF_8))));
        if (skullBuffer.size() >= flushThreshold) {
            flushDeferred(this::flushSkulls);
        }
        // The id is returned before the skull row is inserted.
        return id;
    }

    // ---- container ----

    @Override
    public void addContainer(int batchCount, int time, int userId,
                             int worldId, int x, int y, int z, int type, int data, int amount,
                             byte[] metadata, int action, int rolledBack) throws Exception {
        // Container, entity-container and item adds follow the same pattern as addBlock, each with
        // its own sequence name and buffer.
        long rowId = hiLo.nextId(connection, containerSequenceName);
        containerBuffer.add(new ContainerRow(rowId, Integer.toUnsignedLong(time), userId, smallint(worldId), x, y, z, type, data, amount, metadata, smallint(action), smallint(rolledBack)));
        if (containerBuffer.size() >= flushThreshold) {
            flushDeferred(this::flushContainers);
        }
    }

    // ---- entity container ----

    @Override
    public void addEntityContainer(int batchCount, int time, int userId,
                                   int entitySpawnRowId,
                                   int worldId, int x, int y, int z, int type, int data, int amount,
                                   byte[] metadata, int action, int rolledBack) throws Exception {
        long rowId = hiLo.nextId(connection, entityContainerSequenceName);
        entityContainerBuffer.add(new EntityContainerRow(rowId, Integer.toUnsignedLong(time), userId, entitySpawnRowId, smallint(worldId), x, y, z, type, data, amount, metadata, smallint(action), smallint(rolledBack)));
        if (entityContainerBuffer.size() >= flushThreshold) {
            flushDeferred(this::flushEntityContainers);
        }
    }

    // ---- item ----

    @Override
    public void addItem(int batchCount, int time, int userId,
                        int worldId, int x, int y, int z, int type, byte[] data, int amount,
                        int action, int rolledBack) throws Exception {
        long rowId = hiLo.nextId(connection, itemSequenceName);
        itemBuffer.add(new ItemRow(rowId, Integer.toUnsignedLong(time), userId, smallint(worldId), x, y, z, type, data, amount, smallint(action), smallint(rolledBack)));
        if (itemBuffer.size() >= flushThreshold) {
            flushDeferred(this::flushItems);
        }
    }

    // ---- direct-write tables (delegated, not buffered) ----

    @Override
    public void addChat(int batchCount, long time, int userId, int worldId, int x, int y, int z,
                        String message) throws Exception {
        // Chat and the other direct writes below adapt y per table through PostgresSchema and
        // clean free text before delegating; the numeric fields pass through unchanged.
        delegate.addChat(batchCount, time, userId, worldId, x, PostgresSchema.adaptYCoordinate(prefix, "chat", y), z, BinaryCodecSupport.sanitizePostgresText(message));
    }

    @Override
    public void addCommand(int batchCount, long time, int userId, int worldId, int x, int y, int z,
                           String message) throws Exception {
        delegate.addCommand(batchCount, time, userId, worldId, x, PostgresSchema.adaptYCoordinate(prefix, "command", y), z, BinaryCodecSupport.sanitizePostgresText(message));
    }

    @Override
    public void addSession(int batchCount, int time, int userId, int worldId, int x, int y, int z, int action) throws Exception {
        delegate.addSession(batchCount, time, userId, worldId, x, PostgresSchema.adaptYCoordinate(prefix, "session", y), z, action);
    }

    @Override
    public void addSign(int batchCount, int time, int userId, int worldId, int x, int y, int z, int action,
                        int color, int colorSecondary, int data, int waxed, int face, String[] lines) throws Exception {
        // Each line is cleaned into a fresh array, leaving the caller's array unmodified; lines
        // must not be null.
        String[] clean = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            clean[i] = BinaryCodecSupport.sanitizePostgresText(lines[i]);
        }
        delegate.addSign(batchCount, time, userId, worldId, x, PostgresSchema.adaptYCoordinate(prefix, "sign", y), z, action,
                color, colorSecondary, data, waxed, face, clean);
    }

    @Override
    public int addEntity(int time, byte[] data) throws Exception {
        // Entity data goes to the delegate unbuffered and unsanitized, and the delegate's id is
        // passed back.
        return delegate.addEntity(time, data);
    }

    /**
     * Delegates to the relational writer.
     */
    @Override
    public int addEntitySpawn(int time, Long blockRowId, Integer killRowId, UUID uuid,
                              int originWorldId, int currentWorldId, double originX, double originY, double originZ,
                              double currentX, double currentY, double currentZ, float yaw, float pitch,
                              byte[] data, int removed) throws Exception {
        return delegate.addEntitySpawn(time, blockRowId, killRowId, uuid, originWorldId, currentWorldId,
                originX, originY, originZ, currentX, currentY, currentZ, yaw, pitch, data, removed);
    }

    @Override
    public void linkEntitySpawnBlock(int trackingRowId, long blockRowId) throws Exception {
        delegate.linkEntitySpawnBlock(trackingRowId, blockRowId);
    }

    @Override
    public void linkEntitySpawnKill(UUID uuid, int killRowId) throws Exception {
        delegate.linkEntitySpawnKill(uuid, killRowId);
    }

    @Override
    public boolean checkpointEntitySpawn(int trackingRowId, int worldId, double x, double y, double z,
                                         float yaw, float pitch) throws Exception {
        return delegate.checkpointEntitySpawn(trackingRowId, worldId, x, y, z, yaw, pitch);
    }

    @Override
    public void addEntityInteraction(int time, int userId, int entitySpawnRowId, int worldId, int x, int y, int z,
                                     int type, int action, byte[] metadata, int rolledBack) throws Exception {
        delegate.addEntityInteraction(time, userId, entitySpawnRowId, worldId, x, PostgresSchema.adaptYCoordinate(prefix, "entity_interaction", y), z, type, action, metadata, rolledBack);
    }

    // ---- rolled-back state ----

    @Override
    public void updateRolledBack(int target, int rolledBack, List<Long> rowIds) throws Exception {
        // Rolled-back flags are updated directly on the connection through PostgresRollbackState,
        // not through the delegate, with the current time in epoch seconds. Rows still in the
        // buffers are not in the table yet at this point.
        short tableId = PostgresRollbackState.tableIdForTarget(target);
        PostgresRollbackState.applyByRowIds(connection, prefix, tableId, rolledBack, rowIds, System.currentTimeMillis() / 1000L);
    }

    @Override
    public void updateRolledBackRows(int target, int rolledBack, List<Object[]> rows) throws Exception {
        short tableId = PostgresRollbackState.tableIdForTarget(target);
        // Same as updateRolledBack, but the rows are given as Object arrays instead of row ids.
        PostgresRollbackState.applyForRows(connection, prefix, tableId, rolledBack, rows, System.currentTimeMillis() / 1000L);
    }

    @Override
    public ConsumerEntitySpawnUpdates entitySpawnUpdates() throws Exception {
        return delegate.entitySpawnUpdates();
    }

    // ---- cleanup ----

    @Override
    public void close() throws Exception {
        // Closing discards unsent rows the same way rollback does before closing the delegate.
        clearBuffers();
        inTransaction = false;
        delegate.close();
    }

    /**
     * Wraps every flush triggered by an add call or by executeAtomically. commit calls
     * flushAllHighVolumeBuffers directly, so a commit failure is not recorded here.
     */
    private void flushDeferred(Flush flush) throws SQLException {
        // Remember the failure so getDeferredFlushFailure can report it.
        try { flush.run(); }
        catch (SQLException failure) { deferredFlushFailure = failure; throw failure; }
    }

    // ---- flush helpers (used by callers that need buffered rows visible) ----

    /** Flush high-volume table buffers. */
    public void flushAllHighVolumeBuffers() throws SQLException {
        // An exception from one table stops the tables after it, leaving their rows buffered.
        flushSkulls();
        flushBlocks();
        flushContainers();
        flushEntityContainers();
        flushItems();
    }

    /**
     * Every path that abandons work calls this, and it also reports false to the dictionary.
     */
    private void clearBuffers() { dictionary.finished(false); skullBuffer.clear(); blockBuffer.clear(); containerBuffer.clear(); entityContainerBuffer.clear(); itemBuffer.clear(); }

    // ---- skull flush (unnest insert) ----

    private void flushSkulls() throws SQLException {
        if (skullBuffer.isEmpty()) return;
        // Profiles are resolved to profile ids in one dictionary call; the insert pairs
        // profiles[i] with the i-th buffered row by position.
        Integer[] profiles = dictionary.profileIds(skullBuffer.stream().map(SkullRow::profile).toArray(DeduplicationStore.SkullProfile[]::new));
        List<Array> arrays = new ArrayList<>(3);
        // Skull rows always use this three-array UNNEST insert, never COPY or bisection, so any
        // failure propagates and the buffer is kept.
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO " + prefix + "skull(rowid,time,profile_id) SELECT * FROM unnest(?::int[],?::bigint[],?::int[])")) {
            bindArray(insert, 1, "int4", skullBuffer.stream().map(SkullRow::rowId).toArray(Integer[]::new), arrays);
            bindArray(insert, 2, "bigint", skullBuffer.stream().map(SkullRow::time).toArray(Long[]::new), arrays);
            bindArray(insert, 3, "int4", profiles, arrays); insert.executeUpdate();
        } finally { freeArrays(arrays); }
        // Cleared only after executeUpdate returns.
        skullBuffer.clear();
    }

    // ---- block flush (bisect on 22xxx poison row) ----

    private void flushBlocks() throws SQLException {
        if (blockBuffer.isEmpty()) {
            return;
        }
        // Copying and then clearing detaches the rows before writing. Later threshold flushes
        // start from an empty buffer, and bisection can take subList views of a list nothing else
        // modifies.
        List<BlockRow> rows = new ArrayList<>(blockBuffer);
        blockBuffer.clear();
        flushWithBisect("block", rows, this::writeBlocksChunk);
    }

    // ---- container flush ----

    private void flushContainers() throws SQLException {
        if (containerBuffer.isEmpty()) {
            return;
        }
        List<ContainerRow> rows = new ArrayList<>(containerBuffer);
        containerBuffer.clear();
        flushWithBisect("container", rows, this::writeContainersChunk);
    }

    // ---- entity container flush ----

    private void flushEntityContainers() throws SQLException {
        if (entityContainerBuffer.isEmpty()) {
            return;
        }
        List<EntityContainerRow> rows = new ArrayList<>(entityContainerBuffer);
        entityContainerBuffer.clear();
        flushWithBisect("entity_container", rows, this::writeEntityContainersChunk);
    }

    // ---- item flush ----

    private void flushItems() throws SQLException {
        if (itemBuffer.isEmpty()) {
            return;
        }
        List<ItemRow> rows = new ArrayList<>(itemBuffer);
        itemBuffer.clear();
        flushWithBisect("item", rows, this::writeItemsChunk);
    }

    // ---- bisect: binary split on 22xxx ----

    @FunctionalInterface
    interface ChunkWriter<T> { void write(List<T> rows) throws SQLException; }

    /**
     * Flushes {@code rows} with automatic binary bisect on SQLSTATE 22xxx poison-row faults.
     *
     * <ul>
     * <li>In a transaction: uses SAVEPOINT/ROLLBACK TO/RELEASE around each chunk.</li>
     * <li>Outside a transaction (auto-commit): splits recursively.</li>
     * <li>On a size-1 chunk a warning is logged and the row is skipped.</li>
     * <li>Non-22xxx exceptions always re-throw.</li>
     * </ul>
     *
     * @param <T>       row type
     * @param tableName short prefix-free table name for the log message
     * @param rows      rows to flush (already detached from the buffer)
     * @param writer    writes a non-empty list of rows via COPY or INSERT
     */
    <T> void flushWithBisect(String tableName, List<T> rows, ChunkWriter<T> writer) throws SQLException {
        // The mode is chosen once per flush. With no open batch transaction and auto-commit on,
        // each chunk commits on its own. Every other case, including auto-commit off without
        // begin, isolates failed chunks with savepoints.
        if (rows.isEmpty()) {
            return;
        }
        if (!inTransaction && connection.getAutoCommit()) {
            flushDirectWithAutoCommitBisect(tableName, rows, writer);
        } else {
            bisectWithSavepoint(tableName, rows, writer);
        }
    }

    /** Auto-commit: no savepoints; recursively halves on 22xxx, skip size-1 poison. */
    private <T> void flushDirectWithAutoCommitBisect(String tableName, List<T> rows, ChunkWriter<T> writer)
            throws SQLException {
        // In auto-commit each write is its own statement-level transaction, so a failed chunk
        // leaves nothing behind and its halves can be retried directly.
        try {
            writer.write(rows);
        } catch (SQLException e) {
            // Every failure, bad row or not, reports false to the dictionary before the state is
            // checked.
            dictionary.finished(false);
            String state = e.getSQLState();
            // Only SQLSTATE class 22, data exceptions, counts as a bad row. A null state, as from
            // a wrapped COPY IOException, or any other class is rethrown unchanged.
            if (state == null || !state.startsWith("22")) {
                throw e;
            }
            // Worked case: 1000 rows with one bad row at index 700 fail. Rows 0 to 499 then
            // succeed, rows 500 to 999 fail and are halved again, and after about ten levels the
            // single bad row is logged and dropped while every other row is written.
            if (rows.size() == 1) {
                LOGGER.warning("Isolated and skipped poison row in " + prefix + tableName + ": "
                        + ErrorReporter.normalizeMessage(e.getMessage()));
                return;
            }
            // For odd sizes the second half is larger: 125 splits into 62 and 63.
            int mid = rows.size() / 2;
            flushDirectWithAutoCommitBisect(tableName, rows.subList(0, mid), writer);
            flushDirectWithAutoCommitBisect(tableName, rows.subList(mid, rows.size()), writer);
        }
    }

    /** Savepoint mode: wraps each chunk, rolls back to the savepoint on failure and bisects on 22xxx. */
    @SuppressWarnings("SqlSourceToSinkFlow")
    private <T> void bisectWithSavepoint(String tableName, List<T> rows, ChunkWriter<T> writer)
            throws SQLException {
        if (rows.isEmpty()) {
            return;
        }
        // The counter only grows for the life of the batch, giving hp_batch_1, hp_batch_2 and so
        // on, so no two savepoints of this batch share a name.
        String spName = "hp_batch_" + (++savepointCounter);
        boolean split = false;
        try (Statement sp = connection.createStatement()) {
            sp.execute("SAVEPOINT " + spName);
            try {
                writer.write(rows);
                // Releasing on success keeps the chunk's rows in the enclosing transaction without
                // leaving savepoints open.
                sp.execute("RELEASE SAVEPOINT " + spName);
            } catch (SQLException e) {
                try {
                    // Rolling back to the savepoint lets the transaction continue after a failed
                    // statement. This happens for every failure before deciding whether to split.
                    sp.execute("ROLLBACK TO SAVEPOINT " + spName);
                    dictionary.finished(false);
                    sp.execute("RELEASE SAVEPOINT " + spName);
                } catch (SQLException rollbackFailure) {
                    // If the savepoint cannot be restored, the original error is thrown with the
                    // rollback failure attached, and no split is tried.
                    e.addSuppressed(rollbackFailure);
                    throw e;
                }
                String state = e.getSQLState();
                if (state == null || !state.startsWith("22")) {
                    throw e;
                }
                if (rows.size() == 1) {
                    LOGGER.warning("Isolated and skipped poison row in " + prefix + tableName + ": "
                            + ErrorReporter.normalizeMessage(e.getMessage()));
                    return;
                }
                // The split waits until the Statement is closed, so recursion does not hold one
                // open Statement per level.
                split = true;
            }
        }
        if (!split) {
            return;
        }
        int mid = rows.size() / 2;
        bisectWithSavepoint(tableName, rows.subList(0, mid), writer);
        bisectWithSavepoint(tableName, rows.subList(mid, rows.size()), writer);
    }

    // ---- bisect: table-specific chunk writers ----

    private void writeBlocksChunk(List<BlockRow> rows) throws SQLException {
        // Metadata bytes are resolved to dictionary ids for the whole chunk up front, and the same
        // array, in row order, feeds either write path.
        Long[] ids = dictionary.itemIds(rows.stream().map(BlockRow::meta).toArray(byte[][]::new));
        // Looked up for each chunk, so the y encoding matches the table's current column type,
        // smallint or int.
        boolean legacySmallIntY = PostgresSchema.usesLegacySmallIntY(prefix, "block");
        // COPY needs both enough rows and a connection that unwraps to the shaded driver's
        // BaseConnection; otherwise the UNNEST insert writes the chunk.
        if (rows.size() >= copyMinRows && canUseBinaryCopy()) {
            byte[] payload = encodeBlocksBinaryCopy(rows, ids, legacySmallIntY);
            // This column list must match the 13 fields, in order, that the encoder writes per
            // row.
            executeCopyIn("COPY " + prefix + "block (rowid, time, \"user\", wid, x, y, z, type, data, meta_id, blockdata, action, rolled_back) FROM STDIN (FORMAT BINARY)", payload);
        } else {
            insertBlocksUnnest(rows, ids, legacySmallIntY);
        }
    }

    /**
     * The container, entity-container and item writers repeat the block logic with their own
     * column lists and encoders.
     */
    private void writeContainersChunk(List<ContainerRow> rows) throws SQLException {
        Long[] ids = dictionary.itemIds(rows.stream().map(ContainerRow::metadata).toArray(byte[][]::new));
        boolean legacySmallIntY = PostgresSchema.usesLegacySmallIntY(prefix, "container");
        if (rows.size() >= copyMinRows && canUseBinaryCopy()) {
            byte[] payload = encodeContainersBinaryCopy(rows, ids, legacySmallIntY);
            executeCopyIn("COPY " + prefix + "container (rowid, time, \"user\", wid, x, y, z, type, data, amount, meta_id, action, rolled_back) FROM STDIN (FORMAT BINARY)", payload);
        } else {
            insertContainersUnnest(rows, ids, legacySmallIntY);
        }
    }

    private void writeEntityContainersChunk(List<EntityContainerRow> rows) throws SQLException {
        Long[] ids = dictionary.itemIds(rows.stream().map(EntityContainerRow::metadata).toArray(byte[][]::new));
        boolean legacySmallIntY = PostgresSchema.usesLegacySmallIntY(prefix, "entity_container");
        if (rows.size() >= copyMinRows && canUseBinaryCopy()) {
            byte[] payload = encodeEntityContainersBinaryCopy(rows, ids, legacySmallIntY);
            executeCopyIn("COPY " + prefix + "entity_container (rowid, time, \"user\", entity_spawn_rowid, wid, x, y, z, type, data, amount, meta_id, action, rolled_back) FROM STDIN (FORMAT BINARY)", payload);
        } else {
            insertEntityContainersUnnest(rows, ids, legacySmallIntY);
        }
    }

    private void writeItemsChunk(List<ItemRow> rows) throws SQLException {
        // For items, the data bytes are what becomes meta_id.
        Long[] ids = dictionary.itemIds(rows.stream().map(ItemRow::data).toArray(byte[][]::new));
        boolean legacySmallIntY = PostgresSchema.usesLegacySmallIntY(prefix, "item");
        if (rows.size() >= copyMinRows && canUseBinaryCopy()) {
            byte[] payload = encodeItemsBinaryCopy(rows, ids, legacySmallIntY);
            executeCopyIn("COPY " + prefix + "item (rowid, time, \"user\", wid, x, y, z, type, meta_id, amount, action, rolled_back) FROM STDIN (FORMAT BINARY)", payload);
        } else {
            insertItemsUnnest(rows, ids, legacySmallIntY);
        }
    }

    // ---- encoders ----

    public static byte[] encodeBlocksBinaryCopy(List<BlockRow> rows) {
        // The public overloads pass null ids, so the meta field carries the raw meta bytes as
        // bytea instead of a dictionary id, and y is int4 unless the flag asks for smallint.
        return encodeBlocksBinaryCopy(rows, null, false);
    }

    /** Encodes block rows; controls whether {@code y} is written as int4 or smallint. */
    public static byte[] encodeBlocksBinaryCopy(List<BlockRow> rows, boolean legacySmallIntY) {
        return encodeBlocksBinaryCopy(rows, null, legacySmallIntY);
    }

    private static byte[] encodeBlocksBinaryCopy(List<BlockRow> rows, Long[] ids, boolean legacySmallIntY) {
        // The starting capacity is 96 bytes per row, for example 96000 for 1000 rows.
        var enc = new PostgresBinaryCopyEncoder(rows.size() * 96);
        int i = 0;
        for (BlockRow r : rows) {
            // Field count per row. Changing the columns means changing this number, the writes
            // below and the COPY column list together.
            enc.startRow(13);
            enc.writeLong(r.rowId());    // rowid int8
            enc.writeLong(r.time());   // time int8
            enc.writeInt(r.userId());   // user int4
            enc.writeSmallInt(r.worldId()); // wid int2
            enc.writeInt(r.x());        // x int4
            writeYBinary(enc, r.y(), legacySmallIntY);
            enc.writeInt(r.z());        // z int4
            enc.writeInt(r.type());     // type int4
            enc.writeInt(r.data());     // data int4
            // Null ids selects the raw bytes. Otherwise ids[i] is the dictionary id of the i-th
            // row, written through writeNullableLong so a null id stays null.
            if (ids == null) {
                enc.writeBytea(r.meta());
            } else {
                enc.writeNullableLong(ids[i++]);
            }
            enc.writeBytea(r.blockData()); // blockdata bytea
            enc.writeSmallInt(r.action()); // action int2
            enc.writeSmallInt(r.rolledBack()); // rolled_back int2
        }
        return enc.finish();
    }

    public static byte[] encodeContainersBinaryCopy(List<ContainerRow> rows) {
        return encodeContainersBinaryCopy(rows, null, false);
    }

    public static byte[] encodeContainersBinaryCopy(List<ContainerRow> rows, boolean legacySmallIntY) {
        return encodeContainersBinaryCopy(rows, null, legacySmallIntY);
    }

    private static byte[] encodeContainersBinaryCopy(List<ContainerRow> rows, Long[] ids, boolean legacySmallIntY) {
        // Same scheme as blocks: 13 fields, with amount before meta_id and no blockdata.
        var enc = new PostgresBinaryCopyEncoder(rows.size() * 96);
        int i = 0;
        for (ContainerRow r : rows) {
            enc.startRow(13);
            enc.writeLong(r.rowId());
            enc.writeLong(r.time());
            enc.writeInt(r.userId());
            enc.writeSmallInt(r.worldId());
            enc.writeInt(r.x());
            writeYBinary(enc, r.y(), legacySmallIntY);
            enc.writeInt(r.z());
            enc.writeInt(r.type());
            enc.writeInt(r.data());
            enc.writeInt(r.amount());
            if (ids == null) {
                enc.writeBytea(r.metadata());
            } else {
                enc.writeNullableLong(ids[i++]);
            }
            enc.writeSmallInt(r.action());
            enc.writeSmallInt(r.rolledBack());
        }
        return enc.finish();
    }

    public static byte[] encodeEntityContainersBinaryCopy(List<EntityContainerRow> rows) {
        return encodeEntityContainersBinaryCopy(rows, null, false);
    }

    public static byte[] encodeEntityContainersBinaryCopy(List<EntityContainerRow> rows, boolean legacySmallIntY) {
        return encodeEntityContainersBinaryCopy(rows, null, legacySmallIntY);
    }

    private static byte[] encodeEntityContainersBinaryCopy(List<EntityContainerRow> rows, Long[] ids, boolean legacySmallIntY) {
        // The estimate rises to 100 bytes per row for the extra int column, and the row has 14
        // fields.
        var enc = new PostgresBinaryCopyEncoder(rows.size() * 100);
        int i = 0;
        for (EntityContainerRow r : rows) {
            enc.startRow(14);
            enc.writeLong(r.rowId());
            enc.writeLong(r.time());
            enc.writeInt(r.userId());
            enc.writeInt(r.entitySpawnRowId());
            enc.writeSmallInt(r.worldId());
            enc.writeInt(r.x());
            writeYBinary(enc, r.y(), legacySmallIntY);
            enc.writeInt(r.z());
            enc.writeInt(r.type());
            enc.writeInt(r.data());
            enc.writeInt(r.amount());
            if (ids == null) {
                enc.writeBytea(r.metadata());
            } else {
                enc.writeNullableLong(ids[i++]);
            }
            enc.writeSmallInt(r.action());
            enc.writeSmallInt(r.rolledBack());
        }
        return enc.finish();
    }

    public static byte[] encodeItemsBinaryCopy(List<ItemRow> rows) {
        return encodeItemsBinaryCopy(rows, null, false);
    }

    public static byte[] encodeItemsBinaryCopy(List<ItemRow> rows, boolean legacySmallIntY) {
        return encodeItemsBinaryCopy(rows, null, legacySmallIntY);
    }

    private static byte[] encodeItemsBinaryCopy(List<ItemRow> rows, Long[] ids, boolean legacySmallIntY) {
        // Rows have 12 fields, and meta_id comes before amount, following the item column order.
        var enc = new PostgresBinaryCopyEncoder(rows.size() * 96);
        int i = 0;
        for (ItemRow r : rows) {
            enc.startRow(12);
            enc.writeLong(r.rowId());   // rowid int8
            enc.writeLong(r.time());   // time int8
            enc.writeInt(r.userId());   // user int4
            enc.writeSmallInt(r.worldId());
            enc.writeInt(r.x());
            writeYBinary(enc, r.y(), legacySmallIntY);
            enc.writeInt(r.z());
            enc.writeInt(r.type());
            if (ids == null) {
                enc.writeBytea(r.data());
            } else {
                enc.writeNullableLong(ids[i++]);
            }
            enc.writeInt(r.amount());
            enc.writeSmallInt(r.action());
            enc.writeSmallInt(r.rolledBack());
        }
        return enc.finish();
    }

    /** Writes {@code y} as int4 or smallint depending on {@code legacySmallIntY}. */
    private static void writeYBinary(PostgresBinaryCopyEncoder enc, int y, boolean legacySmallIntY) {
        // Legacy tables store y as smallint, so y passes through PostgresSchema.clampSmallInt
        // instead of being rejected; int4 tables get the full value.
        if (legacySmallIntY) {
            enc.writeSmallInt(PostgresSchema.clampSmallInt(y));
        } else {
            enc.writeInt(y);
        }
    }

    /** Binds an Integer[] {@code y} argument as int2 (legacy) or int4 matching the declared column. */
    private void bindYArray(PreparedStatement ps, int index, Integer[] ys, boolean legacySmallIntY, List<Array> allocated) throws SQLException {
        if (legacySmallIntY) {
            // Each y is clamped into a Short array, so the bound element type matches the smallint
            // array cast in the SQL.
            Short[] clamped = new Short[ys.length];
            for (int i = 0; i < ys.length; i++) {
                clamped[i] = PostgresSchema.clampSmallInt(ys[i]);
            }
            bindArray(ps, index, "int2", clamped, allocated);
        } else {
            bindArray(ps, index, "int4", ys, allocated);
        }
    }

    // ---- UNNEST fallback writers ----

    private void insertBlocksUnnest(List<BlockRow> rows, Long[] ids, boolean legacySmallIntY) throws SQLException {
        int n = rows.size();
        // Rows are pivoted into one array per column, and UNNEST zips them back into rows by
        // position, so every array has length n and keeps the row order.
        Long[] rowIds = new Long[n]; Long[] times = new Long[n]; Integer[] users = new Integer[n]; Short[] wids = new Short[n];
        Integer[] xs = new Integer[n]; Integer[] ys = new Integer[n]; Integer[] zs = new Integer[n];
        Integer[] types = new Integer[n]; Integer[] datas = new Integer[n];
        // Block data stays as byte arrays and is bound as a bytea array.
        byte[][] blockDatas = new byte[n][];
        Short[] actions = new Short[n]; Short[] rolledBacks = new Short[n];
        for (int i = 0; i < n; i++) {
            BlockRow r = rows.get(i);
            rowIds[i] = r.rowId(); times[i] = r.time(); users[i] = r.userId(); wids[i] = r.worldId();
            xs[i] = r.x(); ys[i] = r.y(); zs[i] = r.z(); types[i] = r.type(); datas[i] = r.data();
            blockDatas[i] = r.blockData(); actions[i] = r.action(); rolledBacks[i] = r.rolledBack();
        }
        // The y cast must agree with bindYArray's choice of int2 or int4 for the same flag.
        String yType = legacySmallIntY ? "smallint" : "int";
        // Parameter positions follow the column list exactly. meta_id is bound from ids, whose
        // elements can be null.
        String sql = "INSERT INTO " + prefix
                + "block (rowid, time, \"user\", wid, x, y, z, type, data, meta_id, blockdata, action, rolled_back) SELECT * FROM UNNEST(?::bigint[], ?::bigint[], ?::int[], ?::smallint[], ?::int[], ?::" + yType + "[], ?::int[], ?::int[], ?::int[], ?::bigint[], ?::bytea[], ?::smallint[], ?::smallint[])";
        // Every created Array is recorded here, so the finally block frees them whether binding or
        // execution fails.
        List<Array> arrays = new ArrayList<>(13);
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            bindArray(ps, 1, "bigint", rowIds, arrays);
            bindArray(ps, 2, "bigint", times, arrays);
            bindArray(ps, 3, "int4", users, arrays);
            bindArray(ps, 4, "int2", wids, arrays);
            bindArray(ps, 5, "int4", xs, arrays);
            bindYArray(ps, 6, ys, legacySmallIntY, arrays);
            bindArray(ps, 7, "int4", zs, arrays);
            bindArray(ps, 8, "int4", types, arrays);
            bindArray(ps, 9, "int4", datas, arrays);
            bindArray(ps, 10, "bigint", ids, arrays);
            bindArray(ps, 11, "bytea", blockDatas, arrays);
            bindArray(ps, 12, "int2", actions, arrays);
            bindArray(ps, 13, "int2", rolledBacks, arrays);
            ps.executeUpdate();
        } finally { freeArrays(arrays); }
    }

    private void insertContainersUnnest(List<ContainerRow> rows, Long[] ids, boolean legacySmallIntY) throws SQLException {
        int n = rows.size();
        Long[] rowIds = new Long[n]; Long[] times = new Long[n]; Integer[] users = new Integer[n]; Short[] wids = new Short[n];
        Integer[] xs = new Integer[n]; Integer[] ys = new Integer[n]; Integer[] zs = new Integer[n]; Integer[] types = new Integer[n];
        Integer[] datas = new Integer[n]; Integer[] amounts = new Integer[n]; Short[] actions = new Short[n]; Short[] rolledBacks = new Short[n];
        for (int i = 0; i < n; i++) {
            ContainerRow r = rows.get(i);
            rowIds[i] = r.rowId(); times[i] = r.time(); users[i] = r.userId(); wids[i] = r.worldId();
            xs[i] = r.x(); ys[i] = r.y(); zs[i] = r.z(); types[i] = r.type(); datas[i] = r.data();
            amounts[i] = r.amount(); actions[i] = r.action(); rolledBacks[i] = r.rolledBack();
        }
        String yType = legacySmallIntY ? "smallint" : "int";
        // Containers bind amount before meta_id, so ids goes in position 11.
        String sql = "INSERT INTO " + prefix
                + "container (rowid, time, \"user\", wid, x, y, z, type, data, amount, meta_id, action, rolled_back) SELECT * FROM UNNEST(?::bigint[], ?::bigint[], ?::int[], ?::smallint[], ?::int[], ?::" + yType + "[], ?::int[], ?::int[], ?::int[], ?::int[], ?::bigint[], ?::smallint[], ?::smallint[])";
        List<Array> arrays = new ArrayList<>(13);
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            bindArray(ps, 1, "bigint", rowIds, arrays);
            bindArray(ps, 2, "bigint", times, arrays);
            bindArray(ps, 3, "int4", users, arrays);
            bindArray(ps, 4, "int2", wids, arrays);
            bindArray(ps, 5, "int4", xs, arrays);
            bindYArray(ps, 6, ys, legacySmallIntY, arrays);
            bindArray(ps, 7, "int4", zs, arrays);
            bindArray(ps, 8, "int4", types, arrays);
            bindArray(ps, 9, "int4", datas, arrays);
            bindArray(ps, 10, "int4", amounts, arrays);
            bindArray(ps, 11, "bigint", ids, arrays);
            bindArray(ps, 12, "int2", actions, arrays);
            bindArray(ps, 13, "int2", rolledBacks, arrays);
            ps.executeUpdate();
        } finally { freeArrays(arrays); }
    }

    /**
     * Entity-container rows bind entity_spawn_rowid as the fourth parameter, which moves every
     * later position up by one, to 14 in all.
     */
    private void insertEntityContainersUnnest(List<EntityContainerRow> rows, Long[] ids, boolean legacySmallIntY) throws SQLException {
        int n = rows.size();
        Long[] rowIds = new Long[n]; Long[] times = new Long[n]; Integer[] users = new Integer[n]; Integer[] spawnIds = new Integer[n];
        Short[] wids = new Short[n]; Integer[] xs = new Integer[n]; Integer[] ys = new Integer[n]; Integer[] zs = new Integer[n];
        Integer[] types = new Integer[n]; Integer[] datas = new Integer[n]; Integer[] amounts = new Integer[n];
        Short[] actions = new Short[n]; Short[] rolledBacks = new Short[n];
        for (int i = 0; i < n; i++) {
            EntityContainerRow r = rows.get(i);
            rowIds[i] = r.rowId(); times[i] = r.time(); users[i] = r.userId();
            spawnIds[i] = r.entitySpawnRowId(); wids[i] = r.worldId();
            xs[i] = r.x(); ys[i] = r.y(); zs[i] = r.z(); types[i] = r.type();
            datas[i] = r.data(); amounts[i] = r.amount(); actions[i] = r.action();
            rolledBacks[i] = r.rolledBack();
        }
        String yType = legacySmallIntY ? "smallint" : "int";
        String sql = "INSERT INTO " + prefix
                + "entity_container (rowid, time, \"user\", entity_spawn_rowid, wid, x, y, z, type, data, amount, meta_id, action, rolled_back) SELECT * FROM UNNEST(?::bigint[], ?::bigint[], ?::int[], ?::int[], ?::smallint[], ?::int[], ?::" + yType + "[], ?::int[], ?::int[], ?::int[], ?::int[], ?::bigint[], ?::smallint[], ?::smallint[])";
        List<Array> arrays = new ArrayList<>(14);
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            bindArray(ps, 1, "bigint", rowIds, arrays);
            bindArray(ps, 2, "bigint", times, arrays);
            bindArray(ps, 3, "int4", users, arrays);
            bindArray(ps, 4, "int4", spawnIds, arrays);
            bindArray(ps, 5, "int2", wids, arrays);
            bindArray(ps, 6, "int4", xs, arrays);
            bindYArray(ps, 7, ys, legacySmallIntY, arrays);
            bindArray(ps, 8, "int4", zs, arrays);
            bindArray(ps, 9, "int4", types, arrays);
            bindArray(ps, 10, "int4", datas, arrays);
            bindArray(ps, 11, "int4", amounts, arrays);
            bindArray(ps, 12, "bigint", ids, arrays);
            bindArray(ps, 13, "int2", actions, arrays);
            bindArray(ps, 14, "int2", rolledBacks, arrays);
            ps.executeUpdate();
        } finally { freeArrays(arrays); }
    }

    private void insertItemsUnnest(List<ItemRow> rows, Long[] ids, boolean legacySmallIntY) throws SQLException {
        int n = rows.size();
        Long[] rowIds = new Long[n]; Long[] times = new Long[n]; Integer[] users = new Integer[n]; Short[] wids = new Short[n];
        Integer[] xs = new Integer[n]; Integer[] ys = new Integer[n]; Integer[] zs = new Integer[n];
        Integer[] types = new Integer[n]; Integer[] amounts = new Integer[n];
        Short[] actions = new Short[n]; Short[] rolledBacks = new Short[n];
        for (int i = 0; i < n; i++) {
            ItemRow r = rows.get(i);
            rowIds[i] = r.rowId(); times[i] = r.time(); users[i] = r.userId(); wids[i] = r.worldId();
            xs[i] = r.x(); ys[i] = r.y(); zs[i] = r.z(); types[i] = r.type();
            amounts[i] = r.amount(); actions[i] = r.action(); rolledBacks[i] = r.rolledBack();
        }
        // Items have no data or blockdata column, so ids sits at position 9, ahead of amount.
        String yType = legacySmallIntY ? "smallint" : "int";
        String sql = "INSERT INTO " + prefix
                + "item (rowid, time, \"user\", wid, x, y, z, type, meta_id, amount, action, rolled_back) SELECT * FROM UNNEST(?::bigint[], ?::bigint[], ?::int[], ?::smallint[], ?::int[], ?::" + yType + "[], ?::int[], ?::int[], ?::bigint[], ?::int[], ?::smallint[], ?::smallint[])";
        List<Array> arrays = new ArrayList<>(12);
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            bindArray(ps, 1, "bigint", rowIds, arrays);
            bindArray(ps, 2, "bigint", times, arrays);
            bindArray(ps, 3, "int4", users, arrays);
            bindArray(ps, 4, "int2", wids, arrays);
            bindArray(ps, 5, "int4", xs, arrays);
            bindYArray(ps, 6, ys, legacySmallIntY, arrays);
            bindArray(ps, 7, "int4", zs, arrays);
            bindArray(ps, 8, "int4", types, arrays);
            bindArray(ps, 9, "bigint", ids, arrays);
            bindArray(ps, 10, "int4", amounts, arrays);
            bindArray(ps, 11, "int2", actions, arrays);
            bindArray(ps, 12, "int2", rolledBacks, arrays);
            ps.executeUpdate();
        } finally { freeArrays(arrays); }
    }

    private void bindArray(PreparedStatement ps, int index, String sqlType, Object[] values, List<Array> allocated) throws SQLException {
        // The array is created on this connection and recorded before setArray, so freeArrays
        // releases it even if binding throws.
        Array array = connection.createArrayOf(sqlType, values);
        allocated.add(array);
        ps.setArray(index, array);
    }

    private static void freeArrays(List<Array> arrays) {
        for (Array array : arrays) {
            if (array == null) { continue; }
            // Free failures are swallowed, so they cannot replace an exception already propagating
            // from the insert.
            try { array.free(); } catch (SQLException ignored) { }
        }
        arrays.clear();
    }

    // ---- COPY plumbing ----

    private boolean canUseBinaryCopy() {
        try {
            // COPY needs the shaded driver's connection class. Any error while checking counts as
            // unsupported and selects the UNNEST path.
            return connection.isWrapperFor(BaseConnection.class);
        } catch (SQLException exception) {
            return false;
        }
    }

    private void executeCopyIn(String copySql, byte[] payload) throws SQLException {
        try {
            BaseConnection pgConn = connection.unwrap(BaseConnection.class);
            // A new CopyManager is built per chunk on the unwrapped connection, so COPY runs in
            // the same transaction and savepoint as the batch's other statements.
            CopyManager copyManager = new CopyManager(pgConn);
            copyManager.copyIn(copySql, new ByteArrayInputStream(payload));
        } catch (IOException exception) {
            // The wrapping SQLException has no SQLSTATE, so bisection treats a stream failure as
            // fatal and rethrows it.
            throw new SQLException("PostgreSQL COPY BINARY stream failed", exception);
        }
    }

}
