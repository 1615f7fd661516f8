package net.coreprotect.thread;

import net.coreprotect.CoreProtect;
import net.coreprotect.config.ConfigHandler;
import net.coreprotect.paper.PaperAdapter;

import org.bukkit.entity.Entity;

/**
 * Runs tasks through the Bukkit scheduler, or on Folia through the region, entity, global and async
 * schedulers of the Paper adapter. A plot (a Location or an Entity) names the region a sync task
 * must run on under Folia; elsewhere every sync task runs on the main thread. Delays are in ticks.
 */
public final class Scheduler {

    private Scheduler() {
        throw new IllegalStateException("Utility class");
    }

    public static void runTask(CoreProtect plugin, Runnable task, Object plot) {
        scheduleSyncDelayedTask(plugin, task, null, plot, 0L);
    }

    public static void scheduleSyncDelayedTask(CoreProtect plugin, Runnable task, long delay) {
        scheduleSyncDelayedTask(plugin, task, null, null, delay);
    }

    public static void scheduleSyncDelayedTask(CoreProtect plugin, Runnable task, Object plot, long delay) {
        scheduleSyncDelayedTask(plugin, task, null, plot, delay);
    }

    /**
     * {@code retired} runs instead of the task when Folia retires the plot entity first.
     */
    public static void scheduleSyncDelayedTask(CoreProtect plugin, Runnable task, Runnable retired, Object plot, long delay) {
        if (ConfigHandler.isFolia) {
            PaperAdapter.ADAPTER.scheduleSyncDelayedTask(plugin, task, retired, plot, delay);
        }
        else {
            plugin.getServer().getScheduler().runTaskLater(plugin, task, Math.max(0L, delay));
        }
    }

    /**
     * Returns the task handle (a BukkitTask, or a Folia ScheduledTask on the global region).
     */
    public static Object scheduleSyncRepeatingTask(CoreProtect plugin, Runnable task, long delay, long period) {
        if (ConfigHandler.isFolia) {
            return PaperAdapter.ADAPTER.scheduleSyncRepeatingTask(plugin, task, null, delay, period);
        }
        return plugin.getServer().getScheduler().runTaskTimer(plugin, task, delay, period);
    }

    public static void runTaskAsynchronously(CoreProtect plugin, Runnable task) {
        if (ConfigHandler.isFolia) {
            PaperAdapter.ADAPTER.scheduleAsyncDelayedTask(plugin, task, 0L);
        }
        else {
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, task);
        }
    }

    /**
     * Runs the task on the thread that owns the entity; {@code retired} runs if the entity cannot
     * take it (removed, or the schedule refused).
     */
    public static void executeEntityTask(CoreProtect plugin, Entity entity, Runnable task, Runnable retired) {
        if (!ConfigHandler.isFolia) {
            runTask(plugin, task, entity);
        }
        else if (!PaperAdapter.ADAPTER.executeEntityTask(plugin, entity, task, retired)) {
            retired.run();
        }
    }
}
