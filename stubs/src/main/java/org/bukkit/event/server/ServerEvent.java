// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.event.server;

import org.bukkit.event.Event;

public abstract class ServerEvent extends Event {
}
