package net.coreprotect.database.rollback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import net.coreprotect.CoreProtect;
import net.coreprotect.paper.PaperAdapter;
import net.coreprotect.services.CoreProtectRuntime;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Watches a rollback or restore over a set of worlds while it runs.
 *
 * <p>At construction the plugin, server, runtime and world state are captured. A watchdog
 * checks them at a fixed interval and completes the batch exceptionally when the operation
 * is cancelled, the plugin is disabled, the server starts stopping, runtime shutdown begins,
 * or a tracked world is no longer known to the server.</p>
 */
public final class WorldBatch<T> {

    /**
     * The first watchdog check runs one interval after construction.
     */
    public static final long WATCHDOG_INTERVAL_MILLIS = 250L;

    /**
     * One thread serves all batches, so liveness checks from different batches run one after
     * another.
     */
    private static final ScheduledExecutorService WATCHDOG_SCHEDULER =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "hyperprotect-rollback-watchdog"); // why: a daemon thread keeps the watchdog from blocking JVM exit
                thread.setDaemon(true);
                return thread;
            });

    private final CompletableFuture<T> completion;
    private final RollbackDiagnostics diagnostics;
    private final BooleanSupplier externalCancelled;
    private final Plugin plugin;
    private final boolean pluginEnabledAtStart;
    private final Server server;
    private final boolean stoppingAtStart;
    private final CoreProtectRuntime runtime;
    private final boolean runtimeActiveAtStart;
    private final List<TrackedWorld> trackedWorlds;
    private final AtomicBoolean aborted = new AtomicBoolean();
    private final ScheduledFuture<?> watchdog;

    public WorldBatch(CompletableFuture<T> completion, Collection<World> worlds,
            RollbackDiagnostics diagnostics, BooleanSupplier externalCancelled) {
        this.completion = completion;
        this.diagnostics = diagnostics;
        this.externalCancelled = externalCancelled;
        this.plugin = CoreProtect.getInstance();
        this.pluginEnabledAtStart = safeIsPluginEnabled(plugin);
        this.server = safeServer();
        this.stoppingAtStart = safeIsServerStopping(server);
        this.runtime = CoreProtectRuntime.hasBoundActiveRuntime()
                ? CoreProtectRuntime.active()
                : null;
        // A runtime that is already shutting down or closed to admission at the start never
        // triggers an abort.
        this.runtimeActiveAtStart = runtime != null && !runtime.isShuttingDown() && !runtime.isAdmissionClosed();
        this.trackedWorlds = captureTrackedWorlds(server, worlds);
        this.watchdog = WATCHDOG_SCHEDULER.scheduleWithFixedDelay(this::checkLiveness,
                WATCHDOG_INTERVAL_MILLIS, WATCHDOG_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
        // The watchdog stops on any completion, including normal completion by the caller.
        completion.whenComplete((value, error) -> watchdog.cancel(false));
    }

    /** True while the batch is neither aborted nor complete, after a fresh liveness check. */
    public boolean canRun() {
        // The check runs on the caller's thread, so a stop is noticed without waiting up to one
        // watchdog interval.
        if (aborted.get() || completion.isDone()) {
            return false;
        }
        checkLiveness();
        return !aborted.get() && !completion.isDone();
    }

    public boolean isAborted() {
        return aborted.get();
    }

    public boolean isWatchdogDone() {
        return watchdog.isDone();
    }

    /**
     * Waits for completion, checking liveness every watchdog interval.
     *
     * <p>With a positive stallTimeoutMillis a TimeoutException is thrown once that much time
     * has passed without a change in the value of the progress supplier; without a supplier
     * the time counts from the start of the wait. A non-positive stallTimeoutMillis waits
     * until the batch completes or is aborted.</p>
     */
    public T await(long stallTimeoutMillis, IntSupplier progressSupplier)
            throws InterruptedException, ExecutionException, TimeoutException {
        int lastProgress = progressSupplier != null ? progressSupplier.getAsInt() : 0;
        long lastProgressTimeNanos = System.nanoTime();
        long stallTimeoutNanos = stallTimeoutMillis > 0L ? TimeUnit.MILLISECONDS.toNanos(stallTimeoutMillis) : 0L;
        while (true) {
            try {
                // Each wait lasts at most one interval, so liveness is also checked here. For
                // example, a 1000 ms stall timeout with a stuck counter throws after about four
                // 250 ms waits.
                return completion.get(WATCHDOG_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
            } catch (TimeoutException timeout) {
                checkLiveness();
                if (completion.isDone()) {
                    // why: the liveness check may just have aborted the batch
                    return completion.get();
                }
                if (progressSupplier != null) {
                    int currentProgress = progressSupplier.getAsInt();
                    // Any change in value, up or down, counts as progress and restarts the stall
                    // timer.
                    if (currentProgress != lastProgress) {
                        lastProgress = currentProgress;
                        lastProgressTimeNanos = System.nanoTime();
                        continue;
                    }
                    if (stallTimeoutNanos > 0L
                            && System.nanoTime() - lastProgressTimeNanos >= stallTimeoutNanos) {
                        throw timeout;
                    }
                    continue;
                }
                // Without a supplier, the stall time counts from the start of the wait.
                if (stallTimeoutNanos > 0L
                        && System.nanoTime() - lastProgressTimeNanos >= stallTimeoutNanos) {
                    throw timeout;
                }
            }
        }
    }

    void checkLiveness() {
        if (aborted.get() || completion.isDone()) {
            // Passing false lets a check that is already running finish. Afterwards the scheduler
            // stops running checks for this batch.
            watchdog.cancel(false);
            return;
        }
        if (externalCancelled != null && externalCancelled.getAsBoolean()) {
            // A cancellation is not reported to diagnostics; every other abort is.
            abort("Rollback or restore cancelled", null, new CancellationException("Rollback cancelled"), false);
            return;
        }
        // why: each state is only checked when it was active at the start of the batch
        if (pluginEnabledAtStart && !safeIsPluginEnabled(plugin)) {
            String message = "Plugin disabled before rollback completed";
            abort(message, null, new IllegalStateException(message), true);
            return;
        }
        if (!stoppingAtStart && safeIsServerStopping(server)) {
            String message = "Server stopped before rollback completed";
            abort(message, null, new IllegalStateException(message), true);
            return;
        }
        if (runtimeActiveAtStart
                && (runtime.isShuttingDown() || runtime.isAdmissionClosed())) {
            String message = "Plugin shutdown started before rollback completed";
            abort(message, null, new IllegalStateException(message), true);
            return;
        }
        if (server == null) {
            // why: tracked worlds can only be looked up through a server
            return;
        }
        for (TrackedWorld tracked : trackedWorlds) {
            // The first tracked world the server no longer returns aborts the batch, and that
            // world's name goes into the report.
            if (safeGetWorld(server, tracked.uid) == null) {
                String message = "World stopped before rollback completed";
                abort(message, tracked.name,
                        new IllegalStateException(message + ": " + tracked.name), true);
                return;
            }
        }
    }

    private void abort(String reason, String worldName, Throwable failure, boolean reportDiagnostics) {
        // Only the first abort reports and completes the batch; later calls do nothing.
        if (aborted.compareAndSet(false, true)) {
            try {
                if (reportDiagnostics && diagnostics != null) {
                    diagnostics.report(reason, worldName, failure);
                }
            } finally {
                // Done in finally, so a diagnostics report that throws still completes the batch
                // and stops the watchdog. It has no effect if the batch already completed.
                completion.completeExceptionally(failure);
                watchdog.cancel(false);
            }
        }
    }

    private static List<TrackedWorld> captureTrackedWorlds(Server server, Collection<World> worlds) {
        if (server == null || worlds == null || worlds.isEmpty()) {
            return Collections.emptyList();
        }
        List<TrackedWorld> result = new ArrayList<>();
        for (World world : worlds) {
            if (world == null) {
                continue;
            }
            try {
                UUID uid = world.getUID();
                // A world the server does not return for its UUID, or returns as a different
                // object, is skipped.
                if (uid == null || server.getWorld(uid) != world) {
                    continue;
                }
                // why: only worlds the server currently returns for their UUID are tracked; the name is kept for diagnostics
                result.add(new TrackedWorld(uid, world.getName()));
            } catch (RuntimeException | LinkageError ignored) {
                // why: a world whose identity cannot be read is not tracked
            }
        }
        return result.isEmpty() ? Collections.<TrackedWorld>emptyList() : result;
    }

    private static Server safeServer() {
        try {
            return Bukkit.getServer();
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    private static boolean safeIsPluginEnabled(Plugin plugin) {
        if (plugin == null) {
            return false;
        }
        try {
            return plugin.isEnabled();
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    private static boolean safeIsServerStopping(Server server) {
        if (server != null && PaperAdapter.ADAPTER != null) {
            try {
                return PaperAdapter.ADAPTER.isStopping(server);
            } catch (RuntimeException | LinkageError ignored) {
                return false;
            }
        }
        return false;
    }

    private static World safeGetWorld(Server server, UUID uid) {
        try {
            return server.getWorld(uid);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    private static final class TrackedWorld {
        private final UUID uid;
        private final String name;

        private TrackedWorld(UUID uid, String name) {
            this.uid = uid;
            this.name = name;
        }
    }

}
