/*
 * Writes one sign row from values the caller has already split out: time, user id and world id are
 * resolved here, while colours, glow data, waxed flag, face and the line array pass through
 * unchanged.
 */
package net.coreprotect.database.logger;

import net.coreprotect.database.ConsumerWriteBatch;

import org.bukkit.Location;

/**
 * Writes a sign row: eight lines (front 1-4, back 5-8), colours, glow data, waxed flag and the
 * edited face.
 */
public final class SignTextLogger {

    private SignTextLogger() {
        throw new IllegalStateException("Utility class");
    }

    public static void log(ConsumerWriteBatch batch, int batchCount, String user, Location location, int action, int color,
            int colorSecondary, int data, int waxed, int face, String[] lines) {
        try {
            // Nothing here checks the length of the lines array or its null entries; the array is
            // handed to the batch as given.
            batch.addSign(batchCount, LogRows.time(), LogRows.userId(batch, user), LogRows.worldId(batch, batchCount, location),
                    location.getBlockX(), location.getBlockY(), location.getBlockZ(), action, color, colorSecondary, data, waxed, face,
                    lines);
        }
        catch (Exception e) {
            throw LogRows.failure(e);
        }
    }
}
