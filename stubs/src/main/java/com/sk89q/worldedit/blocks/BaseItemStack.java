// Stand-in for the WorldEdit API type of this name: only the members HyperProtect calls.
package com.sk89q.worldedit.blocks;

import com.sk89q.jnbt.CompoundTag;
import com.sk89q.worldedit.world.item.ItemType;

public class BaseItemStack {

    private final ItemType type;
    private final int amount;

    public BaseItemStack(ItemType type, CompoundTag nbtData, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public ItemType getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }
}
