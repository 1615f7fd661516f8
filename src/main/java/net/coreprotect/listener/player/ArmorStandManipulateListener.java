/*
 * Handles armor stand interactions in two passes. The lowest-priority handler cancels the
 * interaction for players in inspect mode who have the inspect permission. It runs a
 * hanging-entity lookup at the stand only when ARMOR_STAND is listed among the container
 * materials. The monitor handler runs on uncancelled events when item and container transactions
 * are both enabled in the world's config. It maps the touched equipment slot to an index, builds
 * before and after content arrays, and queues them as a container change by the player.
 */
package net.coreprotect.listener.player;

import net.coreprotect.config.Config;
import net.coreprotect.config.ConfigHandler;
import net.coreprotect.listener.player.inspector.ContainerInspector;
import net.coreprotect.model.BlockGroup;
import net.coreprotect.utility.ItemUtils;

import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.inventory.ItemStack;

public final class ArmorStandManipulateListener implements Listener {

    private final ContainerInspector inspector = new ContainerInspector();

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    protected void inspectArmorStand(PlayerArmorStandManipulateEvent event) {
        Player player = event.getPlayer();
        // Inspection needs the inspecting flag set to TRUE under this player's name and the
        // inspect permission. A missing map entry counts as not inspecting.
        if (!Boolean.TRUE.equals(ConfigHandler.inspecting.get(player.getName())) || !PlayerInteractListener.hasInspectPermission(player)) {
            return;
        }

        // The interaction is cancelled at lowest priority, and the monitor handler ignores
        // cancelled events, so nothing is logged for an inspection.
        event.setCancelled(true);
        if (BlockGroup.CONTAINERS.contains(Material.ARMOR_STAND)) {
            inspector.performHangingLookup(player, event.getRightClicked().getLocation());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    protected void onPlayerArmorStandManipulateEvent(PlayerArmorStandManipulateEvent event) {
        Player player = event.getPlayer();
        ArmorStand armorStand = event.getRightClicked();
        Config worldConfig = Config.getConfig(player.getWorld());

        // Log inventory transactions
        if (worldConfig.ITEM_TRANSACTIONS && worldConfig.CONTAINER_TRANSACTIONS) {
            int slotIndex = 0;
            // Each slot maps to a position in the array from ItemUtils.getArmorStandContents: feet
            // 0, legs 1, chest 2, head 3, main hand 4 and off hand 5. Any other slot returns
            // without logging.
            switch (event.getSlot()) {
                case HAND: {
                    slotIndex = 4;
                    break;
                }

                case OFF_HAND: {
                    slotIndex = 5;
                    break;
                }

                case HEAD: {
                    slotIndex = 3;
                    break;
                }

                case CHEST: {
                    slotIndex = 2;
                    break;
                }

                case LEGS: {
                    slotIndex = 1;
                    break;
                }

                case FEET: {
                    slotIndex = 0;
                    break;
                }

                default: {
                    return;
                }
            }

            ItemStack previous = event.getArmorStandItem();
            ItemStack held = event.getPlayerItem();
            int heldAmount = held.getAmount();

            // A held stack larger than one is logged only when the stand's slot is empty. For
            // example, holding 5 helmets against an empty head slot passes and is logged as one
            // helmet placed.
            if (heldAmount > 1 && !ItemUtils.isEmptyContainerSlot(previous)) {
                return;
            }

            // The logged item is a clone capped at amount 1, so the player's own stack is not
            // changed.
            ItemStack placed = held.clone();
            if (heldAmount > 1) {
                placed.setAmount(1);
            }

            if (previous.equals(placed)) {
                return; // No changes
            }

            ItemStack[] oldContents = ItemUtils.getArmorStandContents(armorStand.getEquipment());
            // Both arrays start from the stand's current equipment and differ only in the touched
            // slot, which holds the previous item in the old array and the placed item in the new
            // one.
            ItemStack[] newContents = oldContents.clone();

            oldContents[slotIndex] = previous.clone();
            newContents[slotIndex] = placed;

            // The change is queued under the ARMOR_STAND material at the stand's location, so it
            // is recorded like any other container transaction.
            PlayerInteractEntityListener.queueContainerSpecifiedItems(
                    player.getName(),
                    Material.ARMOR_STAND,
                    new Object[] { oldContents, newContents },
                    armorStand.getLocation(),
                    false);
        }
    }

}
