/*
 * Logs each block change of a WorldEdit edit session as a break of the old block and a place of
 * the new one, together with their tile data. register puts a Subscriber on WorldEdit's event bus.
 * For each session event at the BEFORE_CHANGE stage, the Subscriber wraps the session's extent in
 * a new logger that carries the actor's name and the Bukkit world. setBlock reads the old block
 * data and tile before it delegates. Only when the delegate reports a change does it pass the old
 * and new states to log, which queues container, break, sign and place records as the world's
 * config allows.
 */
package net.coreprotect.worldedit;

import com.sk89q.jnbt.CompoundTag;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.WorldEditException;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.event.extent.EditSessionEvent;
import com.sk89q.worldedit.extent.AbstractDelegateExtent;
import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.util.eventbus.Subscribe;
import com.sk89q.worldedit.world.block.BlockStateHolder;

import net.coreprotect.config.Config;
import net.coreprotect.consumer.Queue;
import net.coreprotect.listener.player.InventoryChangeListener;
import net.coreprotect.utility.BlockUtils;
import net.coreprotect.utility.ErrorReporter;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

/**
 * The extent put into each WorldEdit edit session at its BEFORE_CHANGE stage, next to the world:
 * every block change it passes on is logged as a break of the old block and a place of the new
 * one, with the tile data of each (container items, sign text, spawner type, meta).
 */
final class WorldEditLogger extends AbstractDelegateExtent {

    /**
     * The one subscriber on WorldEdit's event bus, or null while unregistered; both methods are
     * synchronized, so it is added and removed at most once.
     */
    private static Subscriber subscriber;

    /**
     * The actor's name, used as the user of every record this session queues.
     */
    private final String user;
    private final World world;

    private WorldEditLogger(Extent extent, String user, World world) {
        super(extent);
        this.user = user;
        this.world = world;
    }

    static synchronized void register() {
        if (subscriber == null) {
            subscriber = new Subscriber();
            WorldEdit.getInstance().getEventBus().register(subscriber);
        }
    }

    static synchronized void unregister() {
        if (subscriber != null) {
            WorldEdit.getInstance().getEventBus().unregister(subscriber);
            subscriber = null;
        }
    }

    /** Public, so that WorldEdit's event bus can call it. */
    public static final class Subscriber {

        /** Edits without an actor (no user to log) or outside a world are not logged. */
        @Subscribe
        public void onEditSession(EditSessionEvent event) {
            // Other stages are skipped so each session gets one logger; with no actor or no world
            // the extent is left unwrapped and nothing is logged.
            if (event.getStage() != EditSession.Stage.BEFORE_CHANGE || event.getActor() == null || event.getWorld() == null) {
                return;
            }
            // The new logger wraps whatever extent the session has at this point, so each setBlock
            // passes through logging before reaching the rest of the chain.
            event.setExtent(new WorldEditLogger(event.getExtent(), event.getActor().getName(), BukkitAdapter.adapt(event.getWorld())));
        }
    }

    @Override
    public <T extends BlockStateHolder<T>> boolean setBlock(BlockVector3 position, T block) throws WorldEditException {
        Location location = new Location(world, position.x(), position.y(), position.z());
        // The old block data and tile are read before super.setBlock, because afterwards the
        // position may already hold the new block.
        BlockData oldData = location.getBlock().getBlockData();
        CompoundTag oldTile = WorldEditTileData.read(getExtent().getFullBlock(position));
        // The delegate's return decides both logging and the result: when it reports no change,
        // nothing is logged and false is returned.
        boolean changed = super.setBlock(position, block);
        if (changed) {
            // A logging failure is only reported; the edit still counts as done and the delegate's
            // result is returned.
            try {
                log(location, oldData, oldTile, BukkitAdapter.adapt(block), WorldEditTileData.read(block.toBaseBlock()));
            }
            catch (RuntimeException e) {
                ErrorReporter.report(e);
            }
        }
        return changed;
    }

    private void log(Location location, BlockData oldData, CompoundTag oldTile, BlockData newData, CompoundTag newTile) {
        // Writing the same block data with unchanged tile data logs nothing, even though the
        // extent reported a change.
        if (oldData.equals(newData) && !WorldEditTileData.changed(oldTile, newTile)) {
            return;
        }
        Config config = Config.getConfig(world);
        Material oldType = oldData.getMaterial();
        Material newType = newData.getMaterial();
        // Null means the tile holds no items to log; otherwise the old items are logged as removed
        // before the break, and the new ones as added after the place.
        ItemStack[] oldItems = WorldEditTileData.readInventory(oldTile);
        ItemStack[] newItems = WorldEditTileData.readInventory(newTile);
        if (config.CONTAINER_TRANSACTIONS && oldItems != null) {
            InventoryChangeListener.queueContainerBreak(user, location, oldType, oldItems);
        }
        // Air as the old type means nothing was broken, so no break row is queued.
        if (config.BLOCK_BREAK && !BlockUtils.isAir(oldType)) {
            WorldEditBlockState state = new WorldEditBlockState(location, oldData);
            // Copies the tile's meta and skull profile onto the state, so the break row carries
            // them.
            WorldEditTileData.captureBlockMetadata(state, oldTile, oldItems);
            Queue.queueBlockBreak(user, state, oldType, oldData.getAsString(), spawnerType(oldType, oldTile));
            // Sign text is logged as removed only when a sign turns into something that is not a
            // sign; when a sign is replaced by a sign, the new text is logged by the place branch
            // below.
            if (oldTile != null && oldType.name().endsWith("_SIGN") && !newType.name().endsWith("_SIGN")) {
                Queue.queueSignRemoval(user, location, WorldEditTileData.readSign(oldTile));
            }
        }
        if (config.BLOCK_PLACE && !BlockUtils.isAir(newType)) {
            WorldEditBlockState state = new WorldEditBlockState(location, newData);
            WorldEditTileData.captureBlockMetadata(state, newTile, newItems);
            // spawnerType gives 0 for every block but a spawner, so only spawner places carry an
            // entity type.
            Queue.queueBlockPlace(user, state, newType, null, null, spawnerType(newType, newTile), 0, newData.getAsString());
            if (newTile != null && newType.name().endsWith("_SIGN")) {
                Queue.queueSignText(user, location, 1, WorldEditTileData.readSign(newTile));
            }
        }
        if (config.CONTAINER_TRANSACTIONS && newItems != null) {
            // The items are logged as a change from an all-null array of the same length to
            // newItems, so each stack counts as put in.
            Queue.queueSpecifiedContainerTransaction(user, location, newType, null, new ItemStack[newItems.length], newItems);
        }
    }

    /**
     * Only spawners read a type from their tile; every other material gives 0.
     */
    private static int spawnerType(Material type, CompoundTag tile) {
        return type == Material.SPAWNER ? WorldEditTileData.readSpawner(tile, 0) : 0;
    }
}
