// Stand-in for org.bukkit.inventory.PlayerInventory (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.inventory;

import org.bukkit.Material;

/**
 * The 36 slots of a player; slots 0-8 are the hotbar, one of them held in the main hand.
 */
public class PlayerInventory extends Inventory {
    private int heldItemSlot;

    public PlayerInventory() {
        super(null, 36, "Inventory");
    }

    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        }
        this.heldItemSlot = slot;
    }

    /**
     * The held stack itself, or an AIR stack when the hand is empty.
     */
    public ItemStack getItemInMainHand() {
        ItemStack held = getItem(heldItemSlot);
        return held != null ? held : new ItemStack(Material.AIR);
    }
}
