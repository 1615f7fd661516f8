// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.inventory;

public interface EntityEquipment {

    ItemStack getItem(EquipmentSlot slot);
}
