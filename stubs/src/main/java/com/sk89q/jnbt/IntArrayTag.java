// Stand-in for the WorldEdit API type of this name: only the members HyperProtect calls.
package com.sk89q.jnbt;

public final class IntArrayTag extends Tag<int[], Object> {

    public IntArrayTag(int[] value) {
        super(value.clone());
    }
}
