// Stand-in for org.bukkit.boss.BarColor (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.boss;

public enum BarColor {
    BLUE
}
