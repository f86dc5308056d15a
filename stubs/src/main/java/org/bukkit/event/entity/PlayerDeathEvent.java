// Stand-in for org.bukkit.event.entity.PlayerDeathEvent (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;

/**
 * Shares the listeners of EntityDeathEvent.
 */
public class PlayerDeathEvent extends EntityDeathEvent {
    private String deathMessage;

    public PlayerDeathEvent(Player player, String deathMessage) {
        super(player);
        this.deathMessage = deathMessage;
    }

    @Override
    public Player getEntity() {
        return (Player) entity;
    }

    public String getDeathMessage() {
        return deathMessage;
    }

    public void setDeathMessage(String deathMessage) {
        this.deathMessage = deathMessage;
    }
}
