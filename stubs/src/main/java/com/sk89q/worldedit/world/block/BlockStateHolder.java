// Stand-in for the WorldEdit API type of this name: only the members HyperProtect calls.
package com.sk89q.worldedit.world.block;

public interface BlockStateHolder<B extends BlockStateHolder<B>> {

    /** The block state as "namespace:name[key=value,...]". */
    String getAsString();

    BaseBlock toBaseBlock();
}
