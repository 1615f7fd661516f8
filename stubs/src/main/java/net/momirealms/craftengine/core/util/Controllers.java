// Stand-in for the CraftEngine API type of this name: only the members HyperProtect calls.
package net.momirealms.craftengine.core.util;

import java.util.List;
import java.util.function.Consumer;

/** The behaviour controllers of a block entity or a piece of furniture, in the order of its behaviours. */
public final class Controllers {

    private final List<Object> controllers;

    public Controllers(List<?> controllers) {
        this.controllers = List.copyOf(controllers);
    }

    /** The controller of the behaviour at index when it is of the type, else null. */
    public <T> T get(Class<T> type, int index) {
        Object controller = index >= 0 && index < controllers.size() ? controllers.get(index) : null;
        return type.isInstance(controller) ? type.cast(controller) : null;
    }

    /** Runs the action on every controller of the type. */
    public <T> void let(Class<T> type, Consumer<T> action) {
        for (Object controller : controllers) {
            if (type.isInstance(controller)) {
                action.accept(type.cast(controller));
            }
        }
    }
}
