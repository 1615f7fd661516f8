// Stand-in for the CraftEngine API type of this name: only the members HyperProtect calls.
package net.momirealms.craftengine.core.item;

import net.momirealms.craftengine.core.item.processor.ItemProcessor;
import net.momirealms.craftengine.core.item.processor.NetworkItemProcessor;
import net.momirealms.craftengine.core.util.Key;

/** A custom item: its id, the processors that shape it and those applied only to what clients see. */
public class ItemDefinition {

    private final Key id;
    private final ItemProcessor[] processors;
    private final NetworkItemProcessor[] clientBoundProcessors;

    public ItemDefinition(Key id, ItemProcessor[] processors, NetworkItemProcessor[] clientBoundProcessors) {
        this.id = id;
        this.processors = processors.clone();
        this.clientBoundProcessors = clientBoundProcessors.clone();
    }

    public Key id() {
        return id;
    }

    public ItemProcessor[] processors() {
        return processors.clone();
    }

    public NetworkItemProcessor[] clientBoundProcessors() {
        return clientBoundProcessors.clone();
    }
}
