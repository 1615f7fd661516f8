// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface Cake extends BlockData {

    int getBites();

    int getMaximumBites();
}
