package net.coreprotect.listener.player;

import net.coreprotect.config.ConfigHandler;
import net.coreprotect.consumer.Queue;
import net.coreprotect.listener.player.inspector.ContainerInspector;
import net.coreprotect.listener.player.inspector.EntityInteractionInspector;
import net.coreprotect.utility.ItemUtils;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Entity clicks: an inspecting player's click shows the entity's history (its container, or its
 * interactions); the contents of entity containers such as armor stands are logged by the callers
 * through {@link #queueContainerSpecifiedItems}.
 */
public final class PlayerInteractEntityListener implements Listener {

    private final ContainerInspector containerInspector = new ContainerInspector();
    private final EntityInteractionInspector interactionInspector = new EntityInteractionInspector();

    /**
     * Logs {@code contents} ({@code Object[] { ItemStack[] before, ItemStack[] after }}) as a
     * container transaction at {@code location}; without {@code force} nothing is logged when both
     * sides hold the same items.
     */
    static void queueContainerSpecifiedItems(String user, Material type, Object contents, Location location, boolean force) {
        if (!(contents instanceof Object[] pair) || pair.length < 2 || !(pair[0] instanceof ItemStack[] before)
                || !(pair[1] instanceof ItemStack[] after)) {
            return;
        }
        if (force || !ItemUtils.compareContainers(before, after)) {
            Queue.queueSpecifiedContainerTransaction(user, location, type, null, before, after);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    protected void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        Player player = event.getPlayer();
        Entity entity = event.getRightClicked();
        // Armor stands are inspected by ArmorStandManipulateListener.
        if (entity instanceof ArmorStand || !Boolean.TRUE.equals(ConfigHandler.inspecting.get(player.getName()))
                || !PlayerInteractListener.hasInspectPermission(player)) {
            return;
        }
        event.setCancelled(true);
        if (entity instanceof InventoryHolder) {
            containerInspector.performEntityContainerLookup(player, entity.getUniqueId(), entity.getLocation());
        }
        else {
            interactionInspector.performLookup(player, entity.getUniqueId(), entity.getLocation());
        }
    }
}
