// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.projectiles;

import org.bukkit.block.Block;

public interface BlockProjectileSource extends ProjectileSource {

    Block getBlock();
}
