/*
 * Takes each buffer of records the consumer thread hands over and writes it as one transaction.
 * processConsumer opens a write batch from Database and begins it. Each record goes through
 * dispatch, whose process or logger adds rows to the batch; then the batch commits. LogRows is
 * told whether the batch committed or was discarded, so its per-record state follows the outcome.
 * processRollbackUpdates writes rolled_back flags with the same begin, commit and rollback shape.
 * Both methods throw when the commit does not go through, so the caller can put the records back
 * and retry.
 */
package net.coreprotect.consumer.process;

import java.sql.SQLTransientException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.coreprotect.consumer.Consumer;
import net.coreprotect.consumer.ConsumerRecord;
import net.coreprotect.consumer.EventPreparationException;
import net.coreprotect.consumer.QueuePayload;
import net.coreprotect.consumer.RollbackUpdateEntry;
import net.coreprotect.database.ConsumerWriteBatch;
import net.coreprotect.database.Database;
import net.coreprotect.database.logger.CommandLogger;
import net.coreprotect.database.logger.ContainerLogger;
import net.coreprotect.database.logger.EntitySpawnLogger;
import net.coreprotect.database.logger.ItemLogger;
import net.coreprotect.database.logger.LogRows;
import net.coreprotect.database.logger.PlayerInteractLogger;
import net.coreprotect.database.logger.SessionLogger;
import net.coreprotect.database.logger.SignTextLogger;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;

/**
 * Writes one drained batch of records in one database transaction, dispatching each record by
 * its action code ({@code data[1]}) to its process or logger.
 */
public final class Process {

    /**
     * Queue stores these codes in data[1], and dispatch switches on record.action(). A code with
     * no case here reaches the default branch, whose exception fails the whole batch.
     */
    public static final int BLOCK_BREAK = 0;
    public static final int BLOCK_PLACE = 1;
    public static final int CONTAINER_BREAK = 2;
    public static final int CONTAINER_TRANSACTION = 3;
    public static final int ITEM_TRANSACTION = 4;
    public static final int PLAYER_INTERACTION = 5;
    public static final int PLAYER_COMMAND = 6;
    public static final int PLAYER_SESSION = 8;
    public static final int SIGN_TEXT = 9;
    public static final int ENTITY_KILL = 10;
    public static final int ENTITY_SPAWN_CHECKPOINT = 11;
    public static final int ENTITY_SPAWN = 12;

    /** Epoch seconds of the last database lock renewal. */
    public static volatile int lastLockUpdate = 0;
    /**
     * Set before the transaction opens and reset to 0 in an outer finally, so it is nonzero only
     * while processConsumer runs, even when that call throws.
     */
    private static volatile int currentConsumerSize = 0;

    private Process() {
        throw new IllegalStateException("Utility class");
    }

    /** Records in the batch being written now (0 when none). */
    public static int getCurrentConsumerSize() {
        return currentConsumerSize;
    }

    /**
     * Writes {@code records} of consumer buffer {@code processId}; on success their queued objects
     * leave {@link Consumer#consumerObjects}. A record that cannot be prepared fails the batch with
     * an {@link EventPreparationException} naming it.
     */
    public static void processConsumer(int processId, List<ConsumerRecord> records) throws Exception {
        currentConsumerSize = records.size();
        try (ConsumerWriteBatch batch = Database.openWriteBatch()) {
            batch.begin();
            boolean committed = false;
            try {
                // Position of the record within this batch, starting at 0, handed to every process
                // and logger.
                int batchCount = 0;
                for (ConsumerRecord record : records) {
                    try {
                        dispatch(batch, batchCount++, processId, record);
                    }
                    catch (RuntimeException e) {
                        // Only runtime failures are wrapped with the record that caused them;
                        // checked exceptions from dispatch, such as SQL errors, pass through
                        // unchanged.
                        throw new EventPreparationException(record, e);
                    }
                }
                committed = batch.commit();
                // A false return without an exception still counts as failure, so the records are
                // not treated as written.
                if (!committed) {
                    throw notCommitted(batch);
                }
            }
            finally {
                // Runs after success and after any exception. A batch that was not committed is
                // reported to LogRows as discarded and then rolled back.
                if (committed) {
                    LogRows.committed();
                }
                else {
                    LogRows.discarded();
                    batch.rollback();
                }
            }
        }
        finally {
            currentConsumerSize = 0;
        }
        // Reached only after a successful commit. On failure the objects stay in the map, so a
        // retry of the same records finds them again in dispatch.
        Map<Integer, Object> objects = Consumer.consumerObjects.get(processId);
        for (ConsumerRecord record : records) {
            objects.remove(record.id());
        }
    }

