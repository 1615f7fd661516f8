// Stand-in for the CraftEngine API type of this name: only the members HyperProtect calls.
package net.momirealms.craftengine.bukkit.api.event;

import net.momirealms.craftengine.core.block.ImmutableBlockState;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** Fired before a player places a custom block; cancelling it keeps the block from being placed. */
public final class CustomBlockPlaceEvent extends Event implements Cancellable {

    private final Player player;
    private final Block block;
    private final ImmutableBlockState state;
    private boolean cancelled;

    public CustomBlockPlaceEvent(Player player, Block block, ImmutableBlockState state) {
        this.player = player;
        this.block = block;
        this.state = state;
    }

    public Player player() {
        return player;
    }

    public Block bukkitBlock() {
        return block;
    }

    public ImmutableBlockState blockState() {
        return state;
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
