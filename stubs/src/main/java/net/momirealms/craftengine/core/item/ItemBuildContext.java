// Stand-in for the CraftEngine API type of this name: only the members HyperProtect calls.
package net.momirealms.craftengine.core.item;

/** What an item is built for (a player, for placeholders); the stand-in builds items for no one. */
public final class ItemBuildContext {

    private static final ItemBuildContext EMPTY = new ItemBuildContext();

    private ItemBuildContext() {
    }

    public static ItemBuildContext empty() {
        return EMPTY;
    }
}
