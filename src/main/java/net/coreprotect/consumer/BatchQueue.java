/*
 * Contract for queuing entries singly, putting lists at the front, and draining bounded batches
 * into lists.
 */
package net.coreprotect.consumer;

import java.util.List;

public interface BatchQueue<T> {
    void enqueue(T entry);

    void prepend(List<T> entries);

    int size();

    int drainUpTo(List<T> target, int maxSize);
}
