package net.coreprotect.listener.player;

import java.util.function.Supplier;

import net.coreprotect.CoreProtect;
import net.coreprotect.thread.Scheduler;
import net.coreprotect.utility.ItemUtils;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * A click on the result slot of a crafting grid or a merchant, checked one tick later: when the
 * inputs were used up, the result is logged as created by the player (item action
 * {@link #ITEM_CREATE}).
 */
final class InventoryResultClick {

    /** Item action of a crafted or traded result. */
    static final int ITEM_CREATE = 10;

    private final Player player;
    private final Supplier<ItemStack[]> inputs;
    private final ItemStack[] before;
    private final ItemStack result;
    private final boolean crafting;
    private final boolean trade;

    private InventoryResultClick(Player player, Supplier<ItemStack[]> inputs, ItemStack result, boolean crafting, boolean trade) {
        this.player = player;
        this.inputs = inputs;
        this.before = ItemUtils.getContainerState(inputs.get());
        this.result = result.clone();
        this.crafting = crafting;
        this.trade = trade;
    }

    static boolean isEmpty(ItemStack item) {
        return ItemUtils.isEmptyContainerSlot(item);
    }

    /** Now in epoch seconds, the time of a result row. */
    static int queueTime() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    /**
     * Null unless the click takes a result. {@code crafting}: each craft uses one item of every
     * filled input slot, so a shift-click that crafts several times is counted. {@code trade}: any
     * use of the payment slots counts as one trade.
     */
    static InventoryResultClick capture(InventoryClickEvent event, Player player, Inventory inventory, Supplier<ItemStack[]> inputs,
            boolean crafting, boolean trade) {
        if (event.getSlotType() != InventoryType.SlotType.RESULT || isEmpty(event.getCurrentItem()) || inventory == null) {
            return null;
        }
        return new InventoryResultClick(player, inputs, event.getCurrentItem(), crafting, trade);
    }

    void finishLater() {
        CoreProtect plugin = CoreProtect.getInstance();
        if (plugin != null) {
            Scheduler.runTask(plugin, this::finish, player);
        }
    }

    private void finish() {
        ItemStack[] after = inputs.get();
        int uses = crafting ? Integer.MAX_VALUE : 0;
        for (int i = 0; i < before.length; i++) {
            if (isEmpty(before[i])) {
                continue;
            }
            ItemStack now = after == null || i >= after.length ? null : after[i];
            int used = before[i].getAmount() - (isEmpty(now) || !now.isSimilar(before[i]) ? 0 : now.getAmount());
            if (crafting) {
                uses = Math.min(uses, used);
            }
            else if (trade && used > 0) {
                uses = 1;
            }
        }
        if (uses <= 0 || uses == Integer.MAX_VALUE) {
            return;
        }
        ItemStack created = result.clone();
        created.setAmount(result.getAmount() * uses);
        CraftItemListener.logCraftedItem(player.getLocation(), player.getName(), created, ITEM_CREATE);
    }
}
