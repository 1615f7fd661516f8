package net.coreprotect.database.logger;

import java.util.List;

import net.coreprotect.database.ConsumerWriteBatch;
import net.coreprotect.utility.BlockUtils;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockState;

/**
 * Writes a block row with action 1 (placed), preceded by a removal row for a replaced block of
 * another type.
 */
public final class BlockPlaceLogger {

    private BlockPlaceLogger() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Without {@code force} a missing type or block data is read from the placed state; with it the
     * given values are stored as they are.
     */
    public static void log(ConsumerWriteBatch batch, int batchCount, String user, BlockState block, Material replaceType,
            int replaceData, Material type, int data, boolean force, List<Object> meta, String blockData,
            String replacedBlockData) {
        try {
            if (!force && type == null && blockData == null) {
                type = block.getType();
            }
            if (!force && blockData == null && type == block.getType() && block.getBlockData() != null) {
                blockData = block.getBlockData().getAsString();
            }
            logPlaced(batch, batchCount, user, block.getLocation(), type, data, meta, blockData, replaceType, replaceData,
                    replacedBlockData);
        }
        catch (Exception e) {
            throw LogRows.failure(e);
        }
    }

    static void logPlaced(ConsumerWriteBatch batch, int batchCount, String user, Location location, Material type, int data,
            List<Object> meta, String blockData, Material replaceType, int replaceData, String replacedBlockData) throws Exception {
        if (!BlockUtils.isAir(replaceType) && replaceType != type) {
            BlockBreakLogger.writeBlock(batch, batchCount, user, location, replaceType, replaceData, null, replacedBlockData, 0);
        }
        BlockBreakLogger.writeBlock(batch, batchCount, user, location, type, data, meta, blockData, 1);
    }
}
