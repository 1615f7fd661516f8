// Stand-in for the CraftEngine API type of this name: only the members HyperProtect calls.
package net.momirealms.craftengine.core.world;

public record BlockPos(int x, int y, int z) {
}
