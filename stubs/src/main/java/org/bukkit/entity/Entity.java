// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;

public interface Entity extends CommandSender {

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    CompletableFuture<Boolean> teleportAsync(Location location);

    UUID getUniqueId();

    EntityType getType();

    boolean isValid();

    void remove();

    List<Entity> getPassengers();

    EntityDamageEvent getLastDamageCause();

    EntityScheduler getScheduler();
}
