package net.coreprotect.database.rollback;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.coreprotect.CoreProtect;
import net.coreprotect.config.ConfigHandler;
import net.coreprotect.paper.PaperAdapter;
import net.coreprotect.thread.Scheduler;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Loading and pinning of chunks used by rollbacks.
 *
 * <p>Two kinds of ownership are used:</p>
 * <ul>
 * <li><strong>Prefetch reservations</strong>, created by {@link #prefetchAndPin}, are owned by this
 * loader instance and hold a pin once the chunk has been loaded.</li>
 * <li><strong>Chunk pins</strong>, created by {@link #pin}, are counted in {@link #GLOBAL_PINS},
 * a static reference-counted map. The first pin for a chunk adds the plugin chunk ticket and
 * releasing the last pin removes it. Closing a loader releases only the pins it owns.</li>
 * </ul>
 * <p>On Folia, when the current thread does not own the chunk's region, the ticket is added or
 * removed by a task scheduled on the owning region.</p>
 */
public final class RollbackSectionLoader implements AutoCloseable {

    /**
     * Shared by every loader instance. It holds one count per chunk and the ticket tracks it: the
     * ticket is added when an entry is created and removed when the count drops to zero, which
     * also drops the entry.
     */
    private static final ConcurrentHashMap<ChunkPinKey, AtomicInteger> GLOBAL_PINS =
            new ConcurrentHashMap<>();

    private final Plugin plugin;
    private final boolean folia;
    /**
     * Pins this loader created that are not yet released. close() releases exactly these and no
     * pins owned by other loaders.
     */
    private final Set<Pin> ownedPins = ConcurrentHashMap.newKeySet();
    /**
     * At most one reservation per chunk. A completed future holds either the published pin or
     * Pin.NOOP.
     */
    private final Map<ChunkPinKey, CompletableFuture<Pin>> prefetches = new ConcurrentHashMap<>();
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Two World objects with the same UUID give equal keys, so they share one count and one
     * ticket.
     */
    private final static class ChunkPinKey {
        private final Object worldKey;
        private final int chunkX;
        private final int chunkZ;

        private ChunkPinKey(World world, int chunkX, int chunkZ) {
            UUID worldId = safeUid(world);
            this.worldKey = worldId != null ? worldId : new IdentityWorldKey(world); // why: a world without a usable UUID is keyed by its identity instead
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
        }

        private static UUID safeUid(World world) {
            try {
                return world.getUID();
            } catch (RuntimeException | LinkageError ignored) {
                return null;
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ChunkPinKey)) {
                return false;
            }
            ChunkPinKey other = (ChunkPinKey) obj;
            return chunkX == other.chunkX && chunkZ == other.chunkZ && Objects.equals(worldKey, other.worldKey);
        }

        @Override
        public int hashCode() {
            return Objects.hash(worldKey, chunkX, chunkZ);
        }
    }

    /**
     * Equality is by reference, and the hash is taken once from the identity hash of the world.
     */
    private static final class IdentityWorldKey {
        private final World world;
        private final int hash;

        private IdentityWorldKey(World world) {
            this.world = world;
            this.hash = System.identityHashCode(world);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof IdentityWorldKey && this.world == ((IdentityWorldKey) obj).world;
        }

        @Override
        public int hashCode() {
            return this.hash;
        }
    }

    public static final class Pin implements AutoCloseable {
        /**
         * Starts released and has no loader, so closing it never changes a count. It is returned
         * whenever nothing was pinned.
         */
        private static final Pin NOOP = new Pin();

        private final RollbackSectionLoader loader;
        private final ChunkPinKey key;
        private final World world;
        private final int chunkX;
        private final int chunkZ;
        private final AtomicBoolean released;

        private Pin() {
            this.loader = null;
            this.key = null;
            this.world = null;
            this.chunkX = 0;
            this.chunkZ = 0;
            this.released = new AtomicBoolean(true);
        }

        private Pin(RollbackSectionLoader loader, ChunkPinKey key, World world, int chunkX, int chunkZ) {
            this.loader = loader;
            this.key = key;
            this.world = world;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.released = new AtomicBoolean(false);
        }

        @Override
        public void close() {
            if (loader != null && released.compareAndSet(false, true)) {
                loader.release(this); // why: the compare-and-set makes repeated closes release the pin only once
            }
        }
    }

    public RollbackSectionLoader(Plugin plugin) {
        this(plugin, ConfigHandler.isFolia);
    }

    RollbackSectionLoader(Plugin plugin, boolean folia) {
        this.plugin = plugin;
        this.folia = folia;
    }

    /**
     * Every call adds one to the chunk's count, even for a chunk this loader already pinned. Each
     * returned pin must be closed once to give that count back.
     */
    public Pin pin(World world, int chunkX, int chunkZ) {
        if (world == null || closed.get()) {
            return Pin.NOOP;
        }
        ChunkPinKey key = new ChunkPinKey(world, chunkX, chunkZ);
        // The ticket is requested inside the atomic compute, so a concurrent last release of the
        // same chunk cannot drop the entry between creating the count and adding the ticket.
        GLOBAL_PINS.compute(key, (k, count) -> {
            if (count == null) {
                acquireTicket(world, chunkX, chunkZ);
                return new AtomicInteger(1);
            }
            count.incrementAndGet();
            return count;
        });
        Pin pin = new Pin(this, key, world, chunkX, chunkZ);
        ownedPins.add(pin);
        if (closed.get()) { // why: close() can race with registration — closing immediately guarantees a late pin cannot leak a ticket
            pin.close();
            return Pin.NOOP;
        }
        return pin;
    }

    /**
     * Only the first call for a chunk creates a pin. Later calls get the reservation's published
     * pin, or Pin.NOOP while the load is pending, and never add a second count.
     */
    public Pin prefetchAndPin(World world, int chunkX, int chunkZ) {
        if (world == null || closed.get()) {
            return Pin.NOOP;
        }
        ChunkPinKey key = new ChunkPinKey(world, chunkX, chunkZ);
        CompletableFuture<Pin> reservation = new CompletableFuture<>();
        // putIfAbsent lets exactly one caller per chunk own the reservation and start the load.
        CompletableFuture<Pin> existing = prefetches.putIfAbsent(key, reservation);
        if (existing != null) {
            return existing.getNow(Pin.NOOP);
        }
        if (closed.get()) { // why: close() may have drained the map before this reservation was added — re-check so it cannot survive shutdown
            abandonPrefetch(key, reservation);
            return Pin.NOOP;
        }

        try {

        // A chunk that is already loaded, or a server without the Paper adapter, skips the async
        // path and is pinned immediately.
        if (!world.isChunkLoaded(chunkX, chunkZ) && PaperAdapter.ADAPTER != null) {
            CompletableFuture<Chunk> load = null;
            try {
                load = PaperAdapter.ADAPTER.prefetchChunkAsync(world, chunkX, chunkZ);
            } catch (RuntimeException | LinkageError ex) {
                // why: if the async load cannot be started, the chunk is pinned directly below
            }
            if (load != null) {
                // This callback may run on another thread, possibly after close(). publishPrefetch
                // then finds the reservation done and pins nothing.
                load.whenComplete((chunk, error) -> {
                    if (error != null || chunk == null) {
                        abandonPrefetch(key, reservation);
                    } else {
                        publishPrefetch(key, reservation, world, chunkX, chunkZ);
                    }
                });
                return reservation.getNow(Pin.NOOP); // why: the pin is published when the async load completes; until then callers get a no-op pin
            }
        }
        return publishPrefetch(key, reservation, world, chunkX, chunkZ);
        } catch (RuntimeException | Error e) {
            abandonPrefetch(key, reservation);
            throw e;
        }
    }

    private Pin publishPrefetch(ChunkPinKey key, CompletableFuture<Pin> reservation, World world, int chunkX, int chunkZ) {
        // A reservation that was already abandoned or drained by close() must not gain a pin.
        if (reservation.isDone()) {
            return Pin.NOOP;
        }
        try {
            Pin loaded = pin(world, chunkX, chunkZ);
            // complete fails when a concurrent abandon has already completed the reservation with
            // Pin.NOOP. The fresh pin is then closed so its count does not leak.
            if (reservation.complete(loaded)) {
                return loaded;
            }
            loaded.close();
            return Pin.NOOP;
        } catch (RuntimeException | Error error) {
            abandonPrefetch(key, reservation);
            throw error;
        }
    }

    private void abandonPrefetch(ChunkPinKey key, CompletableFuture<Pin> reservation) {
        prefetches.remove(key, reservation); // why: only remove the slot while it still holds this reservation, so a newer one for the same chunk stays
        releaseReservation(reservation);
    }

    private static void releaseReservation(CompletableFuture<Pin> reservation) {
        if (reservation != null && !reservation.complete(Pin.NOOP)) { // why: a pending reservation is completed with the no-op pin; an already published pin is closed
            reservation.getNow(Pin.NOOP).close();
        }
    }

    /** Non-blocking: true while an async prefetch for an unloaded chunk has not yet published its pin. */
    public boolean isPrefetchInFlight(World world, int chunkX, int chunkZ) {
        if (world == null) {
            return false;
        }
        // why: an already-loaded chunk has nothing in flight
        if (world.isChunkLoaded(chunkX, chunkZ)) {
            return false;
        }
        CompletableFuture<Pin> reservation = prefetches.get(new ChunkPinKey(world, chunkX, chunkZ));
        return reservation != null && !reservation.isDone(); // why: a reservation completed with Pin.NOOP (failed load or close) is not in flight
    }

    /**
     * Drops a prefetch reservation and releases its pin, if one was published.
     * Reservations keep their chunk pinned until released or until the loader is closed,
     * so callers that no longer need a chunk should release it explicitly.
     */
    public void releasePrefetch(World world, int chunkX, int chunkZ) {
        if (world == null) {
            return;
        }
        CompletableFuture<Pin> reservation = prefetches.remove(new ChunkPinKey(world, chunkX, chunkZ)); // why: remove before closing so later lookups no longer find it
        releaseReservation(reservation);
    }

    @Override
    public void close() {
        // Set first, so that the re-checks in pin() and prefetchAndPin() see the close.
        closed.set(true);
        // why: drain outstanding reservations before closing owned pins — a late load callback will find its reservation completed and skip publishing
        prefetches.forEach(this::abandonPrefetch);
        // A snapshot is iterated because each close removes its pin from ownedPins.
        for (Pin pin : new ArrayList<>(ownedPins)) {
            pin.close();
        }
    }

    /**
     * Counts pins from all loaders for the chunk, not only this one.
     */
    static int activePinCount(World world, int chunkX, int chunkZ) {
        if (world == null) {
            return 0;
        }
        AtomicInteger count = GLOBAL_PINS.get(new ChunkPinKey(world, chunkX, chunkZ));
        return count == null ? 0 : count.get();
    }

    static void clearPinsForTesting() {
        GLOBAL_PINS.clear();
    }

    private void release(Pin pin) {
        ownedPins.remove(pin);
        // The decrement, the ticket removal and the entry removal happen in one atomic step per
        // key. Returning null drops the entry.
        GLOBAL_PINS.computeIfPresent(pin.key, (key, count) -> {
            if (count.decrementAndGet() <= 0) {
                releaseTicket(pin.world, pin.chunkX, pin.chunkZ);
                return null;
            }
            return count;
        });
    }

    /**
     * Chunk tickets are only added or removed while the owning plugin is present and enabled.
     */
    private boolean isPluginEnabled() {
        if (plugin == null) {
            return false;
        }
        try {
            return plugin.isEnabled();
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    private void acquireTicket(World world, int chunkX, int chunkZ) {
        if (!isPluginEnabled()) {
            return;
        }
        if (folia && PaperAdapter.ADAPTER != null && !PaperAdapter.ADAPTER.isOwnedByCurrentRegion(world, chunkX, chunkZ)) { // why: on Folia the ticket is changed on the region that owns the chunk
            scheduleRegionTicketTask(world, chunkX, chunkZ, () -> {
                // By the time the region task runs, the last pin may already be released. Adding
                // the ticket only while pins remain keeps it from outliving them.
                if (activePinCount(world, chunkX, chunkZ) > 0) {
                    safeAddTicket(world, chunkX, chunkZ);
                }
            });
        } else {
            safeAddTicket(world, chunkX, chunkZ);
        }
    }

    private void releaseTicket(World world, int chunkX, int chunkZ) {
        if (!isPluginEnabled()) {
            return;
        }
        if (folia && PaperAdapter.ADAPTER != null && !PaperAdapter.ADAPTER.isOwnedByCurrentRegion(world, chunkX, chunkZ)) { // why: on Folia the ticket is changed on the region that owns the chunk
            scheduleRegionTicketTask(world, chunkX, chunkZ, () ->
                    safeRemoveTicket(world, chunkX, chunkZ));
        } else {
            safeRemoveTicket(world, chunkX, chunkZ);
        }
    }

    private void scheduleRegionTicketTask(World world, int chunkX, int chunkZ, Runnable task) {
        if (!isPluginEnabled()) {
            return;
        }
        try {
            // Shifting by 4 multiplies by 16 to turn chunk coordinates into block coordinates,
            // e.g. chunk (3, -2) becomes block (48, -32).
            Location chunkLocation = new Location(world, chunkX << 4, 0, chunkZ << 4);
            if (plugin instanceof CoreProtect) {
                Scheduler.scheduleSyncDelayedTask((CoreProtect) plugin, task, chunkLocation, 0);
            } else if (PaperAdapter.ADAPTER != null) {
                PaperAdapter.ADAPTER.scheduleSyncDelayedTask(plugin, task, null, chunkLocation, 0L);
            }
        } catch (RuntimeException | LinkageError ignored) {
            // why: a task that cannot be scheduled is skipped
        }
    }

    private void safeAddTicket(World world, int chunkX, int chunkZ) {
        if (!isPluginEnabled()) {
            return;
        }
        try {
            world.addPluginChunkTicket(chunkX, chunkZ, plugin);
        } catch (RuntimeException | LinkageError ignored) {
            // why: a rejected ticket change is ignored
        }
    }

    private void safeRemoveTicket(World world, int chunkX, int chunkZ) {
        AtomicInteger activeCount = GLOBAL_PINS.get(new ChunkPinKey(world, chunkX, chunkZ));
        if (!isPluginEnabled() || (activeCount != null && activeCount.get() > 0)) { // why: a newer pin for this chunk still needs the ticket
            return;
        }
        try {
            world.removePluginChunkTicket(chunkX, chunkZ, plugin);
        } catch (RuntimeException | LinkageError ignored) {
            // why: a rejected ticket change is ignored
        }
    }

}
