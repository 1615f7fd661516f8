/*
 * Logs every stack of a broken container as removed at its full amount, through
 * ContainerLogger.writeItem, which drops null, air and non-positive stacks.
 */
package net.coreprotect.database.logger;

import net.coreprotect.database.ConsumerWriteBatch;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Logs the contents of a broken container as removed (action 0), one row per stack.
 */
public final class ContainerBreakLogger {

    private ContainerBreakLogger() {
        throw new IllegalStateException("Utility class");
    }

    public static void log(ConsumerWriteBatch batch, int batchCount, String user, Location location, Material type, ItemStack[] contents) {
        try {
            for (ItemStack item : contents) {
                // A null slot is passed with amount 0, so writeItem returns without writing.
                ContainerLogger.writeItem(batch, batchCount, user, location, item, item == null ? 0 : item.getAmount(), 0);
            }
        }
        catch (Exception e) {
            throw LogRows.failure(e);
        }
    }
}
