package net.coreprotect.listener.block;

import net.coreprotect.config.Config;
import net.coreprotect.consumer.Queue;
import net.coreprotect.thread.CacheHandler;
import net.coreprotect.utility.EntityUtils;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

import top.privilor.hyperprotect.farm.FarmControlConfig;

/**
 * Priming turns a TNT block into a primed TNT entity: the block is logged as broken by whoever
 * primed it.
 */
final class TNTPrimeUtil {

    private TNTPrimeUtil() {
    }

    /**
     * Actor: the priming entity's user (a player, or e.g. "#tnt"); for fire, the player the fire is
     * traced back to (indirect attribution, within the fire tracking age) or "#fire"; else "#tnt".
     */
    static void logPrime(Block tnt, Entity primingEntity, Block fireSource) {
        if (tnt == null || !Config.getConfig(tnt.getWorld()).BLOCK_BREAK) {
            return;
        }
        String user = null;
        if (primingEntity != null) {
            user = EntityUtils.getBreakUser(primingEntity, null);
        }
        else if (fireSource != null) {
            user = "#fire";
            FarmControlConfig farmConfig = FarmControlConfig.active();
            CacheHandler.BlockSourceEntry source = CacheHandler.getBlockSourceEntry(fireSource.getWorld(), fireSource.getX(),
                    fireSource.getY(), fireSource.getZ());
            if (farmConfig.isIndirectPlayerAttribution() && source != null
                    && source.hasFreshPlayer(System.currentTimeMillis(), farmConfig.getFireTrackingMaxAgeMillis())) {
                user = source.actor();
            }
        }
        if (user == null || user.isEmpty()) {
            user = "#tnt";
        }
        BlockState state = tnt.getState();
        Queue.queueBlockBreak(user, state, state.getType(), state.getBlockData().getAsString(), 0);
    }
}
