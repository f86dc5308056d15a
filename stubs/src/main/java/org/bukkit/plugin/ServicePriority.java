// Stand-in for org.bukkit.plugin.ServicePriority (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
