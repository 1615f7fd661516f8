/*
 * Reports whether a copper golem is picking up or dropping an item. The first time the golem state
 * API fails to link, it turns the check off for the rest of this instance's life.
 */
package net.coreprotect.paper;

import org.bukkit.entity.CopperGolem;
import org.bukkit.entity.Entity;

public class Paper_v1_21_11 extends PaperHandler {

    private volatile boolean copperGolemStateSupported = true;

    @Override
    public boolean isCopperGolemInteracting(Entity entity) {
        if (!this.copperGolemStateSupported || entity == null) {
            return false;
        }

        try {
            if (!(entity instanceof CopperGolem)) {
                return false;
            }

            CopperGolem.State state = ((CopperGolem) entity).getGolemState();
            // Any other state, including null, counts as not interacting.
            return state == CopperGolem.State.GETTING_ITEM || state == CopperGolem.State.DROPPING_ITEM;
        }
        catch (LinkageError error) {
            this.copperGolemStateSupported = false;
            return false;
        }
    }

    boolean isCopperGolemStateSupported() {
        return this.copperGolemStateSupported;
    }

}
