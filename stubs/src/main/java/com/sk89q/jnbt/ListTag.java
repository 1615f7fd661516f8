// Stand-in for the WorldEdit API type of this name: only the members HyperProtect calls.
package com.sk89q.jnbt;

import java.util.List;

/** A list of tags of one kind: EV is the element value type, E the element's linbus type. */
public final class ListTag<EV, E> extends Tag<List<Tag<EV, E>>, Object> {

    public ListTag(List<? extends Tag<EV, E>> value) {
        super(List.copyOf(value));
    }

    /** Declared here too, so that a raw ListTag still gives a List. */
    @Override
    public List<Tag<EV, E>> getValue() {
        return super.getValue();
    }
}
