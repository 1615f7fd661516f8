/*
 * Records a container's contents before an interaction and, one tick later, publishes those
 * contents with the ones present then. PENDING keeps at most one capture per viewer group. Inside
 * a per-transaction lock, begin either keeps, finishes or overwrites an earlier capture, and then
 * schedules finish. finish reads the current contents. Under the same lock, finishLocked removes
 * the entry, merges pending hopper changes for types other than ender chests, and returns a
 * completion that runs after the lock call returns. discard drops the entry without publishing
 * anything.
 */
package net.coreprotect.listener.player;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.coreprotect.CoreProtect;
import net.coreprotect.config.ConfigHandler;
import net.coreprotect.paper.PaperAdapter;
import net.coreprotect.thread.Scheduler;
import net.coreprotect.utility.BlockUtils;
import net.coreprotect.utility.ErrorReporter;
import net.coreprotect.utility.HopperTransactionUtils;
import net.coreprotect.utility.ItemUtils;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

final class ContainerCapture {
    /**
     * Entries are keyed by viewer group id and removed only through PENDING.remove(group, this),
     * so a capture that has been replaced cannot remove its successor.
     */
    private static final Map<String, ContainerCapture> PENDING = new ConcurrentHashMap<>();

    private final String user;
    private final Material type;
    private final Location location;
    private final Inventory inventory;
    private final ItemStack[] before;
    private final Player owner;
    /**
     * This item is cloned on construction, so later edits to the caller's stack do not change it.
     * It is appended to the after contents only when the container changed.
     */
    private final ItemStack extraAdded;
    private final boolean regionThreaded;
    private final String transactionId;
    private final String group;
    /**
     * When deciding whether two captures hit the same block, ender chests compare by the
     * location's logging suffix and other types compare by group id.
     */
    private final String blockId;
    /**
     * The same name is used to register, peek and remove this transaction's snapshot.
     */
    private final String snapshotOwner;

    private ContainerCapture(String user, Material type, Location location, Inventory inventory, ItemStack[] before, Player owner, ItemStack extraAdded, boolean regionThreaded) {
        this.user = user;
        this.type = type;
        this.location = location;
        this.inventory = inventory;
        this.before = before;
        this.owner = owner;
        this.extraAdded = extraAdded == null ? null : extraAdded.clone();
        this.regionThreaded = regionThreaded;
        this.transactionId = HopperTransactionUtils.getTransactionId(user, type, location);
        this.group = HopperTransactionUtils.getViewerGroupId(user, type, location);
        this.blockId = type == Material.ENDER_CHEST ? HopperTransactionUtils.getLoggingIdSuffix(location) : group;
        this.snapshotOwner = group + "#capture";
    }

    /**
     * Returns true only when the pending capture has the same player object, user, type and block
     * and carries no extra item. A null user, location or world gives false.
     */
    static boolean isDuplicatePending(String user, Material type, Location location, Player owner) {
        if (user == null || location == null || location.getWorld() == null) {
            return false;
        }

        String group = HopperTransactionUtils.getViewerGroupId(user, type, location);
        ContainerCapture previous = PENDING.get(group);
        if (previous == null || previous.owner != owner || !previous.user.equals(user) || previous.type != type || previous.extraAdded != null) {
            return false;
        }

        String blockId = type == Material.ENDER_CHEST ? HopperTransactionUtils.getLoggingIdSuffix(location) : group;
        return previous.blockId.equals(blockId);
    }

    static boolean begin(String user, Material type, Location location, Inventory inventory, ItemStack[] before, Player owner) {
        // These overloads default to no extra item and to the global Folia flag for region
        // threading.
        return begin(user, type, location, inventory, before, owner, null, ConfigHandler.isFolia);
    }

    static boolean begin(String user, Material type, Location location, Inventory inventory, ItemStack[] before, Player owner, ItemStack extraAdded) {
        return begin(user, type, location, inventory, before, owner, extraAdded, ConfigHandler.isFolia);
    }

    static boolean begin(String user, Material type, Location location, Inventory inventory, ItemStack[] before, Player owner, boolean regionThreaded) {
        return begin(user, type, location, inventory, before, owner, null, regionThreaded);
    }

