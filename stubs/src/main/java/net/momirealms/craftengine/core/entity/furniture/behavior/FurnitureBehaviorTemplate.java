// Stand-in for the CraftEngine API type of this name: only the members HyperProtect calls.
package net.momirealms.craftengine.core.entity.furniture.behavior;

import net.momirealms.craftengine.core.world.WorldPosition;
import net.momirealms.sparrow.nbt.CompoundTag;

import org.bukkit.entity.Player;

public interface FurnitureBehaviorTemplate {

    /** A new controller of this behaviour for furniture at the position. */
    Controller createController(WorldPosition position);

    /** The state of one behaviour of one piece of furniture. */
    interface Controller {

        /** Reads the state from the furniture's data tag. */
        void load(CompoundTag data);

        /** Writes the state into the furniture's data tag. */
        void save(CompoundTag data);

        /** Applies a player's use of the furniture; true when the state changed. */
        boolean interact(Player player);
    }
}
