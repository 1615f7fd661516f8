// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.block;

import org.bukkit.inventory.FurnaceInventory;

public interface Furnace extends Container {

    @Override
    FurnaceInventory getInventory();

    @Override
    FurnaceInventory getSnapshotInventory();
}
