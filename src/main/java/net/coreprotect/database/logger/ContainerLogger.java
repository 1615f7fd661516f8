/*
 * Compares a container's contents before and after. Stacks are grouped by isSimilar, so they match
 * on everything but amount, and amounts are summed per side. One row is then written per kind
 * whose total changed. Slot order does not matter: moving items between slots nets to zero and
 * writes nothing.
 */
package net.coreprotect.database.logger;

import java.util.ArrayList;
import java.util.List;

import net.coreprotect.database.ConsumerWriteBatch;
import net.coreprotect.utility.BlockUtils;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Logs a container change as the net difference per kind of item: action 1 for items added,
 * action 0 for items removed.
 */
public final class ContainerLogger {

    private ContainerLogger() {
        throw new IllegalStateException("Utility class");
    }

    public static void log(ConsumerWriteBatch batch, int batchCount, String user, Location location, Material type,
            ItemStack[] before, ItemStack[] after) {
        try {
            List<ItemStack> kinds = new ArrayList<>();
            // counts.get(i)[0] is the before total and [1] the after total of kinds.get(i).
            List<int[]> counts = new ArrayList<>();
            count(kinds, counts, before, 0);
            count(kinds, counts, after, 1);
            for (int i = 0; i < kinds.size(); i++) {
                // Example: before holds 64 and 10 stone and after holds 30, so the change is -44
                // and one removal row with amount 44 is written.
                int change = counts.get(i)[1] - counts.get(i)[0];
                if (change != 0) {
                    writeItem(batch, batchCount, user, location, kinds.get(i), Math.abs(change), change > 0 ? 1 : 0);
                }
            }
        }
        catch (Exception e) {
            throw LogRows.failure(e);
        }
    }

    private static void count(List<ItemStack> kinds, List<int[]> counts, ItemStack[] contents, int side) {
        // A null array counts as empty, so a null before logs every item of after as added.
        if (contents == null) {
            return;
        }
        for (ItemStack item : contents) {
            if (item == null || BlockUtils.isAir(item.getType()) || item.getAmount() <= 0) {
                continue;
            }
            int index = -1;
            // Linear search that stops at the first similar kind, so the work grows with kinds
            // times stacks.
            for (int i = 0; i < kinds.size() && index < 0; i++) {
                if (kinds.get(i).isSimilar(item)) {
                    index = i;
                }
            }
            if (index < 0) {
                // The first stack seen stands for the kind; its meta is what gets written, and its
                // own amount is ignored.
                kinds.add(item);
                counts.add(new int[2]);
                index = kinds.size() - 1;
            }
            counts.get(index)[side] += item.getAmount();
        }
    }

    static void writeItem(ConsumerWriteBatch batch, int batchCount, String user, Location location, ItemStack item, int amount,
            int action) throws Exception {
        // This guard also covers direct callers such as ContainerBreakLogger.
        if (item == null || BlockUtils.isAir(item.getType()) || amount <= 0) {
            return;
        }
        // The data column is always 0, and the amount is the given count rather than the stack's
        // own.
        batch.addContainer(batchCount, LogRows.time(), LogRows.userId(batch, user), LogRows.worldId(batch, batchCount, location),
                location.getBlockX(), location.getBlockY(), location.getBlockZ(), LogRows.materialId(batch, batchCount, item.getType()),
                0, amount, LogRows.itemMeta(item), action, 0);
    }
}
