/*
 * Resolves the item that a picked-up projectile stands for and hands it, with the player and the
 * arrow's location, to the shared item pickup logging.
 */
package net.coreprotect.listener.player;

import net.coreprotect.bukkit.BukkitAdapter;
import net.coreprotect.listener.entity.EntityPickupItemListener;
import net.coreprotect.utility.BlockUtils;

import org.bukkit.Material;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Item;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerPickupArrowEvent;
import org.bukkit.inventory.ItemStack;

public final class PlayerPickupArrowListener implements Listener {

    /**
     * Spectral arrows map to a spectral arrow item, tridents to a trident item, and every other
     * projectile type to a plain arrow; only Arrow instances then pass through the adapter, whose
     * returned stack is the one used.
     */
    public static ItemStack getArrowType(AbstractArrow arrow) {
        ItemStack itemStack;
        switch (arrow.getType()) {
            case SPECTRAL_ARROW:
                itemStack = new ItemStack(Material.SPECTRAL_ARROW);
                break;
            case TRIDENT:
                itemStack = new ItemStack(Material.TRIDENT);
                break;
            default:
                itemStack = new ItemStack(Material.ARROW);
                break;
        }

        if (arrow instanceof Arrow) {
            itemStack = BukkitAdapter.ADAPTER.getArrowMeta((Arrow) arrow, itemStack);
        }

        return itemStack;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    protected void onPlayerPickupArrowEvent(PlayerPickupArrowEvent event) {
        Item pickup = event.getItem();
        ItemStack itemStack = pickup == null ? null : pickup.getItemStack();
        // A missing pickup entity or an air stack falls back to the type derived from the arrow
        // entity; otherwise a clone is logged so later changes to the entity's stack cannot alter
        // it.
        if (itemStack == null || BlockUtils.isAir(itemStack.getType())) {
            itemStack = getArrowType(event.getArrow());
        }
        else {
            itemStack = itemStack.clone();
        }

        EntityPickupItemListener.onItemPickup(event.getPlayer(), event.getArrow().getLocation(), itemStack);
    }
}
