package net.coreprotect.database.rollback;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts of what a rollback or restore changed. The owning-thread tasks add to them while the
 * rollback thread reads them, so they are atomic.
 */
public final class RollbackCounters {

    private final AtomicInteger blocks = new AtomicInteger();
    private final AtomicInteger items = new AtomicInteger();
    private final AtomicInteger entities = new AtomicInteger();

    public void addBlocks(int count) {
        blocks.addAndGet(count);
    }

    public void addItems(int count) {
        items.addAndGet(count);
    }

    public void addEntities(int count) {
        entities.addAndGet(count);
    }

    public int blocks() {
        return blocks.get();
    }

    public int items() {
        return items.get();
    }

    public int entities() {
        return entities.get();
    }

    /** Changes counted so far; the rollback thread watches it for progress. */
    public int total() {
        return blocks.get() + items.get() + entities.get();
    }
}
