// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.event.player;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** In Bukkit it extends PlayerInteractAtEntityEvent; here it stands alone. */
public class PlayerArmorStandManipulateEvent extends PlayerEvent implements Cancellable {

    private final ArmorStand clickedEntity;
    private final ItemStack playerItem;
    private final ItemStack armorStandItem;
    private final EquipmentSlot slot;
    private boolean cancelled;

    /**
     * The hand argument is ignored in this stub, while Bukkit's event keeps it and returns it from
     * getHand.
     */
    public PlayerArmorStandManipulateEvent(Player who, ArmorStand clickedEntity, ItemStack playerItem, ItemStack armorStandItem, EquipmentSlot slot, EquipmentSlot hand) {
        super(who);
        this.clickedEntity = clickedEntity;
        this.playerItem = playerItem;
        this.armorStandItem = armorStandItem;
        this.slot = slot;
    }

    public ArmorStand getRightClicked() {
        return clickedEntity;
    }

    public ItemStack getPlayerItem() {
        return playerItem;
    }

    public ItemStack getArmorStandItem() {
        return armorStandItem;
    }

    public EquipmentSlot getSlot() {
        return slot;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
