/*
 * Drives ConsumerBatch over an in-memory queue with a writer that throws whenever record 5 is in
 * its batch. The lists record each batch size, every written or discarded id and every reported
 * error, so a test can trace the retry rules flush by flush.
 */
package net.coreprotect.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.coreprotect.database.DatabaseType;
import net.coreprotect.database.RelationalDatabaseLock;

import org.junit.jupiter.api.Test;

/** The retry rules of a consumer batch, driven by a writer that fails whenever one poisoned record is in its batch. */
class ConsumerBatchTest {

    private final InMemoryBatchQueue<ConsumerRecord> queue = new InMemoryBatchQueue<>();
    private final List<Integer> batchSizes = new ArrayList<>();
    private final List<Integer> written = new ArrayList<>();
    private final List<Integer> discarded = new ArrayList<>();
    private final List<Throwable> reported = new ArrayList<>();
    /**
     * Read by the batch through its last supplier, so setting it between runs changes the later
     * runs.
     */
    private boolean halted;

    /** Runs flushes over records 0..7 (record 5 poisoned) until the queue empties or 40 flushes pass. */
    private void run(Exception failure) {
        for (int id = 0; id < 8; id++) {
            queue.enqueue(new ConsumerRecord(id, new Object[] { 0, 0 }, new String[] { "alice", null }, null));
        }
        ConsumerBatch<ConsumerRecord> batch = new ConsumerBatch<>(queue, () -> DatabaseType.MYSQL, records -> {
            batchSizes.add(records.size());
            for (ConsumerRecord record : records) {
                if (record.id() == 5) {
                    // A preparation failure is rethrown naming the record and keeping the cause;
                    // other failures are thrown as given.
                    throw failure instanceof EventPreparationException ? new EventPreparationException(record, (Exception) failure.getCause()) : failure;
                }
            }
            records.forEach(record -> written.add(record.id()));
        }, (record, cause) -> discarded.add(record.id()), reported::add, null, null, () -> halted);
        List<ConsumerRecord> buffer = new ArrayList<>();
        // Capped at 40 flushes of up to 100 records each, so a batch that never drains still ends.
        for (int flush = 0; flush < 40 && queue.size() > 0; flush++) {
            batch.flush(buffer, 100);
        }
    }

    @Test
    void aPermanentWriteFailureHalvesTheBatchUntilTheRecordIsAloneThenDiscardsIt() {
        run(new SQLException("Duplicate entry", "23000", 1062));
        // Trace: 8 fails; 4 (0-3) writes; 4 (4-7) fails; 2 (4, 5) fails; 1 (4) writes; 3 (5-7)
        // fails; record 5 alone fails three times and is discarded; the last 2 (6, 7) write.
        assertEquals(List.of(8, 4, 4, 2, 1, 3, 1, 1, 1, 2), batchSizes);
        assertEquals(List.of(0, 1, 2, 3, 4, 6, 7), written);
        assertEquals(List.of(5), discarded);
        // The last report names the three permanent failures.
        assertTrue(reported.getLast().getMessage().contains("three permanent transaction failures"));
    }

    @Test
    void aRecordThatCannotBePreparedIsDiscardedAfterThreeWholeBatches() {
        run(new EventPreparationException(null, new IllegalArgumentException("bad record")));
        // The whole batch of 8 fails three times, then 5 is discarded and the other 7 write in one
        // batch.
        assertEquals(List.of(8, 8, 8, 7), batchSizes);
        assertEquals(List.of(0, 1, 2, 3, 4, 6, 7), written);
        assertEquals(List.of(5), discarded);
    }

    @Test
    void failuresNotOfTheRecordKeepTheWholeBatch() {
        // Connection loss, a lost lock and halted persistence: retried as a whole, never shrunk or discarded.
        run(new SQLException("Connection reset", "08006"));
        run(new RelationalDatabaseLock.DatabaseLockOwnershipException("lost"));
        // With halted set, even a duplicate-key failure keeps its batch whole.
        halted = true;
        run(new SQLException("Duplicate entry", "23000", 1062));
        assertTrue(batchSizes.stream().allMatch(size -> size >= 8), batchSizes.toString());
        assertEquals(List.of(), discarded);
        assertEquals(List.of(), written);
        // The queue persists across the three runs, each enqueuing 8 records and writing none: 3 ×
        // 8 = 24.
        assertEquals(24, queue.size());
    }
}
