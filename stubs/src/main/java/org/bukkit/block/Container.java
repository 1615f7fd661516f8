// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.block;

import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.Inventory;

public interface Container extends TileState, BlockInventoryHolder {

    @Override
    Inventory getInventory();

    Inventory getSnapshotInventory();
}
