package top.privilor.hyperprotect.integration.craftengine;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import net.coreprotect.CoreProtect;
import net.coreprotect.thread.Scheduler;
import net.coreprotect.utility.WorldUtils;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Applies logged CraftEngine furniture actions to the world.
 *
 * <p>If the current thread owns the target chunk the action runs immediately; otherwise it is
 * scheduled onto the owning thread (only when an admission check is supplied).</p>
 */
public final class CraftEngineFurnitureRollback {

    private CraftEngineFurnitureRollback() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Applies a single logged furniture action.
     *
     * <ul>
     *   <li>{@code remove=true}: remove the furniture at the target location.</li>
     *   <li>{@code remove=false}: place the furniture, using the stored PDC bytes.</li>
     * </ul>
     *
     * <p>Returns the provider's outcome when the action ran immediately, otherwise {@code false}.</p>
     */
    public static boolean apply(World world, String blockDataString, List<Object> meta, boolean remove, boolean clearInventories) {
        // With no admission check, an unowned chunk completes false at once and an owned one runs
        // synchronously, so getNow sees a finished future; an exceptional completion makes getNow
        // throw.
        return applyAsync(world, blockDataString, meta, remove, clearInventories, null).getNow(false);
    }

    /**
     * Asynchronous variant. {@code admission} is evaluated immediately before the remove or
     * place mutation; if it returns {@code false} the mutation is skipped and the result is
     * {@code false}.
     */
    public static CompletableFuture<Boolean> applyAsync(World world, String blockDataString, List<Object> meta,
                                                        boolean remove, boolean clearInventories,
                                                        BooleanSupplier admission) {
        if (world == null || !CraftEngineBridge.isAvailable()) {
            return CompletableFuture.completedFuture(false);
        }
        CraftEngineFurnitureData.ParsedFurniture parsed = CraftEngineFurnitureData.parse(blockDataString);
        if (parsed == null) {
            return CompletableFuture.completedFuture(false);
        }
        Location target = new Location(world, parsed.x(), parsed.y(), parsed.z(), parsed.yaw(), parsed.pitch());
        // Placement needs the stored PDC bytes; removal does not.
        byte[] pdc = remove ? null : CraftEngineFurnitureData.extractPdcMeta(meta);
        int x = target.getBlockX();
        int z = target.getBlockZ();
        // Ownership is checked on the calling thread using the target's block x/z.
        boolean owned = WorldUtils.ownsBlock(world, x, z);
        if (!owned && admission == null) {
            return CompletableFuture.completedFuture(false);
        }

        CompletableFuture<Boolean> result = new CompletableFuture<>();
        Runnable mutate = () -> {
            try {
                // When ownership was missing at call time, it is checked again on the scheduled
                // thread, together with the chunk being loaded; x >> 4 is the chunk coordinate (17
                // gives 1, -1 gives -1). Admission runs last and only when the location check
                // passes.
                boolean allowed = (owned || WorldUtils.ownsBlock(world, x, z)
                        && world.isChunkLoaded(x >> 4, z >> 4))
                        && (admission == null || admission.getAsBoolean());
                result.complete(allowed && executeNow(target, parsed, pdc, remove, clearInventories));
            } catch (RuntimeException exception) {
                result.completeExceptionally(exception);
            }
        };

        // Run in place when this thread owns the chunk; otherwise hand off to the scheduler,
        // completing with false if the task is retired.
        if (owned) {
            mutate.run();
        } else {
            CoreProtect plugin = CoreProtect.getInstance();
            if (plugin == null) {
                return CompletableFuture.completedFuture(false);
            }
            try {
                // Zero delay; the second runnable completes false if the task is retired instead
                // of run.
                Scheduler.scheduleSyncDelayedTask(plugin, mutate, () -> result.complete(false), target, 0);
            } catch (RuntimeException exception) {
                // A scheduling failure surfaces as an exceptional completion, not as false.
                result.completeExceptionally(exception);
            }
        }
        return result;
    }

    private static boolean executeNow(Location target, CraftEngineFurnitureData.ParsedFurniture parsed,
                                      byte[] pdcBytes, boolean remove, boolean clearInventories) {
        if (remove) {
            return CraftEngineBridge.removeFurniture(target, parsed.id(), clearInventories);
        }
        return CraftEngineBridge.placeFurniture(target, parsed.id(), parsed.variant(), pdcBytes);
    }
}
