// Stand-in for the CraftEngine API type of this name: only the members HyperProtect calls.
package net.momirealms.craftengine.bukkit.api.event;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** Fired when a player hits furniture; cancelling it keeps the hit from breaking it. */
public final class FurnitureHitEvent extends Event implements Cancellable {

    private final Player player;
    private final Location location;
    private boolean cancelled;

    public FurnitureHitEvent(Player player, Location location) {
        this.player = player;
        this.location = location;
    }

    public Player player() {
        return player;
    }

    public Location location() {
        return location;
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
