// Stand-in for the Paper API type of this name: only the members HyperProtect calls.
package org.bukkit.event.entity;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {

    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageSource damageSource) {
        super(damagee, damageSource);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }
}
