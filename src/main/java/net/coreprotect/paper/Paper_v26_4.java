/*
 * Decides whether a block is attached to its parent. Blocks whose material is named ICICLE are
 * checked by vertical direction through the Bukkit_v26_2 helper, while speleothem data and
 * everything else go to the parent class.
 */
package net.coreprotect.paper;

import net.coreprotect.bukkit.Bukkit_v26_2;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Speleothem;

public class Paper_v26_4 extends Paper_v26_2 {

    private static final String ICICLE_NAME = "ICICLE";

    @Override
    public boolean isAttached(Block parent, Block block, BlockData blockData, int type) {
        if (blockData instanceof Speleothem) {
            return super.isAttached(parent, block, blockData, type);
        }

        if (blockData != null && blockData.getMaterial() != null && ICICLE_NAME.equals(blockData.getMaterial().name())) {
            return Bukkit_v26_2.isVerticalDirectionAttached(parent, block, blockData);
        }

        return super.isAttached(parent, block, blockData, type);
    }

}
