// Stand-in for the WorldEdit API type of this name: only the members HyperProtect calls.
package com.sk89q.worldedit.world.block;

import com.sk89q.jnbt.CompoundTag;

/** A block state with its tile entity data (null when it has none). */
public class BaseBlock implements BlockStateHolder<BaseBlock> {

    private final String state;
    private final CompoundTag nbtData;

    public BaseBlock(String state, CompoundTag nbtData) {
        this.state = state;
        this.nbtData = nbtData;
    }

    public CompoundTag getNbtData() {
        return nbtData;
    }

    @Override
    public String getAsString() {
        return state;
    }

    @Override
    public BaseBlock toBaseBlock() {
        return this;
    }
}
