// Stand-in for org.bukkit.command.CommandSender (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String permission);

    String getName();
}
