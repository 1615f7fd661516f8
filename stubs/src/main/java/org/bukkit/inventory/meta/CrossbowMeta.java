// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.inventory.ItemStack;

public interface CrossbowMeta extends ItemMeta {

    List<ItemStack> getChargedProjectiles();
}
