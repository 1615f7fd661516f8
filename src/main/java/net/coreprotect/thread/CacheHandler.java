package net.coreprotect.thread;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.coreprotect.CoreProtect;
import net.coreprotect.command.CommandThrottle;
import net.coreprotect.command.PurgeCommand;
import net.coreprotect.config.Config;
import net.coreprotect.config.ConfigHandler;
import net.coreprotect.config.MemoryConfig;
import net.coreprotect.database.Database;
import net.coreprotect.database.DatabaseType;
import net.coreprotect.listener.player.PlayerDropItemListener;
import net.coreprotect.listener.player.PlayerInteractListener;
import net.coreprotect.utility.EntitySpawnTracking;
import net.coreprotect.utility.ErrorReporter;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

import top.privilor.hyperprotect.farm.MachineContainerCoalescer;
import top.privilor.hyperprotect.shaded.caffeine.cache.Cache;
import top.privilor.hyperprotect.shaded.caffeine.cache.Caffeine;

public class CacheHandler implements Runnable {
    // Time constants
    private static final long HOPPER_CACHE_TTL_MILLIS = 60000L;
    private static final long THROTTLE_CACHE_TTL_MILLIS = 60000L;
    /**
     * Measured in run() ticks of about one second: 21600 ticks is six hours.
     */
    static final int POSTGRES_MAINTENANCE_INTERVAL_TICKS = 6 * 60 * 60;

    // Heap-aware cache-size scaling. DEFAULT_CACHE_MEMORY_PERCENT of the max
    // heap, clamped to [MIN_CACHE_MEMORY_BYTES, MAX_CACHE_MEMORY_BYTES], is
    // divided by MIN_CACHE_MEMORY_BYTES to give cacheScale, which multiplies
    // every cache's base entry bound.
    private static final double DEFAULT_CACHE_MEMORY_PERCENT = 0.0008;
    private static final long MIN_CACHE_MEMORY_BYTES = 16L * 1024 * 1024;
    private static final long MAX_CACHE_MEMORY_BYTES = 256L * 1024 * 1024;

    // The scale these caches are sized with. Starts from the boot-time heap,
    // but is replaced by the configured figure in applyMemoryConfig().
    private static volatile double cacheScale = computeCacheScale(Runtime.getRuntime().maxMemory());

    /**
     * Scaling factor for {@code maxHeapBytes} of available heap. Returns
     * {@code effectiveCacheBytes / MIN_CACHE_MEMORY_BYTES}, so small heaps scale
     * at 1.0 and the largest heaps at 16.0.
     */
    static double computeCacheScale(long maxHeapBytes) {
        // Negative heap sizes count as 0. Example: an 8 GiB heap targets about 6.9 MB, which is
        // clamped up to 16 MiB for a scale of 1.0. A 64 GiB heap targets about 55 MB, a scale of
        // about 3.28. The 16.0 ceiling needs a 320 GiB heap.
        long targetBytes = Math.round(Math.max(0L, maxHeapBytes) * DEFAULT_CACHE_MEMORY_PERCENT);
        long clamped = Math.max(MIN_CACHE_MEMORY_BYTES, Math.min(MAX_CACHE_MEMORY_BYTES, targetBytes));
        return clamped / (double) MIN_CACHE_MEMORY_BYTES;
    }

    /**
     * Scale an entry bound by cacheScale, clamped to a sane absolute range so no
     * cache collapses to a degenerate size on a tiny heap and none grows without
     * bound on a huge one.
     */
    private static long scaledCap(long baseEntries) {
        // At scale 1.0 a base of 32768 stays 32768, and at 16.0 it becomes 524288. A configured
        // scale of 0.01 would give 328, which is raised to the 2048 floor.
        return Math.max(2048L, Math.min(1_048_576L, Math.round(baseEntries * cacheScale)));
    }

    /**
     * The multiplier the caches are currently sized with.
     */
    public static double activeCacheScale() {
        return cacheScale;
    }

