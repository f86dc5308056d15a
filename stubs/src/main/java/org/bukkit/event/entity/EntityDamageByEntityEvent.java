// Stand-in for org.bukkit.event.entity.EntityDamageByEntityEvent (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/**
 * Damage dealt by another entity; shares the listeners of EntityDamageEvent.
 */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, double damage) {
        super(damagee, damage);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }
}
