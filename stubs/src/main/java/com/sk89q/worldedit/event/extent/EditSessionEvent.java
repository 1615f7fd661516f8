// Stand-in for the WorldEdit API type of this name: only the members HyperProtect calls.
package com.sk89q.worldedit.event.extent;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.extension.platform.Actor;
import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.world.World;

/** Posted while an edit session is built, once per stage; a handler may wrap the extent of that stage. */
public class EditSessionEvent {

    private final World world;
    private final Actor actor;
    private final EditSession.Stage stage;
    private Extent extent;

    public EditSessionEvent(World world, Actor actor, Extent extent, EditSession.Stage stage) {
        this.world = world;
        this.actor = actor;
        this.extent = extent;
        this.stage = stage;
    }

    public World getWorld() {
        return world;
    }

    public Actor getActor() {
        return actor;
    }

    public Extent getExtent() {
        return extent;
    }

    public void setExtent(Extent extent) {
        this.extent = extent;
    }

    public EditSession.Stage getStage() {
        return stage;
    }
}
