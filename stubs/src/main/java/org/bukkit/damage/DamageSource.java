// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.damage;

import org.bukkit.entity.Entity;

public interface DamageSource {

    Entity getCausingEntity();

    Entity getDirectEntity();
}
