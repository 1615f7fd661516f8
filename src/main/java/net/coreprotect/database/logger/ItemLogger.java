/*
 * Appends one item row with the material id, serialized meta (null when the stack has none) and
 * the stack's own amount; the caller's action code is stored as given.
 */
package net.coreprotect.database.logger;

import net.coreprotect.database.ConsumerWriteBatch;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/**
 * Writes an item row (dropped, thrown, shot, picked up, crafted or traded stacks).
 */
public final class ItemLogger {

    private ItemLogger() {
        throw new IllegalStateException("Utility class");
    }

    public static void log(ConsumerWriteBatch batch, int batchCount, String user, Location location, ItemStack item, int action) {
        try {
            // Unlike ContainerLogger.writeItem, nothing is filtered here: air or zero amounts are
            // written, and a null item throws.
            batch.addItem(batchCount, LogRows.time(), LogRows.userId(batch, user), LogRows.worldId(batch, batchCount, location),
                    location.getBlockX(), location.getBlockY(), location.getBlockZ(), LogRows.materialId(batch, batchCount, item.getType()),
                    LogRows.itemMeta(item), item.getAmount(), action, 0);
        }
        catch (Exception e) {
            throw LogRows.failure(e);
        }
    }
}
