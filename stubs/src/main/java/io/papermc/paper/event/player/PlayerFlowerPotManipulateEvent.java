// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package io.papermc.paper.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.ItemStack;

public class PlayerFlowerPotManipulateEvent extends PlayerEvent implements Cancellable {

    private final Block flowerpot;
    private final ItemStack item;
    private final boolean placing;
    private boolean cancel;

    public PlayerFlowerPotManipulateEvent(Player player, Block flowerpot, ItemStack item, boolean placing) {
        super(player);
        this.flowerpot = flowerpot;
        this.item = item;
        this.placing = placing;
    }

    public Block getFlowerpot() {
        return flowerpot;
    }

    public ItemStack getItem() {
        return item;
    }

    public boolean isPlacing() {
        return placing;
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }
}
