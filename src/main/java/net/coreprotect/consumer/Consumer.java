package net.coreprotect.consumer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.coreprotect.config.ConfigHandler;
import net.coreprotect.config.MemoryConfig;
import net.coreprotect.consumer.process.Process;
import net.coreprotect.database.Database;
import net.coreprotect.database.logger.LogRows;
import net.coreprotect.utility.ErrorReporter;

/**
 * The consumer thread: moves records from the ingest queue into one of two buffers (the other
 * becomes current) and writes that buffer through {@link Process} in batches, retrying failed
 * batches by the rules of {@link ConsumerBatch}. It also writes queued rolled_back updates.
 * Writing waits while paused by command, while a database reload holds it, while no database is
 * open, or while persistence is halted; records keep queueing meanwhile.
 */
public final class Consumer {

    private static final int BATCH_SIZE = 1000;
    private static final int DRAIN_SIZE = 10_000;
    private static final long RETRY_DELAY_MILLIS = 1000L;

    /** Buffer that the thread fills next from the ingest queue (0 or 1). */
    public static volatile int currentConsumer = 0;
    /** Queued object of each buffered record, by buffer then record id. */
    public static final Map<Integer, Map<Integer, Object>> consumerObjects = new ConcurrentHashMap<>();

    private static final List<InMemoryBatchQueue<ConsumerRecord>> BUFFERS = List.of(new InMemoryBatchQueue<>(), new InMemoryBatchQueue<>());
    private static final InMemoryRollbackUpdateQueue ROLLBACK_UPDATES = new InMemoryRollbackUpdateQueue();
    private static final Object PROCESS_LOCK = new Object();

    private static volatile BoundedDiskSpillQueue ingestQueue;
    private static volatile Thread thread;
    private static volatile boolean stopRequested;
    private static volatile long shutdownDeadline;
    private static volatile boolean shutdownDrainStopped;
    private static volatile boolean persistenceHalted;
    private static volatile boolean databaseReloadRunning;
    private static volatile boolean databaseReloadPaused;

    static {
        consumerObjects.put(0, new ConcurrentHashMap<>());
        consumerObjects.put(1, new ConcurrentHashMap<>());
    }

