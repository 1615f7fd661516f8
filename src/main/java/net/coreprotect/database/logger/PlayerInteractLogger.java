/*
 * Records a player's click on a block as a block row with action 2, handing it to the shared block
 * writer with data 0 and no meta.
 */
package net.coreprotect.database.logger;

import net.coreprotect.database.ConsumerWriteBatch;

import org.bukkit.Location;
import org.bukkit.Material;

/**
 * Writes a block row with action 2 (interaction).
 */
public final class PlayerInteractLogger {

    private PlayerInteractLogger() {
        throw new IllegalStateException("Utility class");
    }

    public static void log(ConsumerWriteBatch batch, int batchCount, String user, Location location, Material type, String blockData) {
        try {
            // A failure from the writer is rethrown as the unchecked throwable that
            // LogRows.failure builds.
            BlockBreakLogger.writeBlock(batch, batchCount, user, location, type, 0, null, blockData, 2);
        }
        catch (Exception e) {
            throw LogRows.failure(e);
        }
    }
}
