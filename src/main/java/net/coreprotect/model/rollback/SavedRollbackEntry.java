/*
 * Immutable holder for one saved rollback or restore: a compatibility list, the SavedOrigin used
 * to check it is still valid, a preview flag, the row snapshot, and an optional container entity
 * ID. The four-argument constructor leaves containerEntityId null. The list is stored by
 * reference, not copied.
 */
package net.coreprotect.model.rollback;

import java.util.List;

public final class SavedRollbackEntry {

    private final List<Object> compatList;
    private final SavedOrigin origin;
    private final boolean preview;
    private final RollbackRowSnapshot snapshot;
    /**
     * Null unless the five-argument constructor supplied a value.
     */
    private final Integer containerEntityId;

    public SavedRollbackEntry(List<Object> compatList, SavedOrigin origin, boolean preview, RollbackRowSnapshot snapshot) {
        this(compatList, origin, preview, snapshot, null);
    }

    public SavedRollbackEntry(List<Object> compatList, SavedOrigin origin, boolean preview, RollbackRowSnapshot snapshot, Integer containerEntityId) {
        this.compatList = compatList;
        this.origin = origin;
        this.preview = preview;
        this.snapshot = snapshot;
        this.containerEntityId = containerEntityId;
    }

    public List<Object> compatList() {
        return compatList;
    }

    public SavedOrigin origin() {
        return origin;
    }

    public boolean isPreview() {
        return preview;
    }

    public RollbackRowSnapshot snapshot() {
        return snapshot;
    }

    public Integer containerEntityId() {
        return containerEntityId;
    }
}
