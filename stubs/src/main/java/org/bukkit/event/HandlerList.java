// Stand-in for org.bukkit.event.HandlerList (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.RegisteredListener;

/**
 * The listeners of one event class, by priority and then in registration order. Every list is
 * known, so the host can clear them all when a server stops.
 */
public class HandlerList {
    private static final List<HandlerList> allLists = new ArrayList<>();
    private final List<RegisteredListener> listeners = new ArrayList<>();

    public HandlerList() {
        allLists.add(this);
    }

    public void register(RegisteredListener listener) {
        int index = listeners.size();
        while (index > 0 && listeners.get(index - 1).getPriority().compareTo(listener.getPriority()) > 0) {
            index--;
        }
        listeners.add(index, listener);
    }

    public RegisteredListener[] getRegisteredListeners() {
        return listeners.toArray(new RegisteredListener[0]);
    }

    public static void unregisterAll() {
        allLists.forEach(list -> list.listeners.clear());
    }
}
