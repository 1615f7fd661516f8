// Stand-in for the CraftEngine API type of this name: only the members HyperProtect calls.
package net.momirealms.craftengine.core.item.processor;

/** Sets the custom name (MiniMessage, may hold lang tags). */
public record CustomNameProcessor(String customName) implements ItemProcessor, NetworkItemProcessor {
}
