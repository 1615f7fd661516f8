// Stand-in host server: the main thread ticking 20 times a second with its sync tasks, an async pool, and Paper's region, global, entity and async schedulers mapped onto them.
package standin.server;

import java.util.Comparator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.World;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInScheduler implements BukkitScheduler, GlobalRegionScheduler, RegionScheduler, AsyncScheduler {

    private final Logger logger;
    private final AtomicInteger ids = new AtomicInteger(1);
    private final PriorityQueue<Task> sync = new PriorityQueue<>(Comparator.comparingLong((Task task) -> task.nextTick).thenComparingInt(task -> task.id));
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<Runnable> mainQueue = new ConcurrentLinkedQueue<>();
    private final ExecutorService asyncPool = Executors.newCachedThreadPool(daemon("Stand-in async worker"));
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemon("Stand-in async timer"));
    private final long[] tickNanos = new long[100];
    private volatile Thread mainThread;
    private volatile boolean running;
    private volatile long currentTick;

    StandInScheduler(Logger logger) {
        this.logger = logger;
    }

    private static ThreadFactory daemon(String name) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + " #" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    void start() {
        running = true;
        mainThread = new Thread(this::loop, "Server thread");
        mainThread.setDaemon(true);
        mainThread.start();
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            long start = System.nanoTime();
            tick();
            tickNanos[(int) (currentTick % tickNanos.length)] = System.nanoTime() - start;
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                LockSupport.parkNanos(sleep);
            }
            else {
                next = System.nanoTime();
            }
        }
    }

    private void tick() {
        currentTick++;
        for (Runnable runnable; (runnable = mainQueue.poll()) != null; ) {
            try {
                runnable.run();
            }
            catch (Throwable e) {
                logger.log(Level.SEVERE, "Main thread job failed", e);
            }
        }
        while (true) {
            Task task;
            synchronized (sync) {
                task = sync.peek();
                if (task == null || task.nextTick > currentTick) {
                    return;
                }
                sync.poll();
            }
            task.run();
            if (task.period > 0 && !task.cancelled) {
                task.nextTick = currentTick + task.period;
                synchronized (sync) {
                    sync.add(task);
                }
            }
        }
    }

    /** Stops the main thread (waiting for it unless called on it) and the async pool. */
    void stop() {
        running = false;
        if (!isPrimaryThread() && mainThread != null) {
            try {
                mainThread.join(5000);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        timer.shutdownNow();
        asyncPool.shutdown();
        try {
            asyncPool.awaitTermination(5, TimeUnit.SECONDS);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        asyncPool.shutdownNow();
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    double averageTickMillis() {
        long count = Math.min(currentTick, tickNanos.length);
        long sum = 0;
        for (long nanos : tickNanos) {
            sum += nanos;
        }
        return count == 0 ? 0 : sum / (double) count / 1_000_000.0;
    }

    /** Runs a job at the start of the next tick. */
    void onMain(Runnable runnable) {
        mainQueue.add(runnable);
    }

    /** Runs a job on the main thread and waits for its result (directly when already there or when stopped). */
    public <T> T callOnMain(Callable<T> job) {
        try {
            if (isPrimaryThread() || !running) {
                return job.call();
            }
            CompletableFuture<T> future = new CompletableFuture<>();
            onMain(() -> {
                try {
                    future.complete(job.call());
                }
                catch (Throwable e) {
                    future.completeExceptionally(e);
                }
            });
            return future.get();
        }
        catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException runtime ? runtime : new RuntimeException(e.getCause());
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    final class Task implements BukkitTask {

        final int id = ids.getAndIncrement();
        final Plugin owner;
        final Runnable body;
        final long period;
        volatile long nextTick;
        volatile boolean cancelled;
        volatile boolean running;
        volatile boolean finished;
        volatile Future<?> future;

        Task(Plugin owner, Runnable body, long period) {
            if (owner != null && !owner.isEnabled()) {
                throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
            }
            this.owner = owner;
            this.body = body;
            this.period = period;
            tasks.put(id, this);
        }

        void run() {
            if (cancelled) {
                tasks.remove(id);
                return;
            }
            running = true;
            try {
                body.run();
            }
            catch (Throwable e) {
                logger.log(Level.WARNING, "Task #" + id + " for " + (owner == null ? "the server" : owner.getDescription().getFullName()) + " generated an exception", e);
            }
            finally {
                running = false;
                if (period <= 0) {
                    finished = true;
                    tasks.remove(id);
                }
            }
        }
    }

    private Task syncTask(Plugin plugin, Runnable body, long delay, long period) {
        Task task = new Task(plugin, body, period == 0 ? 1 : period < 0 ? -1 : period);
        task.nextTick = currentTick + Math.max(1, delay);
        synchronized (sync) {
            sync.add(task);
        }
        return task;
    }

    private Task asyncTask(Plugin plugin, Runnable body, long delayMillis, long periodMillis) {
        Task task = new Task(plugin, body, periodMillis);
        submitAsync(task, delayMillis);
        return task;
    }

    private void submitAsync(Task task, long delayMillis) {
        if (task.period > 0) {
            task.future = timer.scheduleAtFixedRate(() -> asyncPool.execute(task::run), Math.max(0, delayMillis), task.period, TimeUnit.MILLISECONDS);
        }
        else if (delayMillis > 0) {
            task.future = timer.schedule(() -> asyncPool.execute(task::run), delayMillis, TimeUnit.MILLISECONDS);
        }
        else {
            task.future = asyncPool.submit(task::run);
        }
    }

    // Bukkit's scheduler

    @Override
    public void cancelTask(int taskId) {
        Task task = tasks.remove(taskId);
        if (task != null) {
            task.cancelled = true;
            if (task.future != null) {
                task.future.cancel(false);
            }
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        tasks.values().stream().filter(task -> task.owner == plugin).forEach(task -> cancelTask(task.id));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return asyncTask(plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return syncTask(plugin, task, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return syncTask(plugin, task, delay, period);
    }

    // Paper's schedulers: the global and region ones run on the main thread, the async one on the pool.

    private final class PaperTask implements ScheduledTask {

        private final boolean repeating;
        private Task task;

        PaperTask(boolean repeating) {
            this.repeating = repeating;
        }

        @Override
        public CancelledState cancel() {
            if (task.cancelled) {
                return repeating ? CancelledState.NEXT_RUNS_CANCELLED_ALREADY : CancelledState.CANCELLED_ALREADY;
            }
            if (task.finished) {
                return CancelledState.ALREADY_EXECUTED;
            }
            boolean wasRunning = task.running;
            cancelTask(task.id);
            return repeating ? CancelledState.NEXT_RUNS_CANCELLED : wasRunning ? CancelledState.RUNNING : CancelledState.CANCELLED_BY_CALLER;
        }
    }

    private ScheduledTask paperSync(Plugin plugin, Consumer<ScheduledTask> consumer, long delay, long period) {
        PaperTask handle = new PaperTask(period > 0);
        handle.task = new Task(plugin, () -> consumer.accept(handle), period > 0 ? period : -1);
        handle.task.nextTick = currentTick + Math.max(1, delay);
        synchronized (sync) {
            sync.add(handle.task);
        }
        return handle;
    }

    private ScheduledTask paperAsync(Plugin plugin, Consumer<ScheduledTask> consumer, long delayMillis, long periodMillis) {
        PaperTask handle = new PaperTask(periodMillis > 0);
        handle.task = new Task(plugin, () -> consumer.accept(handle), periodMillis > 0 ? periodMillis : -1);
        submitAsync(handle.task, delayMillis);
        return handle;
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return paperSync(plugin, task, 0, -1);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        // A delay of 0 or less is raised to 1 here, so the task runs on the next tick. Paper's
        // global and region schedulers throw IllegalArgumentException for a delay of 0 or less.
        return paperSync(plugin, task, delayTicks, -1);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        // A period below 1 is raised to 1, and an initial delay of 0 or less still runs on the
        // next tick. Paper throws IllegalArgumentException when either value is 0 or less.
        return paperSync(plugin, task, initialDelayTicks, Math.max(1, periodTicks));
    }

    @Override
    public ScheduledTask run(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task) {
        return run(plugin, task);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task, long delayTicks) {
        return runDelayed(plugin, task, delayTicks);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return runAtFixedRate(plugin, task, initialDelayTicks, periodTicks);
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        return paperAsync(plugin, task, 0, -1);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
        return paperAsync(plugin, task, unit.toMillis(delay), -1);
    }

    /** An entity's scheduler: its tasks run on the main thread while the entity is valid, and retire once it is not. */
    EntityScheduler entityScheduler(StandInEntity entity) {
        return new EntityScheduler() {
            @Override
            public boolean execute(Plugin plugin, Runnable run, Runnable retired, long delay) {
                return this.runDelayed(plugin, task -> run.run(), retired, delay) != null;
            }

            @Override
            public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
                return runAtFixedRate(plugin, task, retired, 1, -1);
            }

            @Override
            public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
                return runAtFixedRate(plugin, task, retired, delayTicks, -1);
            }

            @Override
            public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long initialDelayTicks, long periodTicks) {
                // run and runDelayed reach this method with a period of -1, so this method never
                // checks the period. A period of 0 or less therefore gives a one-shot task, where
                // Paper's entity scheduler throws IllegalArgumentException.
                if (!entity.isValid()) {
                    return null;
                }
                // The entity's validity is checked only when one of its tasks comes due. The
                // retired callback therefore runs on that tick, not when the entity is removed as
                // in Paper. A one-shot task due after removal retires at that point and never runs
                // its body.
                return paperSync(plugin, handle -> {
                    if (entity.isValid()) {
                        task.accept(handle);
                    }
                    else {
                        handle.cancel();
                        if (retired != null) {
                            retired.run();
                        }
                    }
                }, initialDelayTicks, periodTicks);
            }
        };
    }
}
