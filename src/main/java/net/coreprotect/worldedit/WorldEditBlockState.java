package net.coreprotect.worldedit;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

/**
 * A block as a WorldEdit edit found or left it: its location and block data, plus what its tile
 * data adds to the block row (the row's meta, and a head's owner and texture).
 */
public final class WorldEditBlockState implements BlockState {

    private final Location location;
    private BlockData data;
    private List<Object> capturedMetadata;
    private String skullOwner;
    private String skullTexture;

    WorldEditBlockState(Location location, BlockData data) {
        this.location = location.clone();
        this.data = data.clone();
    }

    /** Null when the tile data gave none. */
    public List<Object> getCapturedMetadata() {
        return capturedMetadata;
    }

    void setCapturedMetadata(List<Object> meta) {
        capturedMetadata = meta;
    }

    /** An empty owner is stored as null; the texture is null or "profile:value[:signature]". */
    void setSkullProfile(String owner, String texture) {
        skullOwner = owner == null || owner.isEmpty() ? null : owner;
        skullTexture = texture;
    }

    public String getSkullOwner() {
        return skullOwner;
    }

    public String getSkullTexture() {
        return skullTexture;
    }

    @Override
    public Block getBlock() {
        return location.getBlock();
    }

    @Override
    public Material getType() {
        return data.getMaterial();
    }

    @Override
    public void setType(Material type) {
        if (type != getType()) {
            data = Bukkit.createBlockData(type);
        }
    }

    @Override
    public BlockData getBlockData() {
        return data.clone();
    }

    @Override
    public void setBlockData(BlockData blockData) {
        data = blockData.clone();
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

    /** Writes the block data back; without force only onto a block of the same type. Tile data is not written. */
    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        Block block = getBlock();
        if (!force && block.getType() != getType()) {
            return false;
        }
        block.setBlockData(data, applyPhysics);
        return true;
    }
}
