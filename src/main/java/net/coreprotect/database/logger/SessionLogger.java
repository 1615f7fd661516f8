/*
 * Writes one login or logout row for a player at a block position, and on a login with a known
 * UUID first records the name under that UUID in the same batch.
 */
package net.coreprotect.database.logger;

import net.coreprotect.database.ConsumerWriteBatch;

import org.bukkit.Location;

/**
 * Writes a session row: action 1 login, 0 logout. A login also records the name under the
 * player's UUID.
 */
public final class SessionLogger {

    private SessionLogger() {
        throw new IllegalStateException("Utility class");
    }

    public static void log(ConsumerWriteBatch batch, int batchCount, String user, String uuid, Location location, int action) {
        try {
            // Only a login (action 1) with a non-null UUID updates the username record; a logout
            // or a null UUID skips it but still writes the session row.
            if (action == 1 && uuid != null) {
                batch.recordUsername(user, uuid, 1, LogRows.time());
            }
            // The location is reduced to its block coordinates, and user and world are resolved to
            // their ids through the batch.
            batch.addSession(batchCount, LogRows.time(), LogRows.userId(batch, user), LogRows.worldId(batch, batchCount, location),
                    location.getBlockX(), location.getBlockY(), location.getBlockZ(), action);
        }
        catch (Exception e) {
            throw LogRows.failure(e);
        }
    }
}
