// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.scheduler;

public interface BukkitTask {
}
