/*
 * Records a furnace's whole inventory as a container transaction under the user "#furnace" each
 * time a furnace starts burning fuel or finishes smelting an item. Both event handlers pass the
 * event's block to one private helper. The helper checks the world config, the farm-control toggle
 * and the Paper adapter, then reads the furnace's block state and hands its contents to
 * InventoryChangeListener.inventoryTransaction.
 */
package net.coreprotect.listener.block;

import net.coreprotect.config.Config;
import net.coreprotect.listener.player.InventoryChangeListener;
import net.coreprotect.paper.PaperAdapter;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Furnace;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.FurnaceBurnEvent;
import org.bukkit.event.inventory.FurnaceSmeltEvent;
import org.bukkit.inventory.FurnaceInventory;
import org.bukkit.inventory.ItemStack;

import top.privilor.hyperprotect.farm.FarmControlConfig;

public final class FurnaceListener implements Listener {
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    protected void onFurnaceBurn(FurnaceBurnEvent event) {
        // When isBurning is false the fuel is not consumed, so there is no inventory change to
        // record.
        if (event == null || event.isCancelled() || !event.isBurning()) {
            return;
        }

        FurnaceListener.captureFurnaceTransaction(event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    protected void onFurnaceSmelt(FurnaceSmeltEvent event) {
        if (event == null || event.isCancelled()) {
            return;
        }

        FurnaceListener.captureFurnaceTransaction(event.getBlock());
    }

    private static void captureFurnaceTransaction(Block block) {
        if (block == null) {
            return;
        }

        World world = block.getWorld();
        if (world == null) {
            return;
        }

        Config config = Config.getConfig(world);
        // All conditions must hold: container transactions on in the world config, furnace
        // transactions on in the active farm-control config, and a Paper adapter present.
        // Otherwise nothing is logged.
        if (config == null
                || !config.CONTAINER_TRANSACTIONS
                || !FarmControlConfig.active().isFurnaceTransactions()
                || PaperAdapter.ADAPTER == null) {
            return;
        }

        BlockState blockState = PaperAdapter.ADAPTER.getBlockState(block, false);
        // Blast furnaces and smokers also implement Furnace, so they pass this check too.
        if (!(blockState instanceof Furnace)) {
            return;
        }

        FurnaceInventory inventory = ((Furnace) blockState).getInventory();
        if (inventory == null) {
            return;
        }

        ItemStack[] contents = inventory.getContents();
        if (contents == null) {
            return;
        }

        // The contents are read while the event is being handled, so they show the slots as they
        // are at that moment.
        InventoryChangeListener.inventoryTransaction("#furnace", blockState, contents);
    }
}
