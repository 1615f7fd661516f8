package net.coreprotect.database.logger;

import java.util.List;
import java.util.UUID;

import net.coreprotect.config.ConfigHandler;
import net.coreprotect.database.ConsumerWriteBatch;
import net.coreprotect.database.ConsumerWriteBatch.ReferenceKind;
import net.coreprotect.utility.EntityUtils;
import net.coreprotect.utility.serialize.BinaryCodecSupport;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;

/**
 * Writes the killed entity's data to the entity table and a block row with action 3 (kill) whose
 * type is the entity id and whose data is the entity row id. When the data carries the entity's
 * UUID, its spawn record is linked to the kill.
 */
public final class EntityKillLogger {

    private EntityKillLogger() {
        throw new IllegalStateException("Utility class");
    }

    public static void log(ConsumerWriteBatch blocks, ConsumerWriteBatch entities, ConsumerWriteBatch killLinks, int batchCount,
            String user, Location location, List<Object> entityData, EntityType type) {
        try {
            int entityId = EntityUtils.getEntityId(type);
            LogRows.storedId(blocks, batchCount, ReferenceKind.ENTITY, ConfigHandler.CacheType.ENTITIES, entityId);
            int entityRowId = entities.addEntity(LogRows.time(), BinaryCodecSupport.encode(entityData));
            blocks.addBlock(batchCount, LogRows.time(), LogRows.userId(blocks, user), LogRows.worldId(blocks, batchCount, location),
                    location.getBlockX(), location.getBlockY(), location.getBlockZ(), Math.max(0, entityId), entityRowId, null, null, 3, 0);
            for (Object value : entityData) {
                if (value instanceof UUID uuid) {
                    killLinks.linkEntitySpawnKill(uuid, entityRowId);
                    break;
                }
            }
        }
        catch (Exception e) {
            throw LogRows.failure(e);
        }
    }
}
