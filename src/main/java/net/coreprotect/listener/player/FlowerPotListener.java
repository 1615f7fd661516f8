/*
 * Logs flower pots being filled or emptied by a right-click on the block. The handler works out
 * the material the pot should become, takes a snapshot of the block, and schedules a task at the
 * pot's location. That task logs only if the block really turned into the expected material.
 * Filling is gated by BLOCK_PLACE and emptying by BLOCK_BREAK, but both are queued as a block
 * placement from the old type to the new one.
 */
package net.coreprotect.listener.player;

import net.coreprotect.CoreProtect;
import net.coreprotect.config.Config;
import net.coreprotect.consumer.Queue;
import net.coreprotect.thread.Scheduler;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

public final class FlowerPotListener implements Listener {

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // At MONITOR priority the event's final results are known, so a denied block interaction
        // is ignored.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.useInteractedBlock() == Event.Result.DENY) {
            return;
        }

        final Block flowerPot = event.getClickedBlock();
        if (flowerPot == null) {
            return;
        }

        final Material oldType = flowerPot.getType();
        final boolean placing = oldType == Material.FLOWER_POT;
        // Only an empty pot or a material named "POTTED_..." can change here.
        if (!placing && !oldType.name().startsWith("POTTED_")) {
            return;
        }

        // Filling depends on the held item, so a denied item use means nothing went into the pot.
        if (placing && event.useItemInHand() == Event.Result.DENY) {
            return;
        }

        final Config config = Config.getConfig(flowerPot.getWorld());
        if (placing ? !config.BLOCK_PLACE : !config.BLOCK_BREAK) {
            return;
        }

        // Emptying always gives FLOWER_POT. Filling comes from the held item, so holding DANDELION
        // gives POTTED_DANDELION. A null result means the item has no pot form.
        final Material newType = placing ? pottedMaterial(event.getItem()) : Material.FLOWER_POT;
        if (newType == null) {
            return;
        }

        // The state is captured now because the block only changes after the event has finished.
        final BlockState before = flowerPot.getState();
        final String player = event.getPlayer().getName();
        // The deferred check stops anything being logged when the interaction did not produce
        // newType.
        Scheduler.runTask(CoreProtect.getInstance(), () -> {
            if (flowerPot.getType() == newType) {
                logTransition(player, before, newType);
            }
        }, flowerPot.getLocation());
    }

    /**
     * Resolves the potted form of {@code item}, mapping azaleas to their "_BUSH" pot names. Returns
     * the result of {@link Material#getMaterial(String)} — null when this server has no such pot material.
     */
    public static Material pottedMaterial(ItemStack item) {
        if (item == null) {
            return null;
        }

        switch (item.getType().name()) {
            case "AZALEA":
                return Material.getMaterial("POTTED_AZALEA_BUSH");
            case "FLOWERING_AZALEA":
                return Material.getMaterial("POTTED_FLOWERING_AZALEA_BUSH");
            default:
                // Material.getMaterial returns null for a name with no matching constant, so items
                // that cannot be potted yield null.
                return Material.getMaterial("POTTED_" + item.getType().name());
        }
    }

    /**
     * Logs a flower pot transition. Skips logging when the pot type didn't actually change.
     */
    public static void logTransition(String player, BlockState before, Material newType) {
        final Material oldType = before.getType();
        // Logs nothing when the type is unchanged, for example a scheduled check that sees the
        // same type.
        if (newType != null && oldType != newType) {
            Queue.queueBlockPlace(player, before, oldType, before, newType, -1, 0, null);
        }
    }

}