    /**
     * Apply the configured cache scale and resize the already-live caches,
     * including every per-world block-source cache, to match.
     */
    public static void applyMemoryConfig(MemoryConfig memoryConfig) {
        if (memoryConfig == null) {
            return;
        }
        // Must be assigned before the resizes below, because scaledCap reads it. Per-world caches
        // created later also pick up the new scale.
        cacheScale = memoryConfig.cacheScale();
        resizeCache(LOOKUP_CAFFEINE, scaledCap(32768L));
        resizeCache(BREAK_CAFFEINE, scaledCap(32768L));
        resizeCache(INTERACT_CAFFEINE, scaledCap(16384L));
        resizeCache(ENTITY_CAFFEINE, scaledCap(32768L));
        resizeCache(PISTON_CAFFEINE, scaledCap(16384L));
        resizeCache(SPREAD_CAFFEINE, scaledCap(32768L));
        resizeCache(CONTAINER_DUP_CAFFEINE, scaledCap(16384L));
        resizeCache(FLOW_DUP_CAFFEINE, scaledCap(16384L));
        resizeCache(BONEMEAL_DUP_CAFFEINE, scaledCap(16384L));
        resizeCache(ENTITY_KILL_DUP_CAFFEINE, scaledCap(16384L));
        resizeCache(REDSTONE_CAFFEINE, scaledCap(16384L));
        resizeCache(FALLING_BLOCK_CAFFEINE, scaledCap(16384L));
        long worldBlockSourceCap = scaledCap(32768L);
        for (Cache<Long, BlockSourceEntry> worldCache : blockSourcesByWorld.values()) {
            resizeCache(worldCache, worldBlockSourceCap);
        }
    }

    /**
     * Resize a Caffeine cache's maximum size at runtime. Caffeine's
     * {@code Policy.Eviction#setMaximum(long)} adjusts the live bound without
     * recreating the {@code Cache} reference (so previously-published Map views
     * stay valid).
     */
    private static void resizeCache(Cache<?, ?> cache, long maxEntries) {
        if (cache == null) {
            return;
        }
        // Caches built by buildBoundedCache always carry a size bound, so the eviction policy is
        // present for them.
        cache.policy().eviction().ifPresent(eviction -> eviction.setMaximum(maxEntries));
    }

    private static <K, V> Cache<K, V> buildBoundedCache(long maxEntries, long ttl, TimeUnit unit) {
        return Caffeine.newBuilder().maximumSize(maxEntries).expireAfterWrite(ttl, unit).build();
    }

    /**
     * Pack block coordinates into a single long for cache keys: x in the top
     * 26 bits, z in the next 26 bits and y (offset by 2048) in the low 12 bits.
     */
    public static long packBlockPos(int x, int y, int z) {
        // Round-trips only for x and z within ±33,554,432 and y within -2048..2047; anything
        // outside wraps into a neighbour's key. Example: (1, 64, 2) gives (1 << 38) | (2 << 12) |
        // 2112 = 274877917248.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | ((y + 2048) & 0xFFF);
    }

    private static final Cache<String, Object[]> LOOKUP_CAFFEINE = buildBoundedCache(scaledCap(32768L), 30,
            TimeUnit.SECONDS);
    private static final Cache<String, Object[]> BREAK_CAFFEINE = buildBoundedCache(scaledCap(32768L), 30,
            TimeUnit.SECONDS);
    private static final Cache<String, Object[]> INTERACT_CAFFEINE = buildBoundedCache(scaledCap(16384L), 10,
            TimeUnit.SECONDS);
    private static final Cache<String, Object[]> ENTITY_CAFFEINE = buildBoundedCache(scaledCap(32768L), 60,
            TimeUnit.MINUTES);
    private static final Cache<String, Object[]> PISTON_CAFFEINE = buildBoundedCache(scaledCap(16384L), 30,
            TimeUnit.SECONDS);
    private static final Cache<String, Object[]> SPREAD_CAFFEINE = buildBoundedCache(scaledCap(32768L), 30,
            TimeUnit.MINUTES);
    private static final Cache<String, int[]> CONTAINER_DUP_CAFFEINE = buildBoundedCache(scaledCap(16384L), 30,
            TimeUnit.MINUTES);
    private static final Cache<String, int[]> FLOW_DUP_CAFFEINE = buildBoundedCache(scaledCap(16384L), 15,
            TimeUnit.MINUTES);
    private static final Cache<String, int[]> BONEMEAL_DUP_CAFFEINE = buildBoundedCache(scaledCap(16384L), 15,
            TimeUnit.MINUTES);
    private static final Cache<String, int[]> ENTITY_KILL_DUP_CAFFEINE = buildBoundedCache(scaledCap(16384L), 15,
            TimeUnit.MINUTES);
    private static final Cache<String, Object[]> REDSTONE_CAFFEINE = buildBoundedCache(scaledCap(16384L), 5,
            TimeUnit.SECONDS);
    private static final Cache<String, Object[]> FALLING_BLOCK_CAFFEINE = buildBoundedCache(scaledCap(16384L), 30,
            TimeUnit.SECONDS);

