// Stand-in for org.bukkit.inventory.ItemFlag (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS
}
