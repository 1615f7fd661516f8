// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.event;

import org.bukkit.Bukkit;

public abstract class Event {

    public String getEventName() {
        return getClass().getSimpleName();
    }

    /** Paper: calls this event and returns whether it was not cancelled. */
    public boolean callEvent() {
        Bukkit.getPluginManager().callEvent(this);
        return !(this instanceof Cancellable) || !((Cancellable) this).isCancelled();
    }

    public enum Result {
        DENY,
        DEFAULT,
        ALLOW
    }
}
