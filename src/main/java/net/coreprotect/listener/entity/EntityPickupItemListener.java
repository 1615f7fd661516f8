/*
 * Queues item-pickup rows with action code ITEM_PICKUP into the pending item queue. A player's
 * pickup is always considered. A mob's pickup counts only when PlayerDropItemListener has an
 * attribution for that item entity. Both paths go through queuePickup, which applies the world's
 * ITEM_TRANSACTIONS setting.
 */
package net.coreprotect.listener.entity;

import net.coreprotect.config.Config;
import net.coreprotect.consumer.Queue;
import net.coreprotect.listener.player.PlayerDropItemListener;
import net.coreprotect.utility.EntityUtils;
import net.coreprotect.utility.ItemUtils;

import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Logs items picked up (item action {@link #ITEM_PICKUP}): by a player always, by a mob only when
 * a player dropped the item.
 */
public final class EntityPickupItemListener implements Listener {

    /**
     * Item action code sent to Queue.queuePendingItems for pickups.
     */
    static final int ITEM_PICKUP = 3;

    /**
     * Public entry for player pickups; the row's user is the player's name.
     */
    public static void onItemPickup(Player player, Location location, ItemStack item) {
        queuePickup(player.getName(), location, item);
    }

    private static void queuePickup(String user, Location location, ItemStack item) {
        // Returns without queuing on a null user, a missing location or world, an empty stack, or
        // when ITEM_TRANSACTIONS is off for that world.
        if (user == null || location == null || location.getWorld() == null || ItemUtils.isEmptyContainerSlot(item)
                || !Config.getConfig(location.getWorld()).ITEM_TRANSACTIONS) {
            return;
        }
        // The timestamp is in whole seconds; for example, 12 345 ms becomes 12.
        Queue.queuePendingItems(user, location, (int) (System.currentTimeMillis() / 1000L), 0, ITEM_PICKUP, item);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    protected void onEntityPickupItem(EntityPickupItemEvent event) {
        LivingEntity entity = event.getEntity();
        Item item = event.getItem();
        if (entity instanceof Player player) {
            onItemPickup(player, item.getLocation(), item.getItemStack());
        }
        else if (PlayerDropItemListener.getAttribution(item.getUniqueId()) != null) {
            queuePickup(EntityUtils.getEntityTypeUser(entity), item.getLocation(), item.getItemStack());
        }
    }
}
