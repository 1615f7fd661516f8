// Stand-in for the WorldEdit API type of this name: only the members HyperProtect calls.
package com.sk89q.jnbt;

/**
 * An NBT tag holding a value of type V. LT names the linbus tag type of WorldEdit 7.3; the stand-in keeps no
 * linbus form, so it is not used.
 */
public abstract class Tag<V, LT> {

    private final V value;

    protected Tag(V value) {
        this.value = value;
    }

    public V getValue() {
        return value;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + value + ")";
    }
}
