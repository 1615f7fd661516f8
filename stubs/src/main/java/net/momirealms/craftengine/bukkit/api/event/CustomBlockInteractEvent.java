// Stand-in for the CraftEngine API type of this name: only the members HyperProtect calls.
package net.momirealms.craftengine.bukkit.api.event;

import net.momirealms.craftengine.core.block.ImmutableBlockState;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** Fired when a player clicks a custom block; cancelling it stops what the click would do. */
public final class CustomBlockInteractEvent extends Event implements Cancellable {

    private final Player player;
    private final Block block;
    private final Action action;
    private final ImmutableBlockState state;
    private boolean cancelled;

    public CustomBlockInteractEvent(Player player, Block block, Action action, ImmutableBlockState state) {
        this.player = player;
        this.block = block;
        this.action = action;
        this.state = state;
    }

    public Player player() {
        return player;
    }

    public Block bukkitBlock() {
        return block;
    }

    public Action action() {
        return action;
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

    public enum Action {
        LEFT_CLICK,
        RIGHT_CLICK
    }
}
