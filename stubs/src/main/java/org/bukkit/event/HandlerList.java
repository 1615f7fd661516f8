// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.event;

import org.bukkit.Bukkit;

/** The stand-in server keeps every registration in its plugin manager; the static removals go to that manager. */
public class HandlerList {

    public static void unregisterAll(Listener listener) {
        ((standin.server.StandInPluginManager) Bukkit.getPluginManager()).unregisterListeners(r -> r.listener() == listener);
    }
}
