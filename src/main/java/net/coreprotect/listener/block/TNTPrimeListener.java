/*
 * Logs TNT priming except when an explosion or a block break set it off. It passes the TNT block,
 * the priming entity and, for fire only, the igniting block to TNTPrimeUtil.logPrime.
 */
package net.coreprotect.listener.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.TNTPrimeEvent;

public final class TNTPrimeListener implements Listener {
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    protected void onTNTPrime(TNTPrimeEvent event) {
        TNTPrimeEvent.PrimeCause cause = event.getCause();

        // 由爆炸或方块破坏引燃的 TNT 不在此记录
        if (event.isCancelled()
                || cause == TNTPrimeEvent.PrimeCause.EXPLOSION
                || cause == TNTPrimeEvent.PrimeCause.BLOCK_BREAK) {
            return;
        }

        Block block = event.getBlock();
        Entity entity = event.getPrimingEntity();
        // For causes other than fire, such as a player or redstone, no igniting block is passed.
        Block fireBlock = (cause == TNTPrimeEvent.PrimeCause.FIRE) ? event.getPrimingBlock() : null;

        TNTPrimeUtil.logPrime(block, entity, fireBlock);
    }
}
