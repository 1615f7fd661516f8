/*
 * Runs lookup, status and rollback work on two separate bounded thread pools that are created
 * lazily and can be torn down and rebuilt. Callers submit a Runnable, and the matching getOrCreate
 * method returns a live pool or builds one under a shared lock. When a pool's workers and queue
 * are all full, the task is refused, a per-lane counter is incremented, and the sender overload
 * tells the sender. The shutdown and testing methods replace or clear both pools under the same
 * lock.
 */
package net.coreprotect.command;

import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.coreprotect.language.Phrase;
import net.coreprotect.utility.Chat;
import net.coreprotect.utility.Color;

import org.bukkit.command.CommandSender;

/**
 * Execution path for non-rollback status tasks.
 *
 * <p>
 * Lookup and status tasks enter through {@link #submitLookup(CommandSender, Runnable)}.
 * Rollback execution is kept in a separate bounded lane so a pile of lookup
 * requests cannot consume the same workers required to apply world changes, and
 * vice versa. Tasks that do not fit in a full queue are rejected and counted.
 */
public final class CommandExecutorPool {
    /**
     * Each lane holds running plus queued tasks, so with 8 processors the lookup lane takes 8
     * running and 64 queued, 72 in all, before it rejects.
     */
    private static final int DEFAULT_LOOKUP_QUEUE_CAPACITY = 64;
    private static final int DEFAULT_ROLLBACK_QUEUE_CAPACITY = 16;
    /**
     * Guards creation, replacement and shutdown of both executors, so two threads never build
     * competing pools.
     */
    private static final Object LIFECYCLE_LOCK = new Object();

    /**
     * Volatile lets the fast path in getOrCreate read a fully built executor without taking the
     * lock.
     */
    private static volatile ThreadPoolExecutor lookupExecutor;
    private static volatile ThreadPoolExecutor rollbackExecutor;
    private static final AtomicLong REJECTED_LOOKUP_TASKS = new AtomicLong();
    private static final AtomicLong REJECTED_ROLLBACK_TASKS = new AtomicLong();

    private CommandExecutorPool() {
    }

    public static boolean submitLookup(Runnable task) {
        Objects.requireNonNull(task, "task");
        try {
            getOrCreateLookupExecutor().execute(task);
            return true;
        }
        catch (RejectedExecutionException rejected) {
            REJECTED_LOOKUP_TASKS.incrementAndGet();
            return false;
        }
    }

