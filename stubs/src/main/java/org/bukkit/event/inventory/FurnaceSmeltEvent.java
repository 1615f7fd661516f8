// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.event.inventory;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.BlockEvent;

/** In Bukkit it extends BlockCookEvent; here it stands alone. */
public class FurnaceSmeltEvent extends BlockEvent implements Cancellable {

    private boolean cancelled;

    public FurnaceSmeltEvent(Block furnace) {
        super(furnace);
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
