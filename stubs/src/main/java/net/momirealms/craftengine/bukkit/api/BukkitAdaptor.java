// Stand-in for the CraftEngine API type of this name: only the members HyperProtect calls.
package net.momirealms.craftengine.bukkit.api;

import net.momirealms.craftengine.bukkit.item.BukkitItem;

import org.bukkit.inventory.ItemStack;

public final class BukkitAdaptor {

    private BukkitAdaptor() {
    }

    public static BukkitItem adapt(ItemStack item) {
        return new BukkitItem(item);
    }
}
