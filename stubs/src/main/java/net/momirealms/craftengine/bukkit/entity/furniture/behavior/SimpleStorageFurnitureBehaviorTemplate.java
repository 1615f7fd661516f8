// Stand-in for the CraftEngine API type of this name: only the members HyperProtect calls.
package net.momirealms.craftengine.bukkit.entity.furniture.behavior;

import net.momirealms.craftengine.bukkit.item.BukkitItem;
import net.momirealms.craftengine.bukkit.world.WorldlyContainerHolder;
import net.momirealms.craftengine.core.entity.furniture.behavior.FurnitureBehaviorTemplate;
import net.momirealms.craftengine.core.world.WorldPosition;
import net.momirealms.sparrow.nbt.CompoundTag;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Furniture with a storage of the given size, kept in the data tag under customDataKey. */
public final class SimpleStorageFurnitureBehaviorTemplate implements FurnitureBehaviorTemplate {

    public final String customDataKey;
    private final int size;

    public SimpleStorageFurnitureBehaviorTemplate(String customDataKey, int size) {
        this.customDataKey = customDataKey;
        this.size = size;
    }

    @Override
    public Controller createController(WorldPosition position) {
        return new SimpleStorageFurnitureController(this, new WorldlyContainerHolder(position, size).getInventory());
    }

    public static final class SimpleStorageFurnitureController implements Controller {

        private final SimpleStorageFurnitureBehaviorTemplate template;
        private final Inventory inventory;

        SimpleStorageFurnitureController(SimpleStorageFurnitureBehaviorTemplate template, Inventory inventory) {
            this.template = template;
            this.inventory = inventory;
        }

        /** The slots are stored as a compound of item bytes keyed by slot number. */
        @Override
        public void load(CompoundTag data) {
            inventory.clear();
            if (data.get(template.customDataKey) instanceof CompoundTag slots) {
                for (String slot : slots.keySet()) {
                    inventory.setItem(Integer.parseInt(slot), ((BukkitItem) BukkitItem.fromBytes((byte[]) slots.get(slot))).getBukkitItem());
                }
            }
        }

        @Override
        public void save(CompoundTag data) {
            CompoundTag slots = new CompoundTag();
            ItemStack[] contents = inventory.getContents();
            for (int slot = 0; slot < contents.length; slot++) {
                if (contents[slot] != null && !contents[slot].isEmpty()) {
                    slots.put(String.valueOf(slot), new BukkitItem(contents[slot]).toBytes());
                }
            }
            if (slots.isEmpty()) {
                data.remove(template.customDataKey);
            }
            else {
                data.put(template.customDataKey, slots);
            }
        }

        /** Opens the storage; its contents change only through the inventory. */
        @Override
        public boolean interact(Player player) {
            player.openInventory(inventory);
            return false;
        }
    }
}
