// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {

    ItemStack getItemStack();
}
