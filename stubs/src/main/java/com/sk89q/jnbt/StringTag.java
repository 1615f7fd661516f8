// Stand-in for the WorldEdit API type of this name: only the members HyperProtect calls.
package com.sk89q.jnbt;

public final class StringTag extends Tag<String, Object> {

    public StringTag(String value) {
        super(value);
    }
}
