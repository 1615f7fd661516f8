// Stand-in host server: a 16x16 column of a world; chunks are always loadable.
package standin.server;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

record StandInChunk(StandInWorld world, int x, int z) implements Chunk {

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Block getBlock(int bx, int y, int bz) {
        return world.getBlockAt((x << 4) + bx, y, (z << 4) + bz);
    }

    @Override
    public Entity[] getEntities() {
        return world.entities.stream().filter(entity -> entity.getLocation().getBlockX() >> 4 == x && entity.getLocation().getBlockZ() >> 4 == z).toArray(Entity[]::new);
    }

    @Override
    public boolean isLoaded() {
        return world.isChunkLoaded(x, z);
    }
}
