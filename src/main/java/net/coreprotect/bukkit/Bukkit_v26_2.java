package net.coreprotect.bukkit;

import java.util.Locale;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;

public class Bukkit_v26_2 extends BukkitAdapter {

    /**
     * For block data with a {@code vertical_direction} state: pointing up, the block stands on the
     * one below; pointing down, it hangs from the one above. True when that block is
     * {@code parent}.
     */
    public static boolean isVerticalDirectionAttached(Block parent, Block block, BlockData blockData) {
        String state = blockData.getAsString().toLowerCase(Locale.ROOT);
        int offset = state.contains("vertical_direction=up") ? -1 : state.contains("vertical_direction=down") ? 1 : 0;
        return offset != 0 && parent.getWorld().equals(block.getWorld()) && parent.getX() == block.getX() && parent.getZ() == block.getZ()
                && parent.getY() == block.getY() + offset;
    }

}
