// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.event.player;

import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** In Bukkit it extends the deprecated PlayerPickupItemEvent; here it stands alone. */
public class PlayerPickupArrowEvent extends PlayerEvent implements Cancellable {

    private final Item item;
    private final AbstractArrow arrow;
    private boolean cancel;

    public PlayerPickupArrowEvent(Player player, Item item, AbstractArrow arrow) {
        super(player);
        this.item = item;
        this.arrow = arrow;
    }

    public Item getItem() {
        return item;
    }

    public AbstractArrow getArrow() {
        return arrow;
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