    /**
     * Applies rolled_back flag updates in one transaction.
     */
    public static void processRollbackUpdates(List<RollbackUpdateEntry> entries) throws Exception {
        try (ConsumerWriteBatch batch = Database.openWriteBatch()) {
            batch.begin();
            boolean committed = false;
            try {
                for (RollbackUpdateEntry entry : entries) {
                    List<Object[]> rows = new ArrayList<>(entry.rowIds().size());
                    // Each entry holds row ids that share one event time, as Queue groups them, so
                    // each row becomes a {rowId, eventTime} pair.
                    for (Long rowId : entry.rowIds()) {
                        rows.add(new Object[] { rowId, entry.eventTime() });
                    }
                    batch.updateRolledBackRows(entry.table(), entry.rolledBack(), rows);
                }
                committed = batch.commit();
                if (!committed) {
                    throw notCommitted(batch);
                }
            }
            finally {
                // Unlike processConsumer, this path makes no LogRows calls.
                if (!committed) {
                    batch.rollback();
                }
            }
        }
    }

    private static Exception notCommitted(ConsumerWriteBatch batch) {
        // A cause that is an Exception is rethrown as it is; a null cause or a non-Exception
        // Throwable becomes the cause of a transient SQL exception.
        Throwable failure = batch.getCommitFailure();
        // Without a known cause the batch is kept and retried, never discarded.
        return failure instanceof Exception exception ? exception
                : new SQLTransientException("HyperProtect write batch was not committed", failure);
    }

    private static void dispatch(ConsumerWriteBatch batch, int batchCount, int processId, ConsumerRecord record) throws Exception {
        Object[] data = record.data();
        String user = record.actor();
        int id = record.id();
        // Looked up by buffer and record id; the value is null when Queue queued the record
        // without an object.
        Object object = Consumer.consumerObjects.get(processId).get(id);
        Object primary = QueuePayload.primary(object);
        String[] users = record.user();
        String uuid = users == null || users.length < 2 ? null : users[1];
        // data[0] must be an Integer; every Queue method stores an int there, and
        // queuePlayerCommand narrows its long time to int.
        LogRows.setRecord((Integer) data[0], uuid);
        switch (record.action()) {
            case BLOCK_BREAK -> BlockBreakProcess.process(batch, batch, batchCount, processId, id, (Material) data[2], (Integer) data[3],
                    (Material) data[4], (Integer) data[5], user, primary, (String) data[6]);
            case BLOCK_PLACE -> BlockPlaceProcess.process(batch, batch, batchCount, (Material) data[2], (Integer) data[3],
                    (Material) data[4], (Integer) data[5], (Integer) data[6], user, primary, (String) data[7], (String) data[8],
                    QueuePayload.detail(object) instanceof String art ? art : null);
            case CONTAINER_BREAK -> ContainerBreakProcess.process(batch, batchCount, processId, id, (Material) data[2], user, primary);
            case CONTAINER_TRANSACTION -> {
                // The detail is the {before, after} array of item snapshots built by
                // queueSpecifiedContainerTransaction.
                Object[] contents = QueuePayload.detail(object);
                ContainerLogger.log(batch, batchCount, user, (Location) primary, (Material) data[2], (ItemStack[]) contents[0],
                        (ItemStack[]) contents[1]);
            }
            case ITEM_TRANSACTION -> ItemLogger.log(batch, batchCount, user, (Location) primary, QueuePayload.detail(object), (Integer) data[2]);
            case PLAYER_INTERACTION -> PlayerInteractLogger.log(batch, batchCount, user, (Location) primary, (Material) data[2],
                    (String) data[3]);
            case PLAYER_COMMAND -> CommandLogger.log(batch, batchCount, (Integer) data[0], user, (Location) primary, (String) data[2]);
            case PLAYER_SESSION -> SessionLogger.log(batch, batchCount, user, uuid, (Location) primary, (Integer) data[2]);
            case SIGN_TEXT -> {
                // The lines are copied one by one because a direct cast to String[] throws when
                // the array's runtime type is Object[].
                Object[] lines = (Object[]) data[8];
                String[] text = new String[lines.length];
                for (int i = 0; i < lines.length; i++) {
                    text[i] = (String) lines[i];
                }
                SignTextLogger.log(batch, batchCount, user, (Location) primary, (Integer) data[2], (Integer) data[3], (Integer) data[4],
                        (Integer) data[5], (Integer) data[6], (Integer) data[7], text);
            }
            case ENTITY_KILL -> EntityKillProcess.process(batch, batch, batch, batchCount, processId, id, primary, user);
            case ENTITY_SPAWN_CHECKPOINT -> EntitySpawnLogger.checkpoint(batch, batchCount, (Integer) data[2], (Location) primary);
            // The type and UUID are rebuilt from the strings queueEntitySpawn stored; a malformed
            // value throws here and is reported as an EventPreparationException for this record.
            case ENTITY_SPAWN -> EntitySpawnLogger.log(batch, batchCount, user, (Location) primary, EntityType.valueOf((String) data[2]),
                    UUID.fromString((String) data[3]));
            default -> throw new IllegalArgumentException("Unknown consumer action: " + record.action());
        }
    }
}
