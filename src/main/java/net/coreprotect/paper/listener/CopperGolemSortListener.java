/*
 * Passes copper golem sort events to the shared chest listener, along with the golem, the target
 * container inventory and the item, so it can capture a baseline before the golem moves items.
 * This happens only when farm control enables copper golem transactions.
 */
package net.coreprotect.paper.listener;

import io.papermc.paper.event.entity.ItemTransportingEntitySortEvent;

import org.bukkit.entity.CopperGolem;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

import top.privilor.hyperprotect.farm.FarmControlConfig;

public final class CopperGolemSortListener implements Listener {

    private final CopperGolemChestListener chestListener;

    public CopperGolemSortListener(CopperGolemChestListener chestListener) {
        this.chestListener = chestListener;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onItemTransportingEntitySort(ItemTransportingEntitySortEvent event) {
        // MONITOR priority runs after the other handlers, so a denial set by any of them is
        // already visible here and the sort is skipped.
        if (event == null || event.getResult() == Event.Result.DENY) {
            return;
        }
        if (!(event.getEntity() instanceof CopperGolem)) {
            return;
        }
        if (!FarmControlConfig.active().isCopperGolemTransactions()) {
            return;
        }
        chestListener.captureSortBaseline((CopperGolem) event.getEntity(), event.getContainerInventory(), event.getItemStack());
    }
}
