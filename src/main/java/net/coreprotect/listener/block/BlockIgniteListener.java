/*
 * Records fire and lit-block ignitions as block placements in the logging queue, choosing an
 * acting user and skipping some ignitions entirely. The handler reads the world config, detects
 * dispenser ignitions, filters several non-player cases, and builds the new block-data string. It
 * then queues the placement under one of these actors: a player name, the dispenser actor, an
 * entity actor, a player inherited from a tracked burning source, or the generic fire actor.
 * Afterwards it updates the CacheHandler source entry for the block, recording or propagating
 * player-attributed fire and clearing it for environmental fire and unlogged ignitions.
 */
package net.coreprotect.listener.block;

import net.coreprotect.config.Config;
import net.coreprotect.consumer.Queue;
import net.coreprotect.listener.player.ProjectileLaunchListener;
import net.coreprotect.model.BlockGroup;
import net.coreprotect.thread.CacheHandler;
import net.coreprotect.utility.EntityUtils;
import net.coreprotect.utility.WorldUtils;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Lightable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockIgniteEvent.IgniteCause;
import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.BlockProjectileSource;

import top.privilor.hyperprotect.farm.FarmControlConfig;

public final class BlockIgniteListener extends Queue implements Listener {

    /**
     * Only the six face-adjacent directions are checked for fuel; diagonal blocks never count.
     */
    private static final BlockFace[] NEIGHBORS = { BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST, BlockFace.UP, BlockFace.DOWN };

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    protected void onBlockIgnite(BlockIgniteEvent event) {
        if (event.isCancelled()) {
            return;
        }

        Block block = event.getBlock();
        World world = block.getWorld();
        Config config = Config.getConfig(world);
        Player player = event.getPlayer();
        // Computed only when ignition logging is on and no player is present, so a player ignition
        // is never classed as a dispenser one.
        boolean dispenser = config.BLOCK_IGNITE && player == null && isDispenserIgnition(event);

        // Dispenser ignitions also need DISPENSERS enabled; every other ignition needs only
        // BLOCK_IGNITE.
        if (config.BLOCK_IGNITE && (config.DISPENSERS || !dispenser)) {
            Material blockType = block.getType();
            boolean lightable = BlockGroup.LIGHTABLES.contains(blockType);
            IgniteCause cause = event.getCause();
            // A dispenser lighting a lightable block with flint and steel is not logged here.
            if (dispenser && lightable && cause == IgniteCause.FLINT_AND_STEEL) {
                return;
            }

            int x = block.getX();
            int y = block.getY();
            int z = block.getZ();
            int minY = world.getMinHeight();
            // At the world's minimum height there is no block below, so AIR stands in and the
            // later checks never read outside the world.
            Material below = y > minY ? world.getBlockAt(x, y - 1, z).getType() : Material.AIR;

            // Ender-crystal fire with only air underneath is not logged.
            if (y > minY && cause == IgniteCause.ENDER_CRYSTAL && below == Material.AIR) {
                return;
            }

            // Example: igniting air above soul sand gives SOUL_FIRE, above stone gives FIRE, while
            // a lightable block keeps its own material and is logged in its lit form.
            Material blockIgnited = lightable ? blockType : BlockGroup.SOUL_BLOCKS.contains(below) ? Material.SOUL_FIRE : Material.FIRE;
            // A fireball with no player that ignites air directly above a lightable block is
            // skipped.
            if (player == null && cause == IgniteCause.FIREBALL && (blockType == Material.AIR || blockType == Material.CAVE_AIR) && BlockGroup.LIGHTABLES.contains(below)) {
                return;
            }

            // Lava-started fire with no possible fuel next to it is dropped; see hasPotentialFuel.
            if (player == null && blockIgnited == Material.FIRE && cause == IgniteCause.LAVA && event.getIgnitingBlock() != null && !hasPotentialFuel(world, x, y, z, minY, world.getMaxHeight())) {
                return;
            }

            BlockState before = block.getState();
            // Only lightable blocks pass a replaced state; new fire passes null.
            BlockState replacedBlock = lightable ? before : null;
            String blockDataString;
            if (lightable) {
                BlockData data = block.getBlockData();
                // The block data is changed to its lit form before serializing, so the logged
                // string describes the state after ignition; data that is not Lightable is logged
                // unchanged.
                if (data instanceof Lightable) {
                    Lightable lit = (Lightable) data;
                    lit.setLit(true);
                }

                blockDataString = data.getAsString();
            } else {
                blockDataString = blockIgnited.createBlockData().getAsString();
            }

            if (player == null) {
                String actor = "#fire";
                // Attribution window start; replaced by the source's own origin time when a player
                // is inherited, so a chain of spreads keeps the first ignition's time.
                long originTimestamp = System.currentTimeMillis();
                FarmControlConfig farmConfig = FarmControlConfig.active();
                Entity ignitingEntity = event.getIgnitingEntity();

                // Precedence is dispenser, then igniting entity, then a tracked spread or lava
                // source, otherwise "#fire".
                if (dispenser) {
                    actor = "#dispenser";
                }
                else if (ignitingEntity != null) {
                    String entityActor = EntityUtils.getBreakUser(ignitingEntity, null);
                    // A null or empty user from the entity keeps the default actor.
                    if (entityActor != null && !entityActor.isEmpty()) {
                        actor = entityActor;
                    }
                }
                else if ((cause == IgniteCause.SPREAD || cause == IgniteCause.LAVA) && event.getIgnitingBlock() != null) {
                    Block ignitingBlock = event.getIgnitingBlock();
                    if (farmConfig.isIndirectPlayerAttribution()) {
                        CacheHandler.BlockSourceEntry src = CacheHandler.getBlockSourceEntry(world, ignitingBlock.getX(), ignitingBlock.getY(), ignitingBlock.getZ());
                        long maxAge = farmConfig.getFireTrackingMaxAgeMillis();
                        // Inherits the player only if the source entry holds a fresh player within
                        // maxAge and matches the cause: a fire source for SPREAD, a lava source
                        // for LAVA.
                        if (src != null && src.hasFreshPlayer(originTimestamp, maxAge) && ((cause == IgniteCause.SPREAD && src.isFire()) || (cause == IgniteCause.LAVA && src.material() == Material.LAVA))) {
                            actor = src.actor();
                            originTimestamp = src.originTimestampMillis();
                        }
                    }
                }

                Queue.queueBlockPlace(actor, before, blockType, replacedBlock, blockIgnited, -1, 0, blockDataString);

                // Actors beginning with "#" are non-player actors; inherited player names take the
                // propagate branch.
                if (actor.startsWith("#")) {
                    // Environmental or dispenser fire: drop any tracked source for this block
                    CacheHandler.clearFireSource(world, block.getX(), block.getY(), block.getZ());
                }
                else {
                    // Passes the inherited origin time rather than the current time, so the
                    // attribution ages from the first player ignition.
                    CacheHandler.propagateBlockSource(world, x, y, z, actor, blockIgnited, originTimestamp);
                }
            }
            else {
                // A player's fireball ignition also logs a fire charge launch at the player's
                // location.
                if (cause == IgniteCause.FIREBALL) {
                    ProjectileLaunchListener.playerLaunchProjectile(player.getLocation(), player.getName(), new ItemStack(Material.FIRE_CHARGE), 1, -1, 1, 6);
                }

                Queue.queueBlockPlace(player.getName(), before, blockType, replacedBlock, blockIgnited, -1, 0, blockDataString);
                // Stores the player as the block's source so later spread or lava ignitions from
                // here can inherit them.
                CacheHandler.recordBlockSource(world, x, y, z, player.getName(), blockIgnited);
            }
        }
        else {
            // When the ignition is not logged, any tracked source left at this block is cleared.
            CacheHandler.clearFireSource(world, block.getX(), block.getY(), block.getZ());
        }
    }

