// Stand-in for org.bukkit.entity.LivingEntity (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * An entity with health, attributes and potion effects. Mobs start with 20 health and with armor
 * and attack-damage attributes; a death fires EntityDeathEvent and removes the mob. Each tick
 * counts the effects down, and an effect ends when its duration runs out.
 */
public class LivingEntity extends Entity {
    private double maxHealth = 20;
    private double health = 20;
    private Player killer;
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();

    public LivingEntity(EntityType type, Location location) {
        this(type, location, UUID.randomUUID());
        attributes.put(Attribute.GENERIC_ARMOR, new AttributeInstance(0));
        attributes.put(Attribute.GENERIC_ATTACK_DAMAGE, new AttributeInstance(3));
    }

    protected LivingEntity(EntityType type, Location location, UUID uuid) {
        super(type, location, uuid);
    }

    public double getHealth() {
        return health;
    }

    /**
     * Health must lie between 0 and the max health, as on a server.
     */
    public void setHealth(double health) {
        if (health < 0 || health > maxHealth) {
            throw new IllegalArgumentException("Health must be between 0 and " + maxHealth + ", but was " + health);
        }
        this.health = health;
    }

    public double getMaxHealth() {
        return maxHealth;
    }

    public void setMaxHealth(double maxHealth) {
        this.maxHealth = maxHealth;
        health = Math.min(health, maxHealth);
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    public Player getKiller() {
        return killer;
    }

    public void damage(double amount) {
        damage(amount, null);
    }

    /**
     * Fires EntityDamageEvent (EntityDamageByEntityEvent when a source is given); unless it is
     * cancelled the health drops, and at zero the entity dies, credited to the source when that is
     * a player.
     */
    public void damage(double amount, Entity source) {
        if (isDead() || isInvulnerable()) {
            return;
        }
        EntityDamageEvent event = source != null ? new EntityDamageByEntityEvent(source, this, amount)
                : new EntityDamageEvent(this, amount);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        setLastDamageCause(event);
        if (source instanceof Player player) {
            killer = player;
        }
        health = Math.max(0, health - event.getDamage());
        if (health <= 0) {
            die();
        }
    }

    protected void die() {
        Bukkit.getPluginManager().callEvent(new EntityDeathEvent(this));
        remove();
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    /**
     * Host only: one tick of the effects.
     */
    public void tickEffects() {
        effects.replaceAll((type, effect) -> new PotionEffect(type, effect.getDuration() - 1, effect.getAmplifier(), false, false));
        effects.values().removeIf(effect -> effect.getDuration() <= 0);
    }
}
