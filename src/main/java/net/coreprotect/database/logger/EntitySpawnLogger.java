package net.coreprotect.database.logger;

import net.coreprotect.database.ConsumerWriteBatch;

import org.bukkit.Location;

/**
 * Moves a tracked entity's entity_spawn row to its current position.
 */
public final class EntitySpawnLogger {

    private EntitySpawnLogger() {
        throw new IllegalStateException("Utility class");
    }

    public static void checkpoint(ConsumerWriteBatch batch, int batchCount, int rowId, Location location) {
        try {
            batch.checkpointEntitySpawn(rowId, LogRows.worldId(batch, batchCount, location), location.getX(), location.getY(),
                    location.getZ(), location.getYaw(), location.getPitch());
        }
        catch (Exception e) {
            throw LogRows.failure(e);
        }
    }
}
