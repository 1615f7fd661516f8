// Stand-in for the CraftEngine API type of this name: only the members HyperProtect calls.
package net.momirealms.craftengine.core.block.entity;

import net.momirealms.craftengine.core.util.Controllers;

public final class BlockEntity {

    public final Controllers controller;
    private volatile boolean valid = true;

    public BlockEntity(Controllers controller) {
        this.controller = controller;
    }

    public boolean isValid() {
        return valid;
    }

    /** Called when the custom block is removed or replaced. */
    public void invalidate() {
        valid = false;
    }
}
