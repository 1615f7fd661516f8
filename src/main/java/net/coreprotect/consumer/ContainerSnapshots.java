package net.coreprotect.consumer;

import java.util.ArrayDeque;
import java.util.Iterator;

import org.bukkit.inventory.ItemStack;

/**
 * Ordered container/inventory snapshots while the consumer diffs a block
 * transaction. The queue acts as a single FIFO ({@code add} appends;
 * {@code first} reads the oldest, {@code last} the newest).
 */
public final class ContainerSnapshots {

    private final ArrayDeque<ItemStack[]> queue = new ArrayDeque<>(2);

    public void add(ItemStack[] snapshot) {
        // ArrayDeque rejects null, so adding a null snapshot throws NullPointerException.
        queue.addLast(snapshot);
    }

    public ItemStack[] first() {
        return queue.peekFirst();
    }

    public ItemStack[] last() {
        return queue.peekLast();
    }

    public int size() {
        return queue.size();
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    /**
     * Removes and returns the snapshot at {@code index}, or {@code null} when
     * out of range. Removing the oldest or newest snapshot is O(1).
     */
    public ItemStack[] remove(int index) {
        // On an empty queue pollFirst returns null, which matches the out-of-range result.
        if (index == 0) {
            return queue.pollFirst();
        }
        if (index >= 0 && index < queue.size()) {
            if (index == queue.size() - 1) {
                return queue.removeLast();
            }
            // A middle index walks the deque, costing O(index).
            Iterator<ItemStack[]> it = queue.iterator();
            for (int i = 0; i < index; i++) {
                it.next();
            }
            ItemStack[] taken = it.next();
            it.remove();
            return taken;
        }
        return null;
    }
}
