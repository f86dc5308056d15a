// Stand-in for org.bukkit.boss.BarStyle (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.boss;

public enum BarStyle {
    SOLID
}
