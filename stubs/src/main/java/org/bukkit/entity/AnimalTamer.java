// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.entity;

import java.util.UUID;

public interface AnimalTamer {

    String getName();

    UUID getUniqueId();
}
