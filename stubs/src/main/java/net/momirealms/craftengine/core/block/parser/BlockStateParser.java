// Stand-in for the CraftEngine API type of this name: only the members HyperProtect calls.
package net.momirealms.craftengine.core.block.parser;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.momirealms.craftengine.bukkit.api.CraftEngineBlocks;
import net.momirealms.craftengine.core.block.BlockDefinition;
import net.momirealms.craftengine.core.block.ImmutableBlockState;
import net.momirealms.craftengine.core.util.Key;

public final class BlockStateParser {

    private BlockStateParser() {
    }

    /**
     * Reads "namespace:id[name=value,...]" as written by ImmutableBlockState.toString; properties left out keep
     * their default. Null for an unknown block, property or value.
     */
    public static ImmutableBlockState deserialize(String data) {
        int bracket = data.indexOf('[');
        BlockDefinition definition = CraftEngineBlocks.byId(Key.of(bracket < 0 ? data : data.substring(0, bracket)));
        if (definition == null || bracket >= 0 && !data.endsWith("]")) {
            return null;
        }
        Map<String, String> values = new LinkedHashMap<>(definition.defaultState().properties());
        String body = bracket < 0 ? "" : data.substring(bracket + 1, data.length() - 1);
        for (String pair : body.isEmpty() ? new String[0] : body.split(",")) {
            int equals = pair.indexOf('=');
            List<String> allowed = equals < 0 ? null : definition.properties().get(pair.substring(0, equals));
            if (allowed == null || !allowed.contains(pair.substring(equals + 1))) {
                return null;
            }
            values.put(pair.substring(0, equals), pair.substring(equals + 1));
        }
        return new ImmutableBlockState(definition, Collections.unmodifiableMap(values));
    }
}
