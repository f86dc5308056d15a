// Stand-in for org.bukkit.event.EventPriority (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.event;

/**
 * The order in which listeners of an event run, NORMAL before MONITOR.
 */
public enum EventPriority {
    NORMAL,
    MONITOR
}
