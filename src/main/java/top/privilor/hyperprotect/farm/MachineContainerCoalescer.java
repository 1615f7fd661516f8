package top.privilor.hyperprotect.farm;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.coreprotect.consumer.Queue;
import net.coreprotect.thread.CacheHandler;
import net.coreprotect.utility.ItemUtils;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Folds the frequent container changes of machines (furnaces, copper golems) into one
 * transaction per container: the first before and the latest after are kept until the container
 * has been quiet for {@link #QUIET_MILLIS}, then the net change is queued. A lookup flushes the
 * container first so that its answer is complete.
 */
public final class MachineContainerCoalescer {

    static final long QUIET_MILLIS = 2000L;
    private static final MachineContainerCoalescer ACTIVE = new MachineContainerCoalescer();

    /** Keyed by the block location key, or by the entity UUID for entity containers. */
    private final Map<Object, Pending> pending = new ConcurrentHashMap<>();

    private MachineContainerCoalescer() {
    }

    public static MachineContainerCoalescer active() {
        return ACTIVE;
    }

    /** Adds one change of the container at {@code location} made by {@code user} (a "#" machine actor). */
    public void record(String user, Location location, Material type, ItemStack[] before, ItemStack[] after) {
        record(CacheHandler.locationKey(location), user, location, type, before, after);
    }

    private void record(Object key, String user, Location location, Material type, ItemStack[] before, ItemStack[] after) {
        Pending[] replaced = new Pending[1];
        pending.compute(key, (k, previous) -> {
            if (previous != null && previous.user.equals(user) && previous.type == type) {
                return new Pending(user, previous.location, type, previous.before, ItemUtils.getContainerState(after));
            }
            replaced[0] = previous;
            return new Pending(user, location.clone(), type, ItemUtils.getContainerState(before), ItemUtils.getContainerState(after));
        });
        if (replaced[0] != null) {
            replaced[0].queue();
        }
    }

    public void flushBlockLocation(Location location) {
        flush(CacheHandler.locationKey(location));
    }

    public void flushEntity(UUID entity) {
        flush(entity);
    }

    /** Queues every container quiet for the window; run once a second. */
    public void flushExpired() {
        long now = System.currentTimeMillis();
        for (Map.Entry<Object, Pending> entry : pending.entrySet()) {
            if (now - entry.getValue().updated >= QUIET_MILLIS) {
                flush(entry.getKey());
            }
        }
    }

    /** Queues everything pending, e.g. when the plug-in stops. */
    public void flushAll() {
        for (Object key : pending.keySet()) {
            flush(key);
        }
    }

    private void flush(Object key) {
        Pending entry = pending.remove(key);
        if (entry != null) {
            entry.queue();
        }
    }

    private record Pending(String user, Location location, Material type, ItemStack[] before, ItemStack[] after, long updated) {

        private Pending(String user, Location location, Material type, ItemStack[] before, ItemStack[] after) {
            this(user, location, type, before, after, System.currentTimeMillis());
        }

        private void queue() {
            if (!ItemUtils.compareContainers(before, after)) {
                Queue.queueSpecifiedContainerTransaction(user, location, type, null, before, after);
            }
        }
    }
}
