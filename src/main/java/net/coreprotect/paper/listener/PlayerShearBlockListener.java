/*
 * Records a player shearing a block as a block placement by comparing the block before and after
 * the shear. The pre-shear state is captured during the event. A task scheduled at the block's
 * location then reads the block again once the change has been applied, and queues a log entry
 * only when the type or block data differ.
 */
package net.coreprotect.paper.listener;

import io.papermc.paper.event.block.PlayerShearBlockEvent;

import net.coreprotect.CoreProtect;
import net.coreprotect.config.Config;
import net.coreprotect.consumer.Queue;
import net.coreprotect.thread.Scheduler;
import net.coreprotect.utility.BlockUtils;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

import top.privilor.hyperprotect.farm.FarmControlConfig;

public final class PlayerShearBlockListener implements Listener {

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    protected void onPlayerShearBlock(PlayerShearBlockEvent event) {
        if (event.isCancelled()) {
            return;
        }
        
        final Block block = event.getBlock();
        final World world = block.getWorld();
        final Config config = Config.getConfig(world);
        
        // Logging needs both the world's BLOCK_PLACE setting and the farm control
        // player-block-modify switch.
        if (!config.BLOCK_PLACE || !FarmControlConfig.active().isPlayerBlockModify()) {
            return;
        }

        final String user = event.getPlayer().getName();
        final BlockState blockstate = block.getState();
        final Location location = block.getLocation();

        // Wait before querying block, so the new state is visible.
        Scheduler.runTask(CoreProtect.getInstance(), () -> {
            final BlockState newBlockState = location.getBlock().getState();
            // A shear that leaves air behind is not logged as a placement.
            if (BlockUtils.isAir(newBlockState.getType())) {
                return;
            }
            
            // Only log if the block actually changed.
            if (newBlockState.getType() != blockstate.getType() || !newBlockState.getBlockData().equals(blockstate.getBlockData())) {
                // The pre-shear snapshot is passed together with the new type and the new block
                // data in string form.
                Queue.queueBlockPlace(user, blockstate, blockstate.getType(), blockstate, newBlockState.getType(), -1, 0, newBlockState.getBlockData().getAsString());
            }
        }, location);
    }

}
