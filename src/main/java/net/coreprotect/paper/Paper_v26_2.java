package net.coreprotect.paper;

import net.coreprotect.bukkit.Bukkit_v26_2;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Speleothem;

public class Paper_v26_2 extends Paper_v1_21_11 {

    /**
     * Speleothem blocks point up or down, so they hang on the block their vertical direction turns
     * away from.
     */
    @Override
    public boolean isAttached(Block parent, Block block, BlockData blockData, int type) {
        if (blockData instanceof Speleothem) {
            return Bukkit_v26_2.isVerticalDirectionAttached(parent, block, blockData);
        }

        return super.isAttached(parent, block, blockData, type);
    }

}
