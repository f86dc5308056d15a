// Stand-in for org.bukkit.inventory.InventoryView (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

/**
 * What a player has open: the top inventory with its title, over the player's own inventory.
 */
public class InventoryView {
    private final Inventory top;
    private final Player player;

    public InventoryView(Inventory top, Player player) {
        this.top = top;
        this.player = player;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Player getPlayer() {
        return player;
    }

    public String getTitle() {
        return top.getTitle();
    }
}
