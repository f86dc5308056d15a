// Stand-in for org.bukkit.plugin.ServicesManager (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.plugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Services that plug-ins offer to each other, one provider a service.
 */
public class ServicesManager {
    private final Map<Class<?>, RegisteredServiceProvider<?>> providers = new HashMap<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        providers.put(service, new RegisteredServiceProvider<>(provider));
    }

    public void unregister(Object provider) {
        providers.values().removeIf(registered -> registered.getProvider() == provider);
    }

    /**
     * Null when no plug-in offers the service.
     */
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) providers.get(service);
    }
}
