package net.coreprotect.listener.player;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.coreprotect.config.Config;
import net.coreprotect.consumer.Queue;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerDropItemEvent;

/**
 * Logs items players drop (item action {@link #ITEM_DROP}) and remembers, for a while, who dropped
 * each item entity, so that a mob taking it is still traceable.
 */
public final class PlayerDropItemListener implements Listener {

    static final int ITEM_DROP = 2;
    private static final long ATTRIBUTION_MILLIS = 5 * 60 * 1000L;
    /** Item entity UUID to {dropping player's name, drop time in millis}. */
    private static final Map<UUID, Object[]> ATTRIBUTIONS = new ConcurrentHashMap<>();

    /** The player who dropped the item entity, or null when unknown or long ago. */
    public static String getAttribution(UUID item) {
        Object[] attribution = ATTRIBUTIONS.get(item);
        return attribution == null ? null : (String) attribution[0];
    }

    public static void clearExpiredAttributions(long nowMillis) {
        ATTRIBUTIONS.values().removeIf(value -> nowMillis - (long) value[1] > ATTRIBUTION_MILLIS);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    protected void onPlayerDropItem(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        Item item = event.getItemDrop();
        if (item == null || InventoryResultClick.isEmpty(item.getItemStack()) || !Config.getConfig(player.getWorld()).ITEM_DROPS) {
            return;
        }
        ATTRIBUTIONS.put(item.getUniqueId(), new Object[] { player.getName(), System.currentTimeMillis() });
        Queue.queuePendingItems(player.getName(), item.getLocation(), InventoryResultClick.queueTime(), 0, ITEM_DROP, item.getItemStack());
    }
}