    static boolean begin(String user, Material type, Location location, Inventory inventory, ItemStack[] before, Player owner, ItemStack extraAdded, boolean regionThreaded) {
        CoreProtect plugin = CoreProtect.getInstance();
        // True means the capture was scheduled or an equivalent one is already pending. False
        // means nothing is pending for this call.
        if (plugin == null || before == null) {
            return false;
        }

        ContainerCapture capture = new ContainerCapture(user, type, location, inventory, before, owner, extraAdded, regionThreaded);
        StartResult started = HopperTransactionUtils.synchronizeTransaction(capture.transactionId, () -> {
            ContainerCapture previous = PENDING.get(capture.group);
            boolean sameOwner = previous != null && previous.owner == owner;
            // On a repeat from the same player for the same user, type and block, with no extra
            // item on either side, the older capture is kept, so its earlier before-snapshot is
            // the one published.
            if (sameOwner && previous.user.equals(user) && previous.type == type && previous.blockId.equals(capture.blockId) && previous.extraAdded == null && capture.extraAdded == null) {
                return new StartResult(false, null);
            }

            // The older capture is finished against this capture's before contents when it has the
            // same owner, or when it exists and this capture carries an extra item. Otherwise it
            // is just overwritten. For example, another player's capture with no extra item here
            // gives null and is dropped from PENDING.
            Runnable previousCompletion = (!sameOwner && (previous == null || capture.extraAdded == null)) ? null : previous.finishLocked(before);
            PENDING.put(capture.group, capture);
            // Ender chests register no snapshot; finishLocked and discard likewise touch the
            // snapshot owner only for other types.
            if (type != Material.ENDER_CHEST) {
                HopperTransactionUtils.registerSnapshot(capture.transactionId, capture.snapshotOwner, true);
            }
            return new StartResult(true, previousCompletion);
        });

        // A skipped duplicate still reports success to the caller.
        if (!started.added) {
            return true;
        }

        // The replaced capture's completion runs after synchronizeTransaction has returned.
        publish(started.previousCompletion);

        try {
            // Without an owner or region threading, finish runs one tick later through the
            // scheduler at the location. Otherwise it runs on the owner's entity task, with
            // discard passed as the alternative callback.
            if (owner == null || !regionThreaded) {
                Scheduler.scheduleSyncDelayedTask(plugin, capture::finish, location, 1);
                return true;
            }

            // A false return means the task was not scheduled, so the entry is removed instead of
            // being left in PENDING.
            if (!PaperAdapter.ADAPTER.executeEntityTask(plugin, owner, capture::finish, capture::discard, 1L)) {
                capture.discard();
                return false;
            }

            return true;
        }
        catch (RuntimeException e) {
            capture.discard();
            ErrorReporter.report(e);
            return false;
        }
    }

    static void finishAt(Location location) {
        // The lookup key is the logging suffix, so this finds only captures whose group id equals
        // that suffix.
        ContainerCapture pending = PENDING.get(HopperTransactionUtils.getLoggingIdSuffix(location));
        if (pending != null) {
            pending.finish();
        }
    }

    static void finishEnderChest(Player owner) {
        finishEnderChest(owner, null);
    }

    static void finishEnderChest(Player owner, Inventory closingInventory) {
        ContainerCapture pending = PENDING.get(HopperTransactionUtils.getEnderChestGroupId(owner.getName()));
        // When a closing inventory is given, the pending capture finishes only if it is that same
        // inventory.
        boolean matchesPending = pending != null && pending.owner == owner && (closingInventory == null || pending.inventory.equals(closingInventory));
        if (matchesPending) {
            pending.finish();
        }

        // The ender chest boundary is submitted when no inventory was given, when a capture just
        // matched, or when the closing inventory is the player's ender chest.
        if (closingInventory == null || matchesPending || closingInventory.equals(owner.getEnderChest())) {
            ContainerTransactionDispatcher.submitEnderChestBoundary(owner);
        }
    }

    static void finishForShutdown() {
        // Each finish removes only its own entry from the live map while the loop iterates.
        for (ContainerCapture capture : PENDING.values()) {
            capture.finish();
        }
    }

