// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.entity;

public interface CopperGolem extends Golem {

    State getGolemState();

    enum State {
        IDLE,
        GETTING_ITEM,
        GETTING_NO_ITEM,
        DROPPING_ITEM,
        DROPPING_NO_ITEM
    }
}
