// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, AnimalTamer, InventoryHolder {

    @Override
    PlayerInventory getInventory();

    Inventory getEnderChest();

    GameMode getGameMode();

    int getFoodLevel();

    void setFoodLevel(int value);

    InventoryView openInventory(Inventory inventory);

    void closeInventory();
}
