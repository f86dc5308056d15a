// Stand-in for org.bukkit.inventory.Inventory (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

/**
 * Numbered slots of item stacks. setItem stores a copy; getItem hands out the stored stack, so a
 * change to its amount changes the inventory, as on a server.
 */
public class Inventory {
    private static final int MAX_STACK = 64;
    private final ItemStack[] contents;
    private final String title;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.contents = new ItemStack[size];
        this.title = title;
    }

    public int getSize() {
        return contents.length;
    }

    /**
     * Host only: the title the inventory was created with.
     */
    public String getTitle() {
        return title;
    }

    public ItemStack getItem(int slot) {
        ItemStack item = contents[slot];
        return item == null || item.getAmount() <= 0 || item.getType() == Material.AIR ? null : item;
    }

    public void setItem(int slot, ItemStack item) {
        contents[slot] = item == null ? null : item.clone();
    }

    /**
     * Fills stacks of the same item first, then empty slots; what does not fit is returned by
     * the index of the argument it came from.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int remaining = items[i].getAmount();
            for (int slot = 0; slot < contents.length && remaining > 0; slot++) {
                ItemStack stored = getItem(slot);
                if (stored != null && stored.isSimilar(items[i]) && stored.getAmount() < MAX_STACK) {
                    int moved = Math.min(remaining, MAX_STACK - stored.getAmount());
                    stored.setAmount(stored.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < contents.length && remaining > 0; slot++) {
                if (getItem(slot) == null) {
                    ItemStack placed = items[i].clone();
                    placed.setAmount(Math.min(remaining, MAX_STACK));
                    contents[slot] = placed;
                    remaining -= placed.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = items[i].clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    /**
     * Takes the amount of each given item from whatever slots hold it.
     */
    public HashMap<Integer, ItemStack> removeItemAnySlot(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack wanted = items[i].clone();
            int remaining = wanted.getAmount();
            for (int slot = 0; slot < contents.length && remaining > 0; slot++) {
                ItemStack stored = getItem(slot);
                if (stored != null && stored.isSimilar(wanted)) {
                    int taken = Math.min(remaining, stored.getAmount());
                    stored.setAmount(stored.getAmount() - taken);
                    remaining -= taken;
                    if (stored.getAmount() <= 0) {
                        contents[slot] = null;
                    }
                }
            }
            if (remaining > 0) {
                wanted.setAmount(remaining);
                leftover.put(i, wanted);
            }
        }
        return leftover;
    }

    public HashMap<Integer, ItemStack> all(Material material) {
        HashMap<Integer, ItemStack> found = new HashMap<>();
        for (int slot = 0; slot < contents.length; slot++) {
            ItemStack stored = getItem(slot);
            if (stored != null && stored.getType() == material) {
                found.put(slot, stored);
            }
        }
        return found;
    }
}
