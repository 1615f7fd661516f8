// Stand-in for the CraftEngine API type of this name: only the members HyperProtect calls.
package net.momirealms.craftengine.bukkit.api;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.momirealms.craftengine.bukkit.block.entity.SimpleStorageBlockEntityController;
import net.momirealms.craftengine.bukkit.world.BukkitWorldManager;
import net.momirealms.craftengine.core.block.BlockDefinition;
import net.momirealms.craftengine.core.block.ImmutableBlockState;
import net.momirealms.craftengine.core.block.entity.BlockEntity;
import net.momirealms.craftengine.core.util.Controllers;
import net.momirealms.craftengine.core.util.Key;
import net.momirealms.craftengine.core.world.BlockPos;
import net.momirealms.craftengine.core.world.CEWorld;
import net.momirealms.craftengine.core.world.WorldPosition;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;

/**
 * The custom block registry and the placed custom blocks. A custom block shows as its definition's vanilla block;
 * once that block is changed by other means, the position no longer counts as custom.
 */
public final class CraftEngineBlocks {

    private static final Map<Key, BlockDefinition> BLOCKS = new ConcurrentHashMap<>();

    private CraftEngineBlocks() {
    }

    /** Adds a definition (done by the CraftEngine stand-in plug-in when it loads). */
    public static void register(BlockDefinition definition) {
        BLOCKS.put(definition.id(), definition);
    }

    public static BlockDefinition byId(Key id) {
        return BLOCKS.get(id);
    }

    public static Map<Key, BlockDefinition> loadedBlocks() {
        return Collections.unmodifiableMap(BLOCKS);
    }

    public static ImmutableBlockState getCustomBlockState(Block block) {
        ImmutableBlockState state = world(block).getBlockState(pos(block));
        return state != null && block.getType() == state.owner().appearance() ? state : null;
    }

    public static boolean isCustomBlock(Block block) {
        return getCustomBlockState(block) != null;
    }

    public static BlockData getBukkitBlockData(ImmutableBlockState state) {
        return Bukkit.createBlockData(state.owner().appearance());
    }

    /**
     * Sets the block to the state's vanilla block (with physics when flags has bit 1, neighbour updates) and
     * records the state, with a new empty storage when the block has one. Sounds and particles: the stand-in has
     * no clients.
     */
    public static boolean place(Location location, ImmutableBlockState state, int flags, boolean playSound, boolean showParticles) {
        if (state.isEmpty()) {
            return false;
        }
        Block block = location.getBlock();
        CEWorld world = world(block);
        int size = state.owner().storageSize();
        WorldPosition position = new WorldPosition(world, block.getX(), block.getY(), block.getZ());
        BlockEntity blockEntity = size > 0 ? new BlockEntity(new Controllers(List.of(new SimpleStorageBlockEntityController(position, size)))) : null;
        block.setType(state.owner().appearance(), (flags & 1) != 0);
        world.setBlockState(pos(block), state, blockEntity);
        return true;
    }

    /** Removes the custom block (the block becomes air, its storage is discarded); the stand-in drops no loot. */
    public static boolean remove(Block block, boolean dropLoot) {
        if (!isCustomBlock(block)) {
            return false;
        }
        world(block).setBlockState(pos(block), null, null);
        block.setType(Material.AIR);
        return true;
    }

    private static CEWorld world(Block block) {
        return BukkitWorldManager.instance().getStorageWorld(block.getWorld());
    }

    private static BlockPos pos(Block block) {
        return new BlockPos(block.getX(), block.getY(), block.getZ());
    }
}
