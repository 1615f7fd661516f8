// Stand-in for the CraftEngine API type of this name: only the members HyperProtect calls.
package net.momirealms.craftengine.core.item.processor;

/** An item name that a player's renaming may overwrite; the name it sets is that of its modifier. */
public final class OverwritableItemNameProcessor implements ItemProcessor, NetworkItemProcessor {

    private final ItemNameProcessor modifier;

    public OverwritableItemNameProcessor(ItemNameProcessor modifier) {
        this.modifier = modifier;
    }

    @Override
    public String toString() {
        return "OverwritableItemNameProcessor[" + modifier + "]";
    }
}
