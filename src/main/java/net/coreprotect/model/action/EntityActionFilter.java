package net.coreprotect.model.action;

import java.util.Set;

/**
 * The entity actions a lookup is limited to (e.g. kill, spawn, interaction codes); an empty set
 * means every entity action.
 */
public record EntityActionFilter(Set<Integer> actions) {

    public EntityActionFilter {
        actions = Set.copyOf(actions);
    }
}
