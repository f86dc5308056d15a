// Stand-in for org.bukkit.event.entity.EntityDismountEvent (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityDismountEvent extends EntityEvent implements Cancellable {
    /**
     * Only the rider is taken; Paper's event also names the entity dismounted from, which this
     * stub lacks.
     */
    public EntityDismountEvent(Entity what) {
        super(what);
    }

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    private static final HandlerList handlers = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
