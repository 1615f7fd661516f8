/*
 * Logs block changes caused by a player harvesting a block, when block logging and the farm
 * control setting both allow it. The block state is captured during the event and compared with
 * the state read on a later scheduled task, and only a real change is queued as a placement by
 * that player.
 */
package net.coreprotect.listener.player;

import net.coreprotect.CoreProtect;
import net.coreprotect.config.Config;
import net.coreprotect.consumer.Queue;
import net.coreprotect.thread.Scheduler;
import net.coreprotect.utility.BlockUtils;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerHarvestBlockEvent;

import top.privilor.hyperprotect.farm.FarmControlConfig;

public final class PlayerHarvestBlockListener implements Listener {
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    protected void onPlayerHarvestBlock(PlayerHarvestBlockEvent event) {
        if (event.isCancelled()) {
            return;
        }

        Block block = event.getHarvestedBlock();
        World world = block.getWorld();
        Config config = Config.getConfig(world);
        // Both the per-world BLOCK_PLACE flag and the active farm control setting must be on;
        // either one off skips logging.
        if (!config.BLOCK_PLACE || !FarmControlConfig.active().isPlayerBlockModify()) {
            return;
        }

        Player player = event.getPlayer();
        String user = player.getName();
        BlockState before = block.getState();
        Location location = block.getLocation();
        Scheduler.runTask(CoreProtect.getInstance(), () -> {
            // Re-reads the block at the saved location; air, or the same type with equal block
            // data, means the harvest left nothing to log.
            BlockState after = location.getBlock().getState();
            if (BlockUtils.isAir(after.getType()) || (after.getType() == before.getType() && after.getBlockData().equals(before.getBlockData()))) {
                return;
            }

            Queue.queueBlockPlace(user, before, before.getType(), before, after.getType(), -1, 0, after.getBlockData().getAsString());
        }, location);
    }
}
