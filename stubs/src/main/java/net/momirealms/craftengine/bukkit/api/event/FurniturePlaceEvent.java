// Stand-in for the CraftEngine API type of this name: only the members HyperProtect calls.
package net.momirealms.craftengine.bukkit.api.event;

import net.momirealms.craftengine.bukkit.entity.furniture.BukkitFurniture;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** Fired after a player placed furniture; cancelling it removes the furniture again. */
public final class FurniturePlaceEvent extends Event implements Cancellable {

    private final Player player;
    private final BukkitFurniture furniture;
    private final Location location;
    private boolean cancelled;

    public FurniturePlaceEvent(Player player, BukkitFurniture furniture, Location location) {
        this.player = player;
        this.furniture = furniture;
        this.location = location;
    }

    public Player player() {
        return player;
    }

    public BukkitFurniture furniture() {
        return furniture;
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
