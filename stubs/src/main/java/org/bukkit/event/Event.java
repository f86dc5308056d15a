// Stand-in for org.bukkit.event.Event (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.event;

/**
 * An event that plug-ins listen for; each event class keeps its listeners in its HandlerList.
 */
public abstract class Event {
    public abstract HandlerList getHandlers();

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
