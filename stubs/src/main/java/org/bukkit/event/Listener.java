// Stand-in for org.bukkit.event.Listener (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.event;

public interface Listener {
}
