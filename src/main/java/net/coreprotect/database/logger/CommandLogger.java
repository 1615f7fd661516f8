/*
 * Appends one command row at the block position, using the caller's time instead of
 * LogRows.time(). Resolving the world may queue that world's map row.
 */
package net.coreprotect.database.logger;

import net.coreprotect.database.ConsumerWriteBatch;

import org.bukkit.Location;

public final class CommandLogger {

    private CommandLogger() {
        throw new IllegalStateException("Utility class");
    }

    public static void log(ConsumerWriteBatch batch, int batchCount, long time, String user, Location location, String message) {
        try {
            batch.addCommand(batchCount, time, LogRows.userId(batch, user), LogRows.worldId(batch, batchCount, location),
                    location.getBlockX(), location.getBlockY(), location.getBlockZ(), message);
        }
        catch (Exception e) {
            throw LogRows.failure(e);
        }
    }
}
