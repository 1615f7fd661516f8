// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/**
 * Holds the blocks, world, causing entity and reason of a portal's creation; a listener may cancel
 * it.
 */
public class PortalCreateEvent extends WorldEvent implements Cancellable {

    private final List<BlockState> blocks;
    private final Entity entity;
    private final CreateReason reason;
    private boolean cancel;

    public PortalCreateEvent(List<BlockState> blocks, World world, Entity entity, CreateReason reason) {
        super(world);
        this.blocks = blocks;
        this.entity = entity;
        this.reason = reason;
    }

    public List<BlockState> getBlocks() {
        return blocks;
    }

    public Entity getEntity() {
        return entity;
    }

    public CreateReason getReason() {
        return reason;
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }

    public enum CreateReason {
        FIRE,
        NETHER_PAIR,
        END_PLATFORM
    }
}