    /**
     * These are live views. Writes through them are subject to the backing cache's size bound and
     * expire-after-write TTL, and resizing keeps them valid.
     */
    public static Map<String, Object[]> lookupCache = LOOKUP_CAFFEINE.asMap();
    public static Map<String, Object[]> breakCache = BREAK_CAFFEINE.asMap();
    public static Map<String, Object[]> interactCache = INTERACT_CAFFEINE.asMap();
    public static Map<String, Object[]> entityCache = ENTITY_CAFFEINE.asMap();
    public static ConcurrentMap<String, Object[]> pistonCache = PISTON_CAFFEINE.asMap();
    public static ConcurrentMap<String, Object[]> spreadCache = SPREAD_CAFFEINE.asMap();
    public static ConcurrentMap<String, int[]> containerDuplicateCache = CONTAINER_DUP_CAFFEINE.asMap();
    public static ConcurrentMap<String, int[]> flowDuplicateCache = FLOW_DUP_CAFFEINE.asMap();
    public static ConcurrentMap<String, int[]> bonemealDuplicateCache = BONEMEAL_DUP_CAFFEINE.asMap();
    public static ConcurrentMap<String, int[]> entityKillDuplicateCache = ENTITY_KILL_DUP_CAFFEINE.asMap();
    public static ConcurrentMap<String, Object[]> redstoneCache = REDSTONE_CAFFEINE.asMap();
    public static ConcurrentMap<String, Object[]> fallingBlockSpawnCache = CacheHandler.FALLING_BLOCK_CAFFEINE.asMap();

    /** Captured block-source record. {@code lastUpdatedMillis} and
     *  {@code originTimestampMillis} are both wall-clock milliseconds
     *  (System.currentTimeMillis).
     */
    public record BlockSourceEntry(long lastUpdatedMillis, long originTimestampMillis,
                                    String actor, Material material) {

        /** True when this entry carries a player actor (not null / empty /
         *  {@code "#"}-prefixed) whose origin timestamp is set, not in the
         *  future relative to {@code now}, and at most {@code maxAge}
         *  milliseconds old.
         */
        public boolean hasFreshPlayer(long now, long maxAge) {
            return actor != null && !actor.isEmpty() && !actor.startsWith("#") && originTimestampMillis > 0L
                    && originTimestampMillis <= now && now - originTimestampMillis <= maxAge;
        }

        /** {@code material == FIRE || material == SOUL_FIRE}. */
        public boolean isFire() {
            return material == Material.FIRE || material == Material.SOUL_FIRE;
        }

        /** Marshal into the legacy {@code {lastUpdated, actor, material,
         *  origin}} 4-tuple shared with {@link #lookupCache}.
         */
        public Object[] toLegacyArray() {
            return new Object[] { lastUpdatedMillis, actor, material, originTimestampMillis };
        }
    }

    /** Per-world block-source caches, keyed by world UID. */
    private static final ConcurrentHashMap<UUID, Cache<Long, BlockSourceEntry>> blockSourcesByWorld = new ConcurrentHashMap<>();

