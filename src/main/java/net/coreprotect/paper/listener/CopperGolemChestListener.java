/*
 * Records what copper golems add to or remove from containers. A sort at a container calls
 * captureSortBaseline, which snapshots the contents under the golem's UUID and starts a check
 * bound to the container's location. While the golem stays valid and interacting, the check
 * repeats; then finish removes the baseline and passes the before and after contents to the
 * MachineContainerCoalescer. The baselines map is shared by capture, the scheduled checks and the
 * disable handler, and remove(key, value) lets each baseline be recorded once.
 */
package net.coreprotect.paper.listener;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.coreprotect.CoreProtect;
import net.coreprotect.config.Config;
import net.coreprotect.paper.PaperAdapter;
import net.coreprotect.thread.Scheduler;
import net.coreprotect.utility.EntityUtils;
import net.coreprotect.utility.ItemUtils;

import org.bukkit.Location;
import org.bukkit.entity.CopperGolem;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import top.privilor.hyperprotect.farm.MachineContainerCoalescer;

/**
 * Logs what copper golems put into and take out of containers: the container is snapshot when
 * the golem starts sorting at it (see {@link CopperGolemSortListener}), and compared once the
 * golem has finished, the change being attributed to "#copper_golem".
 */
public final class CopperGolemChestListener implements Listener {

    /**
     * Delay between checks: the first check runs 10 ticks after capture.
     */
    private static final long CHECK_TICKS = 10L;
    /**
     * Checks 0 to 9 may reschedule, but the tenth always finishes, so a busy golem is recorded at
     * most 100 ticks after capture.
     */
    private static final int MAX_CHECKS = 10;

    /** Golem UUID to the open baseline. */
    private final Map<UUID, Baseline> baselines = new ConcurrentHashMap<>();

    /**
     * Paper may report one sort twice: a baseline already open for the golem at the same container
     * is kept.
     */
    public void captureSortBaseline(CopperGolem golem, Inventory containerInventory, ItemStack item) {
        CoreProtect plugin = CoreProtect.getInstance();
        Location location = containerInventory == null ? null : containerInventory.getLocation();
        if (plugin == null || location == null || location.getWorld() == null || !Config.getConfig(location.getWorld()).CONTAINER_TRANSACTIONS) {
            return;
        }
        Baseline baseline = new Baseline(golem, containerInventory, location.getBlock().getLocation(),
                ItemUtils.getContainerState(containerInventory.getContents()));
        // An open baseline at the same container wins, and the new snapshot is dropped.
        Baseline open = baselines.putIfAbsent(golem.getUniqueId(), baseline);
        if (open != null) {
            if (open.inventory.equals(containerInventory)) {
                return;
            }
            // A golem that moves to another container has its earlier change recorded before the
            // new baseline replaces it.
            finish(open);
            baselines.put(golem.getUniqueId(), baseline);
        }
        schedule(plugin, baseline, 0);
    }

    private void schedule(CoreProtect plugin, Baseline baseline, int checks) {
        Scheduler.scheduleSyncDelayedTask(plugin, () -> {
            // A task whose baseline was finished or replaced stops here, so each baseline's last
            // check ends its chain.
            if (baselines.get(baseline.golem.getUniqueId()) != baseline) {
                return;
            }
            boolean busy = baseline.golem.isValid() && PaperAdapter.ADAPTER != null && PaperAdapter.ADAPTER.isCopperGolemInteracting(baseline.golem);
            if (busy && checks + 1 < MAX_CHECKS) {
                schedule(plugin, baseline, checks + 1);
                return;
            }
            finish(baseline);
        }, baseline.location, CHECK_TICKS);
    }

    private void finish(Baseline baseline) {
        // Removing only this exact baseline means the disable handler and a pending check cannot
        // both record it.
        if (!baselines.remove(baseline.golem.getUniqueId(), baseline)) {
            return;
        }
        MachineContainerCoalescer.active().record(EntityUtils.getEntityTypeUser(baseline.golem), baseline.location,
                baseline.location.getBlock().getType(), baseline.before, baseline.inventory.getContents());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    protected void onPluginDisable(PluginDisableEvent event) {
        if (event.getPlugin() == CoreProtect.getInstance()) {
            for (Baseline baseline : baselines.values()) {
                finish(baseline);
                // At disable, pending records for the container are flushed as well.
                MachineContainerCoalescer.active().flushBlockLocation(baseline.location);
            }
        }
    }

    private record Baseline(CopperGolem golem, Inventory inventory, Location location, ItemStack[] before) {
    }
}
