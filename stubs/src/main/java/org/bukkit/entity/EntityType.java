// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum EntityType implements Keyed {
    PLAYER(true),
    PIG(true),
    COW(true),
    SHEEP(true),
    CHICKEN(true),
    WOLF(true),
    HORSE(true),
    VILLAGER(true),
    ZOMBIE(true),
    SKELETON(true),
    CREEPER(true),
    SPIDER(true),
    COPPER_GOLEM(true),
    ARMOR_STAND(true),
    ITEM_FRAME(false),
    GLOW_ITEM_FRAME(false),
    PAINTING(false),
    ITEM(false),
    EXPERIENCE_ORB(false),
    FALLING_BLOCK(false),
    ARROW(false),
    SPECTRAL_ARROW(false),
    TRIDENT(false),
    SNOWBALL(false),
    EGG(false),
    ENDER_PEARL(false),
    FIREBALL(false),
    SMALL_FIREBALL(false),
    FIREWORK_ROCKET(false),
    TNT(false),
    END_CRYSTAL(false),
    LIGHTNING_BOLT(false),
    AREA_EFFECT_CLOUD(false),
    EVOKER_FANGS(false),
    ITEM_DISPLAY(false),
    BLOCK_DISPLAY(false),
    TEXT_DISPLAY(false),
    INTERACTION(false),
    MINECART(false),
    OAK_BOAT(false),
    UNKNOWN(false);

    private final boolean living;
    private final NamespacedKey key;

    EntityType(boolean living) {
        this.living = living;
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
    public String getName() {
        return key == null ? null : key.getKey();
    }

    public boolean isAlive() {
        return living;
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
