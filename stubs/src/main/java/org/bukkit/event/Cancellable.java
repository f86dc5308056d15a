// Stand-in for org.bukkit.event.Cancellable (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
