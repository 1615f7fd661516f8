// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.block;

import org.bukkit.entity.EntityType;

public interface CreatureSpawner extends TileState {

    EntityType getSpawnedType();

    void setSpawnedType(EntityType type);
}
