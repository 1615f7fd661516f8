// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package io.papermc.paper.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerShearBlockEvent extends PlayerEvent implements Cancellable {

    private final Block block;
    private final ItemStack item;
    private final EquipmentSlot hand;
    private final List<ItemStack> drops;
    private boolean cancelled;

    public PlayerShearBlockEvent(Player who, Block block, ItemStack item, EquipmentSlot hand, List<ItemStack> drops) {
        super(who);
        this.block = block;
        this.item = item;
        this.hand = hand;
        this.drops = drops;
    }

    public Block getBlock() {
        return block;
    }

    public ItemStack getItem() {
        return item;
    }

    public EquipmentSlot getHand() {
        return hand;
    }

    public List<ItemStack> getDrops() {
        return drops;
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
