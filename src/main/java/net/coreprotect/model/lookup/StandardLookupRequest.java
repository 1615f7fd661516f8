/*
 * Immutable parsed request for paged standard lookups. The constructors chain down to the last
 * one: origin defaults to LOOKUP, and the permission flag defaults to true only for that origin.
 * forPage and forSession build modified copies rather than changing this one. Filters stores
 * unmodifiable copies of its collections, and Scope clones its Location and radius array both when
 * stored and when read, so callers cannot change a request after it is built.
 */
package net.coreprotect.model.lookup;

import java.util.List;
import java.util.Map;

import net.coreprotect.model.action.EntityActionFilter;

/**
 * Immutable view of the parsed request used by paged standard lookups.
 */
public final class StandardLookupRequest {

    public final Filters filters;
    public final Scope scope;
    public final int page;
    public final int pageSize;
    public final LookupOutputMode outputMode;
    public final LookupRollbackState rollbackState;
    public final Origin origin;
    public final boolean requiresLookupPermission;

    public enum Origin {
        LOOKUP,
        NEAR,
        INSPECT
    }

    public StandardLookupRequest(Filters filters, Scope scope, int page, int pageSize, LookupOutputMode outputMode, LookupRollbackState rollbackState) {
        // Defaulting to LOOKUP origin makes this request require lookup permission.
        this(filters, scope, page, pageSize, outputMode, rollbackState, Origin.LOOKUP);
    }

    public StandardLookupRequest(Filters filters, Scope scope, int page, int pageSize,
            LookupOutputMode outputMode, LookupRollbackState rollbackState, Origin origin) {
        // Only LOOKUP origin requires lookup permission by default; NEAR and INSPECT requests do
        // not unless the full constructor says otherwise.
        this(filters, scope, page, pageSize, outputMode, rollbackState, origin, origin == Origin.LOOKUP);
    }

    public StandardLookupRequest(Filters filters, Scope scope, int page, int pageSize,
            LookupOutputMode outputMode, LookupRollbackState rollbackState, Origin origin,
            boolean requiresLookupPermission) {
        this.filters = filters;
        this.scope = scope;
        this.page = page;
        this.pageSize = pageSize;
        this.outputMode = outputMode;
        this.rollbackState = rollbackState;
        this.origin = origin;
        this.requiresLookupPermission = requiresLookupPermission;
    }

    /**
     * Only the page and page size change; every other field, including the permission flag,
     * carries over.
     */
    public StandardLookupRequest forPage(int newPage, int newPageSize) {
        return new StandardLookupRequest(filters, scope, newPage, newPageSize, outputMode, rollbackState, origin,
                requiresLookupPermission);
    }

    /**
     * Records the resolved id as the explicit world and drops the pending world name, while
     * keeping the original worldId, position, times and radius.
     */
    public StandardLookupRequest forSession(int resolvedWorldId) {
        Scope sessionScope = new Scope(scope.location, scope.x, scope.y, scope.z, scope.worldId,
                resolvedWorldId, null, scope.startTime, scope.endTime, scope.radius);
        // A stored session must page through rows, so COUNT becomes DETAIL; DETAIL and SUMMARY
        // stay as they are.
        LookupOutputMode sessionOutput = outputMode == LookupOutputMode.COUNT ? LookupOutputMode.DETAIL : outputMode;
        return new StandardLookupRequest(filters, sessionScope, page, pageSize, sessionOutput, rollbackState, origin,
                requiresLookupPermission);
    }

    public static final class Filters {
        public final List<String> users;
        public final List<Object> includedBlocks;
        public final Map<Object, Boolean> excludedBlocks;
        public final List<String> excludedUsers;
        public final List<Integer> actions;
        public final EntityActionFilter entityActions;
        public final List<String> messages;
        public final boolean implicitNearBlocks;

        public Filters(
                List<String> users,
                List<Object> includedBlocks,
                Map<Object, Boolean> excludedBlocks,
                List<String> excludedUsers,
                List<Integer> actions,
                EntityActionFilter entityActions,
                List<String> messages) {
            // Filters built without the flag get implicitNearBlocks false.
            this(users, includedBlocks, excludedBlocks, excludedUsers, actions, entityActions, messages, false);
        }

        public Filters(
                List<String> users,
                List<Object> includedBlocks,
                Map<Object, Boolean> excludedBlocks,
                List<String> excludedUsers,
                List<Integer> actions,
                EntityActionFilter entityActions,
                List<String> messages,
                boolean implicitNearBlocks) {
            this.implicitNearBlocks = implicitNearBlocks;
            // List.copyOf and Map.copyOf produce unmodifiable copies and throw
            // NullPointerException on a null collection or element, so every list and map here
            // must be non-null. entityActions is stored as given, without a copy.
            this.users = List.copyOf(users);
            this.includedBlocks = List.copyOf(includedBlocks);
            this.excludedBlocks = Map.copyOf(excludedBlocks);
            this.excludedUsers = List.copyOf(excludedUsers);
            this.actions = List.copyOf(actions);
            this.entityActions = entityActions;
            this.messages = List.copyOf(messages);
        }
    }

    public static final class Scope {
        private final org.bukkit.Location location;
        public final int x;
        public final int y;
        public final int z;
        public final int worldId;
        public final int explicitWorldId;
        public final String pendingWorldName;
        public final long startTime;
        public final long endTime;
        private final Integer[] radius;

        public Scope(org.bukkit.Location location, int x, int y, int z, int worldId, int explicitWorldId,
                String pendingWorldName, long startTime, long endTime, Integer[] radius) {
            // Cloning on the way in and in location() means neither the caller nor a reader can
            // move the stored location.
            this.location = location == null ? null : location.clone();
            this.x = x;
            this.y = y;
            this.z = z;
            this.worldId = worldId;
            this.explicitWorldId = explicitWorldId;
            this.pendingWorldName = pendingWorldName;
            this.startTime = startTime;
            this.endTime = endTime;
            // The radius array gets the same treatment as the location, with null kept as null.
            this.radius = radius == null ? null : radius.clone();
        }

        public org.bukkit.Location location() {
            return location == null ? null : location.clone();
        }

        public Integer[] radius() {
            return radius == null ? null : radius.clone();
        }
    }
}
