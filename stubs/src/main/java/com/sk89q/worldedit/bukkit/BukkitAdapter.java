// Stand-in for the WorldEdit API type of this name: only the members HyperProtect calls.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.blocks.BaseItemStack;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldedit.world.block.BlockStateHolder;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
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

    /** The Bukkit world of the same name. */
    public static org.bukkit.World adapt(World world) {
        org.bukkit.World bukkitWorld = Bukkit.getWorld(world.getName());
        if (bukkitWorld == null) {
            throw new IllegalArgumentException("Not a world of this server: " + world.getName());
        }
        return bukkitWorld;
    }

    public static BlockData adapt(BlockStateHolder<?> block) {
        return Bukkit.createBlockData(block.getAsString());
    }
}
