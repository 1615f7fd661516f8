/*
 * An unbounded concurrent queue: enqueue adds at the tail, prepend returns entries to the head in
 * their original order, and drains take from the head. An atomic counter tracks the size alongside
 * the deque, so size() can briefly differ from the deque's contents while other threads add or
 * drain.
 */
package net.coreprotect.consumer;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * In-memory implementation of {@link BatchQueue} backed by a
 * {@link ConcurrentLinkedDeque}.
 */
public class InMemoryBatchQueue<T> implements BatchQueue<T> {

    private final ConcurrentLinkedDeque<T> queue = new ConcurrentLinkedDeque<>();
    /**
     * Kept separately because ConcurrentLinkedDeque.size() walks the whole deque.
     */
    private final AtomicInteger size = new AtomicInteger(0);

    @Override
    public void enqueue(T entry) {
        T value = Objects.requireNonNull(entry, "entry");
        // Increment before adding so size() never lags behind an enqueue.
        size.incrementAndGet();
        queue.addLast(value);
    }

    @Override
    public void prepend(List<T> entries) {
        Objects.requireNonNull(entries, "entries");
        // Every entry is null-checked before any is inserted, so one null rejects the whole list.
        for (int i = entries.size() - 1; i >= 0; i--) {
            Objects.requireNonNull(entries.get(i), "entry");
        }
        // Adding in reverse to the front keeps the list order: [a, b, c] goes in as c, b, a, and
        // the head reads a, b, c.
        for (int i = entries.size() - 1; i >= 0; i--) {
            T value = entries.get(i);
            size.incrementAndGet();
            queue.addFirst(value);
        }
    }

    @Override
    public int size() {
        return size.get();
    }

    @Override
    public int drainUpTo(List<T> target, int maxEntries) {
        Objects.requireNonNull(target, "target");
        if (maxEntries <= 0) {
            return 0;
        }

        int drained = 0;
        // Stops at maxEntries or when the deque is empty, then lowers the counter once by the
        // number taken.
        while (drained < maxEntries) {
            T entry = queue.pollFirst();
            if (entry == null) {
                break;
            }
            target.add(entry);
            drained++;
        }

        if (drained > 0) {
            size.addAndGet(-drained);
        }
        return drained;
    }

    /**
     * Clears all entries from the queue.
     */
    public void clear() {
        // Counts what it polls so the counter drops by exactly the number removed.
        int removed = 0;
        while (queue.pollFirst() != null) {
            removed++;
        }
        if (removed > 0) {
            size.addAndGet(-removed);
        }
    }
}
