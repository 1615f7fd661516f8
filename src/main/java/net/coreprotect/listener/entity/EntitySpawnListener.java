package net.coreprotect.listener.entity;

import net.coreprotect.config.Config;
import net.coreprotect.consumer.Queue;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Logs an entity a player put into the world (gate {@code BLOCK_PLACE}): a vehicle or armour stand
 * placed, or a mob hatched from a spawn egg. The spawn event names no player, so the mob goes to
 * the player whose egg click within two blocks of it came last. Each becomes a block row with
 * action 13 and an entity_spawn row, and the entity is tracked from then on.
 */
public final class EntitySpawnListener implements Listener {

    private String eggUser;
    private Location eggClick;

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    protected void onEntityPlace(EntityPlaceEvent event) {
        if (event.getPlayer() != null) {
            log(event.getPlayer().getName(), event.getEntity());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    protected void onPlayerInteract(PlayerInteractEvent event) {
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK && event.getItem() != null && event.getItem().getType().name().endsWith("_SPAWN_EGG")) {
            eggUser = event.getPlayer().getName();
            eggClick = event.getClickedBlock().getLocation();
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    protected void onCreatureSpawn(CreatureSpawnEvent event) {
        Location location = event.getEntity().getLocation();
        if (event.getSpawnReason() == SpawnReason.SPAWNER_EGG && eggUser != null && location.getWorld() == eggClick.getWorld()
                && location.distanceSquared(eggClick) <= 4) {
            log(eggUser, event.getEntity());
            eggUser = null;
        }
    }

    private static void log(String user, Entity entity) {
        Location location = entity.getLocation();
        if (Config.getConfig(location.getWorld()).BLOCK_PLACE) {
            Queue.queueEntitySpawn(user, location, entity.getType(), entity.getUniqueId());
        }
    }
}
