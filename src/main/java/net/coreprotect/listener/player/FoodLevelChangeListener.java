/*
 * Logs a bite taken from a cake as a break of the old cake state and a placement of the new one.
 * recordCakeUse leaves a timestamped snapshot of the cake in the shared interactCache. When that
 * player's food level then rises with no item involved, within 50 ms, a CakeBite is parked per
 * block location. A task at that location then compares the block with the snapshot once the bite
 * has been applied. World unloads and this plugin's disable event drop any pending bites.
 */
package net.coreprotect.listener.player;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.coreprotect.CoreProtect;
import net.coreprotect.config.Config;
import net.coreprotect.consumer.Queue;
import net.coreprotect.thread.CacheHandler;
import net.coreprotect.thread.Scheduler;
import net.coreprotect.utility.BlockUtils;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Cake;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.world.WorldUnloadEvent;

public final class FoodLevelChangeListener implements Listener {

    /**
     * Holds one pending bite per block location key. A newer bite on the same block replaces the
     * older one.
     */
    private final Map<String, CakeBite> pendingCakeBites = new ConcurrentHashMap<>();

    static void recordCakeUse(Player player, BlockState before) {
        // The entry holds [time in ms, CAKE, state before]. onFoodLevelChangeEvent reads slots 0
        // and 2.
        CacheHandler.interactCache.put(cakeUseKey(player), new Object[] {System.currentTimeMillis(), Material.CAKE, before});
    }

    private static String cakeUseKey(Player player) {
        return "cake." + player.getUniqueId();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    protected void onFoodLevelChangeEvent(FoodLevelChangeEvent event) {
        // Eating a held item sets getItem, so only itemless gains by players can be cake bites.
        if (event.getEntityType() != EntityType.PLAYER || event.getItem() != null) {
            return;
        }

        Player player = (Player) event.getEntity();
        int change = event.getFoodLevel() - player.getFoodLevel();
        // A bite adds 2 food, or 1 when the total is capped at 20. For example, 19 to 20 passes
        // with a change of 1, while 17 to 18 is rejected.
        if (change != 2 && !(change == 1 && event.getFoodLevel() == 20)) {
            return;
        }

        // Removing the entry consumes it, so one interaction matches at most one food change.
        Object[] use = CacheHandler.interactCache.remove(cakeUseKey(player));
        if (use == null || System.currentTimeMillis() - (long) use[0] > 50) {
            return;
        }

        BlockState before = (BlockState) use[2];
        World world = before.getWorld();
        CoreProtect plugin = CoreProtect.getInstance();
        if (world == null || world != player.getWorld() || plugin == null || !plugin.isEnabled()) {
            return;
        }

        Location location = before.getLocation();
        String key = CacheHandler.locationKey(location);
        CakeBite bite = new CakeBite(before, player.getName(), Config.getConfig(world));
        CakeBite previous = pendingCakeBites.put(key, bite);
        try {
            // The older bite has not been checked yet, so it is checked now against the current
            // snapshot. Its own task will then find its entry gone.
            if (previous != null && previous.before.getWorld() == world) {
                previous.logIfObserved(before);
            }

            // Compare against the block state once the bite has been applied
            Scheduler.runTask(plugin, () -> {
                // remove(key, bite) succeeds only if this exact bite is still pending, so a
                // replaced or cleared bite is never logged twice.
                if (!pendingCakeBites.remove(key, bite) || !plugin.isEnabled()) {
                    return;
                }

                // Requires the same loaded world object and a loaded chunk. Shifting right by 4
                // turns a block coordinate into a chunk coordinate, so x=37 gives chunk 2.
                if (Bukkit.getWorld(world.getUID()) != world || !world.isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4)) {
                    return;
                }

                bite.logIfObserved(before.getBlock().getState());
            }, location);
        }
        catch (RuntimeException e) {
            // Drops the entry if scheduling fails, so no stale bite is left behind.
            pendingCakeBites.remove(key, bite);
            throw e;
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    protected void onWorldUnload(WorldUnloadEvent event) {
        pendingCakeBites.values().removeIf(bite -> bite.before.getWorld() == event.getWorld());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    protected void onPluginDisable(PluginDisableEvent event) {
        if (event.getPlugin() == CoreProtect.getInstance()) {
            pendingCakeBites.clear();
        }
    }

    private static final class CakeBite {
        private final BlockState before;
        private final String user;
        private final Config config;

        private CakeBite(BlockState before, String user, Config config) {
            this.before = before;
            this.user = user;
            this.config = config;
        }

        private void logIfObserved(BlockState after) {
            BlockData previousData = before.getBlockData();
            BlockData newData = after.getBlockData();
            boolean eaten;
            if (previousData instanceof Cake previousCake) {
                // A bite count one higher counts as eaten, for example 2 becoming 3. So does air
                // where the cake was already at its maximum bites, meaning the last slice.
                eaten = newData instanceof Cake && ((Cake) newData).getBites() == previousCake.getBites() + 1
                        || previousCake.getBites() == previousCake.getMaximumBites() && BlockUtils.isAir(after.getType());
            }
            else {
                // When the snapshot was not cake data, only a cake with exactly one bite counts.
                eaten = newData instanceof Cake && ((Cake) newData).getBites() == 1;
            }

            if (!eaten) {
                return;
            }

            if (config.BLOCK_BREAK) {
                Queue.queueBlockBreak(user, before, before.getType(), previousData.getAsString(), 0);
            }

            // The placement is skipped when the cake was finished and became air, so only the
            // break is logged.
            if (config.BLOCK_PLACE && after.getType() == Material.CAKE) {
                Queue.queueBlockPlace(user, after, Material.CAKE, null, null, -1, 0, newData.getAsString());
            }
        }
    }

}
