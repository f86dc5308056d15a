// Stand-in for org.bukkit.command.Command (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.command;

/**
 * A command as plugin.yml declares it.
 */
public abstract class Command {
    private final String usage;

    protected Command(String usage) {
        this.usage = usage == null ? "" : usage;
    }

    public String getUsage() {
        return usage;
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
