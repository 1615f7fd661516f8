// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.inventory;

import org.bukkit.block.Furnace;

public interface FurnaceInventory extends Inventory {

    @Override
    Furnace getHolder();
}
