// Stand-in for the CraftEngine API type of this name: only the members HyperProtect calls.
package net.momirealms.craftengine.bukkit.world;

import net.momirealms.craftengine.core.world.WorldPosition;

import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** The holder of the storage of a custom block or a piece of furniture, at its position. */
public class WorldlyContainerHolder implements InventoryHolder {

    private final WorldPosition pos;
    private final Inventory inventory;

    public WorldlyContainerHolder(WorldPosition pos, int size) {
        this.pos = pos;
        this.inventory = Bukkit.createInventory(this, size);
    }

    public WorldPosition pos() {
        return pos;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
