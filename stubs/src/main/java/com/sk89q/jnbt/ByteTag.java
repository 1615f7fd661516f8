// Stand-in for the WorldEdit API type of this name: only the members HyperProtect calls.
package com.sk89q.jnbt;

public final class ByteTag extends Tag<Byte, Object> {

    public ByteTag(byte value) {
        super(value);
    }
}
