// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.event;

public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
