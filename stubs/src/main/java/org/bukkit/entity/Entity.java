// Stand-in for org.bukkit.entity.Entity (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDismountEvent;

/**
 * An entity in a world: position, custom name, riders and removal. Equal by UUID.
 */
public class Entity {
    private final UUID uuid;
    private final EntityType type;
    private Location location;
    private String customName;
    private boolean customNameVisible;
    private boolean invulnerable;
    private boolean gravity = true;
    private boolean dead;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private EntityDamageEvent lastDamageCause;

    public Entity(EntityType type, Location location, UUID uuid) {
        this.type = type;
        this.location = location.clone();
        this.uuid = uuid;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public String getName() {
        // Without a custom name this gives the enum constant, such as ZOMBIE, where a server gives
        // the readable type name.
        return customName != null ? customName : type.name();
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    /**
     * Host only: puts the entity at a new position without any event.
     */
    public void setLocation(Location location) {
        this.location = location.clone();
    }

    public boolean teleport(Location target) {
        // Always moves the entity and returns true; by default a server returns false for an
        // entity that is dead or carries passengers.
        setLocation(target);
        return true;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    public boolean isDead() {
        return dead;
    }

    /**
     * Removes the entity from its world; riders are put down.
     */
    public void remove() {
        dead = true;
        for (Entity passenger : new ArrayList<>(passengers)) {
            passenger.vehicle = null;
        }
        passengers.clear();
        getWorld().removeEntity(this);
    }

    public List<Entity> getPassengers() {
        return new ArrayList<>(passengers);
    }

    public boolean addPassenger(Entity passenger) {
        // No EntityMountEvent fires, and the passenger stays in the list of any former vehicle,
        // while a server dismounts it first.
        passenger.vehicle = this;
        return passengers.add(passenger);
    }

    public Entity getVehicle() {
        return vehicle;
    }

    /**
     * Gets off the vehicle unless a plug-in cancels the EntityDismountEvent.
     */
    public boolean leaveVehicle() {
        if (vehicle == null) {
            return false;
        }
        EntityDismountEvent event = new EntityDismountEvent(this);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        vehicle.passengers.remove(this);
        vehicle = null;
        return true;
    }

    /**
     * Entities and players of the same world within the given distances on each axis, this one
     * left out.
     */
    public List<Entity> getNearbyEntities(double dx, double dy, double dz) {
        List<Entity> nearby = new ArrayList<>(getWorld().getEntities());
        nearby.addAll(Bukkit.getOnlinePlayers());
        nearby.removeIf(e -> e.equals(this) || e.getWorld() != getWorld()
                || Math.abs(e.location.getX() - location.getX()) > dx
                || Math.abs(e.location.getY() - location.getY()) > dy
                || Math.abs(e.location.getZ() - location.getZ()) > dz);
        return nearby;
    }

    public EntityDamageEvent getLastDamageCause() {
        return lastDamageCause;
    }

    public void setLastDamageCause(EntityDamageEvent event) {
        this.lastDamageCause = event;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Entity e && e.uuid.equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }
}
