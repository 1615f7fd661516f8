// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.block;

import com.destroystokyo.paper.profile.PlayerProfile;

public interface Skull extends TileState {

    PlayerProfile getPlayerProfile();

    void setPlayerProfile(PlayerProfile profile);
}
