// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * Lists only some entity types, each keyed by its lowercased name in the minecraft namespace, so
 * fromName gives null for a Paper type absent here, such as goat.
 */
public enum EntityType implements Keyed {
    PLAYER,
    PIG,
    COW,
    SHEEP,
    CHICKEN,
    WOLF,
    HORSE,
    VILLAGER,
    ZOMBIE,
    SKELETON,
    CREEPER,
    SPIDER,
    COPPER_GOLEM,
    ARMOR_STAND,
    ITEM_FRAME,
    GLOW_ITEM_FRAME,
    PAINTING,
    ITEM,
    EXPERIENCE_ORB,
    FALLING_BLOCK,
    ARROW,
    SPECTRAL_ARROW,
    TRIDENT,
    SNOWBALL,
    EGG,
    ENDER_PEARL,
    FIREBALL,
    SMALL_FIREBALL,
    FIREWORK_ROCKET,
    TNT,
    END_CRYSTAL,
    LIGHTNING_BOLT,
    AREA_EFFECT_CLOUD,
    EVOKER_FANGS,
    ITEM_DISPLAY,
    BLOCK_DISPLAY,
    TEXT_DISPLAY,
    INTERACTION,
    MINECART,
    OAK_BOAT,
    UNKNOWN;

    private final NamespacedKey key;

    EntityType() {
        this.key = "UNKNOWN".equals(name()) ? null : NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    @Override
    public NamespacedKey getKey() {
        if (key == null) {
            throw new IllegalArgumentException("EntityType doesn't have key! Is it UNKNOWN?");
        }
        return key;
    }

    @Deprecated
    public static EntityType fromName(String name) {
        if (name == null) {
            return null;
        }
        for (EntityType type : values()) {
            if (type.key != null && type.key.getKey().equals(name.toLowerCase(Locale.ROOT))) {
                return type;
            }
        }
        return null;
    }
}
