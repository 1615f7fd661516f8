/*
 * Turns one queued block-place entry into a database write. It fills in a missing data id for
 * spawners and paintings, then chooses the skull logger or the general place logger.
 */
package net.coreprotect.consumer.process;

import java.util.List;

import net.coreprotect.database.ConsumerWriteBatch;
import net.coreprotect.database.logger.BlockPlaceLogger;
import net.coreprotect.database.logger.SkullPlaceLogger;
import net.coreprotect.utility.BlockUtils;
import net.coreprotect.utility.EntityUtils;
import net.coreprotect.utility.MaterialUtils;

import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.EntityType;

/**
 * Processes a queued block place entry by delegating storage to
 * {@link BlockPlaceLogger} or {@link SkullPlaceLogger}.
 */
class BlockPlaceProcess {

    /**
     * Same as the full overload with no art name, so a painting with a negative data id is logged
     * with 0.
     */
    static void process(ConsumerWriteBatch batch, ConsumerWriteBatch skulls, int batchCount,
            Material blockType, int blockData, Material replaceType, int replaceData, int forceData, String user,
            Object object, String newBlockData, String replacedBlockData) {
        process(batch, skulls, batchCount, blockType, blockData, replaceType, replaceData,
                forceData,
                user, object, newBlockData, replacedBlockData, null);
    }

    static void process(ConsumerWriteBatch batch, ConsumerWriteBatch skulls, int batchCount,
            Material blockType, int blockData, Material replaceType, int replaceData, int forceData, String user,
            Object object, String newBlockData, String replacedBlockData, String deferredArtName) {
        if (!(object instanceof BlockState)) {
            return;
        }

        BlockState block = (BlockState) object;

        if (blockType == Material.SPAWNER && blockData < 0) {
            if (block instanceof CreatureSpawner) {
                EntityType entityType = ((CreatureSpawner) block).getSpawnedType();
                blockData = EntityUtils.getSpawnerType(entityType);
            }
        }
        else if (blockType == Material.PAINTING && blockData < 0) {
            // Unlike the break path, the art name is passed in directly rather than read from the
            // shared consumer objects. An empty name or an art id of 0 or less gives 0.
            if (deferredArtName != null && !deferredArtName.isEmpty()) {
                int resolvedArtId = MaterialUtils.getArtId(deferredArtName, true);
                blockData = resolvedArtId > 0 ? resolvedArtId : 0;
            }
            else {
                blockData = 0;
            }
        }

        // A null blockType counts as matching, and meta is collected only when the types match.
        boolean matchingMaterial = blockType == null || blockType == block.getType();
        List<Object> meta = matchingMaterial ? BlockUtils.processMeta(block) : null;
        // The skull path needs matching types; otherwise even a skull type goes to the general
        // logger.
        if (matchingMaterial && BlockUtils.isSkull(blockType)) {
            SkullPlaceLogger.log(batch, skulls, batchCount, user, block, blockType, replaceType,
                    replaceData, meta, newBlockData, replacedBlockData);
        }
        else {
            // forceData is reduced to a flag: only the value 1 gives true, so 2 gives false.
            BlockPlaceLogger.log(batch, batchCount, user, block, replaceType, replaceData, blockType, blockData,
                    forceData == 1, meta, newBlockData, replacedBlockData);
        }
    }
}
