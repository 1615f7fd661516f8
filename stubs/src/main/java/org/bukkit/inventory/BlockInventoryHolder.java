// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.inventory;

import org.bukkit.block.Block;

public interface BlockInventoryHolder extends InventoryHolder {

    Block getBlock();
}
