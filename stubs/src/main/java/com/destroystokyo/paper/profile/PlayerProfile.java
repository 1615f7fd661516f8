// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package com.destroystokyo.paper.profile;

import java.util.UUID;

import org.bukkit.profile.PlayerTextures;

public interface PlayerProfile {

    String getName();

    UUID getId();

    PlayerTextures getTextures();

    void setTextures(PlayerTextures textures);
}
