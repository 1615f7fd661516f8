/*
 * Describes one consumer transaction as Process drives it. Process opens it with
 * Database.openWriteBatch and calls begin. The loggers then add rows, each tagged with the
 * record's position in the batch. Next comes commit, then rollback whenever commit did not return
 * true, and finally close through try-with-resources. commit reports the outcome as a boolean and
 * keeps the failure readable through getCommitFailure, which Process turns into the exception it
 * throws.
 */
package net.coreprotect.database;

import java.util.List;
import java.util.UUID;

/**
 * One consumer transaction: the loggers add rows to it between {@link #begin()} and
 * {@link #commit()}.
 */
public interface ConsumerWriteBatch extends AutoCloseable {

    /**
     * The id map tables that {@link #addReference} writes, with the column holding the name.
     */
    enum ReferenceKind {
        /**
         * Each constant pairs a table with the column holding the name; WORLD is the only table
         * without the _map suffix.
         */
        ART("art_map", "art"),
        ENTITY("entity_map", "entity"),
        MATERIAL("material_map", "material"),
        BLOCKDATA("blockdata_map", "data"),
        WORLD("world", "world");

        private final String table;
        private final String column;

        ReferenceKind(String table, String column) {
            this.table = table;
            this.column = column;
        }

        public String table() {
            return table;
        }

        public String column() {
            return column;
        }
    }

    void begin() throws Exception;

    /**
     * Returns false without throwing when the transaction was not committed; Process then reads
     * getCommitFailure to build its exception.
     */
    boolean commit() throws Exception;

    boolean wasCommitAttempted();

    boolean wasCommitDefinitelyRejected();

    /**
     * May be null; Process then throws a transient SQL exception, so the batch is retried.
     */
    Throwable getCommitFailure();

    Throwable getDeferredFlushFailure();

    /**
     * Process calls this only when commit did not return true, before close.
     */
    void rollback();

    void executeAtomically(String name, Database.SavepointOperation operation) throws Exception;

    int resolveUserId(String user, String uuid) throws Exception;

    void recordUsername(String user, String uuid, int retainHistory, int time) throws Exception;

    void updateDatabaseLock(int status, int time) throws Exception;

    void addReference(ReferenceKind kind, int batchCount, int id, String value) throws Exception;

    void addBlock(int batchCount, int time, int userId, int worldId, int x, int y, int z, int type, int data,
            byte[] meta, byte[] blockData, int action, int rolledBack) throws Exception;

    long addBlockReturningId(int time, int userId, int worldId, int x, int y, int z, int type, int data,
            byte[] meta, byte[] blockData, int action, int rolledBack) throws Exception;

    /**
     * A block row id comes either from addBlockReturningId or, when this returns true, from
     * allocateBlockRowId and then addBlockWithAllocatedId.
     */
    boolean supportsPreallocatedBlockId();

    long allocateBlockRowId() throws Exception;

    void addBlockWithAllocatedId(long rowId, int time, int userId, int worldId, int x, int y, int z, int type, int data,
            byte[] meta, byte[] blockData, int action, int rolledBack) throws Exception;

    int addSkull(int time, String owner, String skin) throws Exception;

    void addContainer(int batchCount, int time, int userId, int worldId, int x, int y, int z, int type, int data,
            int amount, byte[] metadata, int action, int rolledBack) throws Exception;

    void addEntityContainer(int batchCount, int time, int userId, int entitySpawnRowId, int worldId, int x, int y,
            int z, int type, int data, int amount, byte[] metadata, int action, int rolledBack) throws Exception;

    void addItem(int batchCount, int time, int userId, int worldId, int x, int y, int z, int type, byte[] data,
            int amount, int action, int rolledBack) throws Exception;

    void addChat(int batchCount, long time, int userId, int worldId, int x, int y, int z, String message) throws Exception;

    void addCommand(int batchCount, long time, int userId, int worldId, int x, int y, int z, String message) throws Exception;

    void addSession(int batchCount, int time, int userId, int worldId, int x, int y, int z, int action) throws Exception;

    void addSign(int batchCount, int time, int userId, int worldId, int x, int y, int z, int action, int color,
            int colorSecondary, int data, int waxed, int face, String[] lines) throws Exception;

    int addEntity(int time, byte[] data) throws Exception;

    /**
     * blockRowId and killRowId are boxed, so they may be null, unlike every other parameter here.
     */
    int addEntitySpawn(int time, Long blockRowId, Integer killRowId, UUID uuid, int originWorldId, int currentWorldId,
            double originX, double originY, double originZ, double currentX, double currentY, double currentZ,
            float yaw, float pitch, byte[] data, int removed) throws Exception;

    void linkEntitySpawnBlock(int trackingRowId, long blockRowId) throws Exception;

    void linkEntitySpawnKill(UUID uuid, int killRowId) throws Exception;

    boolean checkpointEntitySpawn(int trackingRowId, int worldId, double x, double y, double z, float yaw,
            float pitch) throws Exception;

    void addEntityInteraction(int time, int userId, int entitySpawnRowId, int worldId, int x, int y, int z, int type,
            int action, byte[] metadata, int rolledBack) throws Exception;

    void updateRolledBack(int target, int rolledBack, List<Long> rowIds) throws Exception;

    /**
     * Each row is a {rowId, eventTime} pair as processRollbackUpdates builds it; updateRolledBack
     * takes bare ids instead.
     */
    void updateRolledBackRows(int target, int rolledBack, List<Object[]> rows) throws Exception;

    /**
     * The returned object declares no members, so callers get nothing readable from it.
     */
    ConsumerEntitySpawnUpdates entitySpawnUpdates() throws Exception;

    /**
     * Called by try-with-resources in Process after commit or rollback, including when the body
     * throws.
     */
    @Override
    void close() throws Exception;
}
