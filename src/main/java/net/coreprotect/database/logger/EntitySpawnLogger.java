/*
 * log queues the entity id's map row and a block row whose generated id it needs. It then adds a
 * spawn row that references that block row. The row's start and current positions are both the
 * spawn location. The returned spawn row id is handed to EntitySpawnTracking. checkpoint later
 * updates that row's current world, position and rotation by its id.
 */
package net.coreprotect.database.logger;

import java.util.UUID;

import net.coreprotect.config.ConfigHandler;
import net.coreprotect.database.ConsumerWriteBatch;
import net.coreprotect.database.ConsumerWriteBatch.ReferenceKind;
import net.coreprotect.utility.EntitySpawnTracking;
import net.coreprotect.utility.EntityUtils;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;

/**
 * Writes a spawned entity's block row (action 13, type the entity id, as a kill row) and its
 * entity_spawn row pointing at it, then tracks the entity; moves a tracked entity's row to its
 * current position.
 */
public final class EntitySpawnLogger {

    private EntitySpawnLogger() {
        throw new IllegalStateException("Utility class");
    }

    public static void log(ConsumerWriteBatch batch, int batchCount, String user, Location location, EntityType type, UUID uuid) {
        try {
            int entityId = EntityUtils.getEntityId(type);
            // Queued before the block row that refers to the entity id; ids of 0 or below, or
            // unknown ids, are skipped.
            LogRows.storedId(batch, batchCount, ReferenceKind.ENTITY, ConfigHandler.CacheType.ENTITIES, entityId);
            int worldId = LogRows.worldId(batch, batchCount, location);
            // addBlockReturningId is used because the spawn row needs this row's id.
            long blockRowId = batch.addBlockReturningId(LogRows.time(), LogRows.userId(batch, user), worldId, location.getBlockX(),
                    location.getBlockY(), location.getBlockZ(), Math.max(0, entityId), 0, null, null, 13, 0);
            // The same world and exact coordinates fill both position pairs, since start and
            // current are equal at spawn.
            int rowId = batch.addEntitySpawn(LogRows.time(), blockRowId, null, uuid, worldId, worldId, location.getX(), location.getY(),
                    location.getZ(), location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch(), null, 0);
            // Tracking happens only after both rows were added; if an earlier step throws, the
            // entity is not tracked.
            EntitySpawnTracking.track(uuid, rowId);
        }
        catch (Exception e) {
            throw LogRows.failure(e);
        }
    }

    public static void checkpoint(ConsumerWriteBatch batch, int batchCount, int rowId, Location location) {
        try {
            // The world is resolved again, so a move into another world queues that world's map
            // row.
            batch.checkpointEntitySpawn(rowId, LogRows.worldId(batch, batchCount, location), location.getX(), location.getY(),
                    location.getZ(), location.getYaw(), location.getPitch());
        }
        catch (Exception e) {
            throw LogRows.failure(e);
        }
    }
}
