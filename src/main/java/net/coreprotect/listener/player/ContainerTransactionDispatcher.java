/*
 * Queues before/after container captures as container transactions. Ender chest captures that have
 * an owner are held per owner in ENDER_CHESTS and merged until submitEnderChestBoundary or
 * submitAllEnderChestBoundaries flushes them. Any other capture is queued at once. Pairs whose
 * before and after match produce no row.
 */
package net.coreprotect.listener.player;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.coreprotect.consumer.Queue;
import net.coreprotect.utility.ItemUtils;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Hands finished container captures to the queue. The changes a player makes to the ender chest
 * while it is open are one transaction: they are merged (first before, last after) until the
 * boundary, the chest being closed.
 */
final class ContainerTransactionDispatcher {

    /**
     * Pending ender chest transaction per owner UUID; it is a concurrent map, so merging and
     * removing are atomic for each key.
     */
    private static final Map<UUID, Pending> ENDER_CHESTS = new ConcurrentHashMap<>();

    private ContainerTransactionDispatcher() {
    }

    static void submit(String user, Location location, Material type, ItemStack[] before, ItemStack[] after, Player owner) {
        // Other captures, and ender chest captures with no owner, skip merging and are queued
        // straight away.
        if (type == Material.ENDER_CHEST && owner != null) {
            ENDER_CHESTS.merge(owner.getUniqueId(), new Pending(user, location, before, after),
                    (previous, next) -> new Pending(previous.user, previous.location, previous.before, next.after));
            return;
        }
        queue(user, location, type, before, after);
    }

    static void submitEnderChestBoundary(Player owner) {
        // Removing the entry before queuing ends the transaction, so the next click starts a fresh
        // one; with no entry nothing is queued.
        Pending pending = ENDER_CHESTS.remove(owner.getUniqueId());
        if (pending != null) {
            queue(pending.user, pending.location, Material.ENDER_CHEST, pending.before, pending.after);
        }
    }

    static void submitAllEnderChestBoundaries() {
        for (UUID owner : ENDER_CHESTS.keySet()) {
            // The null check covers an entry removed elsewhere between reading the key and
            // removing it.
            Pending pending = ENDER_CHESTS.remove(owner);
            if (pending != null) {
                queue(pending.user, pending.location, Material.ENDER_CHEST, pending.before, pending.after);
            }
        }
    }

    private static void queue(String user, Location location, Material type, ItemStack[] before, ItemStack[] after) {
        // If before equals after, no row is written; for example, a merged A→B→A transaction logs
        // nothing.
        if (!ItemUtils.compareContainers(before, after)) {
            Queue.queueSpecifiedContainerTransaction(user, location, type, null, before, after);
        }
    }

    private record Pending(String user, Location location, ItemStack[] before, ItemStack[] after) {
    }
}
