/*
 * Filters entity moves through two checks, cheapest first, before handing the entity and its
 * destination to the spawn tracker.
 */
package net.coreprotect.paper.listener;

import io.papermc.paper.event.entity.EntityMoveEvent;

import net.coreprotect.utility.EntitySpawnTracking;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** Updates entity spawn tracking only when movement crosses a section boundary. */
public final class EntityMoveListener implements Listener {

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityMove(EntityMoveEvent event) {
        // A move that stays inside one block cannot cross a section, so it is dropped before the
        // section comparison runs.
        if (event.isCancelled() || !event.hasChangedBlock()) {
            return;
        }
        Location from = event.getFrom();
        Location to = event.getTo();
        if (!EntitySpawnTracking.changesSection(from, to)) {
            return;
        }
        EntitySpawnTracking.handleSectionChange(event.getEntity(), to);
    }
}
