// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public interface Container extends TileState, InventoryHolder {

    @Override
    Inventory getInventory();

    Inventory getSnapshotInventory();
}
