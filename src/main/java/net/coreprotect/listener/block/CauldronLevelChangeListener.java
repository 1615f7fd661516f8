/*
 * Logs cauldron level changes as block placements when block-place or bucket logging is enabled.
 * Separate farm-config toggles decide whether changes with an entity and changes without one are
 * logged. The current state is compared with the new one, unchanged results are dropped, and the
 * old and new states are queued under an actor chosen by resolveActor.
 */
package net.coreprotect.listener.block;

import net.coreprotect.config.Config;
import net.coreprotect.consumer.Queue;
import net.coreprotect.utility.EntityUtils;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.CauldronLevelChangeEvent;
import org.bukkit.event.block.CauldronLevelChangeEvent.ChangeReason;

import top.privilor.hyperprotect.farm.FarmControlConfig;

public final class CauldronLevelChangeListener implements Listener {

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    protected void onCauldronLevelChange(CauldronLevelChangeEvent event) {
        if (event.isCancelled()) {
            return;
        }

        Block block = event.getBlock();
        World world = block.getWorld();
        Config config = Config.getConfig(world);
        // Either BLOCK_PLACE or BUCKETS is enough to log.
        if (!config.BLOCK_PLACE && !config.BUCKETS) {
            return;
        }

        FarmControlConfig farmConfig = FarmControlConfig.active();
        // A change with no entity counts as natural and uses its own toggle.
        if (event.getEntity() == null) {
            if (!farmConfig.isCauldronNaturalChange()) {
                return;
            }
        } else if (!farmConfig.isCauldronChange()) {
            return;
        }

        BlockState before = block.getState();
        BlockState after = event.getNewState();
        // A null new state, or the same type with equal data, adds no log entry.
        if (after == null || (before.getType() == after.getType() && before.getBlockData().equals(after.getBlockData()))) {
            return;
        }

        String actor = resolveActor(event.getEntity(), event.getReason());
        // The old state is passed as the replaced block, and the new data string comes from the
        // event's new state.
        Queue.queueBlockPlace(actor, before, before.getType(), before, after.getType(), -1, 0, after.getBlockData().getAsString());
    }

    /**
     * A non-empty entity user wins; otherwise NATURAL_FILL maps to "#rain", EVAPORATE and
     * EXTINGUISH to "#fire", and any other or null reason to "#cauldron". Example: an entity with
     * no user plus EXTINGUISH gives "#fire".
     */
    static String resolveActor(Entity entity, ChangeReason reason) {
        if (entity != null) {
            String user = EntityUtils.getBreakUser(entity, null);
            if (user != null && !user.isEmpty()) {
                return user;
            }
        }

        if (reason != null) {
            switch (reason) {
                case NATURAL_FILL:
                    return "#rain";
                case EVAPORATE:
                case EXTINGUISH:
                    return "#fire";
                default:
                    break;
            }
        }

        return "#cauldron";
    }
}
