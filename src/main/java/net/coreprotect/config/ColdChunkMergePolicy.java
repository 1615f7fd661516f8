package net.coreprotect.config;

/**
 * Validated settings for merging per-chunk cold-tier segments.
 *
 * <p>Merging is allowed only during the UTC hour-of-day {@code hourUtc}.
 */
public record ColdChunkMergePolicy(int afterDays, int spanDays, int hourUtc, int maxMiB) {

    /**
     * All bounds are inclusive, and after-days may not be smaller than span-days.
     */
    public ColdChunkMergePolicy {
        if (afterDays < 1 || afterDays > 3650 || spanDays < 2 || spanDays > 28
                || afterDays < spanDays || hourUtc < 0 || hourUtc > 23
                || maxMiB < 1 || maxMiB > 65536) {
            throw new IllegalArgumentException(
                    "require after-days 1..3650 and >= span-days, span-days 2..28, hour-utc 0..23, max-mib 1..65536");
        }
    }

    /** True when {@code epochSeconds} falls inside the configured UTC hour-of-day window. */
    public boolean inWindow(long epochSeconds) {
        // floorMod keeps negative epoch seconds in 0..86399, so times before 1970 still map to an
        // hour; e.g. seconds 7200..10799 of a day are hour 2.
        return Math.floorMod(epochSeconds, 86_400L) / 3600L == hourUtc;
    }
}
