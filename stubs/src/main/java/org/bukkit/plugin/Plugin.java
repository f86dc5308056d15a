// Stand-in for org.bukkit.plugin.Plugin (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    String getName();

    Server getServer();

    Logger getLogger();

    PluginDescriptionFile getDescription();

    void onEnable();

    void onDisable();
}
