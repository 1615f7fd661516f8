// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.entity;

import org.bukkit.inventory.EntityEquipment;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {

    Player getKiller();

    void setKiller(Player killer);

    EntityEquipment getEquipment();
}
