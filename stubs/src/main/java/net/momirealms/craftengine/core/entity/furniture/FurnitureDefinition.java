// Stand-in for the CraftEngine API type of this name: only the members HyperProtect calls.
package net.momirealms.craftengine.core.entity.furniture;

import java.util.List;

import net.momirealms.craftengine.core.entity.furniture.behavior.FurnitureBehaviorTemplate;
import net.momirealms.craftengine.core.util.Key;

/** A kind of furniture: its variants (the first is the default), settings, behaviours and whether it has a hitbox entity. */
public record FurnitureDefinition(Key id, List<Variant> variants, Settings settings, List<FurnitureBehaviorTemplate> behaviors, boolean hitbox) {

    public String anyVariantName() {
        return variants.get(0).name();
    }

    public Variant variant(String name) {
        return variants.stream().filter(variant -> variant.name().equals(name)).findFirst().orElse(null);
    }

    public record Variant(String name) {
    }

    /** itemId: the custom item that places this furniture. */
    public record Settings(Key itemId) {
    }
}
