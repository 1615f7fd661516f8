package net.coreprotect.database.logger;

import java.util.List;

import net.coreprotect.database.ConsumerWriteBatch;
import net.coreprotect.paper.PaperAdapter;
import net.coreprotect.worldedit.WorldEditBlockState;

import org.bukkit.block.BlockState;
import org.bukkit.block.Skull;

/**
 * Writes a skull row (owner of the head) and a removal block row whose data is the skull row id.
 */
public final class SkullBreakLogger {

    private SkullBreakLogger() {
        throw new IllegalStateException("Utility class");
    }

    public static void log(ConsumerWriteBatch batch, ConsumerWriteBatch skulls, int batchCount, String user, BlockState block,
            List<Object> meta, String blockData) {
        try {
            int skullId = addSkull(skulls, block);
            BlockBreakLogger.writeBlock(batch, batchCount, user, block.getLocation(), block.getType(), skullId, meta, blockData, 0);
        }
        catch (Exception e) {
            throw LogRows.failure(e);
        }
    }

    /**
     * The owner and skin of a {@link Skull} as the Paper adapter reads them; a WorldEdit state gives
     * the owner and texture read from its tile data, and any other state has no owner.
     */
    static int addSkull(ConsumerWriteBatch skulls, BlockState block) throws Exception {
        String owner = null;
        String skin = null;
        if (block instanceof WorldEditBlockState state) {
            owner = state.getSkullOwner();
            skin = state.getSkullTexture();
        }
        else if (block instanceof Skull skull && PaperAdapter.ADAPTER != null) {
            owner = PaperAdapter.ADAPTER.getSkullOwner(skull);
            skin = PaperAdapter.ADAPTER.getSkullSkin(skull);
        }
        return skulls.addSkull(LogRows.time(), owner, skin);
    }
}
