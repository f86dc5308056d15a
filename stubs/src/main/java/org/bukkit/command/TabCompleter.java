// Stand-in for org.bukkit.command.TabCompleter (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
