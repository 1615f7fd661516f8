// Stand-in for the WorldEdit API type of this name: only the members HyperProtect calls.
package com.sk89q.worldedit.world.item;

import com.sk89q.worldedit.registry.NamespacedRegistry;

public class ItemType {

    /** Filled by the WorldEdit stand-in plug-in with one type per item material of the host. */
    public static final NamespacedRegistry<ItemType> REGISTRY = new NamespacedRegistry<>();

    private final String id;

    public ItemType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
