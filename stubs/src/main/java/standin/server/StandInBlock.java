// Stand-in host server: a block position of a world; reads and writes that world's block map.
package standin.server;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

/**
 * A world position as a Bukkit block, read and written through the world's entry map.
 */
public record StandInBlock(StandInWorld world, int x, int y, int z) implements Block {

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Chunk getChunk() {
        return world.getChunkAt(x >> 4, z >> 4);
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Material getType() {
        StandInWorld.Entry entry = world.entry(x, y, z);
        return entry == null ? Material.AIR : entry.data().getMaterial();
    }

    @Override
    public void setType(Material type) {
        setType(type, true);
    }

    @Override
    public void setType(Material type, boolean applyPhysics) {
        // Same material keeps its properties, where Paper resets them to defaults; applyPhysics is
        // ignored.
        if (getType() != type) {
            world.set(x, y, z, StandInBlockData.of(type));
        }
    }

    @Override
    public BlockData getBlockData() {
        StandInWorld.Entry entry = world.entry(x, y, z);
        return entry == null ? StandInBlockData.of(Material.AIR) : entry.data().clone();
    }

    @Override
    public void setBlockData(BlockData data) {
        setBlockData(data, true);
    }

    @Override
    public void setBlockData(BlockData data, boolean applyPhysics) {
        world.set(x, y, z, (StandInBlockData) data);
    }

    @Override
    public BlockState getState() {
        return StandInBlockState.of(this, world.entry(x, y, z));
    }

    @Override
    public BlockState getState(boolean useSnapshot) {
        // useSnapshot is ignored; Paper's false returns a state on the live tile.
        return getState();
    }

    @Override
    public Block getRelative(int modX, int modY, int modZ) {
        return world.getBlockAt(x + modX, y + modY, z + modZ);
    }

    @Override
    public Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    @Override
    public boolean isReplaceable() {
        Material type = getType();
        return type.isAir() || type == Material.WATER || type == Material.LAVA || type == Material.FIRE || type == Material.SOUL_FIRE || type == Material.SHORT_GRASS;
    }

    @Override
    public String toString() {
        return "StandInBlock{" + world.getName() + " " + x + "," + y + "," + z + " " + getBlockData().getAsString() + "}";
    }
}
