// Stand-in for org.bukkit.plugin.PluginManager (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

/**
 * The loaded plug-ins by name, and event dispatch: a listener method goes into the HandlerList of
 * the nearest class of its parameter that declares getHandlerList, and an event reaches the
 * listeners of its own list by priority, then in registration order.
 */
public class PluginManager {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    /**
     * Host only: adds a loaded plug-in.
     */
    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Class<?> type = listener.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    handlerList(method.getParameterTypes()[0]).register(new RegisteredListener(listener, plugin, method));
                }
            }
        }
    }

    /**
     * A listener that throws is logged, and the event goes on to the others.
     */
    public void callEvent(Event event) {
        for (RegisteredListener registered : event.getHandlers().getRegisteredListeners()) {
            try {
                registered.callEvent(event);
            } catch (Throwable t) {
                registered.getPlugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName()
                        + " to " + registered.getPlugin().getName(), t);
            }
        }
    }

    private static HandlerList handlerList(Class<?> eventType) {
        for (Class<?> type = eventType; type != null; type = type.getSuperclass()) {
            try {
                Method getter = type.getDeclaredMethod("getHandlerList");
                return (HandlerList) getter.invoke(null);
            } catch (NoSuchMethodException e) {
                // Look in the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No handler list for " + eventType.getName());
    }
}
