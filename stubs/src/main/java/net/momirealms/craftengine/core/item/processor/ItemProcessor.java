// Stand-in for the CraftEngine API type of this name: only the members HyperProtect calls.
package net.momirealms.craftengine.core.item.processor;

/** Something that shapes a custom item (name, lore...). */
public interface ItemProcessor {
}
