// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.block.banner;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.DyeColor;
import org.bukkit.NamespacedKey;

public class Pattern {

    private final DyeColor color;
    private final PatternType pattern;

    /** Reads "color" (a DyeColor name) and "pattern" (a pattern key such as minecraft:stripe_bottom). */
    public Pattern(Map<String, Object> map) {
        this.color = DyeColor.valueOf(String.valueOf(map.get("color")));
        NamespacedKey key = NamespacedKey.fromString(String.valueOf(map.get("pattern")));
        PatternType found = null;
        for (PatternType type : PatternType.values()) {
            if (type.getKey().equals(key)) {
                found = type;
            }
        }
        this.pattern = found;
    }

    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("color", color.name());
        map.put("pattern", pattern.getKey().toString());
        return map;
    }

    public DyeColor getColor() {
        return color;
    }

    public PatternType getPattern() {
        return pattern;
    }
}
