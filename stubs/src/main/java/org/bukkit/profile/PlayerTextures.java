// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.profile;

import java.net.URL;

public interface PlayerTextures {

    boolean isEmpty();

    URL getSkin();

    void setSkin(URL skinUrl);
}
