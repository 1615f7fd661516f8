// Stand-in for the WorldEdit API type of this name: only the members HyperProtect calls.
package com.sk89q.jnbt;

public final class IntTag extends Tag<Integer, Object> {

    public IntTag(int value) {
        super(value);
    }
}
