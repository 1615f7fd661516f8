// Stand-in for the CraftEngine API type of this name: only the members HyperProtect calls.
package net.momirealms.craftengine.bukkit.api.event;

import org.bukkit.event.Event;

/** Fired when CraftEngine has (re)loaded its items, blocks and furniture. */
public final class CraftEngineReloadEvent extends Event {
}
