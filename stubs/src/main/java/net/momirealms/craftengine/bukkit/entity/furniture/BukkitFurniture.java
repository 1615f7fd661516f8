// Stand-in for the CraftEngine API type of this name: only the members HyperProtect calls.
package net.momirealms.craftengine.bukkit.entity.furniture;

import net.momirealms.craftengine.bukkit.world.BukkitWorldManager;
import net.momirealms.craftengine.core.entity.furniture.FurnitureDefinition;
import net.momirealms.craftengine.core.entity.furniture.FurniturePersistentData;
import net.momirealms.craftengine.core.entity.furniture.behavior.FurnitureBehaviorTemplate;
import net.momirealms.craftengine.core.item.Item;
import net.momirealms.craftengine.core.util.Controllers;
import net.momirealms.craftengine.core.util.Key;
import net.momirealms.craftengine.core.world.WorldPosition;
import net.momirealms.sparrow.nbt.CompoundTag;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * A placed piece of furniture: a meta entity at its anchor (plus a hitbox entity when its definition has one),
 * one controller per behaviour, and its persistent data, into which the controllers are saved under "data".
 */
public final class BukkitFurniture {

    public final FurnitureDefinition config;
    public final Controllers controller;
    public final FurniturePersistentData persistentData;
    private final Entity metaEntity;
    private final Entity hitboxEntity;
    private final Item sourceItem;
    private volatile boolean valid = true;
    private boolean unsaved;

    public BukkitFurniture(FurnitureDefinition config, Entity metaEntity, Entity hitboxEntity, FurniturePersistentData persistentData, Item sourceItem) {
        this.config = config;
        this.metaEntity = metaEntity;
        this.hitboxEntity = hitboxEntity;
        this.persistentData = persistentData;
        this.sourceItem = sourceItem;
        Location location = metaEntity.getLocation();
        WorldPosition position = new WorldPosition(BukkitWorldManager.instance().getStorageWorld(location.getWorld()), location.getX(), location.getY(), location.getZ());
        this.controller = new Controllers(config.behaviors().stream().map(behavior -> behavior.createController(position)).toList());
        CompoundTag data = data();
        controller.let(FurnitureBehaviorTemplate.Controller.class, c -> c.load(data));
    }

    public boolean isValid() {
        return valid && metaEntity.isValid();
    }

    public Key id() {
        return config.id();
    }

    public Location location() {
        return metaEntity.getLocation();
    }

    public FurnitureDefinition.Variant currentVariant() {
        return config.variant(persistentData.variant());
    }

    /** The item this furniture was placed from. */
    public Item sourceItem() {
        return sourceItem;
    }

    public void setUnsaved() {
        unsaved = true;
    }

    /** Writes the controllers' state into the persistent data when it was marked unsaved. */
    public void saveIfDirty() {
        if (!unsaved) {
            return;
        }
        CompoundTag data = data();
        controller.let(FurnitureBehaviorTemplate.Controller.class, c -> c.save(data));
        if (data.isEmpty()) {
            persistentData.removeTag("data");
        }
        else {
            persistentData.setTag("data", data);
        }
        unsaved = false;
    }

    /** Re-sends the display entities to clients; the stand-in server has no clients. */
    public void refreshElements() {
    }

    /** A player's use of the furniture, passed to each behaviour; saved when one changed. */
    public void interact(Player player) {
        boolean[] changed = new boolean[1];
        controller.let(FurnitureBehaviorTemplate.Controller.class, c -> changed[0] |= c.interact(player));
        if (changed[0]) {
            setUnsaved();
            saveIfDirty();
            refreshElements();
        }
    }

    /** Removes the furniture's entities; it is no longer valid. */
    public void destroy() {
        valid = false;
        metaEntity.remove();
        if (hitboxEntity != null) {
            hitboxEntity.remove();
        }
    }

    private CompoundTag data() {
        return persistentData.getTag("data") instanceof CompoundTag data ? data : new CompoundTag();
    }
}
