package net.coreprotect.listener.block;

import net.coreprotect.config.Config;
import net.coreprotect.config.ConfigHandler;
import net.coreprotect.consumer.Queue;
import net.coreprotect.listener.player.InventoryChangeListener;
import net.coreprotect.model.SignState;
import net.coreprotect.thread.CacheHandler;
import net.coreprotect.utility.ItemUtils;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;

import top.privilor.hyperprotect.farm.FarmControlEngine;
import top.privilor.hyperprotect.integration.craftengine.CraftEngineBridge;

/**
 * Logs blocks broken by players. CraftEngine blocks are logged by its own listener, which then
 * calls {@link #processBlockBreak} for the rest.
 */
public final class BlockBreakListener implements Listener {

    /**
     * Everything a player's block break does besides its own row, whatever BLOCK_BREAK says: a
     * container's contents are logged as removed (CONTAINER_TRANSACTIONS), fire and liquid traces
     * at the block end, and the block's farm hotspot count starts again. With {@code logBlock}
     * (and BLOCK_BREAK) the block itself is logged too, {@code data} being the row's data value.
     */
    public static void processBlockBreak(Player player, String user, Block block, boolean logBlock, int data) {
        World world = block.getWorld();
        Config config = Config.getConfig(world);
        BlockState state = block.getState();

        if (config.CONTAINER_TRANSACTIONS && state instanceof Container container) {
            ItemStack[] contents = ItemUtils.getContainerState(container.getInventory().getContents());
            boolean empty = true;
            for (ItemStack item : contents) {
                empty &= ItemUtils.isEmptyContainerSlot(item);
            }
            if (!empty) {
                InventoryChangeListener.queueContainerBreak(user, block.getLocation(), state.getType(), contents);
            }
        }

        CacheHandler.clearFireSource(world, block.getX(), block.getY(), block.getZ());
        CacheHandler.clearLiquidSource(world, block.getX(), block.getY(), block.getZ());
        if (player != null) {
            FarmControlEngine.active().onPlayerBlockMutation(world, block.getX(), block.getY(), block.getZ());
        }

        if (logBlock && config.BLOCK_BREAK) {
            Queue.queueBlockBreak(user, state, state.getType(), state.getBlockData().getAsString(), data);
            if (state instanceof Sign sign) {
                Queue.queueSignRemoval(user, block.getLocation(), SignState.capture(sign));
            }
        }
    }

    /** An inspecting player's click is a lookup (PlayerInteractListener), never a break. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    protected void onInspectBreak(BlockBreakEvent event) {
        if (Boolean.TRUE.equals(ConfigHandler.inspecting.get(event.getPlayer().getName()))) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    protected void onBlockBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        if (CraftEngineBridge.isCustomBlock(block)) {
            return;
        }
        Player player = event.getPlayer();
        processBlockBreak(player, player.getName(), block, true, 0);
    }
}
