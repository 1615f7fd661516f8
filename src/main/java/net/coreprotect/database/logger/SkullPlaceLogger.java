/*
 * Logs a head placement in two steps: owner and skin go to a skull row in the skulls batch, and
 * that row's id becomes the data of the placement block row written with the replaced block's
 * type, data and block data.
 */
package net.coreprotect.database.logger;

import java.util.List;

import net.coreprotect.database.ConsumerWriteBatch;

import org.bukkit.Material;
import org.bukkit.block.BlockState;

/**
 * Writes a skull row and a placement block row whose data is the skull row id.
 */
public final class SkullPlaceLogger {

    private SkullPlaceLogger() {
        throw new IllegalStateException("Utility class");
    }

    public static void log(ConsumerWriteBatch batch, ConsumerWriteBatch skulls, int batchCount, String user, BlockState block,
            Material type, Material replaceType, int replaceData, List<Object> meta, String blockData, String replacedBlockData) {
        try {
            // The skull row has to be written first because its returned id is the data value of
            // the block row; a failure in either step is rethrown through LogRows.failure.
            int skullId = SkullBreakLogger.addSkull(skulls, block);
            BlockPlaceLogger.logPlaced(batch, batchCount, user, block.getLocation(), type, skullId, meta, blockData, replaceType,
                    replaceData, replacedBlockData);
        }
        catch (Exception e) {
            throw LogRows.failure(e);
        }
    }
}
