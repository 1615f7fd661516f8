// Stand-in for the CraftEngine API type of this name: only the members HyperProtect calls.
package net.momirealms.craftengine.bukkit.block.entity;

import net.momirealms.craftengine.bukkit.world.WorldlyContainerHolder;
import net.momirealms.craftengine.core.world.WorldPosition;

import org.bukkit.inventory.Inventory;

/** The storage of a custom block. */
public final class SimpleStorageBlockEntityController {

    private final Inventory inventory;

    public SimpleStorageBlockEntityController(WorldPosition pos, int size) {
        this.inventory = new WorldlyContainerHolder(pos, size).getInventory();
    }

    public Inventory inventory() {
        return inventory;
    }
}