    /**
     * Returns false after notifying a non-null sender, so callers need not send their own busy
     * message.
     */
    public static boolean submitLookup(CommandSender sender, Runnable task) {
        if (submitLookup(task)) {
            return true;
        }

        if (sender != null) {
            Chat.sendMessage(sender, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.POOL_BUSY));
        }
        return false;
    }

    /**
     * Status tasks share the lookup lane, its queue and its rejection counter.
     */
    public static boolean submitStatus(CommandSender sender, Runnable task) {
        return submitLookup(sender, task);
    }

    public static boolean submitRollback(Runnable task) {
        Objects.requireNonNull(task, "task");
        try {
            getOrCreateRollbackExecutor().execute(task);
            return true;
        }
        catch (RejectedExecutionException rejected) {
            REJECTED_ROLLBACK_TASKS.incrementAndGet();
            return false;
        }
    }

    public static boolean submitRollback(CommandSender sender, Runnable task) {
        if (submitRollback(task)) {
            return true;
        }

        if (sender != null) {
            Chat.sendMessage(sender, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.POOL_BUSY));
        }
        return false;
    }

    /**
     * shutdownNow interrupts running tasks and drops queued ones, and a later submit builds a
     * fresh pool.
     */
    public static void shutdown() {
        synchronized (LIFECYCLE_LOCK) {
            shutdownExecutor(lookupExecutor);
            lookupExecutor = null;
            shutdownExecutor(rollbackExecutor);
            rollbackExecutor = null;
        }
    }

    public static long rejectedLookupTasks() {
        return REJECTED_LOOKUP_TASKS.get();
    }

    public static long rejectedRollbackTasks() {
        return REJECTED_ROLLBACK_TASKS.get();
    }

    public static int activeLookupTasks() {
        // Reads the volatile field once so a concurrent shutdown cannot null it between the check
        // and the call.
        ThreadPoolExecutor executor = lookupExecutor;
        return executor == null ? 0 : executor.getActiveCount();
    }

    public static int queuedLookupTasks() {
        ThreadPoolExecutor executor = lookupExecutor;
        return executor == null ? 0 : executor.getQueue().size();
    }

    public static void configureLookupPoolForTesting(int corePoolSize, int maxPoolSize, int queueCapacity) {
        synchronized (LIFECYCLE_LOCK) {
            shutdownExecutor(lookupExecutor);
            // Clamps give valid pool arguments, so (0, 0, 0) becomes core 1, max 1, queue 1.
            int core = Math.max(1, corePoolSize);
            int max = Math.max(core, maxPoolSize);
            int queue = Math.max(1, queueCapacity);
            lookupExecutor = createExecutor("HyperProtect-Query", core, max, queue);
            REJECTED_LOOKUP_TASKS.set(0);
        }
    }

    /**
     * Counters are cleared after shutdown so that rejections during teardown do not carry over.
     */
    public static void resetForTesting() {
        shutdown();
        REJECTED_LOOKUP_TASKS.set(0);
        REJECTED_ROLLBACK_TASKS.set(0);
    }

    private static ThreadPoolExecutor getOrCreateLookupExecutor() {
        ThreadPoolExecutor executor = lookupExecutor;
        // Double-checked: a pool that is already shut down is treated like a missing one and
        // replaced under the lock.
        if (executor != null && !executor.isShutdown()) {
            return executor;
        }

        synchronized (LIFECYCLE_LOCK) {
            if (lookupExecutor == null || lookupExecutor.isShutdown()) {
                int processors = Math.max(1, Runtime.getRuntime().availableProcessors());
                // For example, 8 processors give core 4 and max 8, and 1 processor gives core 2
                // and max 4.
                int coreSize = Math.max(2, Math.min(4, processors / 2));
                int maxSize = Math.max(4, Math.min(8, processors));
                lookupExecutor = createExecutor("HyperProtect-Query", coreSize, maxSize, DEFAULT_LOOKUP_QUEUE_CAPACITY);
            }
            return lookupExecutor;
        }
    }

    private static ThreadPoolExecutor getOrCreateRollbackExecutor() {
        ThreadPoolExecutor executor = rollbackExecutor;
        if (executor != null && !executor.isShutdown()) {
            return executor;
        }

        synchronized (LIFECYCLE_LOCK) {
            if (rollbackExecutor == null || rollbackExecutor.isShutdown()) {
                // Rollbacks run on one core thread, with a second added only after 16 tasks are
                // already queued.
                rollbackExecutor = createExecutor("HyperProtect-Rollback", 1, 2, DEFAULT_ROLLBACK_QUEUE_CAPACITY);
            }
            return rollbackExecutor;
        }
    }

    /**
     * ThreadPoolExecutor fills core threads first, then the queue, then extra threads up to
     * maxSize, and rejects beyond that.
     */
    private static ThreadPoolExecutor createExecutor(String threadPrefix, int coreSize, int maxSize, int queueCapacity) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
            coreSize,
            maxSize,
            60L,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(queueCapacity),
            namedDaemonFactory(threadPrefix),
            new ThreadPoolExecutor.AbortPolicy()
        );
        // Lets even core threads exit after 60 idle seconds, so an unused pool holds no threads.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    private static ThreadFactory namedDaemonFactory(String prefix) {
        // Each factory has its own counter, so a rebuilt pool numbers its threads from 1 again.
        AtomicInteger counter = new AtomicInteger(1);
        return runnable -> {
            Thread thread = new Thread(runnable, prefix + "-" + counter.getAndIncrement());
            // Daemon threads do not keep the JVM alive at exit.
            thread.setDaemon(true);
            return thread;
        };
    }

    private static void shutdownExecutor(ThreadPoolExecutor executor) {
        if (executor == null) {
            return;
        }
        executor.shutdownNow();
        try {
            // Waits at most two seconds, and a task that ignores interrupts may keep running after
            // this returns.
            executor.awaitTermination(2L, TimeUnit.SECONDS);
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
