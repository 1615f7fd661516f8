package net.coreprotect.listener.player;

import net.coreprotect.config.Config;
import net.coreprotect.consumer.Queue;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantInventory;

public final class CraftItemListener {

    private CraftItemListener() {
    }

    /**
     * Log an item-for-item output operation (craft or trade). Both share the same log type, queued
     * as a pending item entry.
     */
    protected static void logCraftedItem(Location location, String user, ItemStack itemStack, int type) {
        // The world is required to look up the per-world config below.
        if (location == null || location.getWorld() == null) {
            return;
        }

        if (InventoryResultClick.isEmpty(itemStack)) {
            return;
        }

        if (Config.getConfig(location.getWorld()).ITEM_TRANSACTIONS) {
            // This is queued only when item transactions are logged for this world. The entry's
            // time comes from InventoryResultClick.queueTime().
            Queue.queuePendingItems(user, location, InventoryResultClick.queueTime(), 0, type, itemStack);
        }
    }

    /**
     * Pre-read crafting and villager trades to build a deferred result click. Returns null when the
     * inventory is neither a crafting nor a merchant inventory.
     */
    static InventoryResultClick captureCraftOrTrade(InventoryClickEvent event, Player player, Inventory inventory) {
        // Crafting needs both a CraftItemEvent and a CraftingInventory. The matrix is passed as a
        // method reference, so it is read only when capture calls the supplier, not here.
        if (event instanceof CraftItemEvent && inventory instanceof CraftingInventory) {
            return InventoryResultClick.capture(event, player, inventory, ((CraftingInventory) inventory)::getMatrix, true,
                    false);
        }

        if (inventory instanceof MerchantInventory) {
            // A trade reads its two input slots, 0 and 1, through the supplier. The two flags are
            // passed as the opposite pair to the crafting case.
            return InventoryResultClick.capture(event, player, inventory, () -> new ItemStack[] { inventory.getItem(0), inventory.getItem(1) }, false, true);
        }

        // This covers every other inventory type, so callers must handle null.
        return null;
    }

}
