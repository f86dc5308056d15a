// Stand-in for org.bukkit.inventory.InventoryHolder (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.inventory;

public interface InventoryHolder {
}