    private Consumer() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Starts the consumer thread; the ingest queue is built on first start from
     * {@link MemoryConfig#active()} with its disk spill under {@code spillDirectory}, and keeps its
     * records across a restart. A running consumer only takes the current spill budget.
     */
    public static synchronized void startConsumer(Path spillDirectory) {
        MemoryConfig memory = MemoryConfig.active();
        if (ingestQueue == null) {
            ingestQueue = new BoundedDiskSpillQueue(memory.queueCapacity(), spillDirectory, memory.diskSpillBytes());
        }
        else {
            ingestQueue.setMaxSpillBytes(memory.diskSpillBytes());
        }
        if (isRunning()) {
            return;
        }
        LogRows.forgetStored();
        stopRequested = false;
        shutdownDrainStopped = false;
        shutdownDeadline = 0L;
        Thread consumer = new Thread(Consumer::run, "HyperProtect-Consumer");
        consumer.setDaemon(true);
        thread = consumer;
        consumer.start();
    }

    /**
     * Stops the thread after it has written what is queued, giving up after {@code budgetMillis}.
     * Returns true when everything queued was written.
     */
    public static boolean stopConsumer(long budgetMillis) {
        Thread consumer = thread;
        if (consumer == null) {
            return isDrained();
        }
        shutdownDeadline = System.currentTimeMillis() + Math.max(1L, budgetMillis);
        stopRequested = true;
        try {
            consumer.join(Math.max(1L, budgetMillis) + 1000L);
            if (consumer.isAlive()) {
                shutdownDrainStopped = true;
                consumer.interrupt();
                consumer.join(5000L);
            }
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        thread = null;
        boolean drained = isDrained();
        if (!drained) {
            ROLLBACK_UPDATES.failPendingPublications(null);
        }
        return drained;
    }

    public static boolean isRunning() {
        Thread consumer = thread;
        return consumer != null && consumer.isAlive();
    }

    public static BoundedDiskSpillQueue getIngestQueue() {
        return ingestQueue;
    }

    public static RollbackUpdateQueue getRollbackUpdateQueue() {
        return ROLLBACK_UPDATES;
    }

    /** Records waiting in buffer {@code id} (0 or 1). */
    public static int getConsumerSize(int id) {
        return id == 0 || id == 1 ? BUFFERS.get(id).size() : 0;
    }

    /**
     * Pauses or resumes writing by command; refused (false) while a database reload holds the
     * consumer.
     */
    public static boolean trySetManualPause(boolean pause) {
        if (databaseReloadRunning) {
            return false;
        }
        ConfigHandler.pauseConsumer = pause;
        return true;
    }

    public static boolean isPersistenceHalted() {
        return persistenceHalted;
    }

    /**
     * Halts writing (e.g. when the database lock is lost) or lets it go on. Queued rollback
     * updates are told that their markers are not confirmed.
     */
    public static void setPersistenceHalted(boolean halted) {
        persistenceHalted = halted;
        if (halted) {
            ROLLBACK_UPDATES.reportPendingPersistence(new IllegalStateException("HyperProtect persistence is halted"));
        }
    }

    /** True once shutdown gave up draining. */
    public static boolean isShutdownDrainStopped() {
        return shutdownDrainStopped;
    }

    public static boolean isDatabaseReloadRunning() {
        return databaseReloadRunning;
    }

    public static boolean isDatabaseReloadPaused() {
        return databaseReloadPaused;
    }

    /**
     * Holds the consumer for a database reload: returns once no batch is being written. Writing
     * waits until {@link #endDatabaseReload()}.
     */
    public static void beginDatabaseReload() {
        databaseReloadRunning = true;
        databaseReloadPaused = true;
        synchronized (PROCESS_LOCK) {
            // The batch in progress, if any, has finished once the lock is free.
        }
    }

    public static void endDatabaseReload() {
        LogRows.forgetStored();
        databaseReloadPaused = false;
        databaseReloadRunning = false;
    }

    private static boolean isDrained() {
        BoundedDiskSpillQueue ingest = ingestQueue;
        return (ingest == null || ingest.isEmpty()) && BUFFERS.get(0).size() == 0 && BUFFERS.get(1).size() == 0
                && !ROLLBACK_UPDATES.hasOutstandingUpdates();
    }

    private static boolean isHeld(boolean stopping) {
        // A manual pause holds writing until shutdown, which still writes what is queued; without an
        // open database (refused lock, failed connection) records wait for a reload.
        return persistenceHalted || databaseReloadPaused || !Database.isOpen() || (ConfigHandler.pauseConsumer && !stopping);
    }

    private static void run() {
        List<ConsumerBatch<ConsumerRecord>> batches = new ArrayList<>(2);
        for (int id = 0; id < 2; id++) {
            int processId = id;
            batches.add(new ConsumerBatch<>(BUFFERS.get(id), () -> ConfigHandler.databaseType,
                    records -> Process.processConsumer(processId, records),
                    (record, failure) -> consumerObjects.get(processId).remove(record.id()), null, null, null,
                    Consumer::isPersistenceHalted));
        }
        ConsumerBatch<RollbackUpdateEntry> rollbackBatch = new ConsumerBatch<>(ROLLBACK_UPDATES, () -> ConfigHandler.databaseType,
                entries -> {
                    Process.processRollbackUpdates(entries);
                    ROLLBACK_UPDATES.complete(entries);
                }, ROLLBACK_UPDATES::reject, null, null, null, Consumer::isPersistenceHalted);
        List<ConsumerRecord> buffer = new ArrayList<>(BATCH_SIZE);
        List<RollbackUpdateEntry> rollbackBuffer = new ArrayList<>();

        try {
            while (!shutdownDrainStopped) {
                boolean stopping = stopRequested;
                long deadline = stopping ? shutdownDeadline : 0L;
                if (stopping && (isDrained() || isHeld(true) || System.currentTimeMillis() >= deadline)) {
                    break;
                }
                if (isHeld(stopping)) {
                    Thread.sleep(100L);
                    continue;
                }

                boolean failed = false;
                boolean idle = false;
                try {
                    synchronized (PROCESS_LOCK) {
                        if (isHeld(stopping)) {
                            continue;
                        }
                        failed = rollbackBatch.flush(rollbackBuffer, BATCH_SIZE, deadline, Consumer::isShutdownDrainStopped) < 0;
                        // A buffer left unfinished by a failed batch is written before new records.
                        int fill = currentConsumer;
                        int other = fill ^ 1;
                        if (!failed && BUFFERS.get(other).size() > 0) {
                            failed = flushBuffer(batches.get(other), buffer, other, deadline);
                        }
                        else if (!failed) {
                            ingestQueue.drainTo(record -> {
                                if (record.object() != null) {
                                    consumerObjects.get(fill).put(record.id(), record.object());
                                }
                                BUFFERS.get(fill).enqueue(record);
                            }, DRAIN_SIZE);
                            if (BUFFERS.get(fill).size() > 0) {
                                currentConsumer = other;
                                failed = flushBuffer(batches.get(fill), buffer, fill, deadline);
                            }
                            else {
                                idle = !stopping;
                            }
                        }
                    }
                }
                catch (RuntimeException e) {
                    ErrorReporter.report(e);
                    failed = true;
                }
                if (failed || idle) {
                    Thread.sleep(failed && !stopping ? RETRY_DELAY_MILLIS : failed ? 100L : 50L);
                }
            }
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Writes a buffer until it is empty; true when a batch failed and was put back.
     */
    private static boolean flushBuffer(ConsumerBatch<ConsumerRecord> batch, List<ConsumerRecord> buffer, int processId, long deadline) {
        while (BUFFERS.get(processId).size() > 0) {
            if (batch.flush(buffer, BATCH_SIZE, deadline, Consumer::isShutdownDrainStopped) < 0) {
                return true;
            }
        }
        return false;
    }
}
