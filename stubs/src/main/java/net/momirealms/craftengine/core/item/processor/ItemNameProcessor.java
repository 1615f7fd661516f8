// Stand-in for the CraftEngine API type of this name: only the members HyperProtect calls.
package net.momirealms.craftengine.core.item.processor;

/** Sets the item name (MiniMessage, may hold lang tags). */
public record ItemNameProcessor(String itemName) implements ItemProcessor, NetworkItemProcessor {
}
