/*
 * Keeps one inspection session per string key, guarded by a generation counter that clear()
 * increments. Callers read generation() before their work and then write through putIfCurrent,
 * replaceIfCurrent or removeIfCurrent with that value. A write made after an intervening clear
 * returns false, so it cannot restore data that was cleared. get and remove take no lock and skip
 * the generation check; they rely on the concurrent map alone. InspectSession is an immutable
 * snapshot of a looked-up area with paging and history, and it changes only by building a copy.
 */
package net.coreprotect.model.lookup;

import java.util.concurrent.ConcurrentHashMap;

/** Owns mutable inspection state and provides narrow immutable views. */
public final class InspectSessionStore {
    /**
     * A concurrent map lets the unsynchronized get and remove run safely beside the synchronized
     * writers.
     */
    private final ConcurrentHashMap<String, InspectSession> sessions = new ConcurrentHashMap<>();
    /**
     * Starts at 0 and is read or changed only inside synchronized methods, so a generation check
     * and the write that follows it happen as one step.
     */
    private long generation;

    public synchronized long generation() {
        return generation;
    }

    /**
     * Both steps run under the lock, so no conditional write can slip in between. Any generation
     * captured before this call stops matching.
     */
    public synchronized void clear() {
        generation++;
        sessions.clear();
    }

    public InspectSession get(String key) {
        // A null or empty key returns null without touching the map, which would throw on a null
        // key.
        if (key == null || key.isEmpty()) {
            return null;
        }
        return sessions.get(key);
    }

    public synchronized boolean putIfCurrent(long expectedGeneration, String key, InspectSession session) {
        if (generation != expectedGeneration || key == null || key.isEmpty() || session == null) {
            return false;
        }
        sessions.put(key, session);
        return true;
    }

    public synchronized boolean replaceIfCurrent(
            long expectedGeneration,
            String key,
            InspectSession expected,
            InspectSession replacement) {
        if (generation != expectedGeneration || key == null || key.isEmpty() || replacement == null) {
            return false;
        }
        // A null expected value means an unconditional put, replacing whatever is stored.
        if (expected == null) {
            sessions.put(key, replacement);
            return true;
        }
        InspectSession current = sessions.get(key);
        // The comparison is by reference, so an equal but separately built session still fails the
        // match.
        if (current != expected) {
            return false;
        }
        sessions.put(key, replacement);
        return true;
    }

    public synchronized boolean isCurrentGeneration(long expectedGeneration) {
        return generation == expectedGeneration;
    }

    /**
     * Returns true even when no entry existed; the result reports only whether the generation
     * matched.
     */
    public synchronized boolean removeIfCurrent(long expectedGeneration, String key) {
        if (generation != expectedGeneration || key == null || key.isEmpty()) {
            return false;
        }
        sessions.remove(key);
        return true;
    }

    /**
     * Removes regardless of generation.
     */
    public void remove(String key) {
        if (key == null || key.isEmpty()) {
            return;
        }
        sessions.remove(key);
    }

    /**
     * x, y, z and x2, y2, z2 are two opposite corners of the inspected area; containerScope
     * derives its centre from them.
     */
    public static final class InspectSession {
        private final int type;
        private final int x;
        private final int y;
        private final int z;
        private final int worldId;
        private final int x2;
        private final int y2;
        private final int z2;
        private final int page;
        private final int rowsPerPage;
        private final Integer entitySpawnRowId;
        private final String history;
        private final long updatedAt;

        public InspectSession(
                int type,
                int x,
                int y,
                int z,
                int worldId,
                int x2,
                int y2,
                int z2,
                int page,
                int rowsPerPage,
                Integer entitySpawnRowId,
                String history,
                long updatedAt) {
            this.type = type;
            this.x = x;
            this.y = y;
            this.z = z;
            this.worldId = worldId;
            this.x2 = x2;
            this.y2 = y2;
            this.z2 = z2;
            this.page = page;
            this.rowsPerPage = rowsPerPage;
            this.entitySpawnRowId = entitySpawnRowId;
            this.history = history;
            this.updatedAt = updatedAt;
        }

        public int type() { return type; }
        public int x() { return x; }
        public int y() { return y; }
        public int z() { return z; }
        public int worldId() { return worldId; }
        public int x2() { return x2; }
        public int y2() { return y2; }
        public int z2() { return z2; }
        public int page() { return page; }
        public int rowsPerPage() { return rowsPerPage; }
        public Integer entitySpawnRowId() { return entitySpawnRowId; }
        public String history() { return history; }
        public long updatedAt() { return updatedAt; }

        /**
         * Keeps the area, world and entity row id, and replaces only the paging values, history
         * and timestamp.
         */
        public InspectSession withPageAndRows(int nextPage, int nextRowsPerPage, String nextHistory, long nextUpdatedAt) {
            return new InspectSession(type, x, y, z, worldId, x2, y2, z2,
                    nextPage, nextRowsPerPage, entitySpawnRowId, nextHistory, nextUpdatedAt);
        }

        public StandardLookupRequest.Scope containerScope() {
            // Summing in long avoids int overflow: corners 2147483647 and 2147483647 give
            // 2147483647.0 instead of a wrapped negative. For corners 10 and 13 the centre is
            // 11.5.
            double centerX = ((long) x + x2) / 2.0;
            double centerY = ((long) y + y2) / 2.0;
            double centerZ = ((long) z + z2) / 2.0;
            // The location has no world; the world travels as worldId in the scope instead.
            org.bukkit.Location location = new org.bukkit.Location(null, centerX, centerY, centerZ);
            // The scope keeps the first corner as its block position, with explicit world 0, zero
            // times, and no pending world name or radius.
            return new StandardLookupRequest.Scope(location, x, y, z, worldId, 0, null, 0L, 0L, null);
        }
    }
}
