// Stand-in for org.bukkit.entity.EntityType (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ARMOR_STAND, ITEM, ZOMBIE, SKELETON, WITHER_SKELETON
}
