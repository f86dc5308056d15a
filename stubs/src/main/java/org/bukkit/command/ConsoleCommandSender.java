// Stand-in for org.bukkit.command.ConsoleCommandSender (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.command;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;

/**
 * The server console: it holds every permission and prints what it is sent.
 */
public class ConsoleCommandSender implements CommandSender {
    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().output("[CONSOLE] " + ChatColor.stripColor(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
