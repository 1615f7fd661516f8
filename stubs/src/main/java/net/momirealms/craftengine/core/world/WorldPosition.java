// Stand-in for the CraftEngine API type of this name: only the members HyperProtect calls.
package net.momirealms.craftengine.core.world;

public final class WorldPosition {

    public final CEWorld world;
    public final double x;
    public final double y;
    public final double z;

    public WorldPosition(CEWorld world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
