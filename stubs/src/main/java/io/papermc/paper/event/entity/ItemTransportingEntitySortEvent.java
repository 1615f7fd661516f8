// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package io.papermc.paper.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.entity.EntityEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class ItemTransportingEntitySortEvent extends EntityEvent {

    private final Inventory containerInventory;
    private final ItemStack itemStack;
    /**
     * This stub has no setter, so the result always stays DEFAULT, while Paper's event lets
     * handlers change it.
     */
    private Result result = Result.DEFAULT;

    public ItemTransportingEntitySortEvent(Entity entity, Inventory containerInventory, ItemStack itemStack) {
        super(entity);
        this.containerInventory = containerInventory;
        this.itemStack = itemStack;
    }

    public Inventory getContainerInventory() {
        return containerInventory;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    public Result getResult() {
        return result;
    }
}
