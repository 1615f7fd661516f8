/*
 * When a sponge absorbs water, each block it changes inside the owned area is logged under the
 * user "#sponge". A change to air is logged as a break, and any other change is logged as a place.
 * The world config and the farm-control toggle are checked once before the loop, and the break and
 * place toggles are checked again for each block.
 */
package net.coreprotect.listener.block;

import net.coreprotect.config.Config;
import net.coreprotect.consumer.Queue;
import net.coreprotect.thread.CacheHandler;
import net.coreprotect.utility.BlockUtils;
import net.coreprotect.utility.WorldUtils;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SpongeAbsorbEvent;

import top.privilor.hyperprotect.farm.FarmControlConfig;

/**
 * 海绵吸走水 / 干海绵潮湿 → 破坏/放置
 */
public final class SpongeAbsorbListener implements Listener {
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    protected void onSpongeAbsorb(SpongeAbsorbEvent event) {
        if (event.isCancelled()) {
            return;
        }

        Block sponge = event.getBlock();
        World world = sponge.getWorld();
        Config config = Config.getConfig(world);
        // Stops only if both kinds of logging are off. Each is rechecked below before its own
        // queue call.
        if (!config.BLOCK_BREAK && !config.BLOCK_PLACE) {
            return;
        }
        if (!FarmControlConfig.active().isSpongeAbsorb()) {
            return;
        }

        String user = "#sponge";
        // Each entry is the state the block will take, while target.getState() below still returns
        // the block as it is now.
        for (BlockState newState : event.getBlocks()) {
            // Blocks whose X/Z column WorldUtils.ownsBlock rejects are skipped.
            if (!WorldUtils.ownsBlock(world, newState.getX(), newState.getZ())) {
                continue;
            }

            Block target = newState.getBlock();
            BlockState before = target.getState();
            // An entry whose type and block data already match the current block is skipped, since
            // it is no change.
            if (before.getType() == newState.getType()
                    && before.getBlockData().equals(newState.getBlockData())) {
                continue;
            }

            // This runs for every changed block before either log toggle is checked.
            CacheHandler.clearLiquidSource(world, target.getX(), target.getY(), target.getZ());

            // A water block that becomes air is logged as a break of its old state.
            if (BlockUtils.isAir(newState.getType())) {
                if (config.BLOCK_BREAK) {
                    Queue.queueBlockBreak(user, before, before.getType(),
                            before.getBlockData().getAsString(), 0);
                }
                continue;
            }

            // A non-air result, such as a waterlogged stair turning into a dry stair, is logged as
            // a place from the old state to the new type and data.
            if (config.BLOCK_PLACE) {
                Queue.queueBlockPlace(user, before, before.getType(), before, newState.getType(),
                        -1, 0, newState.getBlockData().getAsString());
            }
        }
    }
}
