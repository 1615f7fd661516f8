// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.TileState;

public interface Player extends HumanEntity {

    boolean isOnline();

    void sendBlockUpdate(Location location, TileState tileState);

    void sendBlockChange(Location location, BlockData data);
}
