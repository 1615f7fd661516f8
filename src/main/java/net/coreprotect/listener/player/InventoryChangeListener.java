/*
 * Records container changes from three sources, each feeding the queue through its own path.
 * Player clicks are captured by ContainerCapture before each click and finished on close, on flush
 * or at shutdown; the finished pair then goes through publishCapturedContainer to
 * ContainerTransactionDispatcher. Machine changes are read one tick after they are reported and
 * passed to MachineContainerCoalescer. Before any player capture or container break is logged, the
 * coalescer is flushed for that location, so earlier machine changes are queued first.
 */
package net.coreprotect.listener.player;

import net.coreprotect.CoreProtect;
import net.coreprotect.config.Config;
import net.coreprotect.consumer.Queue;
import net.coreprotect.paper.PaperAdapter;
import net.coreprotect.thread.Scheduler;
import net.coreprotect.utility.ItemUtils;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

import top.privilor.hyperprotect.farm.MachineContainerCoalescer;

/**
 * Logs what players put into and take out of containers (a before/after capture around each
 * click, see {@link ContainerCapture}), crafting and trading results, and container changes made
 * by machines such as furnaces.
 */
public final class InventoryChangeListener implements Listener {

    /**
     * A machine (e.g. "#furnace") changes the container right after the event that reports it:
     * {@code contents} is the state before, and the state one tick later is the after.
     */
    public static void inventoryTransaction(String user, BlockState container, ItemStack[] contents) {
        CoreProtect plugin = CoreProtect.getInstance();
        // Does nothing while the plug-in instance is unset or when either argument is null.
        if (plugin == null || container == null || contents == null) {
            return;
        }
        // The before state is copied now; the after state is read a tick later.
        ItemStack[] before = ItemUtils.getContainerState(contents);
        Location location = container.getLocation();
        Material type = container.getType();
        // Runs one tick later on the scheduler for that location.
        Scheduler.scheduleSyncDelayedTask(plugin, () -> {
            BlockState state = PaperAdapter.ADAPTER.getBlockState(location.getBlock(), false);
            // Records the change only if the block is still a container of the same type; a block
            // that was broken or replaced in the meantime is dropped.
            if (state instanceof Container current && state.getType() == type) {
                MachineContainerCoalescer.active().record(user, location, type, before, current.getInventory().getContents());
            }
        }, location, 1);
    }

    static void publishCapturedContainer(String user, Location location, Material type, ItemStack[] before, ItemStack[] after, Player owner) {
        // Machine changes made before the player's click are queued first.
        MachineContainerCoalescer.active().flushBlockLocation(location);
        // The owner is passed on so that ender chest changes are merged per player instead of
        // queued one by one.
        ContainerTransactionDispatcher.submit(user, location, type, before, after, owner);
    }

    /** Logs the pending changes of the container at {@code location} before its contents are cleared. */
    public static void flushPendingContainer(Inventory inventory, Location location) {
        // Does nothing without a location or world.
        if (location == null || location.getWorld() == null) {
            return;
        }
        // Finishes the player capture at this location first, then flushes the machine changes
        // there.
        ContainerCapture.finishAt(location);
        MachineContainerCoalescer.active().flushBlockLocation(location);
    }

    /** Logs the contents of a broken container as removed, after its pending changes. */
    public static void queueContainerBreak(String user, Location location, Material type, ItemStack[] contents) {
        // Flushing first puts the container's pending changes ahead of the removal row.
        flushPendingContainer(null, location);
        Queue.queueContainerBreak(user, location, type, contents);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    protected void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        Inventory top = event.getView().getTopInventory();
        Config config = Config.getConfig(player.getWorld());
        if (config.ITEM_TRANSACTIONS) {
            // When ITEM_TRANSACTIONS is on, a craft or trade result click takes priority: it is
            // finished later and no container capture is started.
            InventoryResultClick result = CraftItemListener.captureCraftOrTrade(event, player, top);
            if (result != null) {
                result.finishLater();
                return;
            }
        }

        InventoryAction action = event.getAction();
        // The click concerns the top inventory when its raw slot falls inside it, or when it is a
        // shift-move or collect-to-cursor action, which can change the top inventory from the
        // bottom one; for example, with 27 top slots, raw slot 5 counts and slot 30 counts only
        // for those two actions.
        boolean touchesTop = event.getRawSlot() >= 0 && event.getRawSlot() < top.getSize()
                || action == InventoryAction.MOVE_TO_OTHER_INVENTORY || action == InventoryAction.COLLECT_TO_CURSOR;
        if (!config.CONTAINER_TRANSACTIONS || !touchesTop || action == InventoryAction.NOTHING) {
            return;
        }

        Material type;
        Location location;
        // The player's ender chest is checked first; its location is the block the player stands
        // in.
        if (top.equals(player.getEnderChest())) {
            type = Material.ENDER_CHEST;
            location = player.getLocation().getBlock().getLocation();
        }
        else if (top.getHolder() instanceof Container container) {
            type = container.getType();
            location = container.getLocation();
        }
        else {
            // Top inventories that are neither the ender chest nor held by a Container are not
            // logged.
            return;
        }
        // Stores the before snapshot; the after state is taken when the capture is finished.
        ContainerCapture.begin(player.getName(), type, location, top, ItemUtils.getContainerState(top.getContents()), player);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    protected void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }
        Inventory top = event.getView().getTopInventory();
        InventoryHolder holder = top.getHolder();
        if (top.equals(player.getEnderChest())) {
            // Closing the ender chest hands its capture to ContainerCapture.finishEnderChest.
            ContainerCapture.finishEnderChest(player, top);
        }
        else if (holder instanceof Container container) {
            // Closing a container finishes any capture pending at its location.
            ContainerCapture.finishAt(container.getLocation());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    protected void onPluginDisable(PluginDisableEvent event) {
        // Runs only when this plug-in is disabled, in this order: open captures are finished, then
        // merged ender chest transactions are queued, then all machine changes are flushed.
        if (event.getPlugin() == CoreProtect.getInstance()) {
            ContainerCapture.finishForShutdown();
            ContainerTransactionDispatcher.submitAllEnderChestBoundaries();
            MachineContainerCoalescer.active().flushAll();
        }
    }
}
