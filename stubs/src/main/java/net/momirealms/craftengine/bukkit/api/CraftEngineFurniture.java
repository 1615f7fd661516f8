// Stand-in for the CraftEngine API type of this name: only the members HyperProtect calls.
package net.momirealms.craftengine.bukkit.api;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.momirealms.craftengine.bukkit.entity.furniture.BukkitFurniture;
import net.momirealms.craftengine.bukkit.item.BukkitItem;
import net.momirealms.craftengine.bukkit.item.BukkitItemDefinition;
import net.momirealms.craftengine.core.entity.furniture.FurnitureDefinition;
import net.momirealms.craftengine.core.entity.furniture.FurniturePersistentData;
import net.momirealms.craftengine.core.item.Item;
import net.momirealms.craftengine.core.item.ItemBuildContext;
import net.momirealms.craftengine.core.util.Key;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

/** The furniture registry and the placed furniture, by meta entity and by hitbox entity. */
public final class CraftEngineFurniture {

    private static final Map<Key, FurnitureDefinition> FURNITURE = new ConcurrentHashMap<>();
    private static final Map<UUID, BukkitFurniture> BY_META_ENTITY = new ConcurrentHashMap<>();
    private static final Map<UUID, BukkitFurniture> BY_HITBOX_ENTITY = new ConcurrentHashMap<>();

    private CraftEngineFurniture() {
    }

    /** Adds a definition (done by the CraftEngine stand-in plug-in when it loads). */
    public static void register(FurnitureDefinition definition) {
        FURNITURE.put(definition.id(), definition);
    }

    public static FurnitureDefinition byId(Key id) {
        return FURNITURE.get(id);
    }

    public static Map<Key, FurnitureDefinition> loadedFurniture() {
        return Collections.unmodifiableMap(FURNITURE);
    }

    /** Spawns the furniture at the location with the data (its variant and behaviour data); no sounds in the stand-in. */
    public static BukkitFurniture place(Location location, FurnitureDefinition definition, FurniturePersistentData data, boolean playSound) {
        Entity meta = location.getWorld().spawnEntity(location, EntityType.ITEM_DISPLAY);
        Entity hitbox = definition.hitbox() ? location.getWorld().spawnEntity(location, EntityType.INTERACTION) : null;
        BukkitItemDefinition item = CraftEngineItems.byId(definition.settings().itemId().asString());
        Item source = item == null ? Item.empty() : new BukkitItem(item.buildBukkitItem(ItemBuildContext.empty(), 1));
        BukkitFurniture furniture = new BukkitFurniture(definition, meta, hitbox, data, source);
        BY_META_ENTITY.put(meta.getUniqueId(), furniture);
        if (hitbox != null) {
            BY_HITBOX_ENTITY.put(hitbox.getUniqueId(), furniture);
        }
        return furniture;
    }

    public static BukkitFurniture getLoadedFurnitureByMetaEntity(Entity entity) {
        return BY_META_ENTITY.get(entity.getUniqueId());
    }

    public static boolean isFurniture(Entity entity) {
        return BY_META_ENTITY.containsKey(entity.getUniqueId());
    }

    public static boolean isCollisionEntity(Entity entity) {
        return BY_HITBOX_ENTITY.containsKey(entity.getUniqueId());
    }

    /** Removes the furniture and its entities; the stand-in drops no loot and plays no sound. */
    public static void remove(BukkitFurniture furniture, boolean dropLoot, boolean playSound) {
        BY_META_ENTITY.values().remove(furniture);
        BY_HITBOX_ENTITY.values().remove(furniture);
        furniture.destroy();
    }
}
