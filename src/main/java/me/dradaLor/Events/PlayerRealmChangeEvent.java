/*
 * Carries a player's move from one realm to another as a custom Bukkit event, with the player and
 * both realm names fixed when it is created; RealmProgressionListener reacts to it.
 */
package me.dradaLor.Events;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PlayerRealmChangeEvent extends Event {
    /**
     * Bukkit reads the static getHandlerList when listeners register, and getHandlers returns this
     * same shared list for every instance.
     */
    private static final HandlerList handlers = new HandlerList();
    private final Player player;
    private final String oldRealm;
    private final String newRealm;

    public PlayerRealmChangeEvent(Player player, String oldRealm, String newRealm) {
        this.player = player;
        this.oldRealm = oldRealm;
        this.newRealm = newRealm;
    }

    public Player getPlayer() {
        return player;
    }

    public String getOldRealm() {
        return oldRealm;
    }

    public String getNewRealm() {
        return newRealm;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