    private void finish() {
        // A capture that was replaced or has already finished is no longer the mapped value, so it
        // does nothing.
        if (PENDING.get(group) != this) {
            return;
        }

        try {
            // With region threading, the contents are read only on the thread that owns the player
            // or the block's chunk. Otherwise the capture is dropped without publishing.
            if (!ownedByCurrentRegion()) {
                discard();
                return;
            }

            // The after contents are read outside the lock; finishLocked merges hopper changes
            // into them inside it.
            ItemStack[] after = ItemUtils.getContainerState(inventory.getContents());
            Runnable completion = HopperTransactionUtils.synchronizeTransaction(transactionId, () -> finishLocked(after));
            publish(completion);
        }
        catch (RuntimeException e) {
            discard();
            ErrorReporter.report(e);
        }
    }

    private boolean ownedByCurrentRegion() {
        if (!regionThreaded) {
            return true;
        }

        if (owner != null) {
            return PaperAdapter.ADAPTER.isOwnedByCurrentRegion(owner);
        }

        // Shifting right by 4 turns block coordinates into chunk coordinates; for example, x = 37
        // gives chunk 2.
        return location.isWorldLoaded()
                && PaperAdapter.ADAPTER.isOwnedByCurrentRegion(location.getWorld(), location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    private Runnable finishLocked(ItemStack[] after) {
        // Only the call that removes its own entry continues, so finishing, discarding and
        // replacing together publish at most once.
        if (!PENDING.remove(group, this)) {
            return null;
        }

        if (type != Material.ENDER_CHEST) {
            try {
                long mark = HopperTransactionUtils.peekSnapshotMark(transactionId, snapshotOwner);
                after = HopperTransactionUtils.applyPendingChanges(after, transactionId, mark);
            }
            finally {
                // The snapshot owner is removed even when peeking or merging throws.
                HopperTransactionUtils.removeOwner(transactionId, snapshotOwner);
            }
        }

        // The extra item is appended only when it is a non-air stack with a positive amount and
        // the contents changed. For example, if before and after both hold 16 stone in the same
        // slot, after stays unchanged.
        if (extraAdded != null && !BlockUtils.isAir(extraAdded.getType()) && extraAdded.getAmount() > 0 && !containersMatch(before, after)) {
            // Append the extra item to the captured contents
            ItemStack[] extended = Arrays.copyOf(after, after.length + 1);
            extended[after.length] = extraAdded.clone();
            after = extended;
        }

        ItemStack[] capturedAfter = after;
        // Publishing is deferred to the returned runnable, which captures the final after array.
        return () -> InventoryChangeListener.publishCapturedContainer(user, location, type, before, capturedAfter, owner);
    }

    private static boolean containersMatch(ItemStack[] before, ItemStack[] after) {
        // Arrays of different length or null arrays never match.
        if (before == null || after == null || before.length != after.length) {
            return false;
        }

        for (int i = 0; i < before.length; i++) {
            ItemStack oldItem = before[i];
            ItemStack newItem = after[i];
            if (oldItem == newItem) {
                continue;
            }

            if (oldItem == null || newItem == null) {
                return false;
            }

            // Slots match when they are the same reference, equal, or similar with the same
            // amount.
            if (!oldItem.equals(newItem) && (!oldItem.isSimilar(newItem) || oldItem.getAmount() != newItem.getAmount())) {
                return false;
            }
        }

        return true;
    }

    private static void publish(Runnable completion) {
        if (completion != null) {
            completion.run();
        }
    }

    private void discard() {
        HopperTransactionUtils.synchronizeTransaction(transactionId, () -> {
            // The snapshot owner is removed only while this capture still holds the entry, so
            // discarding a replaced capture leaves its successor's snapshot, which has the same
            // owner name, in place.
            if (PENDING.remove(group, this) && type != Material.ENDER_CHEST) {
                HopperTransactionUtils.removeOwner(transactionId, snapshotOwner);
            }
        });
    }

    /**
     * Tells begin whether the new capture was stored and which older capture's completion to run
     * after the lock call.
     */
    private static final class StartResult {
        private final boolean added;
        private final Runnable previousCompletion;

        private StartResult(boolean added, Runnable previousCompletion) {
            this.added = added;
            this.previousCompletion = previousCompletion;
        }
    }
}
