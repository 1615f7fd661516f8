// Stand-in for the CraftEngine API type of this name: only the members HyperProtect calls.
package net.momirealms.craftengine.core.world;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.momirealms.craftengine.core.block.ImmutableBlockState;
import net.momirealms.craftengine.core.block.entity.BlockEntity;

import org.bukkit.World;

/** CraftEngine's data for one world: the placed custom blocks and their block entities, by position. */
public final class CEWorld {

    private final World world;
    private final Map<BlockPos, ImmutableBlockState> blockStates = new ConcurrentHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new ConcurrentHashMap<>();
    private final Set<BlockPos> changedBlockEntities = ConcurrentHashMap.newKeySet();

    public CEWorld(World world) {
        this.world = world;
    }

    public Object platformWorld() {
        return world;
    }

    public ImmutableBlockState getBlockState(BlockPos pos) {
        return blockStates.get(pos);
    }

    /** Records the custom block at pos, or forgets it when state is null, together with its block entity (may be null). */
    public void setBlockState(BlockPos pos, ImmutableBlockState state, BlockEntity blockEntity) {
        BlockEntity old = blockEntity == null ? blockEntities.remove(pos) : blockEntities.put(pos, blockEntity);
        if (old != null) {
            old.invalidate();
        }
        changedBlockEntities.remove(pos);
        if (state == null) {
            blockStates.remove(pos);
        }
        else {
            blockStates.put(pos, state);
        }
    }

    /** The block entity at pos; null when there is none or when its chunk is not loaded and loadChunk is false. */
    public BlockEntity getBlockEntityAtIfLoaded(BlockPos pos, boolean loadChunk) {
        if (!loadChunk && !world.isChunkLoaded(pos.x() >> 4, pos.z() >> 4)) {
            return null;
        }
        return blockEntities.get(pos);
    }

    /** Marks the block entity at pos as changed since the world's data was last saved. */
    public void blockEntityChanged(BlockPos pos) {
        if (blockEntities.containsKey(pos)) {
            changedBlockEntities.add(pos);
        }
    }
}
