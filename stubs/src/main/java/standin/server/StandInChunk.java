// Stand-in host server: a 16x16 column of a world; chunks are always loadable.
package standin.server;

import org.bukkit.Chunk;
import org.bukkit.entity.Entity;

record StandInChunk(StandInWorld world, int x, int z) implements Chunk {

    @Override
    public Entity[] getEntities() {
        return world.entities.stream().filter(entity -> entity.getLocation().getBlockX() >> 4 == x && entity.getLocation().getBlockZ() >> 4 == z).toArray(Entity[]::new);
    }
}
