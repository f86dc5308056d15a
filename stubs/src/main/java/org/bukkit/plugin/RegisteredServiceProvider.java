// Stand-in for org.bukkit.plugin.RegisteredServiceProvider (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.plugin;

public class RegisteredServiceProvider<T> {
    private final T provider;

    public RegisteredServiceProvider(T provider) {
        this.provider = provider;
    }

    public T getProvider() {
        return provider;
    }
}