    private static final Object LOCK = new Object();
    private static volatile Thread thread;
    private static volatile CacheHandler activeHandler;
    private volatile boolean cancelled;

    /**
     * Start the cache maintenance thread unless a live, non-cancelled one is
     * already running.
     */
    public static void startThread() {
        synchronized (LOCK) {
            Thread existing = thread;
            CacheHandler existingHandler = activeHandler;
            // A cancelled handler whose thread is still winding down counts as stopped, so a fresh
            // thread is started alongside it.
            if (existing != null && existing.isAlive() && existingHandler != null && !existingHandler.cancelled) {
                return;
            }
            CacheHandler handler = new CacheHandler();
            Thread cacheThread = new Thread(handler, "HyperProtect-Cache");
            cacheThread.setDaemon(true);
            activeHandler = handler;
            thread = cacheThread;
            cacheThread.start();
        }
    }

    /**
     * Stop the maintenance thread, clear the block-source caches and wait up to
     * {@code timeoutMillis} for the thread to exit. The caller's interrupt flag
     * is restored afterwards.
     */
    public static void stopThread(long timeoutMillis) {
        Thread cacheThread;
        CacheHandler handler;
        synchronized (LOCK) {
            cacheThread = thread;
            handler = activeHandler;
            // Fields are detached under the lock first, so a concurrent startThread sees no
            // running handler and may start a new one while this one is still stopping.
            thread = null;
            activeHandler = null;
        }
        clearBlockSources();
        if (handler != null) {
            handler.cancelled = true;
        }
        if (cacheThread == null) {
            return;
        }
        cacheThread.interrupt();
        // A zero or negative timeout signals the thread and returns without waiting.
        long boundedTimeout = Math.max(0L, timeoutMillis);
        if (boundedTimeout == 0L) {
            return;
        }
        // Clears the caller's own interrupt flag so join() does not throw at once. The flag is put
        // back in the finally block, including when an interrupt arrives during the wait.
        boolean callerInterrupted = Thread.interrupted();
        try {
            long deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(boundedTimeout);
            while (cacheThread.isAlive()) {
                long remainingNanos = deadlineNanos - System.nanoTime();
                if (remainingNanos <= 0L) {
                    return;
                }
                long millis = TimeUnit.NANOSECONDS.toMillis(remainingNanos);
                // The remainder below one millisecond, always within 0..999999 as join() requires.
                // For 2,500,000 ns left this gives millis = 2 and nanos = 500,000.
                int nanos = (int) (remainingNanos - TimeUnit.MILLISECONDS.toNanos(millis));
                try {
                    // Thread.join(0, 0) waits with no time limit, so when under a nanosecond
                    // remains the loop spins once more and exits through the deadline check
                    // instead of joining.
                    if (millis <= 0L && nanos <= 0) {
                        continue;
                    }
                    cacheThread.join(millis, nanos);
                } catch (InterruptedException e) {
                    // Keep waiting until the deadline rather than giving up, and re-interrupt the
                    // cache thread in case it missed the first interrupt.
                    callerInterrupted = true;
                    if (cacheThread.isAlive()) {
                        cacheThread.interrupt();
                    }
                }
            }
        } finally {
            if (callerInterrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static String locationKey(Location location) {
        if (location != null && location.getWorld() != null) {
            return locationKey(location.getWorld(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
        }
        // Callers get "" rather than null when the location or its world is missing.
        return "";
    }

    public static String locationKey(World world, int x, int y, int z) {
        return world.getUID() + ":" + x + ":" + y + ":" + z;
    }

    /**
     * Allocate (or look up) the per-world Caffeine cache that holds block-source
     * entries for {@code world}. Created lazily on first access.
     */
    private static Cache<Long, BlockSourceEntry> worldBlockSourceCache(World world) {
        return blockSourcesByWorld.computeIfAbsent(world.getUID(),
                ignored -> buildBoundedCache(scaledCap(32768L), 600, TimeUnit.SECONDS));
    }

    /**
     * Direct block-source seed — overwrites any prior entry on the same location,
     * with both timestamps set to now.
     */
    public static void recordBlockSource(World world, int x, int y, int z, String actor, Material material) {
        if (world == null) return;
        long now = System.currentTimeMillis();
        // Both timestamps are now, so the entry's age restarts even if the location already held
        // an older origin.
        worldBlockSourceCache(world).put(packBlockPos(x, y, z),
                new BlockSourceEntry(now, now, actor, material));
    }

    /**
     * Propagated block-source seed: records the entry with the given origin
     * timestamp, or now when {@code originTimestampMillis} is not positive.
     */
    public static void propagateBlockSource(World world, int x, int y, int z, String actor, Material material,
            long originTimestampMillis) {
        if (world == null) return;
        long now = System.currentTimeMillis();
        // Keeping the original origin makes hasFreshPlayer age a propagated entry from the first
        // event, not from each hop.
        long origin = originTimestampMillis > 0L ? originTimestampMillis : now;
        worldBlockSourceCache(world).put(packBlockPos(x, y, z), new BlockSourceEntry(now, origin, actor, material));
    }

    /**
     * Remove the cached entry at the position if it is a water/lava source.
     */
    public static void clearLiquidSource(World world, int x, int y, int z) {
        if (world == null) return;
        Cache<Long, BlockSourceEntry> cache = blockSourcesByWorld.get(world.getUID());
        if (cache != null) {
            cache.asMap().computeIfPresent(packBlockPos(x, y, z),
                    (k, e) -> (e.material() == Material.WATER || e.material() == Material.LAVA) ? null : e);
        }
    }

    /**
     * Remove the cached entry at the position if it is a FIRE/SOUL_FIRE source.
     */
    public static void clearFireSource(World world, int x, int y, int z) {
        if (world == null) return;
        Cache<Long, BlockSourceEntry> cache = blockSourcesByWorld.get(world.getUID());
        if (cache != null) {
            cache.asMap().computeIfPresent(packBlockPos(x, y, z),
                    (k, entry) -> entry.isFire() ? null : entry);
        }
    }

    /** Read the captured block-source record for a (world, x, y, z) tuple,
     *  or null when nothing is cached.
     */
    public static BlockSourceEntry getBlockSourceEntry(World world, int x, int y, int z) {
        if (world == null) return null;
        Cache<Long, BlockSourceEntry> worldCache = blockSourcesByWorld.get(world.getUID());
        return worldCache == null ? null : worldCache.getIfPresent(packBlockPos(x, y, z));
    }

    /** Legacy {@code Object[]} tuple for the captured record. Falls back to
     *  {@code lookupCache} when the per-world cache misses; returns null on a
     *  miss in both or a null world.
     */
    public static Object[] getBlockSource(World world, int x, int y, int z) {
        if (world == null) return null;
        BlockSourceEntry e = getBlockSourceEntry(world, x, y, z);
        if (e != null) return e.toLegacyArray();
        String worldName = world.getName();
        Integer wid = worldName == null ? null : ConfigHandler.worlds.get(worldName);
        // The fallback key is "x.y.z.worldId", and the world id is looked up by name. An
        // unregistered world name yields null.
        return wid == null ? null : lookupCache.get(x + "." + y + "." + z + "." + wid);
    }

    /**
     * Actor of the cached block source at the position, or the empty string
     * when none is cached.
     */
    public static String getBlockSourceActor(World world, int x, int y, int z) {
        BlockSourceEntry entry = getBlockSourceEntry(world, x, y, z);
        if (entry != null) {
            return entry.actor() != null ? entry.actor() : "";
        }
        // Only reached on a per-world miss. Index 1 of the legacy tuple is the actor, and
        // non-String values fall back to "".
        Object[] bs = getBlockSource(world, x, y, z);
        return (bs != null && bs[1] instanceof String) ? (String) bs[1] : "";
    }

    /**
     * Drop every per-world block-source cache. Called from
     * {@link #stopThread(long)}.
     */
    public static void clearBlockSources() {
        // Per-world caches are created again lazily on the next write.
        blockSourcesByWorld.clear();
    }

    /**
     * Atomically count repeats of {@code cacheId} within
     * {@code resetWindowSeconds}; the count restarts at 1 once the window has
     * passed.
     *
     * @return {@code true} when the count exceeds {@code threshold} and the
     *         caller should skip this occurrence, otherwise {@code false}.
     */
    public static boolean shouldSuppressRepeat(ConcurrentMap<String, int[]> cache, String cacheId,
                                                int threshold, int resetWindowSeconds) {
        // Empty ids are never counted. That includes the "" that locationKey returns for a
        // location without a world.
        if (cache == null || cacheId == null || cacheId.isEmpty() || threshold <= 0) {
            return false;
        }
        int timestamp = (int) (System.currentTimeMillis() / 1000L);
        final boolean[] suppress = new boolean[] { false };
        // compute runs atomically per key on a ConcurrentMap. The result leaves through the
        // one-element array because a lambda cannot assign a local variable.
        cache.compute(cacheId, (k, data) -> {
            if (data == null) {
                suppress[0] = false;
                return new int[] { timestamp, 1 };
            }
            int lastSeen = data[0];
            int count = data[1];
            int next;
            // The window is measured from the previous occurrence, not the first, so steady
            // repeats keep counting. With threshold 3 and a 10-second window, calls at seconds 0,
            // 2, 4 and 6 give counts 1 to 4 and only the fourth is suppressed. A call at second 20
            // resets the count to 1.
            if (timestamp - lastSeen <= resetWindowSeconds) {
                // Saturate at threshold+1 so a misbehaving caller can't trip int overflow.
                next = count + 1;
                if (next > threshold + 1) next = threshold + 1;
            } else {
                next = 1;
            }
            data[0] = timestamp;
            data[1] = next;
            suppress[0] = next > threshold;
            return data;
        });
        return suppress[0];
    }

    @Override
    public void run() {
        try {
            int tick = 0;
            while (ConfigHandler.serverRunning && !cancelled && !Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(1000);
                    // Re-checked after the sleep so a stop or shutdown during the one-second nap
                    // does no further maintenance work.
                    if (!ConfigHandler.serverRunning || cancelled || Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    // One tick per loop, roughly one second, so the modulo checks below run every
                    // 5, 15 and 60 seconds.
                    tick++;
                    dispatchPeriodicPostgresMaintenance(tick, ConfigHandler.databaseType,
                            task -> Scheduler.runTaskAsynchronously(CoreProtect.getInstance(), task));
                    if (tick % 60 == 0) {
                        // Dispatched once a minute with the current epoch second.
                        Database.dispatchColdMergeIfDue(System.currentTimeMillis() / 1000L,
                                task -> Scheduler.runTaskAsynchronously(CoreProtect.getInstance(), task));
                    }
                    // Runs every tick, unlike the cleanups below.
                    MachineContainerCoalescer.active().flushExpired();

                    // Every 5 seconds: TTL cleanups
                    if (tick % 5 == 0) {
                        cleanupDispenserCache();
                        cleanupPopulatedChunks();
                        cleanupHopperCaches();
                        cleanupThrottleCaches();
                        long now = System.currentTimeMillis();
                        PlayerDropItemListener.clearExpiredAttributions(now);
                        PlayerInteractListener.clearExpiredInspectorEvents(now);
                        EntitySpawnTracking.checkpointTrackedEntitySections();
                    }

                    // Every 15 seconds: bounded Caffeine cache maintenance
                    if (tick % 15 == 0) {
                        LOOKUP_CAFFEINE.cleanUp();
                        BREAK_CAFFEINE.cleanUp();
                        INTERACT_CAFFEINE.cleanUp();
                        ENTITY_CAFFEINE.cleanUp();
                        PISTON_CAFFEINE.cleanUp();
                        SPREAD_CAFFEINE.cleanUp();
                        CONTAINER_DUP_CAFFEINE.cleanUp();
                        FLOW_DUP_CAFFEINE.cleanUp();
                        BONEMEAL_DUP_CAFFEINE.cleanUp();
                        ENTITY_KILL_DUP_CAFFEINE.cleanUp();
                        REDSTONE_CAFFEINE.cleanUp();
                        FALLING_BLOCK_CAFFEINE.cleanUp();
                        for (Cache<Long, BlockSourceEntry> worldCache : blockSourcesByWorld.values()) {
                            worldCache.cleanUp();
                        }
                        cleanupEntityBlockMapper();
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    ErrorReporter.report(e);
                }
            }
        } finally {
            synchronized (LOCK) {
                // Only clears the fields if they still name this thread, so a handler that a later
                // startThread replaced cannot wipe its successor.
                if (thread == Thread.currentThread()) {
                    thread = null;
                    activeHandler = null;
                }
            }
        }
    }

    static void dispatchPeriodicPostgresMaintenance(int tick, DatabaseType databaseType, Consumer<Runnable> asyncExecutor) {
        // Tick 0 is excluded, so no maintenance is dispatched on the very first pass.
        if (tick <= 0 || tick % POSTGRES_MAINTENANCE_INTERVAL_TICKS != 0 || databaseType == null || asyncExecutor == null) {
            return;
        }

        if (databaseType == DatabaseType.POSTGRESQL_TIMESCALEDB) {
            asyncExecutor.accept(Database::refreshAutoHotWindow);
        } else if (databaseType == DatabaseType.POSTGRESQL) {
            asyncExecutor.accept(Database::ensureNativePartitions);
        }
        final Config globalConfig = Config.getGlobal();
        // With no global config the retention is 0, which is below one day, so the auto-purge is
        // skipped.
        final long retentionSeconds = globalConfig != null ? globalConfig.autoPurgeRetentionSeconds() : 0L;
        dispatchPeriodicAutoPurge(tick, databaseType, retentionSeconds, asyncExecutor);
    }

    /**
     * Schedule the auto-purge retention sweep on the same cadence as
     * {@link #dispatchPeriodicPostgresMaintenance}. PostgreSQL only; skipped
     * when {@code retentionSeconds} is below one day or between maintenance
     * ticks.
     */
    public static void dispatchPeriodicAutoPurge(int tick, DatabaseType databaseType, long retentionSeconds, Consumer<Runnable> asyncExecutor) {
        // The gates are repeated here because this method is public and can be called apart from
        // the maintenance dispatch.
        if (tick <= 0 || tick % POSTGRES_MAINTENANCE_INTERVAL_TICKS != 0 || databaseType == null
                || !databaseType.isPostgreSQL() || retentionSeconds < PurgeCommand.MINIMUM_AGE_SECONDS
                || asyncExecutor == null) {
            return;
        }
        asyncExecutor.accept(Database::runAutoPurgeIfEnabled);
    }

    private static void cleanupEntityBlockMapper() {
        long cutoff = (System.currentTimeMillis() / 1000) - 60;
        ConfigHandler.entityBlockMapper.values().removeIf(value -> {
            try {
                if (value == null || value.length == 0) return true;
                // A Long timestamp is taken as milliseconds and converted to seconds, while any
                // other Number is taken as seconds. Null, empty or non-numeric values are removed.
                long time = value[0] instanceof Long
                        ? ((Long) value[0]) / 1000L
                        : ((Number) value[0]).longValue();
                return time < cutoff;
            } catch (Exception e) {
                return true;
            }
        });
    }

    /**
     * Clean up a duplicate cache by removing entries older than the scan time.
     *
     * @param cache The cache to clean up.
     * @param scanTimeSeconds How many seconds old entries must be to be removed.
     */
    public static void cleanupDuplicateCache(ConcurrentMap<String, int[]> cache, int scanTimeSeconds) {
        if (cache == null) {
            return;
        }
        // Each entry's index 0 holds its last-seen second. With scanTimeSeconds = 900, anything
        // last seen more than 15 minutes ago is dropped.
        int timestamp = (int) (System.currentTimeMillis() / 1000L) - scanTimeSeconds;

        cache.forEach((key, value) -> {
            if (isDuplicateExpired(value, timestamp)) {
                // Re-check inside computeIfPresent so a concurrent refresh is kept.
                cache.computeIfPresent(key, (k, v) -> isDuplicateExpired(v, timestamp) ? null : v);
            }
        });
    }

    private static boolean isDuplicateExpired(int[] value, int timestamp) {
        // An empty array counts as expired, so malformed entries are removed too.
        return value.length == 0 || value[0] < timestamp;
    }

    public static void cleanupPopulatedChunks() {
        long expired = (System.currentTimeMillis() / 1000L) - 240L;
        for (UUID world : ConfigHandler.populatedChunks.keySet()) {
            ConfigHandler.populatedChunks.computeIfPresent(world, (k, chunkMap) -> {
                chunkMap.values().removeIf(ts -> ts == null || ts < expired);
                // Returning null from computeIfPresent removes the world's map once all of its
                // chunks have expired.
                return chunkMap.isEmpty() ? null : chunkMap;
            });
        }
    }

    /**
     * Clean up hopper success/abort caches by removing entries older than 60 seconds.
     */
    public static void cleanupHopperCaches() {
        long currentTime = System.currentTimeMillis();

        evictExpiredHopperMap(ConfigHandler.hopperSuccess, currentTime);

        evictExpiredHopperMap(ConfigHandler.hopperAbort, currentTime);
    }

    /**
     * Helper method to evict expired entries from a hopper cache map. Checks timestamp at index 2 of the Object[] value.
     */
    private static void evictExpiredHopperMap(ConcurrentHashMap<String, Object[]> map, long currentTime) {
        map.values().removeIf(data -> {
            // Entries without a Long timestamp at index 2 are treated as expired and removed.
            if (data == null || data.length < 3 || !(data[2] instanceof Long)) {
                return true;
            }
            return (currentTime - (Long) data[2]) > HOPPER_CACHE_TTL_MILLIS;
        });
    }

    /**
     * Evict command-throttle entries that have been quiet for 60 seconds.
     */
    public static void cleanupThrottleCaches() {
        // 60000 ms is 60,000,000,000 ns, so idle time is compared in nanoseconds.
        long idleThresholdNanos = TimeUnit.MILLISECONDS.toNanos(THROTTLE_CACHE_TTL_MILLIS);
        CommandThrottle.pruneExpired(idleThresholdNanos);
    }

    private void cleanupDispenserCache() {
        try {
            long currentTime = System.currentTimeMillis();
            long expiryTime = 5000; // 5 seconds

            // 1. Dispenser 'no-change' entries per location
            Iterator<Map.Entry<String, ConcurrentHashMap<String, Long>>> locIterator = ConfigHandler.dispenserNoChange.entrySet().iterator();
            while (locIterator.hasNext()) {
                Map.Entry<String, ConcurrentHashMap<String, Long>> locEntry = locIterator.next();
                ConcurrentHashMap<String, Long> eventMap = locEntry.getValue();

                // Empty per-location maps are dropped before scanning, and again after their last
                // event expires.
                if (eventMap.isEmpty()) {
                    locIterator.remove();
                    continue;
                }

                Iterator<Map.Entry<String, Long>> eventIterator = eventMap.entrySet().iterator();
                while (eventIterator.hasNext()) {
                    Map.Entry<String, Long> eventEntry = eventIterator.next();
                    if (currentTime - eventEntry.getValue() > expiryTime) {
                        eventIterator.remove();
                    }
                }

                if (eventMap.isEmpty()) {
                    locIterator.remove();
                }
            }

            // 2. Dispenser pending entries

            Iterator<Map.Entry<String, Object[]>> pendingIterator = ConfigHandler.dispenserPending.entrySet().iterator();
            while (pendingIterator.hasNext()) {
                Map.Entry<String, Object[]> entry = pendingIterator.next();
                // Timestamp (Long) at index 1
                Object[] data = entry.getValue();
                // Entries whose array is null or shorter than two elements are left in place by
                // this pass.
                if (data != null && data.length > 1) {
                    long timestamp = (Long) data[1];
                    if (currentTime - timestamp > expiryTime) {
                        pendingIterator.remove();
                    }
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

}
