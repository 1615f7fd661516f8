/*
 * Wraps each stored LookupSession in a Session that adds a store-level timestamp and container id.
 * The caller supplies both values, so they can differ from the session's own fields. Like the
 * inspection store, every conditional write checks the generation under the lock, and clear()
 * invalidates generations taken earlier. get and remove bypass the lock and the generation check.
 */
package net.coreprotect.model.lookup;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds lookup sessions per identity; writes only apply while the store's
 * generation matches the expected one.
 */
public final class LookupSessionStore {

    private final ConcurrentHashMap<String, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Starts at 0 and changes only in clear(); it is read and compared only under the lock.
     */
    private long generation;

    public synchronized long generation() {
        return generation;
    }

    public synchronized void clear() {
        generation++;
        sessions.clear();
    }

    public Session get(String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        return sessions.get(key);
    }

    public synchronized boolean putIfCurrent(long expectedGeneration, String key, LookupSession session,
            Integer entityContainerId, long updatedAt) {
        if (generation != expectedGeneration || key == null || key.isEmpty() || session == null) {
            return false;
        }
        // A new wrapper is always created, using the caller's timestamp rather than the session's.
        sessions.put(key, new Session(session, updatedAt, entityContainerId));
        return true;
    }

    public synchronized boolean replaceIfCurrent(long expectedGeneration, String key, Session expected,
            LookupSession replacement, Integer entityContainerId, long updatedAt) {
        if (generation != expectedGeneration || key == null || key.isEmpty() || replacement == null) {
            return false;
        }
        // A null expected value turns this into an unconditional put.
        if (expected == null) {
            sessions.put(key, new Session(replacement, updatedAt, entityContainerId));
            return true;
        }
        Session current = sessions.get(key);
        // Accepts the exact wrapper, or any current wrapper around the same LookupSession. A
        // session that another put re-wrapped with a new timestamp still matches.
        if (current != expected && (current == null || current.session() != expected.session())) {
            return false;
        }
        sessions.put(key, new Session(replacement, updatedAt, entityContainerId));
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

    public static final class Session {
        private final LookupSession session;
        private final long updatedAt;
        private final Integer entityContainerId;

        public Session(LookupSession session, long updatedAt, Integer entityContainerId) {
            this.session = session;
            this.updatedAt = updatedAt;
            this.entityContainerId = entityContainerId;
        }

        public LookupSession session() {
            return session;
        }

        public StandardLookupRequest request() {
            return session.request;
        }

        public Long[] rowCounts() {
            return session.rowCounts();
        }

        public LookupCursor cursor() {
            return session.cursor;
        }

        public StandardLookupRequest.Origin origin() {
            return session.request.origin;
        }

        public long updatedAt() {
            return updatedAt;
        }

        /**
         * The wrapper's container id takes priority; a null one falls back to the id stored in the
         * session itself.
         */
        public Integer entityContainerId() {
            return entityContainerId != null ? entityContainerId : session.entityContainerId();
        }

        public boolean targetsContainer() {
            return session.targetsContainer();
        }
    }
}
