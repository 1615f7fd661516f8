package top.privilor.hyperprotect.integration.craftengine;

import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

/**
 * A block row's state for a CraftEngine block or furniture: the block location, an optional type
 * and block data (null when the row's data string names the block), and the meta stored with the
 * row (for furniture, its persistent data; see {@link CraftEngineFurnitureData#wrapPdcMeta}).
 */
public final class CraftEngineMetaBlockState implements BlockState {

    private final Location location;
    private Material type;
    private BlockData data;
    private final List<Object> meta;

    public CraftEngineMetaBlockState(Location location, Material type, BlockData data, List<Object> meta) {
        this.location = location.clone();
        this.type = type;
        this.data = data == null ? null : data.clone();
        this.meta = meta;
    }

    /** May be null. */
    public List<Object> getMeta() {
        return meta;
    }

    @Override
    public Block getBlock() {
        return location.getBlock();
    }

    @Override
    public Material getType() {
        return type;
    }

    @Override
    public void setType(Material type) {
        this.type = type;
    }

    @Override
    public BlockData getBlockData() {
        return data == null ? null : data.clone();
    }

    @Override
    public void setBlockData(BlockData data) {
        this.data = data.clone();
        this.type = data.getMaterial();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Chunk getChunk() {
        return location.getChunk();
    }

    @Override
    public int getX() {
        return location.getBlockX();
    }

    @Override
    public int getY() {
        return location.getBlockY();
    }

    @Override
    public int getZ() {
        return location.getBlockZ();
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public boolean update() {
        return update(false);
    }

    @Override
    public boolean update(boolean force) {
        return update(force, true);
    }

    /** Writes the block data back, if there is any; without force only onto a block of the same type. */
    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        Block block = getBlock();
        if (data == null || !force && block.getType() != type) {
            return false;
        }
        block.setBlockData(data, applyPhysics);
        return true;
    }
}
