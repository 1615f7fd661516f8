// Stand-in for the WorldEdit API type of this name: only the members HyperProtect calls.
package com.sk89q.worldedit.world.block;

import com.sk89q.jnbt.CompoundTag;

/** A block with its tile entity data; the stand-in keeps the data only. */
public class BaseBlock {

    private final CompoundTag nbtData;

    public BaseBlock(CompoundTag nbtData) {
        this.nbtData = nbtData;
    }

    public CompoundTag getNbtData() {
        return nbtData;
    }
}
