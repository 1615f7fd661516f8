package net.coreprotect.utility;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.coreprotect.consumer.Queue;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

/**
 * Keeps the position of tracked entities (those with an entity_spawn row) current: a move into
 * another 16-block section is remembered, and the last one per entity is checkpointed to its row
 * every few seconds.
 */
public final class EntitySpawnTracking {

    /** Entity UUID to its entity_spawn row id. */
    private static final Map<UUID, Integer> TRACKED = new ConcurrentHashMap<>();
    /** Entity UUID to the last section change not yet checkpointed. */
    private static final Map<UUID, Location> PENDING = new ConcurrentHashMap<>();

    private EntitySpawnTracking() {
        throw new IllegalStateException("Utility class");
    }

    /** Registers an entity whose spawn row is {@code rowId}; called by whoever writes spawn rows. */
    public static void track(UUID uuid, int rowId) {
        TRACKED.put(uuid, rowId);
    }

    /** True when the move enters another world or another 16x16x16 section. */
    public static boolean changesSection(Location from, Location to) {
        if (from == null || to == null) {
            return false;
        }
        return from.getWorld() != to.getWorld() || from.getBlockX() >> 4 != to.getBlockX() >> 4
                || from.getBlockY() >> 4 != to.getBlockY() >> 4 || from.getBlockZ() >> 4 != to.getBlockZ() >> 4;
    }

    public static boolean isTrackedCachedOrMarked(Entity entity) {
        return entity != null && TRACKED.containsKey(entity.getUniqueId());
    }

    public static void handleSectionChange(Entity entity, Location to) {
        if (isTrackedCachedOrMarked(entity) && to != null) {
            PENDING.put(entity.getUniqueId(), to.clone());
        }
    }

    /** Queues one checkpoint per entity that changed section since the last call. */
    public static void checkpointTrackedEntitySections() {
        for (UUID uuid : PENDING.keySet()) {
            Location location = PENDING.remove(uuid);
            Integer rowId = TRACKED.get(uuid);
            if (location != null && rowId != null) {
                Queue.queueEntitySpawnCheckpoint(rowId, location);
            }
        }
    }
}
