// Stand-in for org.bukkit.plugin.RegisteredListener (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * One @EventHandler method of a listener, called for events of its parameter type; with
 * ignoreCancelled, not for an event already cancelled.
 */
public class RegisteredListener {
    private final Listener listener;
    private final Plugin plugin;
    private final Method method;
    private final Class<?> eventType;

    public RegisteredListener(Listener listener, Plugin plugin, Method method) {
        this.listener = listener;
        this.plugin = plugin;
        this.method = method;
        this.eventType = method.getParameterTypes()[0];
        method.setAccessible(true);
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public EventPriority getPriority() {
        return method.getAnnotation(EventHandler.class).priority();
    }

    public void callEvent(Event event) throws Throwable {
        if (eventType.isInstance(event) && !(method.getAnnotation(EventHandler.class).ignoreCancelled()
                && event instanceof Cancellable cancellable && cancellable.isCancelled())) {
            try {
                method.invoke(listener, event);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
