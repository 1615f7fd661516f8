package net.coreprotect.utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Serializes work on one container (a location, or a player's ender chest) and keeps, per
 * container, the item moves made by hoppers while a player capture is open, so that the capture
 * can leave them out of what it attributes to the player.
 */
public final class HopperTransactionUtils {

    private static final Object[] LOCKS = new Object[64];
    private static final Map<String, Transaction> TRANSACTIONS = new ConcurrentHashMap<>();

    static {
        for (int i = 0; i < LOCKS.length; i++) {
            LOCKS[i] = new Object();
        }
    }

    private HopperTransactionUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Block position and world of a container, e.g. {@code 10.64.-3.<world uuid>}.
     */
    public static String getLoggingIdSuffix(Location location) {
        String world = location.getWorld() == null ? "" : location.getWorld().getUID().toString();
        return location.getBlockX() + "." + location.getBlockY() + "." + location.getBlockZ() + "." + world;
    }

    public static String getEnderChestGroupId(String user) {
        return "enderchest." + user;
    }

    public static String getTransactionId(Location location) {
        return getLoggingIdSuffix(location);
    }

    /**
     * An ender chest belongs to its viewer; any other container to its location.
     */
    public static String getTransactionId(String user, Material type, Location location) {
        return type == Material.ENDER_CHEST ? getEnderChestGroupId(user) : getTransactionId(location);
    }

    public static String getViewerGroupId(String user, Material type, Location location) {
        return getTransactionId(user, type, location);
    }

    public static void synchronizeTransaction(String transactionId, Runnable action) {
        synchronized (lock(transactionId)) {
            action.run();
        }
    }

    public static <T> T synchronizeTransaction(String transactionId, Supplier<T> action) {
        synchronized (lock(transactionId)) {
            return action.get();
        }
    }

    /**
     * Opens a snapshot for {@code owner}: hopper moves recorded from now on are pending for it.
     * With {@code replace} an open snapshot of the same owner restarts.
     */
    public static void registerSnapshot(String transactionId, String owner, boolean replace) {
        Transaction transaction = TRANSACTIONS.computeIfAbsent(transactionId, key -> new Transaction());
        synchronized (transaction) {
            if (replace) {
                transaction.owners.put(owner, transaction.sequence);
            }
            else {
                transaction.owners.putIfAbsent(owner, transaction.sequence);
            }
        }
    }

    /**
     * Sequence number at which the owner's snapshot opened, or -1 when it has none.
     */
    public static long peekSnapshotMark(String transactionId, String owner) {
        Transaction transaction = TRANSACTIONS.get(transactionId);
        if (transaction == null) {
            return -1L;
        }
        synchronized (transaction) {
            return transaction.owners.getOrDefault(owner, -1L);
        }
    }

    /**
     * Records a hopper move into ({@code amount} > 0) or out of ({@code amount} < 0) the container,
     * kept only while a snapshot is open on it.
     */
    public static void recordPendingChange(String transactionId, ItemStack item, int amount) {
        Transaction transaction = TRANSACTIONS.get(transactionId);
        if (transaction == null || item == null || amount == 0) {
            return;
        }
        synchronized (transaction) {
            if (!transaction.owners.isEmpty()) {
                transaction.changes.add(new Change(++transaction.sequence, item.clone(), amount));
            }
        }
    }

    /**
     * Returns a copy of {@code contents} with the hopper moves recorded after {@code mark} undone.
     */
    public static ItemStack[] applyPendingChanges(ItemStack[] contents, String transactionId, long mark) {
        Transaction transaction = TRANSACTIONS.get(transactionId);
        if (transaction == null || contents == null || mark < 0) {
            return contents;
        }
        List<Change> pending = new ArrayList<>();
        synchronized (transaction) {
            for (Change change : transaction.changes) {
                if (change.sequence > mark) {
                    pending.add(change);
                }
            }
        }
        if (pending.isEmpty()) {
            return contents;
        }
        ItemStack[] result = new ItemStack[contents.length];
        for (int i = 0; i < contents.length; i++) {
            result[i] = contents[i] == null ? null : contents[i].clone();
        }
        for (Change change : pending) {
            adjust(result, change.item, -change.amount);
        }
        return result;
    }

    /**
     * Closes the owner's snapshot; the container's record is dropped with its last snapshot.
     */
    public static void removeOwner(String transactionId, String owner) {
        Transaction transaction = TRANSACTIONS.get(transactionId);
        if (transaction == null) {
            return;
        }
        synchronized (transaction) {
            transaction.owners.remove(owner);
            if (transaction.owners.isEmpty()) {
                transaction.changes.clear();
                TRANSACTIONS.remove(transactionId, transaction);
            }
            else {
                long oldest = transaction.owners.values().stream().mapToLong(Long::longValue).min().orElse(Long.MAX_VALUE);
                transaction.changes.removeIf(change -> change.sequence <= oldest);
            }
        }
    }

    private static void adjust(ItemStack[] contents, ItemStack item, int amount) {
        for (int i = 0; i < contents.length && amount != 0; i++) {
            ItemStack slot = contents[i];
            if (slot == null || !slot.isSimilar(item)) {
                continue;
            }
            if (amount < 0) {
                int taken = Math.min(slot.getAmount(), -amount);
                slot.setAmount(slot.getAmount() - taken);
                amount += taken;
                if (slot.getAmount() <= 0) {
                    contents[i] = null;
                }
            }
            else {
                int room = Math.max(0, slot.getMaxStackSize() - slot.getAmount());
                int added = Math.min(room, amount);
                slot.setAmount(slot.getAmount() + added);
                amount -= added;
            }
        }
        for (int i = 0; i < contents.length && amount > 0; i++) {
            if (contents[i] == null || contents[i].getType() == Material.AIR) {
                ItemStack restored = item.clone();
                int added = Math.min(amount, Math.max(1, restored.getMaxStackSize()));
                restored.setAmount(added);
                contents[i] = restored;
                amount -= added;
            }
        }
    }

    private static Object lock(String transactionId) {
        return LOCKS[(transactionId.hashCode() & 0x7fffffff) % LOCKS.length];
    }

    private static final class Transaction {
        private final Map<String, Long> owners = new HashMap<>();
        private final List<Change> changes = new ArrayList<>();
        private long sequence;
    }

    private record Change(long sequence, ItemStack item, int amount) {
    }
}
