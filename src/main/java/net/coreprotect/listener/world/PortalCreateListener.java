/*
 * Records a portal's creation as block changes credited to one actor. On a portal event that was
 * not cancelled, in a world whose config enables portal logging, resolveActor picks a single name
 * first. Each event block in a column this world owns is then compared with the live block, and
 * every difference is queued as a break or a place. The actor is the triggering entity if there is
 * one. A fire-lit portal with no entity can credit a player only when every burning fire block has
 * a fresh tracked source naming that same player; any other case yields "#portal".
 */
package net.coreprotect.listener.world;

import java.util.Locale;

import net.coreprotect.config.Config;
import net.coreprotect.consumer.Queue;
import net.coreprotect.thread.CacheHandler;
import net.coreprotect.utility.BlockUtils;
import net.coreprotect.utility.EntityUtils;
import net.coreprotect.utility.WorldUtils;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.PortalCreateEvent;

import top.privilor.hyperprotect.farm.FarmControlConfig;

public final class PortalCreateListener extends Queue implements Listener {

    /**
     * MONITOR priority runs after other handlers have decided cancellation, so the check below
     * sees the final result and this handler only records.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    protected void onPortalCreate(PortalCreateEvent event) {
        World world = event.getWorld();
        if (event.isCancelled() || !Config.getConfig(world).PORTALS) {
            return;
        }

        // Resolved once, so every block of one portal is logged under the same user.
        String user = resolveActor(event);

        for (BlockState blockState : event.getBlocks()) {
            if (!WorldUtils.ownsBlock(world, blockState.getX(), blockState.getZ())) {
                continue;
            }
            Material type = blockState.getType();
            // blockState is the state the event reports for this position and oldBlock is what the
            // world holds now; comparing them skips positions the portal leaves unchanged.
            BlockState oldBlock = blockState.getBlock().getState();

            // Data is compared as well as type, so two NETHER_PORTAL states with different block
            // data still count as a change.
            if ((oldBlock.getType() != type) || (!oldBlock.getBlockData().equals(blockState.getBlockData()))) {
                // An air result means the current block disappears, so it is logged as a break of
                // the current block with its data string.
                if (BlockUtils.isAir(type)) {
                    Queue.queueBlockBreak(user, oldBlock, oldBlock.getType(), oldBlock.getBlockData().getAsString(), 0);
                }
                else {
                    // Anything else is a place, with the current block passed as the replaced
                    // state and the new data string recorded.
                    Queue.queueBlockPlace(user, blockState, oldBlock.getType(), oldBlock, type, -1, 0, blockState.getBlockData().getAsString());
                }
            }
        }
    }

    /**
     * Picks the actor in a fixed order: a player's name; for any other entity, its tracked break
     * user or "#" plus its lowercased type (ENDER_DRAGON gives "#ender_dragon"); otherwise the
     * fire scan below.
     */
    private static String resolveActor(PortalCreateEvent event) {
        Entity entity = event.getEntity();
        if (entity instanceof Player) {
            return entity.getName();
        }
        if (entity != null) {
            String resolved = EntityUtils.getBreakUser(entity, null);
            return resolved != null ? resolved : "#" + entity.getType().name().toLowerCase(Locale.ROOT);
        }
        FarmControlConfig config = FarmControlConfig.active();
        // With no entity, only FIRE-caused portals with indirect player attribution enabled are
        // scanned; everything else is "#portal".
        if (event.getReason() != PortalCreateEvent.CreateReason.FIRE || !config.isIndirectPlayerAttribution()) {
            return "#portal";
        }

        String candidate = null;
        long now = System.currentTimeMillis();
        for (BlockState block : event.getBlocks()) {
            Material type = block.getType();
            // Only portal and fire entries matter, so frame blocks such as obsidian are ignored.
            if (type != Material.NETHER_PORTAL && type != Material.FIRE && type != Material.SOUL_FIRE) {
                continue;
            }
            // A relevant block outside the owned area ends attribution instead of being skipped,
            // because its source cannot be checked here.
            if (!WorldUtils.ownsBlock(event.getWorld(), block.getX(), block.getZ())) {
                return "#portal";
            }
            Material live = block.getBlock().getType();
            // Only positions where fire still burns carry a source entry worth checking.
            if (live != Material.FIRE && live != Material.SOUL_FIRE) {
                continue;
            }
            CacheHandler.BlockSourceEntry entry = CacheHandler.getBlockSourceEntry(
                    event.getWorld(), block.getX(), block.getY(), block.getZ());
            // The entry must exist, record the same fire material that is burning now, and hold a
            // player within the configured maximum age.
            if (entry == null
                    || entry.material() != live
                    || !entry.hasFreshPlayer(now, config.getFireTrackingMaxAgeMillis())) {
                return "#portal";
            }
            // Two different actors make the credit ambiguous, so nobody is named.
            if (candidate != null && !candidate.equals(entry.actor())) {
                return "#portal";
            }
            candidate = entry.actor();
        }
        // If no burning fire was found, no candidate was set and the portal keeps the generic
        // name.
        return candidate == null ? "#portal" : candidate;
    }
}
