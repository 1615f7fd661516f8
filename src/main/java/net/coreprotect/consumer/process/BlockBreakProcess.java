/*
 * Turns one queued block-break entry into a database write. It first fills in a missing data id
 * for spawners and paintings, then picks the skull logger or the general break logger.
 */
package net.coreprotect.consumer.process;

import java.util.List;
import java.util.Map;

import net.coreprotect.consumer.Consumer;
import net.coreprotect.consumer.QueuePayload;
import net.coreprotect.database.ConsumerWriteBatch;
import net.coreprotect.database.logger.BlockBreakLogger;
import net.coreprotect.database.logger.SkullBreakLogger;
import net.coreprotect.utility.BlockUtils;
import net.coreprotect.utility.EntityUtils;
import net.coreprotect.utility.MaterialUtils;
import net.coreprotect.worldedit.WorldEditBlockState;

import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.Skull;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.EntityType;

/**
 * Processes a queued block break entry by delegating storage to
 * {@link BlockBreakLogger} or {@link SkullBreakLogger}.
 */
class BlockBreakProcess {

    static void process(ConsumerWriteBatch batch, ConsumerWriteBatch skulls, int batchCount,
                        int processId, int id, Material blockType, int blockDataId, Material replaceType, int forceData,
                        String user, Object object, String blockData) {
        // Entries whose object is not a BlockState are dropped without logging.
        if (!(object instanceof BlockState)) {
            return;
        }

        BlockState block = (BlockState) object;

        // A negative id means the id is not yet known. For a spawner it is taken from the spawned
        // type, and it stays negative when the state is not a CreatureSpawner.
        if (blockType == Material.SPAWNER && blockDataId < 0) {
            if (block instanceof CreatureSpawner) {
                EntityType entityType = ((CreatureSpawner) block).getSpawnedType();
                blockDataId = EntityUtils.getSpawnerType(entityType);
            }
        }
        else if (blockType == Material.PAINTING && blockDataId < 0) {
            // The art name comes from the detail of the payload stored under processId and id. A
            // missing map, a missing or empty name, or an art id of 0 or less all give 0.
            Map<Integer, Object> consumerObjects = Consumer.consumerObjects.get(processId);
            Object detail = consumerObjects == null ? null : QueuePayload.detail(consumerObjects.get(id));
            if (detail instanceof String && !((String) detail).isEmpty()) {
                int resolvedArtId = MaterialUtils.getArtId((String) detail, true);
                blockDataId = resolvedArtId > 0 ? resolvedArtId : 0;
            }
            else {
                blockDataId = 0;
            }
        }

        // A null blockType counts as matching; on a mismatch meta is null and the skull path is
        // not taken.
        boolean matchingMaterial = blockType == null || blockType == block.getType();
        List<Object> meta = matchingMaterial ? BlockUtils.processMeta(block) : null;

        // A WorldEdit state is not a Skull, so for such a state the skull check goes by blockType
        // instead.
        if (blockType != null && matchingMaterial
                && (block instanceof Skull || (block instanceof WorldEditBlockState && BlockUtils.isSkull(blockType)))) {
            SkullBreakLogger.log(batch, skulls, batchCount, user, block, meta, blockData);
        }
        else {
            BlockData stateData = block.getBlockData();
            BlockBreakLogger.log(batch, batchCount, user, block.getLocation(), blockType, blockDataId, meta,
                    stateData == null ? null : stateData.getAsString(), blockData);
        }
    }
}
