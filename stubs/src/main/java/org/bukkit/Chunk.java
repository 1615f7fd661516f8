// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit;

import org.bukkit.entity.Entity;

public interface Chunk {

    Entity[] getEntities();
}
