// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class TNTPrimeEvent extends BlockEvent implements Cancellable {

    private final PrimeCause igniteCause;
    private final Entity primingEntity;
    private final Block primingBlock;
    private boolean cancelled;

    public TNTPrimeEvent(Block block, PrimeCause igniteCause, Entity primingEntity, Block primingBlock) {
        super(block);
        this.igniteCause = igniteCause;
        this.primingEntity = primingEntity;
        this.primingBlock = primingBlock;
    }

    public PrimeCause getCause() {
        return igniteCause;
    }

    public Entity getPrimingEntity() {
        return primingEntity;
    }

    public Block getPrimingBlock() {
        return primingBlock;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    public enum PrimeCause {
        FIRE,
        REDSTONE,
        PLAYER,
        EXPLOSION,
        PROJECTILE,
        BLOCK_BREAK,
        DISPENSER
    }
}
