// Stand-in for the CraftEngine API type of this name: only the members HyperProtect calls.
package net.momirealms.craftengine.core.block;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.momirealms.craftengine.core.util.Key;

import org.bukkit.Material;

/**
 * A custom block: the vanilla block it shows as, its properties with their allowed values (the first is the
 * default) and the size of its storage (0 for none).
 */
public record BlockDefinition(Key id, Material appearance, Map<String, List<String>> properties, int storageSize) {

    public ImmutableBlockState defaultState() {
        Map<String, String> values = new LinkedHashMap<>();
        properties.forEach((name, allowed) -> values.put(name, allowed.get(0)));
        return new ImmutableBlockState(this, Collections.unmodifiableMap(values));
    }
}
