// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.block;

import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.entity.Entity;

public interface Sign extends TileState {

    SignSide getSide(Side side);

    Side getInteractableSideFor(Entity entity);

    Side getInteractableSideFor(double x, double z);

    boolean isWaxed();

    void setWaxed(boolean waxed);
}
