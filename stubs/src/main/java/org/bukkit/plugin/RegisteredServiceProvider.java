// Stand-in for org.bukkit.plugin.RegisteredServiceProvider (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.plugin;

public class RegisteredServiceProvider<T> {
    private final Class<T> service;
    private final T provider;
    private final Plugin plugin;

    public RegisteredServiceProvider(Class<T> service, T provider, Plugin plugin) {
        this.service = service;
        this.provider = provider;
        this.plugin = plugin;
    }

    public T getProvider() {
        return provider;
    }
}
