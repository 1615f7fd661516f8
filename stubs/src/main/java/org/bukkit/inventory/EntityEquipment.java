// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.inventory;

import org.bukkit.entity.Entity;

public interface EntityEquipment {

    ItemStack getItem(EquipmentSlot slot);

    void setItem(EquipmentSlot slot, ItemStack item);

    ItemStack getItemInMainHand();

    ItemStack getItemInOffHand();

    Entity getHolder();
}
