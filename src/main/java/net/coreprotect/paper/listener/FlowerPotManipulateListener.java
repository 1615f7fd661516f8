/*
 * Logs a player putting an item into a flower pot, or taking one out, as a block change. The
 * world's config decides whether each direction is recorded.
 */
package net.coreprotect.paper.listener;

import io.papermc.paper.event.player.PlayerFlowerPotManipulateEvent;

import net.coreprotect.config.Config;
import net.coreprotect.listener.player.FlowerPotListener;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public final class FlowerPotManipulateListener implements Listener {

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    protected void onPlayerFlowerPotManipulate(PlayerFlowerPotManipulateEvent event) {
        Player player = event.getPlayer();
        Block block = event.getFlowerpot();
        if (event.isCancelled() || player == null || block == null) {
            return;
        }
        Config config = Config.getConfig(block.getWorld());
        boolean placing = event.isPlacing();
        // Placing is gated by BLOCK_PLACE and removing by BLOCK_BREAK, so each direction can be
        // switched off separately per world.
        if (placing ? !config.BLOCK_PLACE : !config.BLOCK_BREAK) {
            return;
        }
        // After a removal the pot is empty, hence plain FLOWER_POT; when placing, the potted type
        // is derived from the item in the event.
        Material newType = placing ? FlowerPotListener.pottedMaterial(event.getItem()) : Material.FLOWER_POT;
        FlowerPotListener.logTransition(player.getName(), block.getState(), newType);
    }
}
