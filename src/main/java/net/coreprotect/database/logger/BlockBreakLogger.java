/*
 * Turns a block removal into one block row in the consumer batch. The user, world, material and
 * block-data ids are resolved through LogRows, which queues each map row only once until the batch
 * commits, and then the row is appended. writeBlock is shared: BlockPlaceLogger calls it with
 * action 1 for the placed block and action 0 for a replaced block.
 */
package net.coreprotect.database.logger;

import java.util.List;

import net.coreprotect.config.ConfigHandler;
import net.coreprotect.database.ConsumerWriteBatch;
import net.coreprotect.database.ConsumerWriteBatch.ReferenceKind;
import net.coreprotect.utility.serialize.BinaryCodecSupport;

import org.bukkit.Location;
import org.bukkit.Material;

/**
 * Writes a block row with action 0 (removed).
 */
public final class BlockBreakLogger {

    private BlockBreakLogger() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * A null type is taken from the block data (custom blocks log their own key there).
     * {@code overrideBlockData}, when not null, is stored in place of {@code blockData}.
     */
    public static void log(ConsumerWriteBatch batch, int batchCount, String user, Location location, Material type, int data,
            List<Object> meta, String blockData, String overrideBlockData) {
        try {
            // The chosen string also names the material when type is null, e.g. override
            // "minecraft:oak_stairs[facing=east]" gives the key minecraft:oak_stairs.
            String stored = overrideBlockData != null ? overrideBlockData : blockData;
            writeBlock(batch, batchCount, user, location, type, data, meta, stored, 0);
        }
        catch (Exception e) {
            // Runtime exceptions pass through unchanged; checked ones are wrapped in
            // IllegalStateException.
            throw LogRows.failure(e);
        }
    }

    static void writeBlock(ConsumerWriteBatch batch, int batchCount, String user, Location location, Material type, int data,
            List<Object> meta, String blockData, int action) throws Exception {
        int userId = LogRows.userId(batch, user);
        int worldId = LogRows.worldId(batch, batchCount, location);
        // With a null type the material is whatever precedes '[' in the block data; null or blank
        // data gives id 0.
        int typeId = type != null ? LogRows.materialId(batch, batchCount, type) : LogRows.materialId(batch, batchCount, LogRows.materialName(blockData));
        // For paintings and spawners, data holds an art or entity id allocated elsewhere, so its
        // map row is queued; ids of 0 or below, or unknown ids, write nothing.
        if (type == Material.PAINTING) {
            LogRows.storedId(batch, batchCount, ReferenceKind.ART, ConfigHandler.CacheType.ART, data);
        }
        else if (type == Material.SPAWNER) {
            LogRows.storedId(batch, batchCount, ReferenceKind.ENTITY, ConfigHandler.CacheType.ENTITIES, data);
        }
        // A null or empty meta list is stored as null, not as an encoded empty list.
        byte[] metaBytes = meta == null || meta.isEmpty() ? null : BinaryCodecSupport.encode(meta);
        byte[] dataBytes = LogRows.blockData(batch, batchCount, blockData);
        // Negative data is clamped, e.g. -1 is stored as 0.
        batch.addBlock(batchCount, LogRows.time(), userId, worldId, location.getBlockX(), location.getBlockY(), location.getBlockZ(),
                typeId, Math.max(0, data), metaBytes, dataBytes, action, 0);
    }
}
