// Stand-in for the WorldEdit API type of this name: only the members HyperProtect calls.
package com.sk89q.worldedit;

import com.sk89q.worldedit.util.eventbus.EventBus;

public final class WorldEdit {

    private static final WorldEdit INSTANCE = new WorldEdit();

    private final EventBus eventBus = new EventBus();

    private WorldEdit() {
    }

    public static WorldEdit getInstance() {
        return INSTANCE;
    }

    public EventBus getEventBus() {
        return eventBus;
    }
}
