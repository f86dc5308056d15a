// Stand-in for org.bukkit.Server (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The state of a server held in memory: worlds, online players, commands, plug-ins, services and
 * the scheduler. What players would see is written to the output (and kept, for tests). The host
 * in package standin runs it.
 */
public class Server {
    protected final PluginManager pluginManager = new PluginManager();
    protected final BukkitScheduler scheduler = new BukkitScheduler();
    protected final ServicesManager servicesManager = new ServicesManager();
    protected final Map<String, World> worlds = new LinkedHashMap<>();
    protected final Map<UUID, Player> players = new LinkedHashMap<>();
    protected final Map<UUID, String> knownNames = new HashMap<>();
    protected final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    protected final ConsoleCommandSender console = new ConsoleCommandSender();
    private final PrintStream out;
    private final List<String> output = new ArrayList<>();

    public Server(PrintStream out) {
        this.out = out;
    }

    /**
     * Host only: shows a line on the console.
     */
    public void output(String line) {
        output.add(line);
        if (out != null) {
            out.println(line);
        }
    }

    /**
     * Host only: every line shown so far.
     */
    public List<String> getOutput() {
        return output;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public Player getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    /**
     * The online player of that name in any letter case, else the one whose name starts with it.
     */
    public Player getPlayer(String name) {
        Player found = null;
        for (Player player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
            if (player.getName().toLowerCase().startsWith(name.toLowerCase())
                    && (found == null || player.getName().length() < found.getName().length())) {
                found = player;
            }
        }
        return found;
    }

    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    /**
     * Known players keep their name after leaving; a UUID never seen has a null name.
     */
    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player online = players.get(uuid);
        if (online != null) {
            return online;
        }
        String name = knownNames.get(uuid);
        return new OfflinePlayer() {
            @Override
            public String getName() {
                return name;
            }
        };
    }

    public Entity getEntity(UUID uuid) {
        if (players.containsKey(uuid)) {
            return players.get(uuid);
        }
        for (World world : worlds.values()) {
            for (Entity entity : world.getEntities()) {
                if (entity.getUniqueId().equals(uuid)) {
                    return entity;
                }
            }
        }
        return null;
    }

    public int broadcastMessage(String message) {
        output("[Broadcast] " + ChatColor.stripColor(message));
        players.values().forEach(player -> player.getMessages().add(message));
        return players.size();
    }

    public BossBar createBossBar(String title, BarColor color, BarStyle style) {
        return new BossBar(title, color, style);
    }

    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new Inventory(holder, size, title);
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /**
     * Runs a typed command line (without the slash) for the sender.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }
}
