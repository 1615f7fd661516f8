// Stand-in for the CraftEngine API type of this name: only the members HyperProtect calls.
package net.momirealms.craftengine.core.block;

import java.util.Map;
import java.util.stream.Collectors;

/** A custom block with a value for each of its properties. */
public record ImmutableBlockState(BlockDefinition owner, Map<String, String> properties) {

    /** A state that shows as air holds no block. */
    public boolean isEmpty() {
        return owner.appearance().isAir();
    }

    /** "namespace:id" followed by "[name=value,...]" when the block has properties; BlockStateParser reads it back. */
    @Override
    public String toString() {
        String id = owner.id().asString();
        return properties.isEmpty() ? id : properties.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(",", id + "[", "]"));
    }
}
