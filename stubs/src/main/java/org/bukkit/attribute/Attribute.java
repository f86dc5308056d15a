// Stand-in for org.bukkit.attribute.Attribute (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.attribute;

public enum Attribute {
    GENERIC_ARMOR, GENERIC_ATTACK_DAMAGE
}
