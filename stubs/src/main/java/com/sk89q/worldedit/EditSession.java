// Stand-in for the WorldEdit API type of this name: only the members HyperProtect calls.
package com.sk89q.worldedit;

import com.sk89q.worldedit.event.extent.EditSessionEvent;
import com.sk89q.worldedit.extension.platform.Actor;
import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldedit.world.block.BlockStateHolder;

/**
 * An edit of a world by an actor. The extent chain is built from the world up: for each stage (nearest the world
 * first) an EditSessionEvent is posted on WorldEdit's event bus, whose handlers may wrap that stage's extent.
 */
public class EditSession {

    public enum Stage {
        BEFORE_HISTORY,
        BEFORE_REORDER,
        BEFORE_CHANGE
    }

    private final Extent extent;

    public EditSession(World world, Actor actor) {
        Extent chain = world;
        for (Stage stage : new Stage[] { Stage.BEFORE_CHANGE, Stage.BEFORE_REORDER, Stage.BEFORE_HISTORY }) {
            EditSessionEvent event = new EditSessionEvent(world, actor, chain, stage);
            WorldEdit.getInstance().getEventBus().post(event);
            chain = event.getExtent();
        }
        this.extent = chain;
    }

    public <B extends BlockStateHolder<B>> boolean setBlock(BlockVector3 position, B block) throws WorldEditException {
        return extent.setBlock(position, block);
    }
}
