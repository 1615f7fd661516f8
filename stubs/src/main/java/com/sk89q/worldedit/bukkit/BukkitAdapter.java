// Stand-in for the WorldEdit API type of this name: only the members HyperProtect calls.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.blocks.BaseItemStack;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public final class BukkitAdapter {

    private BukkitAdapter() {
    }

    /** The Bukkit item of the stack's type and amount; the host stand-in's items carry no NBT, so the data is not applied. */
    public static ItemStack adapt(BaseItemStack item) {
        Material material = Material.matchMaterial(item.getType().getId());
        if (material == null || !material.isItem()) {
            throw new IllegalArgumentException("Not an item type of this server: " + item.getType().getId());
        }
        return new ItemStack(material, item.getAmount());
    }
}