    /**
     * Returns true as soon as one in-height neighbour is burnable, or lies where
     * WorldUtils.ownsBlock fails; that neighbour is then counted as fuel without being read.
     * Example: at y = maxY - 1 the UP face gives ny = maxY and is skipped.
     */
    static boolean hasPotentialFuel(World world, int x, int y, int z, int minY, int maxY) {
        for (BlockFace face : NEIGHBORS) {
            int ny = y + face.getModY();
            if (ny >= minY && ny < maxY) {
                int nx = x + face.getModX();
                int nz = z + face.getModZ();

                if (!WorldUtils.ownsBlock(world, nx, nz) || world.getBlockAt(nx, ny, nz).getType().isBurnable()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True when the igniting block is a dispenser, read only if ownsBlock allows it, or when the
     * igniting entity is a fireball shot by a block.
     */
    private static boolean isDispenserIgnition(BlockIgniteEvent event) {
        Block ignitingBlock = event.getIgnitingBlock();
        if (ignitingBlock != null && WorldUtils.ownsBlock(ignitingBlock.getWorld(), ignitingBlock.getX(), ignitingBlock.getZ()) && ignitingBlock.getType() == Material.DISPENSER) {
            return true;
        }

        if (event.getIgnitingEntity() instanceof Fireball) {
            return ((Fireball) event.getIgnitingEntity()).getShooter() instanceof BlockProjectileSource;
        }

        return false;
    }
}
