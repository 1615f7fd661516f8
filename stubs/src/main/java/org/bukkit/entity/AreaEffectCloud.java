// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface AreaEffectCloud extends Entity {

    ProjectileSource getSource();
}
