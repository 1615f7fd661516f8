// Stand-in for the CraftEngine API type of this name: only the members HyperProtect calls.
package net.momirealms.craftengine.bukkit.entity.furniture.behavior;

import net.momirealms.craftengine.bukkit.item.BukkitItem;
import net.momirealms.craftengine.core.entity.furniture.behavior.FurnitureBehaviorTemplate;
import net.momirealms.craftengine.core.item.Item;
import net.momirealms.craftengine.core.world.WorldPosition;
import net.momirealms.sparrow.nbt.CompoundTag;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Furniture that shows one item, kept in the data tag under customDataKey. */
public final class DisplayItemFurnitureBehaviorTemplate implements FurnitureBehaviorTemplate {

    public final String customDataKey;

    public DisplayItemFurnitureBehaviorTemplate(String customDataKey) {
        this.customDataKey = customDataKey;
    }

    @Override
    public Controller createController(WorldPosition position) {
        return new DisplayItemFurnitureController(this);
    }

    public static final class DisplayItemFurnitureController implements Controller {

        private final DisplayItemFurnitureBehaviorTemplate behavior;
        private Item savedItem = Item.empty();

        DisplayItemFurnitureController(DisplayItemFurnitureBehaviorTemplate behavior) {
            this.behavior = behavior;
        }

        @Override
        public void load(CompoundTag data) {
            savedItem = data.get(behavior.customDataKey) instanceof byte[] bytes ? BukkitItem.fromBytes(bytes) : Item.empty();
        }

        @Override
        public void save(CompoundTag data) {
            if (savedItem.isEmpty()) {
                data.remove(behavior.customDataKey);
            }
            else {
                data.put(behavior.customDataKey, savedItem.toBytes());
            }
        }

        /** Swaps the shown item with the one in the player's main hand. */
        @Override
        public boolean interact(Player player) {
            ItemStack held = player.getInventory().getItemInMainHand();
            boolean holding = held != null && !held.isEmpty();
            if (!holding && savedItem.isEmpty()) {
                return false;
            }
            ItemStack shown = savedItem instanceof BukkitItem item && !item.isEmpty() ? item.getBukkitItem() : null;
            savedItem = holding ? new BukkitItem(held.clone()) : Item.empty();
            player.getInventory().setItemInMainHand(shown);
            return true;
        }
    }
}
